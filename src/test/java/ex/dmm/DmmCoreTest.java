/*
 * Exercises DmmCore on the DMM in slot 2 of a Chassis started for each test, mostly through saved
 * configurations. Settings are written with the setters, saved under a name, then read back as
 * JSON through SavedConfigurations and compared key by key. KEYS is the exact key set a stored
 * configuration is expected to hold, and TEMPERATURE_KEYS is the part of it that a
 * TemperatureSettings round trip must keep. The helper saved reads a fresh listing on each call,
 * so it reflects what the chassis holds at that moment.
 */
package ex.dmm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.Chassis;

class DmmCoreTest {
	/**
	 * Every DMM call in these tests addresses this slot.
	 */
	private static final int SLOT = 2;
	/** The keys of DmmConfigManager's setters, which a stored configuration must hold exactly. */
	private static final Set<String> KEYS = new HashSet<String>(Arrays.asList("Function", "Option", "Range",
			"Resolution", "Aperture Time", "Auto Zero", "Range Delay", "Power Line Frequency", "Trigger Source",
			"Trigger Slope", "Trigger Count", "Trigger Delay", "Trigger Buffered", "Sample Trigger Source",
			"Sample Trigger Slope", "Sample Trigger Count", "Sample Trigger Delay", "Sample Trigger Interval",
			"Measurement Complete", "Sample Limit Dest", "High Limit", "Low Limit", "Gain", "Offset", "Voltage Range",
			"Transducer Type", "Thermocouple Type", "Reference Junction Type", "Fixed Reference Junction",
			"RTD Resistance", "RTD Alpha", "RTD Beta", "RTD Delta", "RTD Type", "Thermistor A", "Thermistor B",
			"Thermistor C", "Thermistor Resistance", "Is Reference Junction"));
	/**
	 * A subset of KEYS, compared one by one after TemperatureSettings has been read from JSON and
	 * written back.
	 */
	private static final String[] TEMPERATURE_KEYS = { "Transducer Type", "Thermocouple Type",
			"Reference Junction Type", "Fixed Reference Junction", "RTD Resistance", "RTD Alpha", "RTD Beta",
			"RTD Delta", "RTD Type", "Thermistor A", "Thermistor B", "Thermistor C", "Thermistor Resistance",
			"Is Reference Junction" };

	private Chassis chassis;
	private Client c;

	@BeforeEach
	void start() throws IOException {
		chassis = new Chassis(0);
		c = new Client();
		c.connect("localhost", chassis.getPort());
	}

	@AfterEach
	void stop() throws IOException {
		c.close();
		chassis.close();
	}

	/**
	 * Builds a new SavedConfigurations each time, so a configuration saved after an earlier call
	 * is still found.
	 */
	private JSONObject saved(String name) throws IOException {
		DmmCore.SavedConfigurations scs = new DmmCore.SavedConfigurations();
		scs.get(c, SLOT);
		return scs.configs.get(name);
	}

	@Test
	void initReadsRevisionAndRunsCallbackBeforeReturning() throws IOException {
		final Thread caller = Thread.currentThread();
		final Thread[] ranOn = new Thread[1];
		DmmCore.init(null, c, SLOT, new Runnable() {
			public void run() {
				ranOn[0] = Thread.currentThread();
			}
		});
		assertSame(caller, ranOn[0]);
		assertSame(Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB, DmmCore.hwrev);
	}

