package ex.dmm;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DMM as the scanner panels use it: one Dmm request per setting (enums sent as their
 * intValue()), the saved configurations as JSON text, the status and the FIFO of readings, and the
 * arithmetic between digits and aperture.
 */
public class DmmCore {
	/** The hardware revision read by init; null before the first init. */
	public static Dmm.VTEXDmmHardwareRevisionEnum hwrev = null;

	private DmmCore() {}

	/** Sends one request and returns its reply, whose template has the request's name. */
	private static Client.Operation send(Client c, int slot, Dmm.Req req, Object... args) throws IOException {
		// Every Dmm.Req needs a Dmm.Resp constant of the same name; Enum.valueOf throws
		// IllegalArgumentException otherwise.
		Client.Operation resp = Client.opCreate(Dmm.Resp.valueOf(req.name()));
		// One request and one reply per exchange, so each setter is a round trip, and a bad return
		// code comes back as a RetvalException.
		c.opSendRecv(slot, new Client.Operation[] { Client.opCreate(req, args) }, new Client.Operation[] { resp });
		return resp;
	}

	/**
	 * Reads the hardware revision into hwrev and sets the data type to data and timestamp, then
	 * runs whenDone on the calling thread before returning.
	 */
	public static void init(Sfp sfp, Client c, int slot, Runnable whenDone) throws IOException {
		Client.Operation resp = send(c, slot, Dmm.Req.getHardwareRevision);
		hwrev = (Dmm.VTEXDmmHardwareRevisionEnum) PlatformCore.valueOf(Dmm.VTEXDmmHardwareRevisionEnum.values(),
				(Integer) resp.getArg(Dmm.Resp.getHardwareRevision_revision));
		setDataType(c, slot, VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp);
		// Skipped when either request throws.
		whenDone.run();
	}

	public static void setFunction(Client c, int slot, VTEXDmmFunctionEnum function) throws IOException {
		send(c, slot, Dmm.Req.setFunction, function.intValue());
	}

	public static void setFunctionOption(Client c, int slot, VTEXDmmFunctionOptionEnum option) throws IOException {
		send(c, slot, Dmm.Req.setFunctionOption, option.intValue());
	}

	public static void setRange(Client c, int slot, VTEXDmmRangeEnum range) throws IOException {
		send(c, slot, Dmm.Req.setRange, range.intValue());
	}

	public static void setResolution(Client c, int slot, double resolution) throws IOException {
		send(c, slot, Dmm.Req.setResolution, resolution);
	}

	public static void setAperture(Client c, int slot, double aperture) throws IOException {
		send(c, slot, Dmm.Req.setAperture, aperture);
	}

	public static void setAutoZero(Client c, int slot, VTEXDmmAutoZeroEnum autoZero) throws IOException {
		send(c, slot, Dmm.Req.setAutoZero, autoZero.intValue());
	}

	public static void setRangeDelay(Client c, int slot, double delay) throws IOException {
		send(c, slot, Dmm.Req.setRangeDelay, delay);
	}

	public static void setPowerLine(Client c, int slot, double frequency) throws IOException {
		send(c, slot, Dmm.Req.setPowerLine, frequency);
	}

	public static void setTriggerSource(Client c, int slot, VTEXDmmTriggerSourceEnum source) throws IOException {
		send(c, slot, Dmm.Req.setTriggerSource, source.intValue());
	}

	public static void setTriggerSlope(Client c, int slot, VTEXDmmTriggerSlopeEnum slope) throws IOException {
		send(c, slot, Dmm.Req.setTriggerSlope, slope.intValue());
	}

	public static void setTriggerCount(Client c, int slot, int count) throws IOException {
		send(c, slot, Dmm.Req.setTriggerCount, count);
	}

	/** A negative delay means Auto. */
	public static void setTriggerDelay(Client c, int slot, double delay) throws IOException {
		send(c, slot, Dmm.Req.setTriggerDelay, delay);
	}

	public static void setTriggerBuffered(Client c, int slot, boolean buffered) throws IOException {
		send(c, slot, Dmm.Req.setTriggerBuffered, buffered);
	}

	public static void setSampleTriggerSource(Client c, int slot, VTEXDmmSampleTriggerEnum source) throws IOException {
		send(c, slot, Dmm.Req.setSampleTriggerSource, source.intValue());
	}

