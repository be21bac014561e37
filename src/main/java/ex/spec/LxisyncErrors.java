/*
 * Lists integer status codes in three families, IVILXISYNC, VTEXLXISYNC and FWLXISYNC, each built
 * as a base plus a small offset. Each family has an error base with the top bit set and a warning
 * base without it, so as Java ints every error code here is negative and every warning code
 * positive. For example, FWLXISYNC_E_LAN_EVENT_QUEUE_FULL is 0x80038000 + 0x1b = 0x8003801B, which
 * read as an int is -2147254245.
 */
package ex.spec;

public class LxisyncErrors {

	/**
	 * Constants only; the private constructor keeps the class from being instantiated.
	 */
	private LxisyncErrors() {}
	/**
	 * As an unsigned number, 0x80030000 exceeds Integer.MAX_VALUE, so Java stores the literal as
	 * the negative int -2147287040. The small offsets added below keep that sign.
	 */
	public static final int IVILXISYNC_E_BASE = 0x80030000;
	public static final int IVILXISYNC_E_ALARM_TIME_INVALID = IVILXISYNC_E_BASE + 0x1;
	public static final int IVILXISYNC_E_EVENT_SOURCE_EXISTS = IVILXISYNC_E_BASE + 0x2;
	public static final int IVILXISYNC_E_OUT_OF_EVENT_RESOURCES = IVILXISYNC_E_BASE + 0x3;
	public static final int IVILXISYNC_E_EVENT_SOURCE_DOES_NOT_EXIST = IVILXISYNC_E_BASE + 0x4;
	public static final int IVILXISYNC_E_EVENT_SOURCE_NOT_SET = IVILXISYNC_E_BASE + 0x5;
	public static final int IVILXISYNC_E_INVALID_EVENT_SOURCE = IVILXISYNC_E_BASE + 0x6;
	public static final int IVILXISYNC_E_ALARM_EXISTS = IVILXISYNC_E_BASE + 0x7;
	public static final int IVILXISYNC_E_ALARM_DOES_NOT_EXIST = IVILXISYNC_E_BASE + 0x8;
	public static final int IVILXISYNC_E_WIRED_OR_MODE_INVALID = IVILXISYNC_E_BASE + 0x9;
	public static final int IVILXISYNC_E_CANT_REMOVE_RESERVED_REPEATED_CAPABILITY = IVILXISYNC_E_BASE + 0xa;
	/**
	 * Each warning base equals its family's error base with the top bit cleared; here 0x00030000
	 * pairs with 0x80030000.
	 */
	public static final int IVILXISYNC_W_BASE = 0x00030000;
	/**
	 * The family bases are 0x4000 apart, so offsets up to 0x3FFF stay inside one family; the
	 * largest offset used in this class is 0x1b.
	 */
	public static final int VTEXLXISYNC_E_BASE = 0x80034000;
	public static final int VTEXLXISYNC_E_BAD_SOURCES_LIST = VTEXLXISYNC_E_BASE + 0x1;
	public static final int VTEXLXISYNC_E_USE_ROUTING_INTERFACE = VTEXLXISYNC_E_BASE + 0x2;
	public static final int VTEXLXISYNC_E_NO_SERIAL = VTEXLXISYNC_E_BASE + 0x3;
	public static final int VTEXLXISYNC_W_BASE = 0x00034000;
	public static final int VTEXLXISYNC_W_FUNCTIONALITY_NOT_SUPPORTED = VTEXLXISYNC_W_BASE + 0x1;
	/**
	 * Firmware codes run from offset 0x1 to 0x1b with no gaps, so a new code appended here would
	 * take 0x1c.
	 */
	public static final int FWLXISYNC_E_BASE = 0x80038000;
	public static final int FWLXISYNC_E_INTERNAL = FWLXISYNC_E_BASE + 0x1;
	public static final int FWLXISYNC_E_INVALID_LAN_SOURCE = FWLXISYNC_E_BASE + 0x2;
	public static final int FWLXISYNC_E_NULL_POINTER_PROVIDED = FWLXISYNC_E_BASE + 0x3;
	public static final int FWLXISYNC_E_STR_ARG_TOO_LONG = FWLXISYNC_E_BASE + 0x4;
	public static final int FWLXISYNC_E_INVALID_SOURCE = FWLXISYNC_E_BASE + 0x5;
	public static final int FWLXISYNC_E_INVALID_DESTINATION = FWLXISYNC_E_BASE + 0x6;
	public static final int FWLXISYNC_E_INVALID_ALARM = FWLXISYNC_E_BASE + 0x7;
	public static final int FWLXISYNC_E_ALARM_TIME_PASSED = FWLXISYNC_E_BASE + 0x8;
	public static final int FWLXISYNC_E_INVALID_DRIVE_MODE = FWLXISYNC_E_BASE + 0x9;
	public static final int FWLXISYNC_E_INVALID_DESTINATION_PATH = FWLXISYNC_E_BASE + 0xa;
	public static final int FWLXISYNC_E_INVALID_TIME_SECONDS = FWLXISYNC_E_BASE + 0xb;
	public static final int FWLXISYNC_E_INVALID_TIME_FRACTION = FWLXISYNC_E_BASE + 0xc;
	public static final int FWLXISYNC_E_INVALID_PERIOD = FWLXISYNC_E_BASE + 0xd;
	public static final int FWLXISYNC_E_SOFTWARE_CONTROL_NOT_SELECTED = FWLXISYNC_E_BASE + 0xe;
	public static final int FWLXISYNC_E_OPTION_UNSUPPORTED_ON_THIS_PRODUCT = FWLXISYNC_E_BASE + 0xf;
	public static final int FWLXISYNC_E_INVALID_OVERFLOW_MODE = FWLXISYNC_E_BASE + 0x10;
	public static final int FWLXISYNC_E_ALARM_MUST_BE_DISABLED = FWLXISYNC_E_BASE + 0x11;
	public static final int FWLXISYNC_E_INVALID_VALUE_FOR_THIS_DESTINATION = FWLXISYNC_E_BASE + 0x12;
	public static final int FWLXISYNC_E_INVALID_DETECTION = FWLXISYNC_E_BASE + 0x13;
	public static final int FWLXISYNC_E_INVALID_DELAY = FWLXISYNC_E_BASE + 0x14;
	public static final int FWLXISYNC_E_TRIGGER_COUNT_IS_SCANLIST_LENGTH = FWLXISYNC_E_BASE + 0x15;
	public static final int FWLXISYNC_E_INVALID_EVENTID = FWLXISYNC_E_BASE + 0x16;
	public static final int FWLXISYNC_E_INVALID_DOMAIN = FWLXISYNC_E_BASE + 0x17;
	public static final int FWLXISYNC_E_INVALID_EVENT_PROPERTIES = FWLXISYNC_E_BASE + 0x18;
	public static final int FWLXISYNC_E_INVALID_FILTER = FWLXISYNC_E_BASE + 0x19;
	public static final int FWLXISYNC_E_PERIOD_TOO_SMALL_FOR_TRIGGERING = FWLXISYNC_E_BASE + 0x1a;
	public static final int FWLXISYNC_E_LAN_EVENT_QUEUE_FULL = FWLXISYNC_E_BASE + 0x1b;
	public static final int FWLXISYNC_W_BASE = 0x00038000;
	/**
	 * This warning sits at 0x00038001, while the error with the same suffix is 0x8003800E, so
	 * clearing the top bit of an error code does not yield its matching warning.
	 */
	public static final int FWLXISYNC_W_SOFTWARE_CONTROL_NOT_SELECTED = FWLXISYNC_W_BASE + 0x1;
}
