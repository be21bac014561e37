/*
 * Gives integer and string identifiers for plugin types, plugin names and device families, and
 * describes each common operation as a request/response enum pair. The operations also share a set
 * of scan state codes. Req gives each operation an opcode and the Java types of the arguments sent
 * with it, in order. Its nested index constants name positions in that argument array. Resp pairs
 * with Req by constant name: its opcode is the bitwise complement of the request's, position 0
 * always holds an Integer, and its index constants start at 1.
 */
package ex.spec;

import ex.Client;

public class Common {

	/**
	 * The default and end markers are negative, so they cannot equal any of the non-negative type
	 * numbers below.
	 */
	public static final int PLUGIN_TYPE_DEFAULT 		= -1;
	public static final int PLUGIN_TYPE_END 			= -2;
	/**
	 * PLUGIN_TYPE_TEST shares the value 10 with PLUGIN_TYPE_RTDSIMULATOR, so an int comparison
	 * against either constant matches both.
	 */
	public static final int PLUGIN_TYPE_TEST 			= 10;
	public static final int PLUGIN_TYPE_PLATFORM 		= 0;
	public static final int PLUGIN_TYPE_SWITCH 			= 1;
	public static final int PLUGIN_TYPE_DMM 			= 2;
	public static final int PLUGIN_TYPE_LXISYNC 		= 3;
	public static final int PLUGIN_TYPE_COMPARATOR 		= 4;
	public static final int PLUGIN_TYPE_DIO 			= 5;
	public static final int PLUGIN_TYPE_FGEN 			= 6;
	public static final int PLUGIN_TYPE_VARRES 			= 7;
	public static final int PLUGIN_TYPE_MULTIFUNCTION 	= 8;
	public static final int PLUGIN_TYPE_BREADBOARD 		= 9;
	public static final int PLUGIN_TYPE_RTDSIMULATOR	= 10;

	public static final String PLUGIN_NAME_PLATFORM= "Platform";
	public static final String PLUGIN_NAME_SWITCH = "Switch";
	public static final String PLUGIN_NAME_DMM = "DMM";
	/**
	 * The LXI sync name constant holds "System" rather than text matching its field name.
	 */
	public static final String PLUGIN_NAME_LXISYNC = "System";
	public static final String PLUGIN_NAME_DIO = "DIO";
	public static final String PLUGIN_NAME_COMPARATOR = "Comparator";
	public static final String PLUGIN_NAME_FGEN = "Fgen";
	public static final String PLUGIN_NAME_VARRES = "Variable Resistance";
	public static final String PLUGIN_NAME_MULTIFUNCTION = "Multi Function";
	public static final String PLUGIN_NAME_RTDSIMULATOR = "RTDSimulator";

	public static final String DEVICE_FAMILY_EXFAKE = "EXFAKE";
	public static final String DEVICE_FAMILY_EX7000 = "EX7000";
	public static final String DEVICE_FAMILY_EX2000 = "EX2000";
	public static final String DEVICE_FAMILY_EX1200 = "EX1200";

	/**
	 * Constants only; the private constructor keeps the class from being instantiated.
	 */
	private Common() {}
	// Request enum
	public enum Req implements Client.OperationTemplate {
		/**
		 * Constants without argument types go through Req(int), so getArgs returns null for them
		 * rather than an empty array; constants with types get retIndex -1 and retVal null.
		 */
		commonNull(2147418112),
		lock(2147418113),
		unlock(2147418114),
		pluginType(2147418115),
		moduleVersion(2147418116),
		moduleInfo(2147418117),
		pluginName(2147418118),
		isLocked(2147418119),
		errorGet(2147418122, Boolean.class),
		errorGetAll(2147418123, Boolean.class),
		errorGetCount(2147418124),
		setDebugLevel(2147418125, Integer.class),
		getDebugLevel(2147418126),
		reset(2147418127),
		selfTest(2147418128),
		disable(2147418129),
		scanAdd(2147418130, int[].class),
		scanClear(2147418131),
		/**
		 * deprecatedScanInit and scanInit both take four values, but the first starts with a
		 * Boolean and the second has four Integers ending in a trigger mask.
		 */
		deprecatedScanInit(2147418132, Boolean.class, Integer.class, Integer.class, Integer.class),
		scanAbort(2147418133),
		scanSendSoftTrigger(2147418134),
		scanSetTrigger(2147418135, Integer.class, Integer.class, Boolean.class),
		scanGetTrigger(2147418136, Integer.class),
		scanStatus(2147418137),
		scanInProgress(2147418138),
		scanWaitForSoftTrigger(2147418139),
		scanWaitForComplete(2147418140, Integer.class, Integer.class),
		scanWaitForSettle(2147418141),
		scanInit(2147418142, Integer.class, Integer.class, Integer.class, Integer.class);