	public static void setSampleTriggerSlope(Client c, int slot, VTEXDmmSampleTriggerSlopeEnum slope) throws IOException {
		send(c, slot, Dmm.Req.setSampleTriggerSlope, slope.intValue());
	}

	public static void setSampleCount(Client c, int slot, int count) throws IOException {
		send(c, slot, Dmm.Req.setSampleCount, count);
	}

	public static void setSampleDelay(Client c, int slot, double delay) throws IOException {
		send(c, slot, Dmm.Req.setSampleDelay, delay);
	}

	public static void setSampleInterval(Client c, int slot, double interval) throws IOException {
		send(c, slot, Dmm.Req.setSampleInterval, interval);
	}

	public static void setMeasurementCompleteDestination(Client c, int slot, VTEXDmmMeasCompleteDestEnum destination) throws IOException {
		send(c, slot, Dmm.Req.setMeasurementCompleteDestination, destination.intValue());
	}

	public static void setLimitExceededDestination(Client c, int slot, VTEXDmmSampleLimitDestEnum destination) throws IOException {
		send(c, slot, Dmm.Req.setLimitExceededDestination, destination.intValue());
	}

	public static void setHighLimit(Client c, int slot, double limit) throws IOException {
		send(c, slot, Dmm.Req.setHighLimit, limit);
	}

	public static void setLowLimit(Client c, int slot, double limit) throws IOException {
		send(c, slot, Dmm.Req.setLowLimit, limit);
	}

	public static void setGain(Client c, int slot, double gain) throws IOException {
		send(c, slot, Dmm.Req.setGain, gain);
	}

	public static void setOffset(Client c, int slot, double offset) throws IOException {
		send(c, slot, Dmm.Req.setOffset, offset);
	}

	/** The range in volts: the doubleValue() of a VTEXDmmInternalFrequencyVoltageRangeEnum. */
	public static void setVoltageRange(Client c, int slot, double range) throws IOException {
		send(c, slot, Dmm.Req.setVoltageRange, range);
	}

	public static void setTransducer(Client c, int slot, VTEXDmmTransducerTypeEnum transducer) throws IOException {
		send(c, slot, Dmm.Req.setTransducer, transducer.intValue());
	}

	public static void setThermocouple(Client c, int slot, VTEXDmmThermocoupleTypeEnum thermocouple) throws IOException {
		send(c, slot, Dmm.Req.setThermocouple, thermocouple.intValue());
	}

	public static void setReferenceJunction(Client c, int slot, VTEXDmmRefJunctionTypeEnum junction) throws IOException {
		send(c, slot, Dmm.Req.setReferenceJunction, junction.intValue());
	}

	public static void setFixedReference(Client c, int slot, double temperature) throws IOException {
		send(c, slot, Dmm.Req.setFixedReference, temperature);
	}

	public static void setRtdResistance(Client c, int slot, double resistance) throws IOException {
		send(c, slot, Dmm.Req.setRtdResistance, resistance);
	}

	public static void setRtdAlpha(Client c, int slot, double alpha) throws IOException {
		send(c, slot, Dmm.Req.setRtdAlpha, alpha);
	}

	public static void setRtdBeta(Client c, int slot, double beta) throws IOException {
		send(c, slot, Dmm.Req.setRtdBeta, beta);
	}

	public static void setRtdDelta(Client c, int slot, double delta) throws IOException {
		send(c, slot, Dmm.Req.setRtdDelta, delta);
	}

	public static void setRtdType(Client c, int slot, VTEXDmmRtdTypeEnum type) throws IOException {
		send(c, slot, Dmm.Req.setRtdType, type.intValue());
	}

	public static void setThermistorA(Client c, int slot, double a) throws IOException {
		send(c, slot, Dmm.Req.setThermistorA, a);
	}

	public static void setThermistorB(Client c, int slot, double b) throws IOException {
		send(c, slot, Dmm.Req.setThermistorB, b);
	}

	public static void setThermistorC(Client c, int slot, double cc) throws IOException {
		send(c, slot, Dmm.Req.setThermistorC, cc);
	}

	/** The resistance in ohms: the doubleValue() of a VTEXDmmThermistorResistanceEnum. */
	public static void setThermistorResistance(Client c, int slot, double resistance) throws IOException {
		send(c, slot, Dmm.Req.setThermistorResistance, resistance);
	}

	public static void setIsCJC(Client c, int slot, boolean isCJC) throws IOException {
		send(c, slot, Dmm.Req.setIsCJC, isCJC);
	}

