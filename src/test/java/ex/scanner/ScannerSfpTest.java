/*
 * Drives the scanner panel end to end. Each test opens a ScannerSfp through initStandalone against
 * a fresh Chassis, finds the ConfigPanel and its StepsPanel, and waits for the panel to go idle.
 * Tests act on Swing components on the event thread through edt, click or clickLater, and poll
 * with until because the panel does its chassis work off that thread. Results are checked either
 * in the widgets or on the chassis through separate connections from client(). Warnings the panel
 * raises are collected in warnings, and close disposes the windows, stops the panel, then closes
 * every connection before the chassis.
 */
package ex.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ex.Client;
import ex.DefaultSfp;
import ex.dmm.DmmCore;
import ex.lxisync.LxiSyncCore;
import ex.platform.PlatformCore;
import ex.scanner.configuration.ConfigPanel;
import ex.scanner.configuration.ReadingPanel;
import ex.scanner.configuration.StatusPanel;
import ex.scanner.configuration.StepsPanel;
import ex.scanner.configuration.SweepWizard;
import ex.scanner.configuration.SwitchWizard;
import ex.scanner.configuration.SystemButtonPanel;
import ex.spec.Common;
import ex.spec.CommonConstants.ScanTriggerEnum;
import ex.spec.CommonConstants.ScanWhichEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Chassis;

/**
 * The program's jobs, each through the window as initStandalone opens it, against the stand-in
 * chassis.
 */
class ScannerSfpTest {
	private Chassis chassis;
	/**
	 * Synchronized because statusWarning is called from background threads, such as
	 * MonitorThread's loop, while the test reads the list.
	 */
	private final List<String> warnings = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Connections opened by client(); close shuts them all after the test.
	 */
	private final List<Client> clients = new ArrayList<Client>();
	private ScannerSfp sfp;
	private ConfigPanel config;
	private StepsPanel steps;
	/**
	 * JUnit creates a fresh temporary directory for the files the panel saves.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void open() throws Exception {
		chassis = new Chassis(0);
		sfp = open("localhost:" + chassis.getPort());
		config = find(sfp, ConfigPanel.class);
		steps = config.getStepsPanel();
		// Lets the panel finish its startup work before a test acts on it.
		idle();
	}

	@AfterEach
	void close() throws Exception {
		// Any dialog a test left open is disposed together with the frame, all on the event
		// thread.
		edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog)
					w.dispose();
			sfp.stop();
			SwingUtilities.getWindowAncestor(sfp).dispose();
			return null;
		});
		// The panel's own connection is closed after stop, off the Swing thread.
		sfp.getConnectedClient().close();
		for (Client c : clients)
			c.close();
		chassis.close();
	}

	/**
	 * The anonymous subclass records each warning before passing it on, so tests can wait for
	 * warnings or assert on them.
	 */
	private ScannerSfp open(String address) {
		ScannerSfp s = new ScannerSfp() {
			private static final long serialVersionUID = 1L;

			@Override
			public void statusWarning(String msg) {
				warnings.add(msg);
				super.statusWarning(msg);
			}
		};
		// The address is passed as the only argument, the way a command line would pass it.
		DefaultSfp.initStandalone(s, new String[] { address });
		return s;
	}

	@Test
	void startOpensConnectedWithSlotsAndTabs() throws Exception {
		assertEquals("[Slot 1 Switch: SW-STANDIN, Slot 2 DMM: DMM-STANDIN]", sfp.getSlots().toString());
		JTabbedPane tabs = find(sfp, JTabbedPane.class);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Device Information", tabs.getTitleAt(0));
		assertEquals("Scanner", tabs.getTitleAt(1));
		// The Scanner tab is selected at start, and the frame carries the panel's title.
		assertSame(config, tabs.getSelectedComponent());
		assertEquals(sfp.getTitle(), ((Frame) SwingUtilities.getWindowAncestor(sfp)).getTitle());
		assertTrue(warnings.isEmpty(), warnings::toString);
	}

	@Test
	void wrongAddressWarnsAndStillOpens() throws Exception {
		// Nothing is expected to answer on port 1; the window must still show, with no slots.
		ScannerSfp other = open("localhost:1");
		try {
			assertTrue(SwingUtilities.getWindowAncestor(other).isShowing());
			assertNull(other.getSlots());
			// The connection warning arrives asynchronously, hence the poll.
			until("connection warning", () -> warnings.toString().contains("Failed to connect to localhost:1"));
			// Every system button must be disabled while there is no connection.
			for (AbstractButton b : findAll(find(other, SystemButtonPanel.class), AbstractButton.class))
				assertFalse(b.isEnabled(), b.getText() + " enabled without a connection");
		} finally {
			// close() only disposes the window of sfp, so this second window is disposed here.
			edt(() -> {
				SwingUtilities.getWindowAncestor(other).dispose();
				return null;
			});
		}
	}

