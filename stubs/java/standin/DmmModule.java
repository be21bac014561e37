package standin;

import ex.Client;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmSampleLimitDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the DMM (hardware revision
 * B). It keeps the 39 current settings, the saved configurations in the order they were saved,
 * the input and data type, and a FIFO of (value, time, function) readings. It stores and returns
 * what it is given and does not measure: the scan engine hands it each reading.
 */
class DmmModule extends Module {
	static final int NAME_IN_USE = 0x8002806C;
	static final int NAME_INVALID = 0x80028071;
	static final int NO_SUCH_CONFIG = 0x8002806D;
	static final int BAD_VALUE = 0x8002806E;
	static final int NEW_MEASUREMENT_EVENT = 0x20;

	/** One of the 39 settings: the request that sets it, its JSON key and its default value. */
	private static final class Setting {
		final Dmm.Req req;
		final String key;
		final Object initial;

		Setting(Dmm.Req req, String key, Object initial) {
			this.req = req;
			this.key = key;
			this.initial = initial;
		}

		/** The stored form of a wire value: the enum constant it names, else the value itself. */
		Object fromWire(Object value) throws Chassis.Fault {
			if (initial instanceof VTEXDmmInternalFrequencyVoltageRangeEnum) {
				for (VTEXDmmInternalFrequencyVoltageRangeEnum e : VTEXDmmInternalFrequencyVoltageRangeEnum.values())
					if (e.doubleValue() == (Double) value)
						return e;
				throw new Chassis.Fault(BAD_VALUE);
			}
			if (initial instanceof VTEXDmmThermistorResistanceEnum) {
				for (VTEXDmmThermistorResistanceEnum e : VTEXDmmThermistorResistanceEnum.values())
					if (e.doubleValue() == (Double) value)
						return e;
				throw new Chassis.Fault(BAD_VALUE);
			}
			if (initial instanceof Client.IntValue)
				return named((Client.IntValue[]) initial.getClass().getEnumConstants(), (Integer) value);
			if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
				throw new Chassis.Fault(BAD_VALUE);
			return value;
		}
	}

	/** The constant with that wire value. */
	private static Client.IntValue named(Client.IntValue[] constants, int value) throws Chassis.Fault {
		for (Client.IntValue e : constants)
			if (e.intValue() == value)
				return e;
		throw new Chassis.Fault(BAD_VALUE);
	}

