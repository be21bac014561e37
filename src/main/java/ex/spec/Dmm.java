/*
 * Wire templates for the DMM. Each Req constant carries an opcode and the Java types of the
 * arguments it sends, and each Resp constant the opcode and types of its reply. Both report these
 * through Client.OperationTemplate, so Client.opCreate can build an operation from either, as
 * PlatformCore does with the Common templates. A request and its response share a name, and values
 * are read from a filled reply with getArg and the index constants under SubParams. The value
 * enums implement Client.IntValue, so PlatformCore.valueOf can map a number back to a constant,
 * and their toString is the text a combo box shows.
 */
package ex.spec;

import ex.Client;

/**
 * Request and response templates of the DMM plugin, type 2: request opcodes are (2 << 16) + n and
 * each response opcode is the complement of its request. Beside them, the DMM enums that travel as
 * numbers: hardware revision, range, the internal frequency voltage range and the thermistor
 * resistance (the last two are sent as their doubleValue()).
 */
public class Dmm {
	/**
	 * No instances; only the nested enums are used.
	 */
	private Dmm() {}
	// Request enum
	public enum Req implements Client.OperationTemplate {
		/**
		 * 131073 is (2 << 16) + 1, and each later constant adds one, up to clearFifo at 131072 +
		 * 51 = 131123. Declared with an opcode only, it gets the Req(int) constructor, so getArgs
		 * returns null rather than an empty array.
		 */
		getHardwareRevision(131073),
		/**
		 * Each set request carries a single argument of the listed class.
		 */
		setFunction(131074, Integer.class),
		setFunctionOption(131075, Integer.class),
		setRange(131076, Integer.class),
		setResolution(131077, Double.class),
		setAperture(131078, Double.class),
		setAutoZero(131079, Integer.class),
		setRangeDelay(131080, Double.class),
		setPowerLine(131081, Double.class),
		getPowerLine(131082),
		setTriggerSource(131083, Integer.class),
		setTriggerSlope(131084, Integer.class),
		setTriggerCount(131085, Integer.class),
		setTriggerDelay(131086, Double.class),
		/**
		 * setTriggerBuffered and setIsCJC are the only requests taking a Boolean.
		 */
		setTriggerBuffered(131087, Boolean.class),
		setSampleTriggerSource(131088, Integer.class),
		setSampleTriggerSlope(131089, Integer.class),
		setSampleCount(131090, Integer.class),
		setSampleDelay(131091, Double.class),
		setSampleInterval(131092, Double.class),
		setMeasurementCompleteDestination(131093, Integer.class),
		setLimitExceededDestination(131094, Integer.class),
		setHighLimit(131095, Double.class),
		setLowLimit(131096, Double.class),
		setGain(131097, Double.class),
		setOffset(131098, Double.class),
		setVoltageRange(131099, Double.class),
		setTransducer(131100, Integer.class),
		setThermocouple(131101, Integer.class),
		setReferenceJunction(131102, Integer.class),
		setFixedReference(131103, Double.class),
		setRtdResistance(131104, Double.class),
		setRtdAlpha(131105, Double.class),
		setRtdBeta(131106, Double.class),
		setRtdDelta(131107, Double.class),
		setRtdType(131108, Integer.class),
		setThermistorA(131109, Double.class),
		setThermistorB(131110, Double.class),
		setThermistorC(131111, Double.class),
		setThermistorResistance(131112, Double.class),
		setIsCJC(131113, Boolean.class),
		setInput(131114, Integer.class),
		setDataType(131115, Integer.class),
		/**
		 * The configuration requests carry a name as a String; Errors has texts for a name already
		 * in use and for an invalid name.
		 */
		saveConfiguration(131116, String.class),
		loadConfiguration(131117, String.class),
		deleteConfiguration(131118, String.class),
		/**
		 * getHardwareRevision, getPowerLine, getConfigurationList, getStatus and clearFifo send no
		 * argument.
		 */
		getConfigurationList(131119),
		getConfiguration(131120, String.class),
		getStatus(131121),
		/**
		 * readFifo sends an Integer index.
		 */
		readFifo(131122, Integer.class),
		clearFifo(131123);

		// SubParams

