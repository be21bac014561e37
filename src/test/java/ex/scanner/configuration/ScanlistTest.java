/*
 * Tests Scanlist end to end against a Chassis on a local port. Each test builds a one-row table
 * with a setup cell and a sweep cell, and the sweep names entries as 1!channel=configuration,
 * joined by commas. The test applies the scanlist, starts the scan on both slots and polls the
 * DMM's scan state until it settles. It then checks the readings left in the DMM buffer. The
 * configurations cfgA (DC volts) and cfgI (DC current) are saved before each test.
 */
package ex.scanner.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Slot;
import ex.TestSlots;
import ex.dmm.DmmCore;
import ex.scanner.ScanCore;
import ex.spec.Common;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.switchx.path.ConnectionException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Chassis;

/** Scanlists parsed, written and run on the stand-in switch card (slot 1) and DMM (slot 2). */
class ScanlistTest {
	private static final int SHORT_RELAY = 10; // I1H-I1L, normally closed
	/**
	 * Slot 1 is the switch card and slot 2 the DMM; initiate starts both in this order, while
	 * status and readings query only slot 2.
	 */
	private final List<Slot> slots = Arrays.asList(TestSlots.slot(1, Slot.Type.Switch), TestSlots.slot(2, Slot.Type.DMM));
	private final Scanlist scanlist = new Scanlist();
	private Chassis chassis;
	private Client c;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the Chassis take any free port, read back through getPort; a new Chassis per
		// test starts with no saved configurations, so saving cfgA and cfgI cannot fail as a name
		// already in use.
		chassis = new Chassis(0);
		c = new Client();
		c.connect("localhost", chassis.getPort());
		save("cfgA", VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		save("cfgI", VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent);
		scanlist.initialize(c, slots);
	}

	@AfterEach
	void stop() throws IOException {
		// Closing the client first ends the Chassis connection thread, which frees any module it
		// owned; closing the Chassis then stops it accepting.
		c.close();
		chassis.close();
	}

	/**
	 * Saving copies every current DMM setting under the name, so the function has to be set before
	 * the save for the configuration to hold it.
	 */
	private void save(String name, VTEXDmmFunctionEnum function) throws IOException {
		DmmCore.setFunction(c, 2, function);
		DmmCore.saveConfiguration(c, 2, name);
	}

	/**
	 * One row whose first cell is the setup text and second the sweep text; a parse that throws
	 * leaves the scanlist invalid, as the second test shows.
	 */
	private void parse(String setup, String sweep) throws Exception {
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		rows.add(new Vector<Object>(Arrays.<Object>asList(setup, sweep)));
		scanlist.parseScanlist(rows);
	}

	private ScanCore.Status status() throws IOException {
		ScanCore.Status s = new ScanCore.Status();
		s.get(c, 2);
		return s;
	}

	private void initiate(int count, int mask) throws IOException {
		for (Slot s : slots)
			ScanCore.scanInitiate(c, s.getIndex(), count, 0, 0, mask);
	}