	/**
	 * Sets the aperture that gives these digits at the DMM's current power line frequency. The
	 * aperture of a digits value is the same for every function on this DMM.
	 */
	public static void setDigits(Client c, int slot, DigitsEnumInterface digits, VTEXDmmFunctionEnum function) throws IOException {
		// The frequency is read on each call, so a changed power line setting is taken into
		// account. Digits6_5 of revision A is 10 cycles: 10 / 50 = 0.2 s at 50 Hz, and 10 / 60 ≈
		// 0.1667 s at 60 Hz.
		double frequency = (Double) send(c, slot, Dmm.Req.getPowerLine).getArg(Dmm.Resp.getPowerLine_frequency);
		setAperture(c, slot, cycles(digits) / frequency);
	}

	public static void setInput(Client c, int slot, VTEXDmmInputSelectEnum input) throws IOException {
		send(c, slot, Dmm.Req.setInput, input.intValue());
	}

	public static void setDataType(Client c, int slot, VTEXDmmDataTypeEnum dataType) throws IOException {
		send(c, slot, Dmm.Req.setDataType, dataType.intValue());
	}

	/** Saves the current settings under the name, which must be new and match [A-Za-z0-9_-]+. */
	public static void saveConfiguration(Client c, int slot, String name) throws IOException {
		send(c, slot, Dmm.Req.saveConfiguration, name);
	}

	/** Copies a saved configuration into the current settings. */
	public static void loadConfiguration(Client c, int slot, String name) throws IOException {
		send(c, slot, Dmm.Req.loadConfiguration, name);
	}

	public static void deleteConfiguration(Client c, int slot, String name) throws IOException {
		send(c, slot, Dmm.Req.deleteConfiguration, name);
	}

	/** The names of the saved configurations, in the DMM's order. */
	private static List<String> configNames(Client c, int slot) throws IOException {
		String list = (String) send(c, slot, Dmm.Req.getConfigurationList).getArg(Dmm.Resp.getConfigurationList_list);
		List<String> names = new ArrayList<String>();
		// Empty entries are dropped: "" gives no names, and "a,,b" gives a and b.
		for (String s : list.split(","))
			if (!s.isEmpty())
				names.add(s);
		return names;
	}

	/** The JSON text of each named configuration, one request per name sent together. */
	private static String[] configTexts(Client c, int slot, List<String> names) throws IOException {
		Client.Operation[] send = new Client.Operation[names.size()];
		Client.Operation[] recv = new Client.Operation[names.size()];
		// All requests go out in one flush and the replies are read in the same order, so texts[i]
		// belongs to names.get(i).
		for (int i = 0; i < send.length; i++) {
			send[i] = Client.opCreate(Dmm.Req.getConfiguration, names.get(i));
			recv[i] = Client.opCreate(Dmm.Resp.getConfiguration);
		}
		// With no names, nothing is sent and the result is empty.
		if (send.length > 0)
			c.opSendRecv(slot, send, recv);
		String[] texts = new String[recv.length];
		for (int i = 0; i < texts.length; i++)
			texts[i] = (String) recv[i].getArg(Dmm.Resp.getConfiguration_json);
		return texts;
	}

	/**
	 * The saved configurations in order, each the text of one JSON object {"name": {39 keys}}; an
	 * empty array when none is saved.
	 */
	public static String[] getJsonConfigs(Client c, int slot) throws IOException {
		return configTexts(c, slot, configNames(c, slot));
	}