	@Test
	void deviceInformationShowsVersionsAndSlots() throws Exception {
		// The info text is filled in after the window opens, so the test waits for the firmware
		// line before reading the whole text.
		JTextPane pane = find(find(sfp, InfoPanel.class), JTextPane.class);
		until("firmware version", () -> text(pane).contains("Firmware Version"));
		String text = text(pane);
		for (String s : new String[] { "Soft Front Panel Version: 3.12.3", "Firmware Version: 1.0.0", "Slot 1",
				"Type: Switch", "Model: SW-STANDIN", "Hardware Version: 1.0.0", "Slot 2", "Type: DMM" })
			assertTrue(text.contains(s), s + " in " + text);
	}

	@Test
	void scanlistRowsMoveAndEachEditParses() throws Exception {
		// idle waits until inProgress is false and Add is enabled again before the next step.
		click(steps.getAddButton());
		idle();
		click(steps.getAddButton());
		idle();
		edit(0, 0, "1!CH1->1!CH2");
		edit(1, 0, "1!CH3->1!CH4");
		// Once both rows hold connections, the scanlist parsed from them is not empty.
		assertFalse(edt(() -> steps.getScanlist().getSteps().isEmpty()));
		// Row 1 moves up and then back down, so row 0 first shows CH3->CH4 and then CH1->CH2
		// again.
		select(1);
		click(steps.getUpButton());
		idle();
		assertEquals("1!CH3->1!CH4", cell(0, 0));
		click(steps.getDownButton());
		idle();
		assertEquals("1!CH1->1!CH2", cell(0, 0));
		// Deleting both rows must also empty the parsed scanlist, not just the table.
		select(1);
		click(steps.getDeleteButton());
		idle();
		assertEquals(1, (int) edt(() -> steps.getModel().getRowCount()));
		select(0);
		click(steps.getDeleteButton());
		idle();
		assertTrue(edt(() -> steps.getScanlist().getSteps().isEmpty()), "scanlist parsed again");
		click(steps.getAddButton());
		idle();

		edt(() -> {
			// An unknown channel makes parsing fail; the error appears in a Scanlist Error dialog
			// and reaches statusWarning with the same text.
			steps.getStepTable().setValueAt("1!NOPE->1!CH2", 0, 0);
			return null;
		});
		JDialog error = dialog(d -> "Scanlist Error".equals(d.getTitle()));
		String message = edt(() -> find(error, JOptionPane.class).getMessage().toString());
		assertEquals("Error parsing scanlist: No connections found to channel '1!NOPE'", message);
		assertTrue(warnings.contains(message), warnings::toString);
	}

	@Test
	void importAndExportFullScanlistString() throws Exception {
		// After import the table has two rows, the second row's first cell being ~1!CH1->1!CH2,
		// and export must give back exactly the same string.
		String list = "1!CH1->1!CH2|/~1!CH1->1!CH2|";
		// clickLater, because the input dialog is modal: doClick would not return until the dialog
		// closed, and click would wait on it.
		clickLater(steps.getImportButton());
		JDialog in = dialog(d -> "Input".equals(d.getTitle()));
		edt(() -> {
			find(in, JTextField.class).setText(list);
			button(in, "OK").doClick();
			return null;
		});
		idle();
		assertEquals(2, (int) edt(() -> steps.getModel().getRowCount()));
		assertEquals("~1!CH1->1!CH2", cell(1, 0));

		clickLater(steps.getExportButton());
		JDialog out = dialog(d -> "Input".equals(d.getTitle()));
		assertEquals(list, edt(() -> find(out, JTextField.class).getText()));
		edt(() -> {
			button(out, "Cancel").doClick();
			return null;
		});
	}