	private static final Setting[] SETTINGS = {
		new Setting(Dmm.Req.setFunction, "Function", VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts),
		new Setting(Dmm.Req.setFunctionOption, "Option", VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionInputImpedance10M),
		new Setting(Dmm.Req.setRange, "Range", VTEXDmmRangeEnum.VTEXDmmRangeAuto),
		new Setting(Dmm.Req.setResolution, "Resolution", 0.000001),
		new Setting(Dmm.Req.setAperture, "Aperture Time", 0.02),
		new Setting(Dmm.Req.setAutoZero, "Auto Zero", VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOn),
		new Setting(Dmm.Req.setRangeDelay, "Range Delay", 0.0),
		new Setting(Dmm.Req.setPowerLine, "Power Line Frequency", 50.0),
		new Setting(Dmm.Req.setTriggerSource, "Trigger Source", VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate),
		new Setting(Dmm.Req.setTriggerSlope, "Trigger Slope", VTEXDmmTriggerSlopeEnum.VTEXDmmTriggerSlopeRising),
		new Setting(Dmm.Req.setTriggerCount, "Trigger Count", 1),
		new Setting(Dmm.Req.setTriggerDelay, "Trigger Delay", -1.0),
		new Setting(Dmm.Req.setTriggerBuffered, "Trigger Buffered", false),
		new Setting(Dmm.Req.setSampleTriggerSource, "Sample Trigger Source", VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate),
		new Setting(Dmm.Req.setSampleTriggerSlope, "Sample Trigger Slope", VTEXDmmSampleTriggerSlopeEnum.VTEXDmmSampleTriggerSlopeRising),
		new Setting(Dmm.Req.setSampleCount, "Sample Trigger Count", 1),
		new Setting(Dmm.Req.setSampleDelay, "Sample Trigger Delay", 0.0),
		new Setting(Dmm.Req.setSampleInterval, "Sample Trigger Interval", 0.0),
		new Setting(Dmm.Req.setMeasurementCompleteDestination, "Measurement Complete", VTEXDmmMeasCompleteDestEnum.VTEXDmmMeasCompleteDestNone),
		new Setting(Dmm.Req.setLimitExceededDestination, "Sample Limit Dest", VTEXDmmSampleLimitDestEnum.VTEXDmmSampleLimitDestNone),
		new Setting(Dmm.Req.setHighLimit, "High Limit", 0.0),
		new Setting(Dmm.Req.setLowLimit, "Low Limit", 0.0),
		new Setting(Dmm.Req.setGain, "Gain", 1.0),
		new Setting(Dmm.Req.setOffset, "Offset", 0.0),
		new Setting(Dmm.Req.setVoltageRange, "Voltage Range", VTEXDmmInternalFrequencyVoltageRangeEnum.VTEXDmmInternalFrequencyVoltageRange10V),
		new Setting(Dmm.Req.setTransducer, "Transducer Type", VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple),
		new Setting(Dmm.Req.setThermocouple, "Thermocouple Type", VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeK),
		new Setting(Dmm.Req.setReferenceJunction, "Reference Junction Type", VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeInternal),
		new Setting(Dmm.Req.setFixedReference, "Fixed Reference Junction", 25.0),
		new Setting(Dmm.Req.setRtdResistance, "RTD Resistance", 100.0),
		new Setting(Dmm.Req.setRtdAlpha, "RTD Alpha", 0.00385),
		new Setting(Dmm.Req.setRtdBeta, "RTD Beta", 0.10863),
		new Setting(Dmm.Req.setRtdDelta, "RTD Delta", 1.4999),
		new Setting(Dmm.Req.setRtdType, "RTD Type", VTEXDmmRtdTypeEnum.VTEXDmmRtdTypePT385),
		new Setting(Dmm.Req.setThermistorA, "Thermistor A", 0.001129148),
		new Setting(Dmm.Req.setThermistorB, "Thermistor B", 0.000234125),
		new Setting(Dmm.Req.setThermistorC, "Thermistor C", 0.0000000876741),
		new Setting(Dmm.Req.setThermistorResistance, "Thermistor Resistance", VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorResistance10kOhm),
		new Setting(Dmm.Req.setIsCJC, "Is Reference Junction", false),
	};

	private static final Map<Dmm.Req, Setting> SETTERS = new HashMap<>();
	static {
		for (Setting s : SETTINGS)
			SETTERS.put(s.req, s);
	}

	/** One reading of the FIFO. */
	private static final class Reading {
		final double value;
		final double time;
		final VTEXDmmFunctionEnum function;

		Reading(double value, double time, VTEXDmmFunctionEnum function) {
			this.value = value;
			this.time = time;
			this.function = function;
		}
	}

	private final Map<String, Object> current = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> saved = new LinkedHashMap<>();
	private final List<Reading> fifo = new ArrayList<>();
	private VTEXDmmInputSelectEnum input;
	private VTEXDmmDataTypeEnum dataType;
	private double lastValue;
	private VTEXDmmRangeEnum lastRange;

