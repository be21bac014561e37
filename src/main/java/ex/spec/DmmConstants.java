/*
 * Fixed tables pairing DMM setting codes with display labels, one nested enum per setting. Every
 * constant is built by a two-argument constructor that stores an int and a String. intValue()
 * hands back the int to whatever consumes Client.IntValue, and toString() hands back the String in
 * place of the constant name. The enums hold only final fields set at class load, so they share no
 * mutable state and need no call order.
 */
package ex.spec;

import ex.Client;

/**
 * The DMM settings that travel as numbers: each constant has its wire value, intValue(), and its
 * text, toString(), which is what the user sees and what a stored configuration's JSON holds.
 */
public class DmmConstants {
	/**
	 * Private and empty so the class cannot be instantiated; it serves only as a namespace for the
	 * nested enums.
	 */
	private DmmConstants() {}

	/**
	 * The measurement functions. toString() is the text shown and stored in a configuration.
	 */
	public enum VTEXDmmFunctionEnum implements Client.IntValue {
		/**
		 * Codes here start at 1, not 0, so intValue() equals ordinal() + 1 (DC Volts has ordinal 0
		 * and code 1; AC+DC Current has ordinal 10 and code 11), and any mapping by ordinal would
		 * be off by one.
		 */
		VTEXDmmFunctionDCVolts (1, "DC Volts"),
		VTEXDmmFunctionACVolts (2, "AC Volts"),
		VTEXDmmFunctionDCCurrent (3, "DC Current"),
		VTEXDmmFunctionACCurrent (4, "AC Current"),
		VTEXDmmFunction2WireRes (5, "2-Wire Resistance"),
		VTEXDmmFunction4WireRes (6, "4-Wire Resistance"),
		VTEXDmmFunctionFreq (7, "Frequency"),
		VTEXDmmFunctionPeriod (8, "Period"),
		VTEXDmmFunctionTemperature (9, "Temperature"),
		VTEXDmmFunctionACPlusDCVolts (10, "AC+DC Volts"),
		VTEXDmmFunctionACPlusDCCurrent (11, "AC+DC Current"),
		/**
		 * The lone semicolon ends the constant list after the trailing comma so that fields and
		 * methods can follow; a new constant goes above it with a code not already used.
		 */
		;

		/**
		 * Stored per constant rather than derived from declaration order, so reordering the
		 * constants leaves each wire code unchanged.
		 */
		private final int intValue;
		private final String stringValue;