		// SubParams

		public static final int errorGet_clear = 0;
		public static final int errorGetAll_clear = 0;
		public static final int setDebugLevel_level = 0;
		public static final int scanAdd_data = 0;
		public static final int deprecatedScanInit_immediate = 0;
		public static final int deprecatedScanInit_repeatCount = 1;
		public static final int deprecatedScanInit_delaySec = 2;
		public static final int deprecatedScanInit_delayNsec = 3;
		public static final int scanSetTrigger_which = 0;
		public static final int scanSetTrigger_value = 1;
		public static final int scanSetTrigger_active = 2;
		public static final int scanGetTrigger_which = 0;
		public static final int scanWaitForComplete_sec = 0;
		public static final int scanWaitForComplete_nsec = 1;
		public static final int scanInit_repeatCount = 0;
		public static final int scanInit_delaySec = 1;
		public static final int scanInit_delayNsec = 2;
		public static final int scanInit_triggerMask = 3;
		private final int opcode;
		/**
		 * getArgs returns this array as passed to the constructor, so anything written into the
		 * returned array changes the shared enum constant.
		 */
		private final Class<?>[] args;
		/**
		 * Always -1 for requests, since every Req constant goes through one of the two shorter
		 * constructors.
		 */
		private final int retIndex;
		private final Object retVal;