	@Test
	void wizardsFillSetupAndSweepCells() throws Exception {
		// A saved configuration V gives the sweep wizard a name to offer; it is made through a
		// separate connection.
		DmmCore.saveConfiguration(client(), 2, "V");
		click(steps.getAddButton());
		idle();

		// The selected cell decides which wizard opens: column 0 the switch setup, column 1 the
		// sweep.
		cellWizard(0, 0);
		JDialog setup = dialog(d -> d instanceof SwitchWizard);
		edt(() -> {
			List<JComboBox> boxes = findAll(setup, JComboBox.class);
			assertFalse(contains(boxes.get(0), "1!BUSH"), "a configuration channel is offered");
			boxes.get(0).setSelectedItem("1!CH1");
			boxes.get(1).setSelectedItem("1!CH2");
			button(setup, "OK").doClick();
			return null;
		});
		until("setup cell", () -> !cell(0, 0).isEmpty());
		assertEquals("1!CH1->1!CH2", cell(0, 0));

		cellWizard(0, 1);
		JDialog sweep = dialog(d -> d instanceof SweepWizard);
		edt(() -> {
			JTable table = find(sweep, JTable.class);
			// Row 0 lists the channel chosen for the setup cell; it is ticked, and the 1!I1 row is
			// selected and enabled through the table's popup menu.
			assertEquals("1!CH1", String.valueOf(table.getValueAt(0, 1)));
			table.setValueAt(true, 0, 0);
			for (int row = 0; row < table.getRowCount(); row++)
				if ("1!I1".equals(table.getValueAt(row, 1)))
					table.changeSelection(row, 0, false, false);
			// A mouse press with popupTrigger set opens the context menu, which is then taken from
			// the first element of MenuSelectionManager's selected path.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true));
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			button(menu, "Enable selected").doClick();
			button(sweep, "OK").doClick();
			return null;
		});
		until("sweep cell", () -> !cell(0, 1).isEmpty());
		// The cell joins the chosen channel and the configuration name as 1!CH1=V.
		assertEquals("1!CH1=V", cell(0, 1));
	}

	@Test
	void dmmConfigManagerEditsConfigsAndRenamesThemInTheScanlist() throws Exception {
		Client c = client();
		DmmCore.saveConfiguration(c, 2, "V");
		click(steps.getAddButton());
		// V is used in the scanlist before the manager opens, so renaming it later must offer to
		// rename it in the cell as well.
		edit(0, 1, "1!CH1=V");

		clickLater(steps.getDmmConfigButton());
		JDialog manager = dialog(d -> "DMM Configuration Manager".equals(d.getTitle()));
		JTable table = edt(() -> find(manager, JTable.class));
		// The manager loads its list in the background; managerValue returns null while that is
		// under way.
		until("configs listed", () -> table.getRowCount() == 1 && "V".equals(managerValue(table, 0, 0)));

		clickManager(manager, "New");
		until("new config", () -> table.getRowCount() == 2 && "New".equals(managerValue(table, 1, 0)));
		edt(() -> {
			table.changeSelection(1, 0, false, false);
			return null;
		});
		// New and then Delete leaves only V listed.
		clickManager(manager, "Delete");
		until("deleted", () -> table.getRowCount() == 1);

		clickManager(manager, "New");
		until("new config", () -> table.getRowCount() == 2 && "New".equals(managerValue(table, 1, 0)));
		edt(() -> {
			// Renaming the second configuration to V, a name already taken, is refused with a
			// warning, and the configuration keeps the name New.
			table.setValueAt("V", 1, 0);
			return null;
		});
		until("rename refused", () -> table.isEnabled() && warnings.toString().contains("name already in use"));
		assertNotNull(savedConfig(c, "New"), "renamed config kept");
		// New is deleted through another connection behind the manager's back, so the manager's
		// Delete fails and it reloads, showing one row.
		DmmCore.deleteConfiguration(c, 2, "New");
		edt(() -> {
			table.changeSelection(1, 0, false, false);
			return null;
		});
		clickManager(manager, "Delete");
		until("failed delete reloads", () -> table.isEnabled() && table.getRowCount() == 1);

		// Column 1 holds the function and column 0 the name; the function change is saved on the
		// DMM before V is renamed Volts.
		setManagerCell(table, VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts, 1);
		setManagerCell(table, "Volts", 0);
		assertEquals("AC Volts", savedConfig(c, "Volts").getString("Function"));

		clickLater(button(manager, "Done"));
		JDialog renames = dialog(d -> "Configuraion Name Changes".equals(d.getTitle()));
		edt(() -> {
			button(renames, "Yes").doClick();
			return null;
		});
		// Yes rewrites the cell 1!CH1=V to 1!CH1=Volts.
		until("scanlist renamed", () -> "1!CH1=Volts".equals(cell(0, 1)));
	}