	/**
	 * Polls the DMM scan state every 10 ms and fails once 5000 ms pass without reaching the wanted
	 * state; a state already reached returns without sleeping.
	 */
	private void until(Common.ScanState state) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; status().state != state; Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + state);
	}

	private DmmCore.BufferReadingsEx readings(int from) throws IOException {
		DmmCore.BufferReadingsEx r = new DmmCore.BufferReadingsEx();
		r.get(c, 2, from, 0);
		return r;
	}

	@Test
	void sweepMeasuresEachChannelInTurnScanCountTimes() throws Exception {
		// Worked example: CH1 then CH3 give data 1.0 then 3.0, one reading per channel in sweep
		// order, each on cfgA's DC volts function.
		parse("", "1!CH1=cfgA,1!CH3=cfgA");
		scanlist.applyScanlist();
		initiate(0, 0);
		until(Common.ScanState.ScanStateIdle);
		DmmCore.BufferReadingsEx r = readings(0);
		assertArrayEquals(new double[] { 1.0, 3.0 }, r.data);
		assertArrayEquals(new Object[] { VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts }, r.functions);

		// The scanlist stays applied, so a second initiate runs the sweep again without
		// applyScanlist; the buffer is not cleared between scans, so it now holds four readings,
		// first pass then second.
		initiate(1, 0);
		until(Common.ScanState.ScanStateIdle);
		assertArrayEquals(new double[] { 1.0, 3.0, 1.0, 3.0 }, readings(2).data);
	}

	@Test
	void unknownChannelOrConfigurationFailsAndLeavesTheScanlistInvalid() throws Exception {
		// A valid parse comes first, so the failures below are shown to invalidate the scanlist
		// rather than keep this earlier one.
		parse("", "1!CH1=cfgA");
		// CH9 is not a channel of slot 1; the error quotes the full name with its slot prefix,
		// while the next line names a configuration the DMM never saved.
		assertTrue(assertThrows(ConnectionException.class, () -> parse("", "1!CH9=cfgA")).getMessage().contains("'1!CH9'"));
		assertTrue(assertThrows(ConnectionException.class, () -> parse("", "1!CH1=nope")).getMessage().contains("nope"));
		assertEquals("Invalid scanlist.", assertThrows(IOException.class, scanlist::applyScanlist).getMessage());
	}

	/** The short is open from the step before the reading until the step after it. */
	@Test
	void currentChannelShortIsOpenWhileMeasured() throws Exception {
		parse("", "1!I1=cfgI");
		List<ScanStep> steps = scanlist.getSteps();
		int measure = 0;
		// Skips the setup steps to the first step with a measured channel; if that were step 0,
		// get(measure - 1) would throw.
		while (steps.get(measure).getMeasuredChannel() == null)
			measure++;
		assertTrue(shortOpen(steps.get(measure - 1)));
		assertFalse(shortOpen(steps.get(measure + 1)));

		scanlist.applyScanlist();
		initiate(0, 0);
		until(Common.ScanState.ScanStateIdle);
		DmmCore.BufferReadingsEx r = readings(0);
		assertArrayEquals(new double[] { 1.0 }, r.data); // the stand-in reads 0.0 from a shorted input
		assertEquals(VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent, r.functions[0]);
	}

	/**
	 * Tests bit SHORT_RELAY of the words in the step's second entry: for 10, word 10 / 32 = 0 and
	 * shift 10 % 32 = 10, i.e. mask 0x400 of words[0]; % binds tighter than >>, which binds
	 * tighter than &.
	 */
	private static boolean shortOpen(ScanStep step) {
		int[] words = step.getSteps().get(1).data;
		return (words[SHORT_RELAY / 32] >> SHORT_RELAY % 32 & 1) != 0;
	}

	@Test
	void softwareInitTriggerHoldsTheScanAndAbortNeedsAScan() throws Exception {
		// Both slots are set to wait for a software init trigger, and initiate passes the init-in
		// bit in its mask.
		for (Slot s : slots)
			ScanCore.scanSetTrigger(c, s.getIndex(), ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
		parse("", "1!CH3=cfgA");
		scanlist.applyScanlist();
		initiate(0, 1 << ScanWhichEnum.ScanWhichInitIn.intValue());
		until(Common.ScanState.ScanStateWaitForInitTrigger);
		// The pause gives an unheld scan time to take a reading, so the empty buffer shows the
		// trigger is holding it.
		Thread.sleep(50);
		assertEquals(0, readings(0).data.length);
		for (Slot s : slots)
			ScanCore.scanSendSoftTrigger(c, s.getIndex());
		until(Common.ScanState.ScanStateIdle);
		assertArrayEquals(new double[] { 3.0 }, readings(0).data);

		// With the scan idle, aborting slot 1 fails with a RetvalException whose return code the
		// test pins.
		Client.RetvalException e = assertThrows(Client.RetvalException.class, () -> ScanCore.scanAbort(c, 1));
		assertEquals(0x80008001, e.getRetval());
	}
}
