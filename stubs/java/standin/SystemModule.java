package standin;

import ex.Client;
import ex.spec.Lxisync;
import ex.spec.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the instrument chassis, a device these machines lack: slot 0, the platform (event
 * waits) and the System (LXI sync) plugin. Every set request stores its value under its property
 * and name, and the matching get returns it.
 */
class SystemModule extends Module {
	static final int EVENT_WAIT_TIMEOUT = 0x80008004;
	private static final String SOURCES = names("LAN", "LXI", "DIO", "BPL");
	private static final String DESTINATIONS = names("LXI", "DIO", "BPL");
	private static final String ALARMS = names("ALARM");
	private static final int DRIVE_OFF = 1;

	private final Map<String, Object> values = new HashMap<>();

	SystemModule(Chassis chassis) {
		super(chassis, 0);
	}

	private static String names(String... groups) {
		StringBuilder b = new StringBuilder();
		for (String g : groups)
			for (int i = 0; i < 8; i++)
				b.append(b.length() > 0 ? "," : "").append(g).append(i);
		return b.toString();
	}

	@Override
	int pluginType() {
		return 0;
	}

	@Override
	String model() {
		return "CHASSIS-STANDIN";
	}

	@Override
	Class<? extends Client.OperationTemplate> requests() {
		return Lxisync.Req.class;
	}

	@Override
	Class<? extends Client.OperationTemplate> responses() {
		return Lxisync.Resp.class;
	}

	@Override
	void reset() {
		values.clear();
	}

	@Override
	Object[] handle(Chassis.Connection conn, Client.OperationTemplate req, Object[] args) throws Chassis.Fault, InterruptedException {
		if (req == Platform.Req.eventWait) {
			long millis = 1000L * (Integer) args[Platform.Req.eventWait_sec] + (Integer) args[Platform.Req.eventWait_nsec] / 1000000;
			if (!chassis.waitEvent((Integer) args[Platform.Req.eventWait_slot], (Integer) args[Platform.Req.eventWait_mask], millis))
				throw new Chassis.Fault(EVENT_WAIT_TIMEOUT);
			return NONE;
		}
		if (!(req instanceof Lxisync.Req))
			return super.handle(conn, req, args);
		String name = req.toString();
		switch ((Lxisync.Req) req) {
		case lxisyncNull:
		case pulseRouteDestination:
			return NONE;
		case lxisyncReset:
			values.clear();
			return NONE;
		case getArmAlarmList:
		case getTriggerAlarmList:
		case getRouteAlarmList:
			return new Object[] { ALARMS };
		case getArmSourceList:
		case getTriggerSourceList:
		case getRouteSourceList:
			return new Object[] { SOURCES };
		case getRouteDestinationList:
		case getIOPortList:
			return new Object[] { DESTINATIONS };
		case getSystemTime:
			long now = System.currentTimeMillis();
			return new Object[] { (int) (now / 1000), (now % 1000) / 1000.0 };
		default:
		}
		if (name.startsWith("disableAll")) {
			String prefix = name.substring("disableAll".length(), name.length() - 1);
			values.keySet().removeIf(k -> k.startsWith(prefix));
			return NONE;
		}
		boolean set = name.startsWith("set");
		String key = name.substring(3) + "|" + (args.length == (set ? 2 : 1) ? args[0] : "");
		if (set) {
			values.put(key, args[args.length - 1]);
			return NONE;
		}
		Object value = values.get(key);
		if (value == null) {
			Class<?> type = Lxisync.Resp.valueOf(name).getArgs()[1];
			value = type == String.class ? "" : type == Boolean.class ? (Object) false : type == Double.class ? (Object) 0.0
					: name.endsWith("DriveMode") ? DRIVE_OFF : (Object) 0;
		}
		return new Object[] { value };
	}
}