	@Test
	void temperatureDialogSettingsAreSavedOnTheDmm() throws Exception {
		Client c = client();
		// T is saved with the defaults, T2 with the temperature function.
		DmmCore.saveConfiguration(c, 2, "T");
		DmmCore.setFunction(c, 2, VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature);
		DmmCore.saveConfiguration(c, 2, "T2");
		clickLater(steps.getDmmConfigButton());
		JDialog manager = dialog(d -> "DMM Configuration Manager".equals(d.getTitle()));
		JTable table = edt(() -> find(manager, JTable.class));
		until("configs listed", () -> table.getRowCount() == 2);
		// setManagerCell edits row 0, which is T at this point.
		setManagerCell(table, VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature, 1);
		// a saved config moves to the end of the list
		until("T listed last", () -> "T".equals(managerValue(table, 1, 0))
				&& VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature.equals(managerValue(table, 1, 1)));

		// Editing column 2 of T puts a button into the table as the editor; clicking it opens the
		// Temperature Settings dialog.
		AbstractButton open = edt(() -> {
			table.editCellAt(1, 2);
			return (AbstractButton) table.getEditorComponent();
		});
		clickLater(open);
		JDialog temperature = dialog(d -> "Temperature Settings".equals(d.getTitle()));
		edt(() -> {
			// The transducer is the first combo box; the Thermistor A field is found by its label.
			findAll(temperature, JComboBox.class).get(0).setSelectedItem(
					ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor);
			field(temperature, "Thermistor A").setText("0.00125");
			button(temperature, "OK").doClick();
			return null;
		});
		until("saved", () -> "Thermistor".equals(savedConfig(c, "T").getString("Transducer Type")));
		assertEquals(0.00125, savedConfig(c, "T").getDouble("Thermistor A"));

		// T2's settings cell edited, then left without its dialog: T2 keeps its settings
		until("T2 edited once the manager is idle", () -> {
			// editCellAt returns false while the manager is busy, so the edit is retried until it
			// starts.
			if (!table.editCellAt(0, 2))
				return false;
			// Stopping the editor without opening the dialog must not save anything over T2.
			table.getCellEditor().stopCellEditing();
			return true;
		});
		until("manager idle", () -> table.isEnabled());
		// T2 still has Thermocouple, the transducer it was saved with.
		assertEquals("Thermocouple", savedConfig(c, "T2").getString("Transducer Type"));
	}

	@Test
	void triggerSelectorsReachChassisTriggersAndRoutes() throws Exception {
		Client c = client();
		// Software maps to the software trigger function with no route involved.
		choose("Scan Trigger In", "Software");
		assertEquals(ScanTriggerEnum.ScanTriggerSwTrigFunc, triggers(c).initIn);

		// LXI0 is reached through BPL4: Init In is set to BPL4 and LXI0 is routed as its source.
		choose("Scan Trigger In", "LXI0");
		assertEquals(ScanTriggerEnum.ScanTriggerBPL4, triggers(c).initIn);
		assertEquals("LXI0", routed(c, "BPL4"));

		// For an output the route runs the other way: Complete Out uses BPL5, and BPL5 becomes the
		// source of DIO1.
		choose("Scan Complete Out", "DIO1");
		assertEquals(ScanTriggerEnum.ScanTriggerBPL5, triggers(c).completeOut);
		assertEquals(ScanTriggerEnum.ScanTriggerBPL5.toString(), routed(c, "DIO1"));
	}

	@Test
	void alarmConfigureDialogSetsTheAlarm() throws Exception {
		choose("Scan Trigger In", "ALARM0");
		// Configure on the trigger panel opens the dialog for the alarm that is selected.
		clickLater(button(config.getTriggerPanel(), "Configure"));
		JDialog alarm = dialog(d -> "Configure ALARM0".equals(d.getTitle()));
		// OK becomes enabled only once the alarm has been read from the chassis.
		until("alarm read", () -> button(alarm, "OK").isEnabled());
		JTextField time = edt(() -> findAll(alarm, JTextField.class).get(0));
		edt(() -> {
			button(alarm, "Now").doClick();
			return null;
		});
		// Now fills in whole seconds, then a point and exactly nine fraction digits.
		until("time now", () -> time.getText().matches("[1-9]\\d*\\.\\d{9}"));
		edt(() -> {
			// A non-numeric period makes OK fail with a warning while the dialog stays open and
			// usable.
			findAll(alarm, JTextField.class).get(1).setText("half");
			button(alarm, "OK").doClick();
			return null;
		});
		until("bad period refused", () -> warnings.toString().contains("Error setting ALARM0 parameters: Invalid"));
		until("dialog usable", () -> alarm.isVisible() && button(alarm, "OK").isEnabled());
		edt(() -> {
			List<JTextField> fields = findAll(alarm, JTextField.class);
			fields.get(1).setText("0.5");
			fields.get(2).setText("3");
			button(alarm, "OK").doClick();
			return null;
		});
		until("dialog closed", () -> !alarm.isVisible());
		LxiSyncCore.AlarmSettings settings = new LxiSyncCore.AlarmSettings("ALARM0");
		settings.get(client(), 0);
		assertEquals(0.5, settings.period);
		assertEquals(3, settings.count);
		// The seconds read back are compared with the whole-second part of the text Now filled in.
		assertEquals(Long.parseLong(time.getText().split("\\.")[0]), (long) settings.seconds);
	}

