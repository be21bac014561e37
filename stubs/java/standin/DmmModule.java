package standin;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the DMM.
 */
class DmmModule extends Module {
	DmmModule(Chassis chassis, int slot) {
		super(chassis, slot);
	}

	@Override
	int pluginType() {
		return 2;
	}

	@Override
	String model() {
		return "DMM-STANDIN";
	}

	@Override
	void reset() {
		chassis.scan.reset(this);
	}
}