		public static final int setFunction_function = 0;
		/**
		 * Argument indexes within a request; no request has more than one argument, so all are 0.
		 */
		public static final int setFunctionOption_option = 0;
		public static final int setRange_range = 0;
		public static final int setResolution_resolution = 0;
		public static final int setAperture_aperture = 0;
		public static final int setAutoZero_autoZero = 0;
		public static final int setRangeDelay_delay = 0;
		public static final int setPowerLine_frequency = 0;
		public static final int setTriggerSource_source = 0;
		public static final int setTriggerSlope_slope = 0;
		public static final int setTriggerCount_count = 0;
		public static final int setTriggerDelay_delay = 0;
		public static final int setTriggerBuffered_buffered = 0;
		public static final int setSampleTriggerSource_source = 0;
		public static final int setSampleTriggerSlope_slope = 0;
		public static final int setSampleCount_count = 0;
		public static final int setSampleDelay_delay = 0;
		public static final int setSampleInterval_interval = 0;
		public static final int setMeasurementCompleteDestination_destination = 0;
		public static final int setLimitExceededDestination_destination = 0;
		public static final int setHighLimit_limit = 0;
		public static final int setLowLimit_limit = 0;
		public static final int setGain_gain = 0;
		public static final int setOffset_offset = 0;
		public static final int setVoltageRange_range = 0;
		public static final int setTransducer_transducer = 0;
		public static final int setThermocouple_thermocouple = 0;
		public static final int setReferenceJunction_junction = 0;
		public static final int setFixedReference_temperature = 0;
		public static final int setRtdResistance_resistance = 0;
		public static final int setRtdAlpha_alpha = 0;
		public static final int setRtdBeta_beta = 0;
		public static final int setRtdDelta_delta = 0;
		public static final int setRtdType_type = 0;
		public static final int setThermistorA_a = 0;
		public static final int setThermistorB_b = 0;
		public static final int setThermistorC_c = 0;
		public static final int setThermistorResistance_resistance = 0;
		public static final int setIsCJC_isCJC = 0;
		public static final int setInput_input = 0;
		public static final int setDataType_dataType = 0;
		public static final int saveConfiguration_name = 0;
		public static final int loadConfiguration_name = 0;
		public static final int deleteConfiguration_name = 0;
		public static final int getConfiguration_name = 0;
		public static final int readFifo_index = 0;
		/**
		 * For every request retIndex stays -1 and retVal null; only responses set them.
		 */
		private final int opcode;
		private final Class<?>[] args;
		private final int retIndex;
		private final Object retVal;

		/**
		 * The cast picks the array form of the varargs constructor and stores a null args array
		 * instead of an empty one.
		 */
		Req(int opcode) {
			this(opcode, (Class<?>[]) null);
		}

		Req(int opcode, Class<?>... argTypes) {
			this(opcode, -1, null, argTypes);
		}

		/**
		 * Every constructor ends here; argTypes is kept by reference.
		 */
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