	@Test
	void savedConfigurationsAreListedInOrderWithTheSetterKeys() throws IOException {
		// Nothing is saved yet, so getJsonConfigs returns an empty array.
		assertEquals(0, DmmCore.getJsonConfigs(c, SLOT).length);
		DmmCore.setFunction(c, SLOT, VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes);
		DmmCore.saveConfiguration(c, SLOT, "Ohms");
		DmmCore.setFunction(c, SLOT, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		// The trigger count is set after Ohms was saved, so it reaches Volts only.
		DmmCore.setTriggerCount(c, SLOT, 3);
		DmmCore.saveConfiguration(c, SLOT, "Volts");

		DmmCore.SavedConfigurations scs = new DmmCore.SavedConfigurations();
		scs.get(c, SLOT);
		// configList joins the names with commas in the order they were saved, and numOfConfigs
		// counts them.
		assertEquals("Ohms,Volts", scs.configList);
		assertEquals(2, scs.numOfConfigs);
		for (String name : new String[] { "Ohms", "Volts" })
			assertEquals(KEYS, new HashSet<String>(Arrays.asList(JSONObject.getNames(scs.configs.get(name)))));
		assertEquals(VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes.toString(), scs.configs.get("Ohms").getString("Function"));
		JSONObject volts = scs.configs.get("Volts");
		assertEquals(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts.toString(), volts.getString("Function"));
		// Types are checked as well as values: Trigger Count is stored as an Integer, Gain as a
		// Double, and Voltage Range as text that PlatformCore.valueOf maps back to an enum
		// constant.
		assertEquals(Integer.valueOf(3), volts.get("Trigger Count"));
		assertTrue(volts.get("Gain") instanceof Double);
		assertTrue(PlatformCore.valueOf(Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum.values(), volts.getString("Voltage Range")) != null);

		// getJsonConfigs returns one JSON text per configuration, each an object whose only key is
		// that configuration's name; the second one is Volts.
		String[] texts = DmmCore.getJsonConfigs(c, SLOT);
		assertEquals(2, texts.length);
		assertArrayEquals(new String[] { "Volts" }, JSONObject.getNames(new JSONObject(texts[1])));
	}

	/**
	 * Runs e, expects a RetvalException and returns its code as an int, so it can be compared with
	 * the hex literals.
	 */
	private static int failure(Executable e) {
		return (Integer) assertThrows(Client.RetvalException.class, e).getRetval();
	}

	@Test
	void badNamesFailAndAnEditChangesOnlyItsKey() throws IOException {
		DmmCore.saveConfiguration(c, SLOT, "A");
		// Saving A a second time and saving a name with a space each fail, each with its own code.
		assertEquals(0x8002806C, failure(() -> DmmCore.saveConfiguration(c, SLOT, "A")));
		assertEquals(0x80028071, failure(() -> DmmCore.saveConfiguration(c, SLOT, "a b")));

		// Gain 7.0 is set but then overwritten by loading A, so B, saved after an Offset change,
		// should differ from A in Offset alone; a leftover Gain would show up as a second
		// differing key.
		DmmCore.setGain(c, SLOT, 7.0);
		DmmCore.loadConfiguration(c, SLOT, "A");
		DmmCore.setOffset(c, SLOT, 0.25);
		DmmCore.saveConfiguration(c, SLOT, "B");
		JSONObject a = saved("A");
		JSONObject b = saved("B");
		// A TreeSet keeps the differing keys sorted, so a failure message lists them in a stable
		// order.
		Set<String> differing = new TreeSet<String>();
		for (String key : KEYS)
			if (!a.get(key).equals(b.get(key)))
				differing.add(key);
		assertEquals(Collections.singleton("Offset"), differing);
		assertEquals(0.25, b.getDouble("Offset"));
	}

	@Test
	void digitsComeBackFromTheApertureTheySet() throws IOException {
		// The power line frequency is set first, because calculate needs it together with the
		// aperture time to work the digits back out.
		DmmCore.setPowerLine(c, SLOT, 60.0);
		// Digits5_5 comes from DigitsEnumA and Digits7_5 from DigitsEnumB; each setting is saved
		// so its aperture time can be read back.
		DmmCore.setDigits(c, SLOT, DmmCore.DigitsEnumA.Digits5_5, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		DmmCore.saveConfiguration(c, SLOT, "RevA");
		DmmCore.setDigits(c, SLOT, DmmCore.DigitsEnumB.Digits7_5, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		DmmCore.saveConfiguration(c, SLOT, "RevB");

		JSONObject a = saved("RevA");
		JSONObject b = saved("RevB");
		// calculate is called on another constant of the same enum, so the result must depend only
		// on the arguments and give back the constant that was set.
		assertSame(DmmCore.DigitsEnumA.Digits5_5,
				DmmCore.DigitsEnumA.Digits3_5.calculate(a.getDouble("Aperture Time"), a.getDouble("Power Line Frequency"), null));
		assertSame(DmmCore.DigitsEnumB.Digits7_5,
				DmmCore.DigitsEnumB.Digits4_5.calculate(b.getDouble("Aperture Time"), b.getDouble("Power Line Frequency"), null));

		VTEXDmmFunctionEnum volts = VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
		VTEXDmmFunctionEnum ohms = VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes;
		// Options and ranges differ between DC volts and 2-wire ohms, and a null function yields
		// an empty range list rather than an exception.
		assertFalse(Arrays.equals(DmmCore.optionsFor(volts), DmmCore.optionsFor(ohms)));
		assertFalse(Arrays.equals(DmmCore.rangesFor(volts), DmmCore.rangesFor(ohms)));
		assertEquals(0, DmmCore.rangesFor(null).length);
	}

	@Test
	void temperatureSettingsReadFromJsonAreWrittenBack() throws IOException {
		// A thermistor, 5 kOhm resistance, an RTD alpha and the reference junction flag move
		// several temperature keys off their defaults.
		DmmCore.setFunction(c, SLOT, VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
		DmmCore.setTransducer(c, SLOT, VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
		DmmCore.setThermistorResistance(c, SLOT, Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorResistance5kOhm.doubleValue());
		DmmCore.setRtdAlpha(c, SLOT, 0.00392);
		DmmCore.setIsCJC(c, SLOT, true);
		DmmCore.saveConfiguration(c, SLOT, "Temp");
		// settings is filled from the saved JSON, not from the setters, so this checks that
		// fromJSON reads every key that set writes.
		DmmCore.TemperatureSettings settings = new DmmCore.TemperatureSettings();
		settings.fromJSON(saved("Temp"));

		// The slot is reset before settings.set, so the values in Again must come from that call
		// and not from earlier state.
		PlatformCore.reset(c, SLOT, -1);
		settings.set(c, SLOT);
		DmmCore.saveConfiguration(c, SLOT, "Again");
		JSONObject first = saved("Temp");
		JSONObject again = saved("Again");
		// The key is passed as the message, so a failure names it.
		for (String key : TEMPERATURE_KEYS)
			assertEquals(first.get(key), again.get(key), key);
		// The resistance is stored as display text, not as the number that was passed to the
		// setter.
		assertEquals("5 kOhm", again.getString("Thermistor Resistance"));
	}
}
