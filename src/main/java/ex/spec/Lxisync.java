/*
 * Describes every operation of the System (LXI sync) plugin as data. Req lists each request with
 * its opcode and the boxed types of its arguments, and Resp lists the matching response with its
 * opcode and field types. The int constants give the position of each named argument or field in
 * those type lists. Both enums expose their data only through the four getters of
 * Client.OperationTemplate. A Resp constant has the same name and declaration order as its Req
 * constant, so Resp.valueOf(req.name()) finds the response of a request.
 */
package ex.spec;

import ex.Client;

/**
 * Request and response templates of the System (LXI sync) plugin, type 3: request opcodes are
 * (3 << 16) + n and each response opcode is the complement of its request.
 */
public class Lxisync {
	/**
	 * Private so the class only groups the two enums and is never instantiated.
	 */
	private Lxisync() {}
	// Request enum
	public enum Req implements Client.OperationTemplate {
		/**
		 * Opcode = (3 << 16) + n, with n rising by 1 in declaration order: lxisyncNull is 196608 +
		 * 1 = 196609 and getSystemTime is 196608 + 65 = 196673. Constants given only an opcode,
		 * like this one, use Req(int) and so get null argument types.
		 */
		lxisyncNull(196609),
		lxisyncReset(196610),
		/**
		 * The classes after the opcode are the argument types in call order; setLanEventDomain
		 * takes one Byte, while the two-argument setters below take a String name first and the
		 * value second.
		 */
		setLanEventDomain(196611, Byte.class),
		setLxiWiredOrBias(196612, Byte.class),
		setDioPPSEnabled(196613, Byte.class),
		setArmCount(196614, Integer.class),
		setArmAlarmEnabled(196615, String.class, Boolean.class),
		setArmAlarmPeriod(196616, String.class, Double.class),
		setArmAlarmRepeatCount(196617, String.class, Integer.class),
		setArmAlarmTimeFraction(196618, String.class, Double.class),
		setArmAlarmTimeSeconds(196619, String.class, Double.class),
		setArmDelay(196620, Double.class),
		setArmSourceDetection(196621, String.class, Integer.class),
		setArmSourceEnabled(196622, String.class, Boolean.class),
		setArmSourceEventID(196623, String.class, String.class),
		setArmSourceFilter(196624, String.class, String.class),
		/**
		 * No argument types: the disable-all requests carry only the opcode.
		 */
		disableAllArmAlarms(196625),
		disableAllArmSources(196626),
		setTriggerCount(196627, Integer.class),
		setTriggerAlarmEnabled(196628, String.class, Boolean.class),
		setTriggerAlarmPeriod(196629, String.class, Double.class),
		setTriggerAlarmRepeatCount(196630, String.class, Integer.class),
		setTriggerAlarmTimeFraction(196631, String.class, Double.class),
		setTriggerAlarmTimeSeconds(196632, String.class, Double.class),
		setTriggerSourceDelay(196633, String.class, Double.class),
		setTriggerSourceDetection(196634, String.class, Integer.class),
		setTriggerSourceEventID(196635, String.class, String.class),
		setTriggerSourceFilter(196636, String.class, String.class),
		disableAllTriggerAlarms(196637),
		setEventLogEnabled(196638, Boolean.class),
		setEventLogOverflowMode(196639, Integer.class),
		setRouteSourceEventID(196640, String.class, String.class),
		setRouteSourceFilter(196641, String.class, String.class),
		setRouteAlarmEnabled(196642, String.class, Boolean.class),
		setRouteAlarmPeriod(196643, String.class, Double.class),
		setRouteAlarmRepeatCount(196644, String.class, Integer.class),
		setRouteAlarmTimeFraction(196645, String.class, Double.class),
		setRouteAlarmTimeSeconds(196646, String.class, Double.class),
		disableAllRouteAlarms(196647),
		setRouteDestinationSourcesList(196648, String.class, String.class),
		setRouteDestinationInvertedSourcesList(196649, String.class, String.class),
		setRouteDestinationDestinationPath(196650, String.class, String.class),
		setRouteDestinationDriveMode(196651, String.class, Integer.class),
		setRouteDestinationOrEnabled(196652, String.class, Boolean.class),
		setRouteDestinationSoftwareState(196653, String.class, Boolean.class),
		pulseRouteDestination(196654, String.class),
		disableAllRouteDestinations(196655),
		/**
		 * Getters of a named item send just the String name; the value comes back in the Resp
		 * constant of the same name.
		 */
		getRouteAlarmTimeSeconds(196656, String.class),
		getRouteAlarmTimeFraction(196657, String.class),
		getRouteAlarmPeriod(196658, String.class),
		getRouteAlarmRepeatCount(196659, String.class),
		getRouteDestinationDestinationPath(196660, String.class),
		getRouteDestinationDriveMode(196661, String.class),
		getRouteDestinationInvertedSourcesList(196662, String.class),
		getRouteDestinationOrEnabled(196663, String.class),
		getRouteDestinationSourcesList(196664, String.class),
		/**
		 * Getters of whole lists take no arguments; each answer is a single String field in Resp.
		 */
		getArmAlarmList(196665),
		getArmSourceList(196666),
		getTriggerAlarmList(196667),
		getTriggerSourceList(196668),
		getRouteAlarmList(196669),
		getRouteDestinationList(196670),
		getRouteSourceList(196671),
		getIOPortList(196672),
		/**
		 * The semicolon after the last constant ends the list; a new request needs the next
		 * opcode, 196674, and a Resp constant at its complement, -196675.
		 */
		getSystemTime(196673);