		/**
		 * Returns the stored array itself, null for requests without arguments.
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
		 * Each response opcode is the bitwise complement of its request's: ~131073 = -131074.
		 * Every response passes retIndex 0 and retVal 0 and lists Integer as its first type; the
		 * data follow it, here the revision at index 1.
		 */
		getHardwareRevision(-131074, 0, 0, Integer.class, Integer.class),
		setFunction(-131075, 0, 0, Integer.class),
		setFunctionOption(-131076, 0, 0, Integer.class),
		setRange(-131077, 0, 0, Integer.class),
		setResolution(-131078, 0, 0, Integer.class),
		setAperture(-131079, 0, 0, Integer.class),
		setAutoZero(-131080, 0, 0, Integer.class),
		setRangeDelay(-131081, 0, 0, Integer.class),
		setPowerLine(-131082, 0, 0, Integer.class),
		/**
		 * getPowerLine returns its frequency as a Double at index 1.
		 */
		getPowerLine(-131083, 0, 0, Integer.class, Double.class),
		setTriggerSource(-131084, 0, 0, Integer.class),
		setTriggerSlope(-131085, 0, 0, Integer.class),
		setTriggerCount(-131086, 0, 0, Integer.class),
		setTriggerDelay(-131087, 0, 0, Integer.class),
		setTriggerBuffered(-131088, 0, 0, Integer.class),
		setSampleTriggerSource(-131089, 0, 0, Integer.class),
		setSampleTriggerSlope(-131090, 0, 0, Integer.class),
		setSampleCount(-131091, 0, 0, Integer.class),
		setSampleDelay(-131092, 0, 0, Integer.class),
		setSampleInterval(-131093, 0, 0, Integer.class),
		setMeasurementCompleteDestination(-131094, 0, 0, Integer.class),
		setLimitExceededDestination(-131095, 0, 0, Integer.class),
		setHighLimit(-131096, 0, 0, Integer.class),
		setLowLimit(-131097, 0, 0, Integer.class),
		setGain(-131098, 0, 0, Integer.class),
		setOffset(-131099, 0, 0, Integer.class),
		setVoltageRange(-131100, 0, 0, Integer.class),
		setTransducer(-131101, 0, 0, Integer.class),
		setThermocouple(-131102, 0, 0, Integer.class),
		setReferenceJunction(-131103, 0, 0, Integer.class),
		setFixedReference(-131104, 0, 0, Integer.class),
		setRtdResistance(-131105, 0, 0, Integer.class),
		setRtdAlpha(-131106, 0, 0, Integer.class),
		setRtdBeta(-131107, 0, 0, Integer.class),
		setRtdDelta(-131108, 0, 0, Integer.class),
		setRtdType(-131109, 0, 0, Integer.class),
		setThermistorA(-131110, 0, 0, Integer.class),
		setThermistorB(-131111, 0, 0, Integer.class),
		setThermistorC(-131112, 0, 0, Integer.class),
		setThermistorResistance(-131113, 0, 0, Integer.class),
		setIsCJC(-131114, 0, 0, Integer.class),
		setInput(-131115, 0, 0, Integer.class),
		setDataType(-131116, 0, 0, Integer.class),
		saveConfiguration(-131117, 0, 0, Integer.class),
		loadConfiguration(-131118, 0, 0, Integer.class),
		deleteConfiguration(-131119, 0, 0, Integer.class),
		/**
		 * The configuration list and a single configuration each come back as one String at index
		 * 1.
		 */
		getConfigurationList(-131120, 0, 0, Integer.class, String.class),
		getConfiguration(-131121, 0, 0, Integer.class, String.class),
		/**
		 * getStatus returns three values after the leading Integer: data as a Double at 1, range
		 * as an Integer at 2 and the fifo count as an Integer at 3.
		 */
		getStatus(-131122, 0, 0, Integer.class, Double.class, Integer.class, Integer.class),
		/**
		 * readFifo returns data and time as Doubles at 1 and 2 and the function as an Integer at
		 * 3.
		 */
		readFifo(-131123, 0, 0, Integer.class, Double.class, Double.class, Integer.class),
		/**
		 * -131124 is ~131123, the complement of the clearFifo request.
		 */
		clearFifo(-131124, 0, 0, Integer.class);

		// SubParams

		public static final int getHardwareRevision_revision = 1;
		/**
		 * Reply indexes start at 1 because index 0 is the leading Integer every response declares.
		 */
		public static final int getPowerLine_frequency = 1;
		public static final int getConfigurationList_list = 1;
		public static final int getConfiguration_json = 1;
		public static final int getStatus_data = 1;
		public static final int getStatus_range = 2;
		public static final int getStatus_fifoCount = 3;
		public static final int readFifo_data = 1;
		public static final int readFifo_time = 2;
		public static final int readFifo_function = 3;
		/**
		 * Unlike Req, every Resp constant sets retIndex to 0 and retVal to 0.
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
		 * Every Resp constant is built through this constructor directly.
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
			// Returns the stored array itself.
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
	 * The two revisions map to 0 and 1; toString gives the bare letter.
	 */
	public enum VTEXDmmHardwareRevisionEnum implements Client.IntValue {
		VTEXDmmHardwareRevisionA (0, "A"),
		VTEXDmmHardwareRevisionB (1, "B"),
		;

		/**
		 * intValue is the number PlatformCore.valueOf matches; stringValue is only what toString
		 * returns.
		 */
		private final int intValue;
		private final String stringValue;