		VTEXDmmFunctionEnum(int intValue, String stringValue) {
			this.intValue = intValue;
			this.stringValue = stringValue;
		}
		@Override
		public int intValue() {
			return intValue;
		}
		/**
		 * Because toString() is overridden, name() and toString() differ: Enum.valueOf needs the
		 * name, such as VTEXDmmFunctionDCVolts, and rejects the label DC Volts, so a lookup by
		 * label must compare toString().
		 */
		@Override
		public String toString() {
			return stringValue;
		}
	}
	/**
	 * The option of a function (DmmCore.optionsFor lists those of each function); None for a
	 * function without one.
	 */
	public enum VTEXDmmFunctionOptionEnum implements Client.IntValue {
		/**
		 * None takes code 0, and from here on, in this enum and every later one, codes start at 0
		 * and equal ordinal(): Slow AC Filter has ordinal 3 and code 3.
		 */
		VTEXDmmFunctionOptionNone (0, "None"),
		VTEXDmmFunctionOptionInputImpedance10M (1, "10 MOhm Input"),
		VTEXDmmFunctionOptionInputImpedanceHigh (2, "High Impedance Input"),
		VTEXDmmFunctionOptionACFilterSlow (3, "Slow AC Filter"),
		VTEXDmmFunctionOptionACFilterMedium (4, "Medium AC Filter"),
		VTEXDmmFunctionOptionACFilterFast (5, "Fast AC Filter"),
		VTEXDmmFunctionOptionOffsetCompOff (6, "No Offset Compensation"),
		VTEXDmmFunctionOptionOffsetCompOn (7, "Offset Compensation"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmFunctionOptionEnum(int intValue, String stringValue) {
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
	 * Auto-zero settings coded Off 0, On 1 and Once 2, with the same int-plus-label pattern as the
	 * function enum.
	 */
	public enum VTEXDmmAutoZeroEnum implements Client.IntValue {
		VTEXDmmAutoZeroOff (0, "Off"),
		VTEXDmmAutoZeroOn (1, "On"),
		VTEXDmmAutoZeroOnce (2, "Once"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmAutoZeroEnum(int intValue, String stringValue) {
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
	 * Sources coded Immediate 0, External 1 and Software 2; VTEXDmmSampleTriggerEnum inserts Timer
	 * at 1 and shifts External to 2 and Software to 3, so a code from one enum cannot be reused in
	 * the other.
	 */
	public enum VTEXDmmTriggerSourceEnum implements Client.IntValue {
		VTEXDmmTriggerSourceImmediate (0, "Immediate"),
		VTEXDmmTriggerSourceExternal (1, "External"),
		VTEXDmmTriggerSourceSoftware (2, "Software"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmTriggerSourceEnum(int intValue, String stringValue) {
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
	 * Rising 0 and Falling 1; VTEXDmmSampleTriggerSlopeEnum repeats these pairs but is a separate
	 * type, so a constant of one cannot be passed where the other is declared.
	 */
	public enum VTEXDmmTriggerSlopeEnum implements Client.IntValue {
		VTEXDmmTriggerSlopeRising (0, "Rising"),
		VTEXDmmTriggerSlopeFalling (1, "Falling"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmTriggerSlopeEnum(int intValue, String stringValue) {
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
	 * Timer at 1 is the only source here without a counterpart in VTEXDmmTriggerSourceEnum.
	 */
	public enum VTEXDmmSampleTriggerEnum implements Client.IntValue {
		VTEXDmmSampleTriggerImmediate (0, "Immediate"),
		VTEXDmmSampleTriggerTimer (1, "Timer"),
		VTEXDmmSampleTriggerExternal (2, "External"),
		VTEXDmmSampleTriggerSoftware (3, "Software"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmSampleTriggerEnum(int intValue, String stringValue) {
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
	public enum VTEXDmmSampleTriggerSlopeEnum implements Client.IntValue {
		VTEXDmmSampleTriggerSlopeRising (0, "Rising"),
		VTEXDmmSampleTriggerSlopeFalling (1, "Falling"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmSampleTriggerSlopeEnum(int intValue, String stringValue) {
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
	 * None 0 and External 1; VTEXDmmSampleLimitDestEnum below holds the same pairs as a distinct
	 * type.
	 */
	public enum VTEXDmmMeasCompleteDestEnum implements Client.IntValue {
		VTEXDmmMeasCompleteDestNone (0, "None"),
		VTEXDmmMeasCompleteDestExternal (1, "External"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmMeasCompleteDestEnum(int intValue, String stringValue) {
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
	public enum VTEXDmmSampleLimitDestEnum implements Client.IntValue {
		VTEXDmmSampleLimitDestNone (0, "None"),
		VTEXDmmSampleLimitDestExternal (1, "External"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmSampleLimitDestEnum(int intValue, String stringValue) {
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
	 * Codes run 0 to 4, and the three RTD kinds, which differ only in wire count, take the
	 * consecutive codes 2, 3 and 4.
	 */
	public enum VTEXDmmTransducerTypeEnum implements Client.IntValue {
		VTEXDmmTransducerTypeThermocouple (0, "Thermocouple"),
		VTEXDmmTransducerTypeThermistor (1, "Thermistor"),
		VTEXDmmTransducerType2WireRtd (2, "2-Wire RTD"),
		VTEXDmmTransducerType3WireRtd (3, "3-Wire RTD"),
		VTEXDmmTransducerType4WireRtd (4, "4-Wire RTD"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmTransducerTypeEnum(int intValue, String stringValue) {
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
	 * Eight thermocouple letters in alphabetical order, B = 0 through T = 7, so a code is the
	 * letter's position in this list, not in the alphabet.
	 */
	public enum VTEXDmmThermocoupleTypeEnum implements Client.IntValue {
		VTEXDmmThermocoupleTypeB (0, "Type B"),
		VTEXDmmThermocoupleTypeE (1, "Type E"),
		VTEXDmmThermocoupleTypeJ (2, "Type J"),
		VTEXDmmThermocoupleTypeK (3, "Type K"),
		VTEXDmmThermocoupleTypeN (4, "Type N"),
		VTEXDmmThermocoupleTypeR (5, "Type R"),
		VTEXDmmThermocoupleTypeS (6, "Type S"),
		VTEXDmmThermocoupleTypeT (7, "Type T"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmThermocoupleTypeEnum(int intValue, String stringValue) {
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
	public enum VTEXDmmRefJunctionTypeEnum implements Client.IntValue {
		VTEXDmmRefJunctionTypeFixed (0, "Fixed"),
		VTEXDmmRefJunctionTypeInternal (1, "Internal"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmRefJunctionTypeEnum(int intValue, String stringValue) {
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
	 * User Defined takes code 2, after the two named curves at 0 and 1.
	 */
	public enum VTEXDmmRtdTypeEnum implements Client.IntValue {
		VTEXDmmRtdTypePT385 (0, "PT385"),
		VTEXDmmRtdTypePT3916 (1, "PT3916"),
		VTEXDmmRtdTypeUser (2, "User Defined"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmRtdTypeEnum(int intValue, String stringValue) {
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
	 * Internal 0 and Front Panel 1; the label for code 1 is longer than its constant suffix Front.
	 */
	public enum VTEXDmmInputSelectEnum implements Client.IntValue {
		VTEXDmmInputSelectInternal (0, "Internal"),
		VTEXDmmInputSelectFront (1, "Front Panel"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmInputSelectEnum(int intValue, String stringValue) {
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
	 * Data 0 and Data and Timestamp 1, the last of the int-plus-label tables.
	 */
	public enum VTEXDmmDataTypeEnum implements Client.IntValue {
		VTEXDmmDataTypeData (0, "Data"),
		VTEXDmmDataTypeDataAndTimestamp (1, "Data and Timestamp"),
		;

		private final int intValue;
		private final String stringValue;

		VTEXDmmDataTypeEnum(int intValue, String stringValue) {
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
}
