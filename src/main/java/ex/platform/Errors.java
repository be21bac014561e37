/*
 * Turns a device return code into a short text. Six codes the panels meet get fixed wording. Any
 * other code is matched by reflection against the public static int fields of LxisyncErrors and
 * named after the field. A code that matches nothing is printed in hex.
 */
package ex.platform;

import ex.spec.LxisyncErrors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Short texts for the device return codes the panels meet.
 */
public class Errors {
	public static final int SCAN_NOT_ACTIVE = 0x80008001;
	public static final int NO_MODULE = 0x80008002;
	public static final int EVENT_WAIT_TIMEOUT = 0x80008004;
	public static final int SLOT_LOCKED = 0xBAAD0029;
	public static final int CONFIG_NAME_IN_USE = 0x8002806C;
	public static final int CONFIG_NAME_INVALID = 0x80028071;

	private Errors() {}

	public static String toString(int code) {
		switch (code) {
		case SCAN_NOT_ACTIVE:
			return "Scan not active";
		case NO_MODULE:
			return "No module in that slot";
		case EVENT_WAIT_TIMEOUT:
			return "Event wait timed out";
		case SLOT_LOCKED:
			return "Slot locked by another connection";
		case CONFIG_NAME_IN_USE:
			return "Configuration name already in use";
		case CONFIG_NAME_INVALID:
			return "Invalid configuration name";
		}
		for (Field f : LxisyncErrors.class.getFields()) {
			try {
				// Fields ending in _BASE are skipped, so a base value equal to a code never names
				// it.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getInt(null) == code && !f.getName().endsWith("_BASE"))
					return f.getName();
			} catch (IllegalAccessException e) {
				// public constants only
			}
		}
		// Eight upper-case hex digits of the int's bits, e.g. 0x8002806C prints as "0x8002806C".
		return String.format("0x%08X", code);
	}
}