	@Test
	void initiateRunsTheScanlistScanCountTimes() throws Exception {
		// Arm count 2 makes the scanlist run twice, giving one reading from channel 3 per run.
		measureChannel3();
		edt(() -> {
			config.getTriggerPanel().getArmCountField().setValue(2);
			return null;
		});
		click(config.getTriggerPanel().getInitiateAbortButton());
		JTable readings = find(find(config, ReadingPanel.class), JTable.class);
		// The Initiate/Abort toggle reads Initiate again once the scan has ended.
		until("two readings, then the scan ends", () -> readings.getRowCount() == 2
				&& config.getTriggerPanel().getInitiateAbortButton().getText().equals("Initiate"));
		// In the second row, column 2 holds the value 3.0 and column 1 the channel.
		assertEquals(3.0, (Double) edt(() -> readings.getValueAt(1, 2)));
		assertEquals("1!CH3", edt(() -> readings.getValueAt(1, 1)));
	}

	@Test
	void abortStopsAScanAndSoftwareTriggerReleasesOne() throws Exception {
		Client c = client();
		measureChannel3();
		// With a software trigger the scan stops to wait, which leaves time to abort it.
		choose("Scan Trigger In", "Software");
		JToggleButton initiate = config.getTriggerPanel().getInitiateAbortButton();
		click(initiate);
		// scanStatus asks slot 1, over another connection, whether the scan is waiting for its
		// init trigger.
		until("abort offered", () -> waitsForTrigger(c) && initiate.getText().equals("Abort"));
		click(initiate);
		// Abort ends the scan, raises the Scan aborted. warning and turns the toggle back to
		// Initiate.
		until("aborted", () -> !scanStatus(c).active && warnings.contains("Scan aborted.")
				&& initiate.getText().equals("Initiate"));

		click(initiate);
		until("waiting for the trigger", () -> waitsForTrigger(c));
		JTable readings = find(find(config, ReadingPanel.class), JTable.class);
		// No reading arrives before the trigger, and one software trigger releases exactly one
		// reading.
		assertEquals(0, readings.getRowCount());
		click(config.getTriggerPanel().getSoftwareTriggerButton());
		until("one reading", () -> readings.getRowCount() == 1);
	}

	@Test
	void statusDisplayReadingsClearAndSaveScanData() throws Exception {
		measureChannel3();
		choose("Scan Trigger In", "Software");
		click(config.getTriggerPanel().getInitiateAbortButton());
		StatusPanel status = config.getStatusPanel();
		// StatusPanel has no getters for its lines, so shown reads its private fields iter,
		// status, channel and last by reflection.
		until("scan shown", () -> "Scan 1".equals(shown(status, "iter")));
		assertEquals("Waiting for Scan Trigger In", shown(status, "status"));
		click(config.getTriggerPanel().getSoftwareTriggerButton());
		until("reading shown", () -> "1!CH3".equals(shown(status, "channel")) && shown(status, "last").contains("3.0"));

		ReadingPanel panel = find(config, ReadingPanel.class);
		JTable readings = find(panel, JTable.class);
		until("one reading", () -> readings.getRowCount() == 1);
		File file = dir.resolve("scan.csv").toFile();
		// Save opens a file chooser, which chooseFile answers.
		clickLater(button(panel, "Save Scan Data"));
		chooseFile(file);
		until("file written", () -> file.length() > 0);
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// A header of Time and the channel, then one row per reading that ends with its value.
		assertEquals(2, lines.size(), lines::toString);
		assertEquals("Time,1!CH3", lines.get(0));
		assertTrue(lines.get(1).endsWith(",3.0"), lines.get(1));

		click(button(panel, "Clear"));
		assertEquals(0, readings.getRowCount());
	}