		// SubParams

		public static final int setLanEventDomain_domain = 0;
		/**
		 * Each X_y constant is the index of argument y in the argument types of constant X,
		 * counting from 0. Requests without arguments have no entry.
		 */
		public static final int setLxiWiredOrBias_bias = 0;
		public static final int setDioPPSEnabled_enabled = 0;
		public static final int setArmCount_count = 0;
		/**
		 * Named-item setters put the String name at 0 and the value at 1, matching their types:
		 * for setArmAlarmEnabled(String, Boolean), _name = 0 is the String and _enabled = 1 is the
		 * Boolean.
		 */
		public static final int setArmAlarmEnabled_name = 0;
		public static final int setArmAlarmEnabled_enabled = 1;
		public static final int setArmAlarmPeriod_name = 0;
		public static final int setArmAlarmPeriod_period = 1;
		public static final int setArmAlarmRepeatCount_name = 0;
		public static final int setArmAlarmRepeatCount_count = 1;
		public static final int setArmAlarmTimeFraction_name = 0;
		public static final int setArmAlarmTimeFraction_fraction = 1;
		public static final int setArmAlarmTimeSeconds_name = 0;
		public static final int setArmAlarmTimeSeconds_seconds = 1;
		public static final int setArmDelay_delay = 0;
		public static final int setArmSourceDetection_name = 0;
		public static final int setArmSourceDetection_detection = 1;
		public static final int setArmSourceEnabled_name = 0;
		public static final int setArmSourceEnabled_enabled = 1;
		public static final int setArmSourceEventID_name = 0;
		public static final int setArmSourceEventID_eventID = 1;
		public static final int setArmSourceFilter_name = 0;
		public static final int setArmSourceFilter_filter = 1;
		public static final int setTriggerCount_count = 0;
		public static final int setTriggerAlarmEnabled_name = 0;
		public static final int setTriggerAlarmEnabled_enabled = 1;
		public static final int setTriggerAlarmPeriod_name = 0;
		public static final int setTriggerAlarmPeriod_period = 1;
		public static final int setTriggerAlarmRepeatCount_name = 0;
		public static final int setTriggerAlarmRepeatCount_count = 1;
		public static final int setTriggerAlarmTimeFraction_name = 0;
		public static final int setTriggerAlarmTimeFraction_fraction = 1;
		public static final int setTriggerAlarmTimeSeconds_name = 0;
		public static final int setTriggerAlarmTimeSeconds_seconds = 1;
		public static final int setTriggerSourceDelay_name = 0;
		public static final int setTriggerSourceDelay_delay = 1;
		public static final int setTriggerSourceDetection_name = 0;
		public static final int setTriggerSourceDetection_detection = 1;
		public static final int setTriggerSourceEventID_name = 0;
		public static final int setTriggerSourceEventID_eventID = 1;
		public static final int setTriggerSourceFilter_name = 0;
		public static final int setTriggerSourceFilter_filter = 1;
		public static final int setEventLogEnabled_enabled = 0;
		public static final int setEventLogOverflowMode_mode = 0;
		public static final int setRouteSourceEventID_name = 0;
		public static final int setRouteSourceEventID_eventID = 1;
		public static final int setRouteSourceFilter_name = 0;
		public static final int setRouteSourceFilter_filter = 1;
		public static final int setRouteAlarmEnabled_name = 0;
		public static final int setRouteAlarmEnabled_enabled = 1;
		public static final int setRouteAlarmPeriod_name = 0;
		public static final int setRouteAlarmPeriod_period = 1;
		public static final int setRouteAlarmRepeatCount_name = 0;
		public static final int setRouteAlarmRepeatCount_count = 1;
		public static final int setRouteAlarmTimeFraction_name = 0;
		public static final int setRouteAlarmTimeFraction_fraction = 1;
		public static final int setRouteAlarmTimeSeconds_name = 0;
		public static final int setRouteAlarmTimeSeconds_seconds = 1;
		public static final int setRouteDestinationSourcesList_name = 0;
		public static final int setRouteDestinationSourcesList_list = 1;
		public static final int setRouteDestinationInvertedSourcesList_name = 0;
		public static final int setRouteDestinationInvertedSourcesList_list = 1;
		public static final int setRouteDestinationDestinationPath_name = 0;
		public static final int setRouteDestinationDestinationPath_path = 1;
		public static final int setRouteDestinationDriveMode_name = 0;
		public static final int setRouteDestinationDriveMode_mode = 1;
		public static final int setRouteDestinationOrEnabled_name = 0;
		public static final int setRouteDestinationOrEnabled_enabled = 1;
		public static final int setRouteDestinationSoftwareState_name = 0;
		public static final int setRouteDestinationSoftwareState_state = 1;
		/**
		 * pulseRouteDestination has only the name, at 0.
		 */
		public static final int pulseRouteDestination_name = 0;
		/**
		 * Getter indexes point into the request, where the name is the only argument; the index of
		 * the returned value is kept in Resp.
		 */
		public static final int getRouteAlarmTimeSeconds_name = 0;
		public static final int getRouteAlarmTimeFraction_name = 0;
		public static final int getRouteAlarmPeriod_name = 0;
		public static final int getRouteAlarmRepeatCount_name = 0;
		public static final int getRouteDestinationDestinationPath_name = 0;
		public static final int getRouteDestinationDriveMode_name = 0;
		public static final int getRouteDestinationInvertedSourcesList_name = 0;
		public static final int getRouteDestinationOrEnabled_name = 0;
		public static final int getRouteDestinationSourcesList_name = 0;
		/**
		 * opcode and args come from each constant; retIndex and retVal are -1 and null for every
		 * Req, since each constant uses one of the two shorter constructors.
		 */
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		/**
		 * Casting null to Class<?>[] makes null the varargs array itself, so args becomes null; a
		 * (Class<?>) null would instead yield a one-element array holding null.
		 */
		Req(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		/**
		 * Requests carry no return slot, so this fills retIndex with -1 and retVal with null.
		 */
		Req(int opcode, Class<?>... argTypes) {
			this(opcode, -1, null, argTypes);
		}

		Req(int opcode, int retIndex, Object retVal, Class<?>... argTypes) {
			this.opcode = opcode;
			this.args = argTypes;
			this.retIndex = retIndex;
			this.retVal = retVal;
		}

		/**
		 * Declared final so no constant body can override these getters; each returns the field
		 * set at construction.
		 */
		@Override
		public final int getOpcode() {
			return opcode;
		}

		/**
		 * For a parameterless request this returns null rather than an empty array, so a caller
		 * iterating it must handle null.
		 */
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
		 * Each response opcode is the bitwise complement of its request's: ~196609 = -196610 for
		 * lxisyncNull. The leading 0, 0 select the four-argument constructor, giving retIndex 0
		 * and retVal the boxed Integer 0. Every field list starts with Integer at index 0.
		 */
		lxisyncNull(-196610, 0, 0, Integer.class),
		lxisyncReset(-196611, 0, 0, Integer.class),
		setLanEventDomain(-196612, 0, 0, Integer.class),
		setLxiWiredOrBias(-196613, 0, 0, Integer.class),
		setDioPPSEnabled(-196614, 0, 0, Integer.class),
		setArmCount(-196615, 0, 0, Integer.class),
		setArmAlarmEnabled(-196616, 0, 0, Integer.class),
		setArmAlarmPeriod(-196617, 0, 0, Integer.class),
		setArmAlarmRepeatCount(-196618, 0, 0, Integer.class),
		setArmAlarmTimeFraction(-196619, 0, 0, Integer.class),
		setArmAlarmTimeSeconds(-196620, 0, 0, Integer.class),
		setArmDelay(-196621, 0, 0, Integer.class),
		setArmSourceDetection(-196622, 0, 0, Integer.class),
		setArmSourceEnabled(-196623, 0, 0, Integer.class),
		setArmSourceEventID(-196624, 0, 0, Integer.class),
		setArmSourceFilter(-196625, 0, 0, Integer.class),
		disableAllArmAlarms(-196626, 0, 0, Integer.class),
		disableAllArmSources(-196627, 0, 0, Integer.class),
		setTriggerCount(-196628, 0, 0, Integer.class),
		setTriggerAlarmEnabled(-196629, 0, 0, Integer.class),
		setTriggerAlarmPeriod(-196630, 0, 0, Integer.class),
		setTriggerAlarmRepeatCount(-196631, 0, 0, Integer.class),
		setTriggerAlarmTimeFraction(-196632, 0, 0, Integer.class),
		setTriggerAlarmTimeSeconds(-196633, 0, 0, Integer.class),
		setTriggerSourceDelay(-196634, 0, 0, Integer.class),
		setTriggerSourceDetection(-196635, 0, 0, Integer.class),
		setTriggerSourceEventID(-196636, 0, 0, Integer.class),
		setTriggerSourceFilter(-196637, 0, 0, Integer.class),
		disableAllTriggerAlarms(-196638, 0, 0, Integer.class),
		setEventLogEnabled(-196639, 0, 0, Integer.class),
		setEventLogOverflowMode(-196640, 0, 0, Integer.class),
		setRouteSourceEventID(-196641, 0, 0, Integer.class),
		setRouteSourceFilter(-196642, 0, 0, Integer.class),
		setRouteAlarmEnabled(-196643, 0, 0, Integer.class),
		setRouteAlarmPeriod(-196644, 0, 0, Integer.class),
		setRouteAlarmRepeatCount(-196645, 0, 0, Integer.class),
		setRouteAlarmTimeFraction(-196646, 0, 0, Integer.class),
		setRouteAlarmTimeSeconds(-196647, 0, 0, Integer.class),
		disableAllRouteAlarms(-196648, 0, 0, Integer.class),
		setRouteDestinationSourcesList(-196649, 0, 0, Integer.class),
		setRouteDestinationInvertedSourcesList(-196650, 0, 0, Integer.class),
		setRouteDestinationDestinationPath(-196651, 0, 0, Integer.class),
		setRouteDestinationDriveMode(-196652, 0, 0, Integer.class),
		setRouteDestinationOrEnabled(-196653, 0, 0, Integer.class),
		setRouteDestinationSoftwareState(-196654, 0, 0, Integer.class),
		pulseRouteDestination(-196655, 0, 0, Integer.class),
		disableAllRouteDestinations(-196656, 0, 0, Integer.class),
		/**
		 * Getters add one value field after the leading Integer, typed like the setter's argument:
		 * Double for times and periods, Integer for counts and modes, String for paths and lists,
		 * Boolean for the OR enable.
		 */
		getRouteAlarmTimeSeconds(-196657, 0, 0, Integer.class, Double.class),
		getRouteAlarmTimeFraction(-196658, 0, 0, Integer.class, Double.class),
		getRouteAlarmPeriod(-196659, 0, 0, Integer.class, Double.class),
		getRouteAlarmRepeatCount(-196660, 0, 0, Integer.class, Integer.class),
		getRouteDestinationDestinationPath(-196661, 0, 0, Integer.class, String.class),
		getRouteDestinationDriveMode(-196662, 0, 0, Integer.class, Integer.class),
		getRouteDestinationInvertedSourcesList(-196663, 0, 0, Integer.class, String.class),
		getRouteDestinationOrEnabled(-196664, 0, 0, Integer.class, Boolean.class),
		getRouteDestinationSourcesList(-196665, 0, 0, Integer.class, String.class),
		getArmAlarmList(-196666, 0, 0, Integer.class, String.class),
		getArmSourceList(-196667, 0, 0, Integer.class, String.class),
		getTriggerAlarmList(-196668, 0, 0, Integer.class, String.class),
		getTriggerSourceList(-196669, 0, 0, Integer.class, String.class),
		getRouteAlarmList(-196670, 0, 0, Integer.class, String.class),
		getRouteDestinationList(-196671, 0, 0, Integer.class, String.class),
		getRouteSourceList(-196672, 0, 0, Integer.class, String.class),
		getIOPortList(-196673, 0, 0, Integer.class, String.class),
		/**
		 * getSystemTime is the only response with two value fields: an Integer at index 1 and a
		 * Double at index 2.
		 */
		getSystemTime(-196674, 0, 0, Integer.class, Integer.class, Double.class);

		// SubParams

		public static final int getRouteAlarmTimeSeconds_seconds = 1;
		/**
		 * Response indexes start at 1 because index 0 is the Integer that every response carries
		 * first; getRouteAlarmTimeSeconds_seconds = 1 names the Double after it.
		 */
		public static final int getRouteAlarmTimeFraction_fraction = 1;
		public static final int getRouteAlarmPeriod_period = 1;
		public static final int getRouteAlarmRepeatCount_count = 1;
		public static final int getRouteDestinationDestinationPath_path = 1;
		public static final int getRouteDestinationDriveMode_mode = 1;
		public static final int getRouteDestinationInvertedSourcesList_list = 1;
		public static final int getRouteDestinationOrEnabled_enabled = 1;
		public static final int getRouteDestinationSourcesList_list = 1;
		public static final int getArmAlarmList_list = 1;
		public static final int getArmSourceList_list = 1;
		public static final int getTriggerAlarmList_list = 1;
		public static final int getTriggerSourceList_list = 1;
		public static final int getRouteAlarmList_list = 1;
		public static final int getRouteDestinationList_list = 1;
		public static final int getRouteSourceList_list = 1;
		public static final int getIOPortList_list = 1;
		/**
		 * getSystemTime_seconds reads the Integer at 1 and getSystemTime_fraction reads the Double
		 * at 2; both come from one reply.
		 */
		public static final int getSystemTime_seconds = 1;
		public static final int getSystemTime_fraction = 2;
		/**
		 * Every Resp constant above sets retIndex 0 and retVal Integer 0, so getRetIndex() returns
		 * 0 and getRetVal() returns an Integer equal to 0 for all of them.
		 */
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		Resp(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		Resp(int opcode, Class<?>... argTypes) {
			this(opcode, -1, null, argTypes);
		}

		/**
		 * Stores the varargs array as given; for the constants above it holds one Integer followed
		 * by zero, one or two value types.
		 */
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

		/**
		 * retVal is typed Object, so the Integer 0 set by each constant reaches callers boxed and
		 * must be cast or compared with equals.
		 */
		@Override
		public final Object getRetVal() {
			return retVal;
		}
	}
}
