package standin;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the switch card.
 */
class SwitchModule extends Module {
	SwitchModule(Chassis chassis, int slot) {
		super(chassis, slot);
	}

	@Override
	int pluginType() {
		return 1;
	}

	@Override
	String model() {
		return "SW-STANDIN";
	}

	@Override
	void reset() {
		chassis.scan.reset(this);
	}
}
