/*
 * Holds two enums of scan settings, each pairing a protocol integer with a display label through a
 * constructor that picks the last Integer and last String from its arguments.
 */
package ex.spec;

import ex.Client;

public class CommonConstants {
	private CommonConstants() {}

	/**
	 * Numbered 1 to 6 in declaration order, so ordinal() is intValue() minus one; for example,
	 * ScanWhichPrimaryOut has ordinal 3 and value 4.
	 */
	public enum ScanWhichEnum implements Client.IntValue {
		ScanWhichInitIn (1, "Initiate Input"),
		ScanWhichCompleteOut (2, "Scan Complete Output"),
		ScanWhichPrimaryIn (3, "Primary Input"),
		ScanWhichPrimaryOut (4, "Primary Output"),
		ScanWhichSecondaryIn (5, "Secondary Input"),
		ScanWhichSecondaryOut (6, "Secondary Output"),
		;

		private final int intValue;
		private final String stringValue;

		ScanWhichEnum(Object... params) {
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
		@Override
		public String toString() {
			return stringValue;
		}
	}
	/**
	 * Values are neither contiguous nor in declaration order. ScanTriggerLXISync (1200) is
	 * declared before the BPL block (1000 to 1008) and Fake (1100), so its ordinal is 4; match
	 * constants by intValue, not by ordinal.
	 */
	public enum ScanTriggerEnum implements Client.IntValue {
		ScanTriggerNone (0, "None"),
		ScanTriggerImmediate (1, "Immediate"),
		ScanTriggerExternal (2, "External"),
		ScanTriggerSwTrigFunc (3, "Software"),
		ScanTriggerLXISync (1200, "LXISync"),
		ScanTriggerBPL0 (1000, "BPL0"),
		ScanTriggerBPL1 (1001, "BPL1"),
		ScanTriggerBPL2 (1002, "BPL2"),
		ScanTriggerBPL3 (1003, "BPL3"),
		ScanTriggerBPL4 (1004, "BPL4"),
		ScanTriggerBPL5 (1005, "BPL5"),
		ScanTriggerBPL6 (1006, "BPL6"),
		ScanTriggerBPL7 (1007, "BPL7"),
		ScanTriggerBPL8 (1008, "BPL8"),
		ScanTriggerFAKE (1100, "Fake"),
		;

		private final int intValue;
		private final String stringValue;

		/**
		 * An absent Integer leaves Integer.MIN_VALUE, and an absent String leaves the empty
		 * string.
		 */
		ScanTriggerEnum(Object... params) {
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
		@Override
		public String toString() {
			return stringValue;
		}
	}
}