	/** The options of a function; none for null. */
	public static VTEXDmmFunctionOptionEnum[] optionsFor(VTEXDmmFunctionEnum f) {
		if (f == null)
			return new VTEXDmmFunctionOptionEnum[0];
		// Each call returns a new array, so callers may change it.
		switch (f) {
		case VTEXDmmFunctionDCVolts:
			return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionInputImpedance10M,
					VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionInputImpedanceHigh };
		case VTEXDmmFunctionACVolts:
		case VTEXDmmFunctionACCurrent:
		case VTEXDmmFunctionACPlusDCVolts:
		case VTEXDmmFunctionACPlusDCCurrent:
			return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterSlow,
					VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterMedium,
					VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterFast };
		case VTEXDmmFunction2WireRes:
		case VTEXDmmFunction4WireRes:
			return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionOffsetCompOff,
					VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionOffsetCompOn };
		// Every other function, such as frequency or temperature, has only the None option.
		default:
			return new VTEXDmmFunctionOptionEnum[] { VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone };
		}
	}

	/** The ranges of a function, Auto first; none for null. */
	public static VTEXDmmRangeEnum[] rangesFor(VTEXDmmFunctionEnum f) {
		if (f == null)
			return new VTEXDmmRangeEnum[0];
		switch (f) {
		case VTEXDmmFunctionDCVolts:
		case VTEXDmmFunctionACVolts:
		case VTEXDmmFunctionACPlusDCVolts:
			return new VTEXDmmRangeEnum[] { VTEXDmmRangeEnum.VTEXDmmRangeAuto, VTEXDmmRangeEnum.VTEXDmmRange100mV,
					VTEXDmmRangeEnum.VTEXDmmRange1V, VTEXDmmRangeEnum.VTEXDmmRange10V, VTEXDmmRangeEnum.VTEXDmmRange100V,
					VTEXDmmRangeEnum.VTEXDmmRange1000V };
		case VTEXDmmFunctionDCCurrent:
		case VTEXDmmFunctionACCurrent:
		case VTEXDmmFunctionACPlusDCCurrent:
			return new VTEXDmmRangeEnum[] { VTEXDmmRangeEnum.VTEXDmmRangeAuto, VTEXDmmRangeEnum.VTEXDmmRange10mA,
					VTEXDmmRangeEnum.VTEXDmmRange100mA, VTEXDmmRangeEnum.VTEXDmmRange1A };
		case VTEXDmmFunction2WireRes:
		case VTEXDmmFunction4WireRes:
			return new VTEXDmmRangeEnum[] { VTEXDmmRangeEnum.VTEXDmmRangeAuto, VTEXDmmRangeEnum.VTEXDmmRange100Ohm,
					VTEXDmmRangeEnum.VTEXDmmRange1kOhm, VTEXDmmRangeEnum.VTEXDmmRange10kOhm,
					VTEXDmmRangeEnum.VTEXDmmRange100kOhm, VTEXDmmRangeEnum.VTEXDmmRange1MOhm,
					VTEXDmmRangeEnum.VTEXDmmRange10MOhm, VTEXDmmRangeEnum.VTEXDmmRange100MOhm };
		// Functions without ranges listed here offer only Auto.
		default:
			return new VTEXDmmRangeEnum[] { VTEXDmmRangeEnum.VTEXDmmRangeAuto };
		}
	}

	/** A range's full scale in its display unit, and that unit's size in volts, amperes or ohms. */
	private static final class Scale {
		final double full;
		final double unitSize;
		final String unit;

		Scale(double full, double unitSize, String unit) {
			this.full = full;
			this.unitSize = unitSize;
			this.unit = unit;
		}
	}

	/**
	 * Auto has no entry, so SCALES.get gives null and preciseMeasurement falls back to the
	 * reading's own size.
	 */
	private static final Map<VTEXDmmRangeEnum, Scale> SCALES = new EnumMap<VTEXDmmRangeEnum, Scale>(VTEXDmmRangeEnum.class);
	static {
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange100mV, new Scale(100, 1e-3, "mV"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange1V, new Scale(1, 1, "V"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange10V, new Scale(10, 1, "V"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange100V, new Scale(100, 1, "V"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange1000V, new Scale(1000, 1, "V"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange10mA, new Scale(10, 1e-3, "mA"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange100mA, new Scale(100, 1e-3, "mA"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange1A, new Scale(1, 1, "A"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange100Ohm, new Scale(100, 1, "Ohm"));
		// Full is in the display unit: 1 kOhm is full 1 at unit size 1e3.
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange1kOhm, new Scale(1, 1e3, "kOhm"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange10kOhm, new Scale(10, 1e3, "kOhm"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange100kOhm, new Scale(100, 1e3, "kOhm"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange1MOhm, new Scale(1, 1e6, "MOhm"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange10MOhm, new Scale(10, 1e6, "MOhm"));
		SCALES.put(VTEXDmmRangeEnum.VTEXDmmRange100MOhm, new Scale(100, 1e6, "MOhm"));
	}

	/**
	 * The reading with as many decimals as the digits allow on the range (N.5 digits: a leading
	 * half digit and N full ones), in the range's unit. On Auto the reading's own size stands for
	 * the full scale and no unit is known.
	 */
	public static String preciseMeasurement(double data, VTEXDmmRangeEnum range, DigitsEnumInterface digits) {
		// digits must be a DigitsEnumA or a DigitsEnumB; both give N for N.5 digits.
		int full = digits instanceof DigitsEnumB ? ((DigitsEnumB) digits).full : ((DigitsEnumA) digits).full;
		Scale scale = range == null ? null : SCALES.get(range);
		if (scale == null)
			return String.format("%." + decimals(full, Math.abs(data)) + "f", data);
		// Data is scaled into the range's unit: 0.0123 V on the 100 mV range with 6.5 digits is
		// 12.3 mV. decimals(6, 100) = 4, which gives "12.3000 mV".
		return String.format("%." + decimals(full, scale.full) + "f %s", data / scale.unitSize, scale.unit);
	}

	private static int decimals(int full, double magnitude) {
		// Magnitudes below 1, zero included, count as 1 integer digit. Math.log10 is exact for
		// powers of ten, so 1000 counts as 4 digits, not 3.
		int integerDigits = magnitude < 1 ? 1 : (int) Math.floor(Math.log10(magnitude)) + 1;
		// Never below 0: full 5 on a magnitude of 1e7 (8 digits) gives 0 decimals, not -2.
		return Math.max(0, full + 1 - integerDigits);
	}

	/** The unit of a function's readings; "" for null. */
	public static String getUnits(VTEXDmmFunctionEnum f) {
		if (f == null)
			return "";
		switch (f) {
		case VTEXDmmFunctionDCCurrent:
		case VTEXDmmFunctionACCurrent:
		case VTEXDmmFunctionACPlusDCCurrent:
			return "A";
		case VTEXDmmFunction2WireRes:
		case VTEXDmmFunction4WireRes:
			return "Ohm";
		case VTEXDmmFunctionFreq:
			return "Hz";
		case VTEXDmmFunctionPeriod:
			return "s";
		case VTEXDmmFunctionTemperature:
			return "\u00B0C";
		default:
			// DC, AC and AC+DC volts, and any function not listed above.
			return "V";
		}
	}

	public static void clearFifo(Client c, int slot) throws IOException {
		send(c, slot, Dmm.Req.clearFifo);
	}

	/** The last reading, the range it was taken on, and how many readings the FIFO holds. */
	public static class Status {
		public double data;
		public VTEXDmmRangeEnum range;
		public int fifoCount;

		public void get(Client c, int slot) throws IOException {
			// All three values come from this one getStatus reply.
			Client.Operation resp = send(c, slot, Dmm.Req.getStatus);
			data = (Double) resp.getArg(Dmm.Resp.getStatus_data);
			range = (VTEXDmmRangeEnum) PlatformCore.valueOf(VTEXDmmRangeEnum.values(), (Integer) resp.getArg(Dmm.Resp.getStatus_range));
			fifoCount = (Integer) resp.getArg(Dmm.Resp.getStatus_fifoCount);
		}
	}

	/** The readings of the FIFO from an index on: value, local time and function of each. */
	public static class BufferReadingsEx {
		/**
		 * Empty until the first get.
		 */
		public double[] data = new double[0];
		public String[] times = new String[0];
		public VTEXDmmFunctionEnum[] functions = new VTEXDmmFunctionEnum[0];

		/**
		 * Fetches the readings from index to the last one the FIFO holds now, filling the arrays
		 * with just those; returns their count. The DMM answers at once, so the timeout is not
		 * needed.
		 */
		public int get(Client c, int slot, int index, int timeout) throws IOException {
			Status status = new Status();
			status.get(c, slot);
			// Readings run from index to fifoCount - 1: a FIFO of 10 read from index 7 asks for 7,
			// 8 and 9. An index at or past the count gives 0 and empty arrays.
			int n = Math.max(0, status.fifoCount - index);
			Client.Operation[] send = new Client.Operation[n];
			Client.Operation[] recv = new Client.Operation[n];
			for (int i = 0; i < n; i++) {
				send[i] = Client.opCreate(Dmm.Req.readFifo, index + i);
				recv[i] = Client.opCreate(Dmm.Resp.readFifo);
			}
			// Readings that arrive after getStatus are left for the next call.
			if (n > 0)
				c.opSendRecv(slot, send, recv);
			// A new formatter per call, since a SimpleDateFormat must not be shared between
			// threads.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// The arrays are replaced on every call, even when n is 0.
			data = new double[n];
			times = new String[n];
			functions = new VTEXDmmFunctionEnum[n];
			for (int i = 0; i < n; i++) {
				data[i] = (Double) recv[i].getArg(Dmm.Resp.readFifo_data);
				// The time is in seconds since the epoch, rounded to milliseconds for Date:
				// 12.0004 s becomes 12000 ms.
				times[i] = format.format(new Date(Math.round(1000 * (Double) recv[i].getArg(Dmm.Resp.readFifo_time))));
				functions[i] = (VTEXDmmFunctionEnum) PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), (Integer) recv[i].getArg(Dmm.Resp.readFifo_function));
			}
			return n;
		}
	}

	/** A digits value of either hardware revision. */
	public interface DigitsEnumInterface {
		/**
		 * The most digits of this value's revision that the aperture gives at that power line
		 * frequency (the first value when it gives fewer). The option does not change them.
		 */
		DigitsEnumInterface calculate(double apertureTime, double powerLineFrequency, VTEXDmmFunctionOptionEnum option);
	}

	/** The digits of hardware revisions other than B, each with its aperture in power line cycles. */
	public enum DigitsEnumA implements DigitsEnumInterface {
		Digits3_5 (3, 0.002),
		Digits4_5 (4, 0.02),
		Digits5_5 (5, 1),
		Digits6_5 (6, 10),
		;

		private final int full;
		private final double cycles;

		DigitsEnumA(int full, double cycles) {
			this.full = full;
			this.cycles = cycles;
		}
		@Override
		public DigitsEnumInterface calculate(double apertureTime, double powerLineFrequency, VTEXDmmFunctionOptionEnum option) {
			// values() runs from fewest to most cycles and the last one that fits wins, so the
			// constants must stay in ascending order. An aperture of 0.1 s at 50 Hz is 5 cycles,
			// which gives 5.5 digits, since 1 fits and 10 does not.
			DigitsEnumA result = values()[0];
			for (DigitsEnumA d : values())
				if (fits(d.cycles, apertureTime, powerLineFrequency))
					result = d;
			return result;
		}
		@Override
		public String toString() {
			return full + ".5";
		}
	}

	/** The digits of hardware revision B, each with its aperture in power line cycles. */
	public enum DigitsEnumB implements DigitsEnumInterface {
		Digits4_5 (4, 0.02),
		Digits5_5 (5, 1),
		Digits6_5 (6, 10),
		Digits7_5 (7, 100),
		;

		private final int full;
		private final double cycles;

		DigitsEnumB(int full, double cycles) {
			this.full = full;
			this.cycles = cycles;
		}
		@Override
		public DigitsEnumInterface calculate(double apertureTime, double powerLineFrequency, VTEXDmmFunctionOptionEnum option) {
			// Same search as DigitsEnumA. 2 s at 50 Hz is 100 cycles, so 7.5 digits; 0.0001 s at
			// 50 Hz fits none and gives 4.5.
			DigitsEnumB result = values()[0];
			for (DigitsEnumB d : values())
				if (fits(d.cycles, apertureTime, powerLineFrequency))
					result = d;
			return result;
		}
		@Override
		public String toString() {
			return full + ".5";
		}
	}

	/** Whether the aperture lasts the cycles at that frequency (allowing for rounding). */
	private static boolean fits(double cycles, double apertureTime, double powerLineFrequency) {
		// The 1e-9 slack lets an aperture computed as cycles / frequency, as setDigits does, map
		// back to the same digits despite rounding in the division.
		return apertureTime * powerLineFrequency >= cycles * (1 - 1e-9);
	}

	private static double cycles(DigitsEnumInterface digits) {
		// Any other DigitsEnumInterface throws ClassCastException.
		return digits instanceof DigitsEnumB ? ((DigitsEnumB) digits).cycles : ((DigitsEnumA) digits).cycles;
	}

	/**
	 * The temperature settings of a configuration, read from its stored JSON and written to the
	 * DMM's current settings as a group. TemperatureDialog edits the fields.
	 */
	public static class TemperatureSettings {
		public VTEXDmmTransducerTypeEnum transducer;
		public VTEXDmmThermocoupleTypeEnum thermocouple;
		public VTEXDmmRefJunctionTypeEnum referenceJunction;
		public double fixedReference;
		public double rtdResistance;
		public double rtdAlpha;
		public double rtdBeta;
		public double rtdDelta;
		public VTEXDmmRtdTypeEnum rtdType;
		public double thermistorA;
		public double thermistorB;
		public double thermistorC;
		public VTEXDmmThermistorResistanceEnum thermistorResistance;
		public boolean isCJC;

		/** Reads the temperature keys of a stored configuration; an unknown enum text gives null. */
		public void fromJSON(JSONObject config) throws JSONException {
			// Each key must be present: org.json throws JSONException for a missing key or a value
			// of the wrong type.
			transducer = (VTEXDmmTransducerTypeEnum) PlatformCore.valueOf(VTEXDmmTransducerTypeEnum.values(), config.getString("Transducer Type"));
			thermocouple = (VTEXDmmThermocoupleTypeEnum) PlatformCore.valueOf(VTEXDmmThermocoupleTypeEnum.values(), config.getString("Thermocouple Type"));
			referenceJunction = (VTEXDmmRefJunctionTypeEnum) PlatformCore.valueOf(VTEXDmmRefJunctionTypeEnum.values(), config.getString("Reference Junction Type"));
			fixedReference = config.getDouble("Fixed Reference Junction");
			rtdResistance = config.getDouble("RTD Resistance");
			rtdAlpha = config.getDouble("RTD Alpha");
			rtdBeta = config.getDouble("RTD Beta");
			rtdDelta = config.getDouble("RTD Delta");
			rtdType = (VTEXDmmRtdTypeEnum) PlatformCore.valueOf(VTEXDmmRtdTypeEnum.values(), config.getString("RTD Type"));
			thermistorA = config.getDouble("Thermistor A");
			thermistorB = config.getDouble("Thermistor B");
			thermistorC = config.getDouble("Thermistor C");
			thermistorResistance = (VTEXDmmThermistorResistanceEnum) PlatformCore.valueOf(VTEXDmmThermistorResistanceEnum.values(), config.getString("Thermistor Resistance"));
			isCJC = config.getBoolean("Is Reference Junction");
		}

		/** Writes the settings to the DMM's current settings. */
		public void set(Client c, int slot) throws IOException {
			// Each setting is its own exchange, and a failure stops the sequence with the earlier
			// settings already applied. The enum fields must be non-null, being sent as intValue()
			// or doubleValue().
			setTransducer(c, slot, transducer);
			setThermocouple(c, slot, thermocouple);
			setReferenceJunction(c, slot, referenceJunction);
			setFixedReference(c, slot, fixedReference);
			setRtdResistance(c, slot, rtdResistance);
			setRtdAlpha(c, slot, rtdAlpha);
			setRtdBeta(c, slot, rtdBeta);
			setRtdDelta(c, slot, rtdDelta);
			setRtdType(c, slot, rtdType);
			setThermistorA(c, slot, thermistorA);
			setThermistorB(c, slot, thermistorB);
			setThermistorC(c, slot, thermistorC);
			setThermistorResistance(c, slot, thermistorResistance.doubleValue());
			setIsCJC(c, slot, isCJC);
		}
	}

	/**
	 * The saved configurations: their names comma-separated in the DMM's order (a name's position
	 * is the number a scan recalls it by), their count, and each one's settings by name.
	 */
	public static class SavedConfigurations {
		/**
		 * Names joined without a trailing comma, as in "a,b,c".
		 */
		public String configList = "";
		public int numOfConfigs = 0;
		public Map<String, JSONObject> configs = new LinkedHashMap<String, JSONObject>();

		public void get(Client c, int slot) throws IOException {
			// Names and texts come from separate exchanges; the texts are fetched for exactly the
			// names listed.
			List<String> names = configNames(c, slot);
			String[] texts = configTexts(c, slot, names);
			StringBuilder list = new StringBuilder();
			// A fresh LinkedHashMap keeps the DMM's order and drops configurations no longer
			// saved.
			configs = new LinkedHashMap<String, JSONObject>();
			for (int i = 0; i < texts.length; i++) {
				list.append(i > 0 ? "," : "").append(names.get(i));
				// Each text is {"name": {...}}, so the object is unwrapped by its own name.
				configs.put(names.get(i), new JSONObject(texts[i]).getJSONObject(names.get(i)));
			}
			configList = list.toString();
			numOfConfigs = names.size();
		}
	}
}
