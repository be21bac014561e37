package standin;

import ex.Client;
import ex.spec.Common;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the part of a module that
 * every slot shares, the Common requests (type, version, info, per-connection lock, reset) and the
 * scan requests, which go to the chassis's scan engine.
 */
abstract class Module {
	static final int LOCKED = 0xBAAD0029;
	static final Object[] NONE = {};

	final Chassis chassis;
	final int slot;
	Chassis.Connection owner = null;

	Module(Chassis chassis, int slot) {
		this.chassis = chassis;
		this.slot = slot;
	}

	abstract int pluginType();

	abstract String model();

	/** The module's own request and response templates, beside the Common ones; null for none. */
	Class<? extends Client.OperationTemplate> requests() {
		return null;
	}

	Class<? extends Client.OperationTemplate> responses() {
		return null;
	}

	void reset() {
	}

	/** Answers one request: the reply values after the return code, or a Fault. */
	Object[] handle(Chassis.Connection conn, Client.OperationTemplate req, Object[] args) throws Chassis.Fault, InterruptedException {
		if (!(req instanceof Common.Req))
			throw new Chassis.Fault(Chassis.NO_MODULE);
		switch ((Common.Req) req) {
		case commonNull:
			return NONE;
		case pluginType:
			return new Object[] { pluginType() };
		case moduleVersion:
			return new Object[] { "1.0.0" };
		case moduleInfo:
			return new Object[] { "SN000" + slot, model() };
		case lock:
			if (owner != null && owner != conn)
				throw new Chassis.Fault(LOCKED);
			owner = conn;
			return NONE;
		case unlock:
			if (owner != null && owner != conn)
				throw new Chassis.Fault(LOCKED);
			owner = null;
			return NONE;
		case isLocked:
			return new Object[] { owner != null };
		case reset:
			reset();
			return NONE;
		case scanAdd:
		case scanClear:
		case scanInit:
		case scanAbort:
		case scanSendSoftTrigger:
		case scanSetTrigger:
		case scanGetTrigger:
		case scanStatus:
			return chassis.scan.handle(this, (Common.Req) req, args);
		default:
			throw new Chassis.Fault(Chassis.NO_MODULE);
		}
	}
}