		/**
		 * The cast passes null as the varargs array itself rather than as a one-element array
		 * holding null, so args ends up null.
		 */
		Req(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		Req(int opcode, Class<?>... argTypes) {
			this(opcode, -1, null, argTypes);
		}

		Req(int opcode, int retIndex, Object retVal, Class<?>... argTypes) {
			this.opcode = opcode;
			this.args = argTypes;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		@Override
		public final int getOpcode() {
			return opcode;
		}

		@Override
		public final Class<?>[] getArgs() {
			return args;
		}

		@Override
		public final int getRetIndex() {
			return retIndex;
		}

		@Override
		public final Object getRetVal() {
			return retVal;
		}
	}
	// Response enum
	public enum Resp implements Client.OperationTemplate {
		/**
		 * The literal 0 for retVal is boxed to Integer to fit the Object parameter. The call
		 * cannot resolve to Resp(int, Class...) because 0 is not a Class.
		 */
		commonNull(-2147418113, 0, 0, Integer.class),
		lock(-2147418114, 0, 0, Integer.class),
		unlock(-2147418115, 0, 0, Integer.class),
		pluginType(-2147418116, 0, 0, Integer.class, Integer.class),
		moduleVersion(-2147418117, 0, 0, Integer.class, String.class),
		moduleInfo(-2147418118, 0, 0, Integer.class, String.class, String.class),
		pluginName(-2147418119, 0, 0, Integer.class, String.class),
		isLocked(-2147418120, 0, 0, Integer.class, Boolean.class),
		errorGet(-2147418123, 0, 0, Integer.class, Integer.class, Integer.class),
		errorGetAll(-2147418124, 0, 0, Integer.class, int[].class, int[].class),
		errorGetCount(-2147418125, 0, 0, Integer.class, Integer.class),
		setDebugLevel(-2147418126, 0, 0, Integer.class),
		getDebugLevel(-2147418127, 0, 0, Integer.class, Integer.class),
		reset(-2147418128, 0, 0, Integer.class),
		selfTest(-2147418129, 0, 0, Integer.class, Integer.class, String.class),
		disable(-2147418130, 0, 0, Integer.class),
		scanAdd(-2147418131, 0, 0, Integer.class),
		scanClear(-2147418132, 0, 0, Integer.class),
		deprecatedScanInit(-2147418133, 0, 0, Integer.class),
		scanAbort(-2147418134, 0, 0, Integer.class),
		scanSendSoftTrigger(-2147418135, 0, 0, Integer.class),
		scanSetTrigger(-2147418136, 0, 0, Integer.class),
		scanGetTrigger(-2147418137, 0, 0, Integer.class, Integer.class, Boolean.class),
		/**
		 * scanStatus carries nine values: the leading Integer, then the eight named by
		 * scanStatus_active (1) through scanStatus_durationNsec (8).
		 */
		scanStatus(-2147418138, 0, 0, Integer.class, Boolean.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class),
		scanInProgress(-2147418139, 0, 0, Integer.class, Boolean.class),
		scanWaitForComplete(-2147418141, 0, 0, Integer.class, Integer.class, Integer.class),
		scanInit(-2147418143, 0, 0, Integer.class);

		// SubParams

		public static final int pluginType_type = 1;
		public static final int moduleVersion_version = 1;
		public static final int moduleInfo_serialNumber = 1;
		public static final int moduleInfo_modelNumber = 2;
		public static final int pluginName_name = 1;
		public static final int isLocked_isLocked = 1;
		public static final int errorGet_time = 1;
		public static final int errorGet_error = 2;
		public static final int errorGetAll_time = 1;
		public static final int errorGetAll_error = 2;
		public static final int errorGetCount_count = 1;
		public static final int getDebugLevel_level = 1;
		public static final int selfTest_testResult = 1;
		public static final int selfTest_testMessage = 2;
		public static final int scanGetTrigger_value = 1;
		public static final int scanGetTrigger_active = 2;
		public static final int scanStatus_active = 1;
		public static final int scanStatus_state = 2;
		public static final int scanStatus_step = 3;
		public static final int scanStatus_iteration = 4;
		public static final int scanStatus_error = 5;
		public static final int scanStatus_errorState = 6;
		public static final int scanStatus_durationSec = 7;
		public static final int scanStatus_durationNsec = 8;
		public static final int scanInProgress_inProgress = 1;
		public static final int scanWaitForComplete_sec = 1;
		public static final int scanWaitForComplete_nsec = 2;
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		/**
		 * Delegating with a null array leaves args null, retIndex -1 and retVal null.
		 */
		Resp(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		Resp(int opcode, Class<?>... argTypes) {
			this(opcode, -1, null, argTypes);
		}

		Resp(int opcode, int retIndex, Object retVal, Class<?>... argTypes) {
			this.opcode = opcode;
			this.args = argTypes;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		@Override
		public final int getOpcode() {
			return opcode;
		}

		@Override
		public final Class<?>[] getArgs() {
			return args;
		}

		@Override
		public final int getRetIndex() {
			return retIndex;
		}

		@Override
		public final Object getRetVal() {
			return retVal;
		}
	}
	/**
	 * Scan progress codes 0 to 5 with display labels. Declaration order matches the numbers, so
	 * ordinal() equals intValue() for each constant.
	 */
	public enum ScanState implements Client.IntValue {
		ScanStateNull (0, "Unknown"),
		ScanStateIdle (1, "Idle"),
		ScanStateWaitForInitTrigger (2, "Waiting for Scan Trigger In"),
		ScanStateProcess (3, "Scanning"),
		ScanStateWaitForDelay (4, "Delaying"),
		ScanStateWaitForStepTrigger (5, "Waiting for Step Trigger In"),
		;

		private final int intValue;
		private final String stringValue;

		/**
		 * Takes values by type rather than position: the last Integer becomes intValue and the
		 * last String becomes stringValue. Missing ones default to Integer.MIN_VALUE and the empty
		 * string. For example, ScanStateProcess (3, "Scanning") gives intValue 3 and toString
		 * "Scanning".
		 */
		ScanState(Object... params) {
			Integer intVal = Integer.MIN_VALUE;
			String strVal = "";
			for (Object param : params) {
				if (param instanceof Integer) {
					intVal = (Integer) param;
				} else if (param instanceof String) {
					strVal = (String) param;
				}
			}
			intValue = intVal;
			stringValue = strVal;
		}
		@Override
		public int intValue() {
			return intValue;
		}
		/**
		 * Returns the label instead of the constant name, so valueOf(toString()) throws
		 * IllegalArgumentException; use name() to look a constant up.
		 */
		@Override
		public String toString() {
			return stringValue;
		}
	}
}
