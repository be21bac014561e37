package standin;

import ex.spec.Common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the scan requests of the
 * module slots, with six (value, active) trigger pairs per slot.
 */
class ScanEngine {
	private final Chassis chassis;
	private final Map<Integer, Object[][]> triggers = new HashMap<>();

	ScanEngine(Chassis chassis) {
		this.chassis = chassis;
	}

	private Object[][] triggers(int slot) {
		Object[][] t = triggers.get(slot);
		if (t == null) {
			t = new Object[7][];
			for (int i = 1; i < t.length; i++)
				t[i] = new Object[] { 0, false };
			triggers.put(slot, t);
		}
		return t;
	}

	/** Called on a module's reset: its triggers return to None. */
	void reset(Module m) {
		triggers.remove(m.slot);
	}

	Object[] handle(Module m, Common.Req req, Object[] args) throws Chassis.Fault {
		switch (req) {
		case scanSetTrigger:
			triggers(m.slot)[(Integer) args[Common.Req.scanSetTrigger_which]] = new Object[] { args[Common.Req.scanSetTrigger_value], args[Common.Req.scanSetTrigger_active] };
			return Module.NONE;
		case scanGetTrigger:
			return triggers(m.slot)[(Integer) args[Common.Req.scanGetTrigger_which]].clone();
		case scanStatus:
			return new Object[] { false, Common.ScanState.ScanStateIdle.intValue(), 0, 0, 0, 0, 0, 0 };
		default:
			throw new Chassis.Fault(Chassis.NO_MODULE);
		}
	}
}