		VTEXDmmHardwareRevisionEnum(int intValue, String stringValue) {
			this.intValue = intValue;
			this.stringValue = stringValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}
		@Override
		public String toString() {
			return stringValue;
		}
	}
	/**
	 * One list for every function: DmmCore.rangesFor picks those of a function. Values are in
	 * decades, so the digits shown on a range follow from its full scale.
	 */
	public enum VTEXDmmRangeEnum implements Client.IntValue {
		/**
		 * Auto is 0; the fixed ranges count up from 1 in the order volts, amps, ohms, each group
		 * rising by a factor of ten.
		 */
		VTEXDmmRangeAuto (0, "Auto"),
		VTEXDmmRange100mV (1, "100 mV"),
		VTEXDmmRange1V (2, "1 V"),
		VTEXDmmRange10V (3, "10 V"),
		VTEXDmmRange100V (4, "100 V"),
		VTEXDmmRange1000V (5, "1000 V"),
		VTEXDmmRange10mA (6, "10 mA"),
		VTEXDmmRange100mA (7, "100 mA"),
		VTEXDmmRange1A (8, "1 A"),
		VTEXDmmRange100Ohm (9, "100 Ohm"),
		VTEXDmmRange1kOhm (10, "1 kOhm"),
		VTEXDmmRange10kOhm (11, "10 kOhm"),
		VTEXDmmRange100kOhm (12, "100 kOhm"),
		VTEXDmmRange1MOhm (13, "1 MOhm"),
		VTEXDmmRange10MOhm (14, "10 MOhm"),
		VTEXDmmRange100MOhm (15, "100 MOhm"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmRangeEnum(int intValue, String stringValue) {
			this.intValue = intValue;
			this.stringValue = stringValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}
		@Override
		public String toString() {
			return stringValue;
		}
	}
	/**
	 * The voltage range of a frequency or period measurement, sent to the DMM as doubleValue() volts.
	 */
	public enum VTEXDmmInternalFrequencyVoltageRangeEnum implements Client.IntValue {
		/**
		 * intValue is a position, not volts: the 100 mV entry has intValue 0 but doubleValue 0.1,
		 * and the 1000 V entry intValue 4 but doubleValue 1000.0.
		 */
		VTEXDmmInternalFrequencyVoltageRange100mV (0, "100 mV", 0.1),
		VTEXDmmInternalFrequencyVoltageRange1V (1, "1 V", 1.0),
		VTEXDmmInternalFrequencyVoltageRange10V (2, "10 V", 10.0),
		VTEXDmmInternalFrequencyVoltageRange100V (3, "100 V", 100.0),
		VTEXDmmInternalFrequencyVoltageRange1000V (4, "1000 V", 1000.0),
		;

		private final int intValue;
		private final String stringValue;
		/**
		 * Volts for the range, kept beside the position and the display text.
		 */
		private final double doubleValue;

		VTEXDmmInternalFrequencyVoltageRangeEnum(int intValue, String stringValue, double doubleValue) {
			this.intValue = intValue;
			this.stringValue = stringValue;
			this.doubleValue = doubleValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}
		public double doubleValue() {
			return doubleValue;
		}
		@Override
		public String toString() {
			return stringValue;
		}
	}
	/**
	 * The nominal resistance of a thermistor at 25 C, sent to the DMM as doubleValue() ohms.
	 */
	public enum VTEXDmmThermistorResistanceEnum implements Client.IntValue {
		/**
		 * 2252 Ohm keeps its exact figure while the others are whole kilohms, e.g. "3 kOhm" is
		 * 3000.0 and "30 kOhm" 30000.0.
		 */
		VTEXDmmThermistorResistance2252Ohm (0, "2252 Ohm", 2252.0),
		VTEXDmmThermistorResistance3kOhm (1, "3 kOhm", 3000.0),
		VTEXDmmThermistorResistance5kOhm (2, "5 kOhm", 5000.0),
		VTEXDmmThermistorResistance10kOhm (3, "10 kOhm", 10000.0),
		VTEXDmmThermistorResistance30kOhm (4, "30 kOhm", 30000.0),
		;

		private final int intValue;
		private final String stringValue;
		private final double doubleValue;

		VTEXDmmThermistorResistanceEnum(int intValue, String stringValue, double doubleValue) {
			this.intValue = intValue;
			this.stringValue = stringValue;
			this.doubleValue = doubleValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}
		/**
		 * The ohms sent for this setting, e.g. 10000.0 for "10 kOhm"; intValue is only its
		 * position 0 to 4.
		 */
		public double doubleValue() {
			return doubleValue;
		}
		/**
		 * The text shown in TemperatureDialog's thermistor resistance box.
		 */
		@Override
		public String toString() {
			return stringValue;
		}
	}
}
