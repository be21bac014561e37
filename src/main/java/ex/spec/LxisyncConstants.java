/*
 * Names LXI sync signal endpoints and defines option codes for event logging, trigger detection,
 * slopes, drive modes and arming. The string constants are plain identifiers whose text equals the
 * part of the field name after VTEX_. They form eight-member LAN, LXI, DIO, BPL and ALARM families
 * plus BPL_INSFAIL. Each enum wraps one int through a single-argument constructor and returns it
 * from intValue(). None overrides toString, so each prints its Java constant name.
 */
package ex.spec;

import ex.Client;

public class LxisyncConstants {
	private LxisyncConstants() {}

	/**
	 * Each name in a family is the family prefix followed by one digit from 0 to 7; for example,
	 * VTEX_LAN3 holds "LAN3".
	 */
	public static final String VTEX_LAN0 = "LAN0";
	public static final String VTEX_LAN1 = "LAN1";
	public static final String VTEX_LAN2 = "LAN2";
	public static final String VTEX_LAN3 = "LAN3";
	public static final String VTEX_LAN4 = "LAN4";
	public static final String VTEX_LAN5 = "LAN5";
	public static final String VTEX_LAN6 = "LAN6";
	public static final String VTEX_LAN7 = "LAN7";
	public static final String VTEX_LXI0 = "LXI0";
	public static final String VTEX_LXI1 = "LXI1";
	public static final String VTEX_LXI2 = "LXI2";
	public static final String VTEX_LXI3 = "LXI3";
	public static final String VTEX_LXI4 = "LXI4";
	public static final String VTEX_LXI5 = "LXI5";
	public static final String VTEX_LXI6 = "LXI6";
	public static final String VTEX_LXI7 = "LXI7";
	public static final String VTEX_DIO0 = "DIO0";
	public static final String VTEX_DIO1 = "DIO1";
	public static final String VTEX_DIO2 = "DIO2";
	public static final String VTEX_DIO3 = "DIO3";
	public static final String VTEX_DIO4 = "DIO4";
	public static final String VTEX_DIO5 = "DIO5";
	public static final String VTEX_DIO6 = "DIO6";
	public static final String VTEX_DIO7 = "DIO7";
	public static final String VTEX_BPL0 = "BPL0";
	public static final String VTEX_BPL1 = "BPL1";
	public static final String VTEX_BPL2 = "BPL2";
	public static final String VTEX_BPL3 = "BPL3";
	public static final String VTEX_BPL4 = "BPL4";
	public static final String VTEX_BPL5 = "BPL5";
	public static final String VTEX_BPL6 = "BPL6";
	public static final String VTEX_BPL7 = "BPL7";
	/**
	 * The only string outside the numbered families; it has no digit suffix.
	 */
	public static final String VTEX_BPL_INSFAIL = "BPL_INSFAIL";
	public static final String VTEX_ALARM0 = "ALARM0";
	public static final String VTEX_ALARM1 = "ALARM1";
	public static final String VTEX_ALARM2 = "ALARM2";
	public static final String VTEX_ALARM3 = "ALARM3";
	public static final String VTEX_ALARM4 = "ALARM4";
	public static final String VTEX_ALARM5 = "ALARM5";
	public static final String VTEX_ALARM6 = "ALARM6";
	public static final String VTEX_ALARM7 = "ALARM7";

	/**
	 * Overflow modes start at 1000, unlike the other enums here, so an int of 0 matches none of
	 * its constants.
	 */
	public enum VTEXSystemEventLogOverflowEnum implements Client.IntValue {
		VTEXSystemEventLogOverflowStop (1000),
		VTEXSystemEventLogOverflowOverride (1001)
		;

		private final int intValue;

		VTEXSystemEventLogOverflowEnum(int intValue) {
			this.intValue = intValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}

	}
	/**
	 * Detection and slope enums both use 0 for rise and 1 for fall, so the int value alone does
	 * not show which enum produced it.
	 */
	public enum VTEXSystemTriggerSourceDetectionEnum implements Client.IntValue {
		VTEXSystemTriggerSourceDetectionRise (0),
		VTEXSystemTriggerSourceDetectionFall (1)
		;

		private final int intValue;

		VTEXSystemTriggerSourceDetectionEnum(int intValue) {
			this.intValue = intValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}

	}
	public enum VTEXSystemSourceSlopeEnum implements Client.IntValue {
		VTEXSystemSourceSlopeRise (0),
		VTEXSystemSourceSlopeFall (1)
		;

		private final int intValue;

		VTEXSystemSourceSlopeEnum(int intValue) {
			this.intValue = intValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}

	}
	/**
	 * Drive modes run 0 to 2 in declaration order, so ordinal() matches intValue() for each
	 * constant.
	 */
	public enum VTEXSystemEventDriveModeEnum implements Client.IntValue {
		VTEXSystemEventDriveModeDriven (0),
		VTEXSystemEventDriveModeOff (1),
		VTEXSystemEventDriveModeWiredOr (2)
		;

		private final int intValue;

		VTEXSystemEventDriveModeEnum(int intValue) {
			this.intValue = intValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}

	}
	/**
	 * Adds the level conditions high (2) and low (3) after the rise (0) and fall (1) values shared
	 * with the enums above.
	 */
	public enum VTEXSystemArmSourceDetectionEnum implements Client.IntValue {
		VTEXSystemArmSourceDetectionRise (0),
		VTEXSystemArmSourceDetectionFall (1),
		VTEXSystemArmSourceDetectionHigh (2),
		VTEXSystemArmSourceDetectionLow (3)
		;

		private final int intValue;

		VTEXSystemArmSourceDetectionEnum(int intValue) {
			this.intValue = intValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}

	}
}