	DmmModule(Chassis chassis, int slot) {
		super(chassis, slot);
		defaults();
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
	Class<? extends Client.OperationTemplate> requests() {
		return Dmm.Req.class;
	}

	@Override
	Class<? extends Client.OperationTemplate> responses() {
		return Dmm.Resp.class;
	}

	/** Default settings, input and data type, and an empty FIFO; the saved configurations stay. */
	private void defaults() {
		for (Setting s : SETTINGS)
			current.put(s.key, s.initial);
		fifo.clear();
		input = VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal;
		dataType = VTEXDmmDataTypeEnum.VTEXDmmDataTypeData;
		lastValue = 0.0;
		lastRange = (VTEXDmmRangeEnum) current.get("Range");
	}

	@Override
	void reset() {
		defaults();
		chassis.scan.reset(this);
	}

	/** Loads saved configuration number index (in list order) into the current settings. */
	void recall(int index) {
		if (index >= 0 && index < saved.size())
			current.putAll(new ArrayList<>(saved.values()).get(index));
	}

	/** Appends a reading taken now on the current function and raises the new-measurement event. */
	void takeReading(double value) {
		fifo.add(new Reading(value, System.currentTimeMillis() / 1000.0, (VTEXDmmFunctionEnum) current.get("Function")));
		lastValue = value;
		lastRange = (VTEXDmmRangeEnum) current.get("Range");
		chassis.raiseEvent(slot, NEW_MEASUREMENT_EVENT);
	}

	private Map<String, Object> config(Object name) throws Chassis.Fault {
		Map<String, Object> config = saved.get(name);
		if (config == null)
			throw new Chassis.Fault(NO_SUCH_CONFIG);
		return config;
	}

	/** {"name": {key: value, ...}}: enums as their toString(), counts as integers, numbers as doubles. */
	private static String json(String name, Map<String, Object> settings) {
		StringBuilder b = new StringBuilder("{").append(JSONObject.quote(name)).append(": {");
		String separator = "";
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			Object v = e.getValue();
			b.append(separator).append(JSONObject.quote(e.getKey())).append(": ");
			b.append(v instanceof Enum ? JSONObject.quote(v.toString()) : v.toString());
			separator = ", ";
		}
		return b.append("}}").toString();
	}

	@Override
	Object[] handle(Chassis.Connection conn, Client.OperationTemplate req, Object[] args) throws Chassis.Fault, InterruptedException {
		if (!(req instanceof Dmm.Req))
			return super.handle(conn, req, args);
		Setting setting = SETTERS.get(req);
		if (setting != null) {
			current.put(setting.key, setting.fromWire(args[0]));
			return NONE;
		}
		switch ((Dmm.Req) req) {
		case getHardwareRevision:
			return new Object[] { Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB.intValue() };
		case getPowerLine:
			return new Object[] { current.get("Power Line Frequency") };
		case setInput:
			input = (VTEXDmmInputSelectEnum) named(VTEXDmmInputSelectEnum.values(), (Integer) args[Dmm.Req.setInput_input]);
			return NONE;
		case setDataType:
			dataType = (VTEXDmmDataTypeEnum) named(VTEXDmmDataTypeEnum.values(), (Integer) args[Dmm.Req.setDataType_dataType]);
			return NONE;
		case saveConfiguration:
			String name = (String) args[Dmm.Req.saveConfiguration_name];
			if (name == null || !name.matches("[A-Za-z0-9_-]+"))
				throw new Chassis.Fault(NAME_INVALID);
			if (saved.containsKey(name))
				throw new Chassis.Fault(NAME_IN_USE);
			saved.put(name, new LinkedHashMap<>(current));
			return NONE;
		case loadConfiguration:
			current.putAll(config(args[Dmm.Req.loadConfiguration_name]));
			return NONE;
		case deleteConfiguration:
			saved.remove(args[Dmm.Req.deleteConfiguration_name], config(args[Dmm.Req.deleteConfiguration_name]));
			return NONE;
		case getConfigurationList:
			return new Object[] { String.join(",", saved.keySet()) };
		case getConfiguration:
			String which = (String) args[Dmm.Req.getConfiguration_name];
			return new Object[] { json(which, config(which)) };
		case getStatus:
			return new Object[] { lastValue, lastRange.intValue(), fifo.size() };
		case readFifo:
			int index = (Integer) args[Dmm.Req.readFifo_index];
			if (index < 0 || index >= fifo.size())
				throw new Chassis.Fault(BAD_VALUE);
			Reading r = fifo.get(index);
			return new Object[] { r.value, r.time, r.function.intValue() };
		case clearFifo:
			fifo.clear();
			return NONE;
		default:
			throw new Chassis.Fault(Chassis.NO_MODULE);
		}
	}
}