	@Test
	void lockKeepsOtherConnectionsOutUntilUnlock() throws Exception {
		SystemButtonPanel buttons = config.getStatusPanel().getSystemButtonPanel();
		Client other = client();
		// Lock's doClick and the Reset check run in the same Swing task, so Reset is checked while
		// Lock's work is still running.
		assertFalse(edt(() -> {
			button(buttons, "Lock").doClick();
			return button(buttons, "Reset").isEnabled();
		}), "Reset usable while Lock runs");
		// The button's text turns to Unlock when locking is done; button returns null while no
		// showing button has that text.
		until("locked", () -> button(buttons, "Unlock") != null && !sfp.inProgress());
		// Another connection is refused the lock on slot 1 with the same code as in the protocol
		// test.
		Client.RetvalException e = assertThrows(Client.RetvalException.class, () -> PlatformCore.lock(other, 1));
		assertEquals(0xBAAD0029, e.getRetval());
		click(button(buttons, "Unlock"));
		until("unlocked", () -> button(buttons, "Lock") != null && !sfp.inProgress());
		// After Unlock, the other connection can lock both slots.
		PlatformCore.lock(other, 1);
		PlatformCore.lock(other, 2);
	}

	@Test
	void resetResetsSlotsAndPanels() throws Exception {
		Client c = client();
		// A step, a software trigger and arm count 5 give the reset something to undo.
		click(steps.getAddButton());
		edit(0, 0, "1!CH1->1!CH2");
		choose("Scan Trigger In", "Software");
		edt(() -> {
			config.getTriggerPanel().getArmCountField().setValue(5);
			return null;
		});
		click(button(config.getStatusPanel().getSystemButtonPanel(), "Reset"));
		// Reset empties the scanlist, sets arm count back to 1, and leaves Init In on the chassis
		// at BPL5.
		until("reset", () -> steps.getModel().getRowCount() == 0 && !sfp.inProgress());
		assertEquals(1, ((Number) edt(() -> config.getTriggerPanel().getArmCountField().getValue())).intValue());
		assertEquals(ScanTriggerEnum.ScanTriggerBPL5, triggers(c).initIn);
	}

	@Test
	void saveAndLoadRestoreThePanelState() throws Exception {
		// V is deleted after the round trip, so writing and loading the state must still work
		// without it.
		DmmCore.saveConfiguration(client(), 2, "V");
		click(steps.getAddButton());
		edit(0, 0, "1!CH1->1!CH2");
		edt(() -> {
			config.getTriggerPanel().getArmCountField().setValue(3);
			return null;
		});
		SystemButtonPanel buttons = config.getStatusPanel().getSystemButtonPanel();
		File file = dir.resolve("state.json").toFile();
		clickLater(button(buttons, "Save"));
		chooseFile(file);
		until("state written", () -> file.length() > 0);
		JSONObject state = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The saved file is JSON holding Trigger and Scanlist sections.
		assertTrue(state.has("Trigger") && state.has("Scanlist"), state::toString);

		// The row is deleted and arm count set to 1, so the load visibly restores both.
		select(0);
		click(steps.getDeleteButton());
		edt(() -> {
			config.getTriggerPanel().getArmCountField().setValue(1);
			return null;
		});
		clickLater(button(buttons, "Load"));
		chooseFile(file);
		until("state loaded", () -> steps.getModel().getRowCount() == 1
				&& ((Number) config.getTriggerPanel().getArmCountField().getValue()).intValue() == 3);
		assertEquals("1!CH1->1!CH2", cell(0, 0));

		// write and load are called directly from the test thread once V is gone; idle then waits
		// for any work they start.
		DmmCore.deleteConfiguration(client(), 2, "V");
		config.getState().write(file);
		config.getState().load(file);
		idle();
	}

