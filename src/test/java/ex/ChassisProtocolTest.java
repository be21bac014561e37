/*
 * Drives the client protocol against a Chassis started fresh for each test. connect opens the
 * chassis and one connected Client; close shuts both after the test. Each test writes settings
 * through the LxiSync, Platform or Scan cores and reads them back through a client, so an
 * assertion checks a round trip through the chassis rather than a value held locally. Extra
 * connections come from connected(), and the test that opens one also closes it.
 */
package ex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.lxisync.LxiSyncCore;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Chassis;

/** The client protocol, the platform requests and the System plugin against the stand-in chassis. */
class ChassisProtocolTest {
	private Chassis chassis;
	private Client client;

	/**
	 * A new Chassis for every test keeps locks, routes, alarms and triggers set by one test from
	 * being seen by the next.
	 */
	@BeforeEach
	void connect() throws Exception {
		chassis = new Chassis(0);
		client = connected();
	}

	@AfterEach
	void close() throws Exception {
		client.close();
		chassis.close();
	}

	/**
	 * Each call opens a separate connection on the chassis port, which the lock test uses as a
	 * second client; the caller must close it.
	 */
	private Client connected() throws Exception {
		Client c = new Client();
		c.connect("localhost", chassis.getPort());
		return c;
	}

	@Test
	void lxiSyncListsDestinationsAndAlarms() throws Exception {
		LxiSyncCore.Lists lists = new LxiSyncCore.Lists();
		// Lists are read from slot 0; the test expects eight alarm names, starting with ALARM0.
		lists.get(client, 0);
		assertEquals(8, lists.routeAlarms.length);
		assertEquals("ALARM0", lists.routeAlarms[0]);
		assertTrue(Arrays.asList(lists.routeDestinations).containsAll(Arrays.asList("LXI0", "DIO7", "BPL3")));
		assertTrue(Arrays.asList(lists.routeSources).contains("LAN5"));

		// setDests names BPL0 and LXI1 as the destinations that get and set work on; BPL0 is
		// checked to read drive mode Off before anything is written.
		LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
		dests.setDests(new String[] { "BPL0", "LXI1" });
		dests.get(client, 0);
		assertEquals(VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff, dests.destinations.get("BPL0").driveMode);
		LxiSyncCore.Destinations.Destination bpl = dests.destinations.get("BPL0");
		bpl.destinationPath = "path0";
		bpl.driveMode = VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeWiredOr;
		bpl.invertedSourcesList = "LAN1";
		bpl.orEnabled = true;
		bpl.sourcesList = "LAN0,DIO2";
		dests.destinations.get("LXI1").sourcesList = "BPL4";
		// One set call writes both edited destinations.
		dests.set(client, 0);

		// A fresh Destinations object does the read, so the values must come from the chassis and
		// not from the objects edited above. LXI1's drive mode still reads Off because only its
		// sources were changed.
		LxiSyncCore.Destinations read = new LxiSyncCore.Destinations();
		read.setDests(new String[] { "BPL0", "LXI1" });
		read.get(client, 0);
		LxiSyncCore.Destinations.Destination got = read.destinations.get("BPL0");
		assertEquals("path0", got.destinationPath);
		assertEquals(VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeWiredOr, got.driveMode);
		assertEquals("LAN1", got.invertedSourcesList);
		assertTrue(got.orEnabled);
		assertEquals("LAN0,DIO2", got.sourcesList);
		assertEquals("BPL4", read.destinations.get("LXI1").sourcesList);
		assertEquals(VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff, read.destinations.get("LXI1").driveMode);

		// Each alarm field is written by its own call, then AlarmSettings reads all four at once;
		// the repeat count of 3 is compared as 3.0 in the double array.
		LxiSyncCore.setRouteAlarmTimeSeconds(client, 0, "ALARM2", 12.0);
		LxiSyncCore.setRouteAlarmTimeFraction(client, 0, "ALARM2", 0.25);
		LxiSyncCore.setRouteAlarmPeriod(client, 0, "ALARM2", 1.5);
		LxiSyncCore.setRouteAlarmRepeatCount(client, 0, "ALARM2", 3);
		LxiSyncCore.AlarmSettings alarm = new LxiSyncCore.AlarmSettings("ALARM2");
		alarm.get(client, 0);
		assertArrayEquals(new double[] { 12.0, 0.25, 1.5, 3 }, new double[] { alarm.seconds, alarm.fraction, alarm.period, alarm.count });
	}

	@Test
	void lockedSlotRefusesSecondClientAndEmptySlotKeepsStreamInStep() throws Exception {
		PlatformCore.lock(client, 1);
		Client other = connected();
		// A lock on slot 1 from the second connection must fail with a RetvalException carrying
		// this exact code.
		Client.RetvalException e = assertThrows(Client.RetvalException.class, () -> PlatformCore.lock(other, 1));
		assertEquals(0xBAAD0029, e.getRetval());
		other.close();

		// The request to slot 7 fails, yet the next request on the same client still gets slot 2's
		// version back, so the failed reply must not leave the client's stream out of step.
		e = assertThrows(Client.RetvalException.class, () -> PlatformCore.reset(client, 7, -1));
		assertEquals(0x80008002, e.getRetval());
		assertEquals("1.0.0", PlatformCore.getModuleVersion(client, 2, -1));
	}

	@Test
	void triggersMustAgreeAcrossSlots() throws Exception {
		// Slot 1 is a Switch and slot 2 a DMM; the third argument is null, as TestSlots passes it.
		List<Slot> slots = Arrays.asList(new Slot(1, Slot.Type.Switch, null), new Slot(2, Slot.Type.DMM, null));
		for (Slot s : slots) {
			// Both slots get the same Init In and Secondary Out triggers, so Primary In, set on
			// slot 2 alone, is the only trigger on which they disagree.
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, true);
			ScanCore.scanSetTrigger(client, s.getIndex(), ScanWhichEnum.ScanWhichSecondaryOut, ScanTriggerEnum.ScanTriggerBPL3, true);
		}
		ScanCore.scanSetTrigger(client, 2, ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL1, true);
		ScanCore.Triggers triggers = new ScanCore.Triggers();
		// Triggers.get compares the slots and throws on a disagreement; the message names Primary
		// In.
		ScanCore.InconsistentStateException e = assertThrows(ScanCore.InconsistentStateException.class, () -> triggers.get(client, slots));
		assertEquals("Inconsistent Primary In Trigger.", e.getMessage());

		// Once slot 1 also uses BPL1 the slots agree, and get fills one field per trigger; the
		// triggers never set read as None.
		ScanCore.scanSetTrigger(client, 1, ScanWhichEnum.ScanWhichPrimaryIn, ScanTriggerEnum.ScanTriggerBPL1, true);
		triggers.get(client, slots);
		assertEquals(Arrays.asList(ScanTriggerEnum.ScanTriggerSwTrigFunc, ScanTriggerEnum.ScanTriggerNone, ScanTriggerEnum.ScanTriggerBPL1,
				ScanTriggerEnum.ScanTriggerNone, ScanTriggerEnum.ScanTriggerNone, ScanTriggerEnum.ScanTriggerBPL3),
				Arrays.asList(triggers.initIn, triggers.completeOut, triggers.primaryIn, triggers.primaryOut, triggers.secondaryIn, triggers.secondaryOut));
	}
}