	@Test
	void triggerMonitorFollowsOtherConnectionsAndRealignsSlots() throws Exception {
		// Another connection sets Software on both slots, and the panel's monitor must show it
		// without any action in the window.
		Client other = client();
		for (int slot = 1; slot <= 2; slot++)
			ScanCore.scanSetTrigger(other, slot, ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerSwTrigFunc, false);
		JComboBox arm = combo("Scan Trigger In");
		until("monitor shows Software", () -> "Software".equals(arm.getSelectedItem()));

		// Slot 1 alone is set to BPL4, so the slots disagree; the test expects the panel to bring
		// slot 1 back to the software trigger. Until then Triggers.get throws, which the check
		// counts as not yet.
		ScanCore.scanSetTrigger(other, 1, ScanWhichEnum.ScanWhichInitIn, ScanTriggerEnum.ScanTriggerBPL4, false);
		until("slots agree again", () -> {
			try {
				return triggers(other).initIn == ScanTriggerEnum.ScanTriggerSwTrigFunc;
			} catch (ScanCore.InconsistentStateException e) {
				return false;
			}
		});
	}

	// --- the program's own steps used by several jobs ---

	/** A DMM configuration "V" (DC volts) and the row that measures channel 3 with it. */
	private void measureChannel3() throws Exception {
		DmmCore.saveConfiguration(client(), 2, "V");
		click(steps.getAddButton());
		edit(0, 1, "1!CH3=V");
	}

	/** Selects item in the trigger selector labelled label and waits until it is applied. */
	private void choose(String label, String item) throws Exception {
		// The selection is read back to confirm the panel kept it, then idle waits for the change
		// to reach the chassis.
		JComboBox box = combo(label);
		edt(() -> {
			box.setSelectedItem(item);
			return null;
		});
		assertEquals(item, edt(() -> box.getSelectedItem()));
		idle();
	}

	private JComboBox combo(String label) throws Exception {
		return edt(() -> {
			Component[] all = config.getTriggerPanel().getComponents();
			// Each label is laid out directly before its selector, so the component after the
			// matching label is taken; the loop stops one short of the end to keep i + 1 in range.
			for (int i = 0; i < all.length - 1; i++)
				if (all[i] instanceof JLabel && label.equals(((JLabel) all[i]).getText()))
					return (JComboBox) all[i + 1];
			throw new AssertionError("no selector " + label);
		});
	}

	private void edit(int row, int column, String value) throws Exception {
		edt(() -> {
			steps.getStepTable().setValueAt(value, row, column);
			return null;
		});
		idle();
		// Any parse error reported since the test began fails the edit, not only one caused by
		// this cell.
		assertFalse(warnings.toString().contains("Error parsing scanlist"), warnings::toString);
	}

	private void select(int row) throws Exception {
		edt(() -> {
			steps.getStepTable().changeSelection(row, 0, false, false);
			return null;
		});
	}

	private String cell(int row, int column) throws Exception {
		// Reads the table model on the Swing thread.
		return edt(() -> (String) steps.getModel().getValueAt(row, column));
	}

	private void cellWizard(int row, int column) throws Exception {
		edt(() -> {
			steps.getStepTable().changeSelection(row, column, false, false);
			return null;
		});
		// clickLater, because the wizard dialog is modal.
		clickLater(steps.getWizardButton());
	}

	private void clickManager(JDialog manager, String text) throws Exception {
		// Waits until the button is enabled before clicking it.
		until(text + " enabled", () -> button(manager, text).isEnabled());
		click(button(manager, text));
	}

	private void setManagerCell(JTable table, Object value, int column) throws Exception {
		until("manager idle", () -> table.isEnabled());
		edt(() -> {
			// Always edits row 0, then waits until the table is enabled and row 0 shows the new
			// value, which the tests take to mean the save has finished.
			table.setValueAt(value, 0, column);
			return null;
		});
		until("config saved", () -> table.isEnabled() && value.equals(managerValue(table, 0, column)));
	}

	/**
	 * A cell of the manager's table; null while the manager reloads its configurations, which it
	 * does off the Swing thread.
	 */
	private static Object managerValue(JTable table, int row, int column) {
		// A reload can change the row count between a caller's check and this read, so a failed
		// read counts as null.
		try {
			return table.getValueAt(row, column);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JSONObject savedConfig(Client c, String name) throws Exception {
		DmmCore.SavedConfigurations saved = new DmmCore.SavedConfigurations();
		saved.get(c, 2);
		return saved.configs.get(name);
	}

	private ScanCore.Triggers triggers(Client c) throws Exception {
		ScanCore.Triggers t = new ScanCore.Triggers();
		// Uses the panel's own slots, so a disagreement among them throws
		// InconsistentStateException.
		t.get(c, sfp.getSlots());
		return t;
	}

	private static boolean waitsForTrigger(Client c) throws Exception {
		return scanStatus(c).state == Common.ScanState.ScanStateWaitForInitTrigger;
	}

	private static ScanCore.Status scanStatus(Client c) throws Exception {
		ScanCore.Status s = new ScanCore.Status();
		// Scan status is read from slot 1 only.
		s.get(c, 1);
		return s;
	}

	/** The source routed to an LXI sync destination, whatever its polarity. */
	private static String routed(Client c, String name) throws Exception {
		LxiSyncCore.Destinations d = new LxiSyncCore.Destinations();
		d.setDests(new String[] { name });
		d.get(c, 0);
		// Concatenating sourcesList and invertedSourcesList gives the single source when just one
		// list holds it; for DIO1 the test expects BPL5's enum text.
		return d.destinations.get(name).sourcesList + d.destinations.get(name).invertedSourcesList;
	}

	/** What the status display shows in one of its lines. */
	private static String shown(StatusPanel status, String line) throws Exception {
		// getDeclaredField throws NoSuchFieldException for a line the panel does not have; the
		// field is read on the Swing thread.
		java.lang.reflect.Field f = StatusPanel.class.getDeclaredField(line);
		f.setAccessible(true);
		return edt(() -> (String) f.get(status));
	}

	/** Picks file in the file chooser that is opening. */
	private void chooseFile(File file) throws Exception {
		// The chooser sits inside a JDialog; approveSelection closes it with the file as the
		// answer.
		JDialog d = dialog(w -> find(w, JFileChooser.class) != null);
		edt(() -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	private Client client() throws Exception {
		Client c = new Client();
		c.connect("localhost", chassis.getPort());
		clients.add(c);
		return c;
	}

	// --- Swing helpers ---

	private void idle() throws Exception {
		// Idle means no work in progress and the Add button enabled.
		until("panel idle", () -> !sfp.inProgress() && steps.getAddButton().isEnabled());
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	/** Polls check on the Swing thread for up to 20 seconds. */
	private static void until(String what, Check check) throws Exception {
		// Gives up after 20 seconds and sleeps 20 ms between polls; an exception thrown by check
		// ends the wait at once, which is why the trigger monitor test catches
		// InconsistentStateException inside its check.
		long end = System.currentTimeMillis() + 20000;
		while (!edt(() -> check.ok())) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait throws when called on the event thread, so the call runs directly there.
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		// The result, an Exception and an Error are carried out of the Runnable separately; the
		// Error is rethrown first, so assertion failures raised inside keep their type.
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		AtomicReference<Error> error = new AtomicReference<Error>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			} catch (Error e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	private static void click(AbstractButton b) throws Exception {
		edt(() -> {
			b.doClick();
			return null;
		});
	}

	/** Clicks b without waiting for the modal dialog it opens. */
	private static void clickLater(AbstractButton b) {
		// Only queues the click and returns at once, so the test thread can go on to wait for the
		// dialog.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits for a shown dialog that matches. */
	private static JDialog dialog(Predicate<JDialog> match) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		// When several dialogs match, the last one in getWindows order is kept; once set, found is
		// not cleared.
		until("dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && match.test((JDialog) w))
					found.set((JDialog) w);
			return found.get() != null;
		});
		return found.get();
	}

	private static boolean contains(JComboBox box, Object item) {
		for (int i = 0; i < box.getItemCount(); i++)
			if (item.equals(box.getItemAt(i)))
				return true;
		return false;
	}

	private static String text(JTextComponent c) throws Exception {
		return edt(() -> c.getDocument().getText(0, c.getDocument().getLength()));
	}

	/** The text field after the label with that text. */
	private static JTextField field(Container c, String label) {
		List<Component> all = findAll(c, Component.class);
		// Components come in depth-first order, so the field must follow its label directly in
		// that order.
		for (int i = 0; i < all.size() - 1; i++)
			if (all.get(i) instanceof JLabel && label.equals(((JLabel) all.get(i)).getText()))
				return (JTextField) all.get(i + 1);
		throw new AssertionError("no field " + label);
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : findAll(c, AbstractButton.class))
			if (text.equals(b.getText()) && b.isShowing())
				return b;
		return null;
	}

	private static <T> T find(Component c, Class<T> type) {
		// The first match in depth-first order, starting with c itself; null when there is none.
		List<T> all = findAll(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	private static <T> List<T> findAll(Component c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(c, type, out);
		return out;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> out) {
		// c itself is checked before its children, which sets the order find relies on.
		if (type.isInstance(c))
			out.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, out);
	}
}
