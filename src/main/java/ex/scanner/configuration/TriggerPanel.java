package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.lxisync.LxiSyncCore;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.spec.CommonConstants;
import ex.spec.DmmConstants;
import ex.spec.LxisyncConstants;
import ex.swing.TitledBorder;
import ex.util.MonitorThread;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Four TriggerSelect rows (scan trigger in, step trigger in, step complete out, scan complete
 * out), two numeric fields and two buttons, all built lazily by getters so any method can reach
 * them in any order.
 */
public class TriggerPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	/* Components */
	private static final Dimension buttonSize = new Dimension(0, 20);
	
	/* Strings */
	private static final String DISPLAY_GROUP_NAME = "Trigger Properties";
	/**
	 * These three texts are pseudo-items that setItems places ahead of the device route names:
	 * input rows get Immediate and Software, output rows get None. The setters compare selections
	 * against the same literal texts, so renaming a constant also means changing those literals.
	 */
	private static final String TRIGGER_IMMEDIATE = "Immediate";
	private static final String TRIGGER_SOFTWARE = "Software";
	private static final String TRIGGER_NONE = "None";
	private static final String ARM_TIP = "The Scan Trigger input initiates a scan.";
	private static final String TRIGGER_TIP = "The Step Trigger input initiates the next scan step.";
	private static final String STEP_COMPLETE_TIP = "The Step Complete output is generated when a scan step completes.";
	private static final String SCAN_COMPLETE_TIP  = "The Scan Complete output is generated when a scan completes.";
	private static final String SCAN_DELAY_TIP = "The minimum amount of time before any scan step is allowed to complete.";
	private static final String ARM_COUNT_TIP = "The number of times to run the scanlist. One Scan Trigger input event must occur before each iteration begins.";
	private static final String INITIATE_TIP = "Initiate a new scan.";
	private static final String ABORT_TIP = "Abort the currently running scan.";
	private static final String INITIATING_TIP = "The scan is being initiated.";
	private static final String SOFTWARE_TRIGGER_TIP = "Send a software trigger signal.";

	/* Constants */
	private static int MONITOR_REFRESH_MSEC = 5000;
	
	/* Objects */
	private MonitorThread monitorThread = null;
	/**
	 * Created on first use by getState.
	 */
	private TriggerState state = null;
	/**
	 * Supplies the connected client, the slot list, status and progress messages, and the steps
	 * and reading panels that initiate uses.
	 */
	ConfigPanel parent;
	private AlarmDialog alarmDialog = null;
	
	/* Globals */
	private int lxiSyncSlot = -1;
	private TriggerSelect arm = null;
	private TriggerSelect trigger = null;
	private TriggerSelect scanStepComplete = null;
	private TriggerSelect scanComplete = null;
	private JFormattedTextField armCountField = null;
	private JFormattedTextField scanDelayField = null;
	private JToggleButton initiateAbortButton = null;
	private JButton softwareTriggerButton = null;  
	/**
	 * Cached route name lists; they stay empty until initialize fetches them from the device.
	 */
	private LxiSyncCore.Lists lists = null;
	/**
	 * Filled by initialize from routeDestinations: names starting with "BPL" go to bplTriggers and
	 * all others go to extTriggers. While these are null or empty, routeToBpl and routeToExt write
	 * nothing.
	 */
	private String[] bplTriggers = null;
	private String[] extTriggers = null;
	
	/* Flags */
	private static final int armMask = (1 << CommonConstants.ScanWhichEnum.ScanWhichInitIn.intValue()); 
	private static final int trigMask = (1 << CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn.intValue());
	/**
	 * setEnabled reads this flag so the initiate/abort and software trigger buttons stay usable
	 * during a scan while the rest of the panel is locked.
	 */
	private boolean scanning = false;

	
	/* Get state object */
	public TriggerState getState() {
		if(state == null) {
			state = new TriggerState();
		}
		return state;
	}
	
	/* Get alarm dialog */
	private AlarmDialog getAlarmDialog() {
		if(alarmDialog == null) {
			alarmDialog = new AlarmDialog(JOptionPane.getFrameForComponent(this), this);
		}
		return alarmDialog;
	}
	
	/* Get the LxiSyncSlot */
	public int getLxiSyncSlot() throws IOException {
		// Probes slots 0 to Slot.MAX-1 in order and caches the first one whose query does not
		// throw IOException, so later calls skip the probing. If no slot answers, the exception
		// propagates and the field stays -1, so the next call probes again.
		if(lxiSyncSlot < 0) {
			for(int i = 0; i < Slot.MAX; i++) {
				try {
					// The query result is discarded; only whether it throws matters.
					LxiSyncCore.query(parent.sfpCalls.getConnectedClient(), i);
					lxiSyncSlot = i;
					return i;
				}
				catch (IOException e)
				{
					// No LxiSync at this slot; try the next one.
				}
			}
			throw new IOException("No LxiSync slot found.");
		}
		else {
			return lxiSyncSlot;
		}
	}
	
	/* Get cached lists */
	public LxiSyncCore.Lists getLists() {
		if(lists == null) {
			lists = new LxiSyncCore.Lists();
		}
		return lists;
	}
	
	/* Reset */
	public void reset() throws IOException {
		// Resets the sync module, reloads the lists and combos, then writes a default wiring to
		// every slot and puts the count and delay fields back to 1 and 0.
		Client cli = parent.sfpCalls.getConnectedClient();
		LxiSyncCore.reset(cli, getLxiSyncSlot());
		
		// Reloads the route lists and refills the combos after the device reset. setItems detaches
		// the listeners, so this writes nothing back; each combo falls back to its first item
		// (Immediate or None).
		initialize();
		
		for(Slot s: parent.sfpCalls.getSlots()) {
			// Default wiring: init-in listens on the complete-out line (BPL5) and secondary-in on
			// the secondary-out line (BPL3). This is the same chaining the Immediate setters
			// choose when an output is in use.
			ScanCore.scanSetTrigger(cli, s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichInitIn, getCompleteOut(), false);
			ScanCore.scanSetTrigger(cli, s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn, getSecondaryOut(), false);
			ScanCore.scanSetTrigger(cli, s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn, getPrimaryTriggerIn(), false);
			ScanCore.scanSetTrigger(cli, s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut, getPrimaryTriggerOut(), false);
			ScanCore.scanSetTrigger(cli, s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut, getSecondaryOut(), false);
			ScanCore.scanSetTrigger(cli, s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichCompleteOut, getCompleteOut(), false);
		}
		// Only the UI fields change here; the values reach the device at the next initiate.
		getArmCountField().setValue(1);
		getScanDelayField().setValue(0.0);
	}
	
	/* Initialize */
	public void initialize() throws IOException {
		// Fetches routeSources, routeAlarms and routeDestinations from the sync slot into the
		// cached lists.
		getLists().get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		
		// Input rows offer sources plus alarms, and output rows offer destinations. addItems drops
		// any name starting with BPL, so backplane lines never appear as choices.
		getArm().setItems(getLists().routeSources);
		getArm().addItems(getLists().routeAlarms);
		getTrigger().setItems(getLists().routeSources);
		getTrigger().addItems(getLists().routeAlarms);	
		getScanStepComplete().setItems(getLists().routeDestinations);
		getScanComplete().setItems(getLists().routeDestinations);
		
		// A two-pass split: the first pass counts, the second fills. For example,
		// ["BPL0","BPL1","EXT0"] gives i=2 and j=1 and then bplTriggers=[BPL0,BPL1] and
		// extTriggers=[EXT0]. The prefix test here is case-sensitive. If routeDestinations is
		// null, both arrays keep their previous contents.
		if(getLists().routeDestinations != null) {
			int i = 0;
			int j = getLists().routeDestinations.length;
			for(String s: getLists().routeDestinations) {
				if(s.startsWith("BPL")) {
					i++;
					j--;
				}
			}
			bplTriggers = new String[i];
			extTriggers = new String[j];
			i = 0;
			j = 0;
			for(String s: getLists().routeDestinations) {
				if(s.startsWith("BPL")) {
					bplTriggers[i++] = s;
				}
				else {
					extTriggers[j++] = s;
				}
			}
		}
	}
	
	/* Constructor */
	public TriggerPanel(ConfigPanel parent) {
		// Builds the layout only. The combos are empty and nothing talks to the device until
		// initialize runs.
		this.parent = parent;
		setBorder(new TitledBorder(DISPLAY_GROUP_NAME));
		this.setLayout(new GridBagLayout());
		setName("GradientPanel");
		setPreferredSize(new Dimension(350, 200));
		
		GridBagConstraints gc = new GridBagConstraints();
		JLabel label = null;
		
		// Setup the grid bag layout for this panel
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(4, 4, 0, 4);
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		gc.gridy = 0;
		gc.gridx = 0;				
		
		// Add controls for the triggers
		gc.gridy = 0;
		gc.gridy++;
		// addTo sets gc.weighty to 1.0 and leaves it there, so every later row in this constructor
		// also gets vertical weight.
		getArm().addTo(this, gc);
		gc.gridy++;
		getTrigger().addTo(this, gc); 
		gc.gridy++;
		getScanStepComplete().addTo(this, gc); 
		gc.gridy++;
		getScanComplete().addTo(this, gc);

		gc.gridy++;
		add(label = new JLabel("Scan Count"), gc);
		label.setToolTipText(ARM_COUNT_TIP);
		gc.gridx = 1;
		gc.gridwidth = 3;
		add(getArmCountField(), gc);
		gc.gridy++;
		
		
		gc.gridx = 0;
		gc.gridwidth = 1;
		add(label = new JLabel("Scan Delay"), gc);
		label.setToolTipText(SCAN_DELAY_TIP);
		gc.gridx = 1;
		gc.gridwidth = 3;
		add(getScanDelayField(), gc);
		
		gc.gridy++;
		gc.gridx = 0;
		// gridwidth is still 3 from the Scan Delay field, so both buttons span columns 0 to 2.
		add(getInitiateAbortButton(), gc);
		gc.gridy++;
		// GridBagLayout copies the constraints on each add, so this bottom inset applies only to
		// the software trigger button.
		gc.insets.bottom = 4;
		add(getSoftwareTriggerButton(), gc);
	}
	
	/**
	 * Fixed backplane roles: primary in and out share BPL0, secondary in is BPL2, secondary out
	 * BPL3, init in BPL4 and complete out BPL5. The setters, reset, initiate and makeConsistent
	 * all wire slots with these values.
	 */
	private CommonConstants.ScanTriggerEnum getPrimaryTriggerIn() {
		return CommonConstants.ScanTriggerEnum.ScanTriggerBPL0;
	}
	
	private CommonConstants.ScanTriggerEnum getPrimaryTriggerOut() {
		return CommonConstants.ScanTriggerEnum.ScanTriggerBPL0;
	}
	
	private CommonConstants.ScanTriggerEnum getSecondaryIn() {
		return CommonConstants.ScanTriggerEnum.ScanTriggerBPL2;
	}
	
	private CommonConstants.ScanTriggerEnum getSecondaryOut() {
		return CommonConstants.ScanTriggerEnum.ScanTriggerBPL3;
	}
	
	private CommonConstants.ScanTriggerEnum getInitIn() {
		return CommonConstants.ScanTriggerEnum.ScanTriggerBPL4;
	}
	
	private CommonConstants.ScanTriggerEnum getCompleteOut() {
		return CommonConstants.ScanTriggerEnum.ScanTriggerBPL5;
	}
	
	/**
	 * Reads the current settings of all backplane destinations from the sync slot, edits only the
	 * one whose key equals dest's enum text, and writes the whole set back. If dest is not among
	 * the keys, the values read are written back unchanged.
	 */
	public void routeToBpl(String source, boolean not, CommonConstants.ScanTriggerEnum dest) throws IOException {
		if(bplTriggers != null && bplTriggers.length > 0) {
			LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
			dests.setDests(bplTriggers);
			dests.get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		
			if(dests.destinations.containsKey(dest.toString())) {
				LxiSyncCore.Destinations.Destination d = dests.destinations.get(dest.toString());
				// The source goes into exactly one list, inverted when not is true, and the other
				// list is cleared. The setters pass the slope checkbox state as not.
				if(not) {
					d.sourcesList = "";
					d.invertedSourcesList = source;
				}
				else {
					d.invertedSourcesList = "";
					d.sourcesList = source;			
				}
			
				// An empty source turns the drive off, so routeToBpl("", ...) releases the line
				// from the sync module. The setters use this to free BPL4, BPL2, BPL3 or BPL5.
				if(source.length() > 0)
					d.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven;
				else
					d.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
			}
		
			// Every fetched destination is written, not just the edited one.
			dests.set(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		}
	}
	
	/**
	 * Puts the scan output line source on the external destination named skipDest, compared
	 * without case, and removes it from every other external destination that lists it. The
	 * complete-out setters pass an empty name for None, so the loop then clears the signal from
	 * each destination whose key differs from the empty string.
	 */
	public void routeToExt(CommonConstants.ScanTriggerEnum source, boolean not, String skipDest) throws IOException {
		if(extTriggers != null && extTriggers.length > 0) {
			LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
			dests.setDests(extTriggers);
			dests.get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		
			// For every destination, reset it unless it is the one we are actually setting.
			for(String key: dests.destinations.keySet()) {
				LxiSyncCore.Destinations.Destination d = dests.destinations.get(key);
				// Destinations other than skipDest are only turned off when they currently carry
				// this source.
				if(!key.equalsIgnoreCase(skipDest)) {
					// Matching is by substring, and the whole list is emptied, including any other
					// sources it held.
					if(d.sourcesList.indexOf(source.toString()) > -1) {
						d.sourcesList = ""; 
						d.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
					}
					if(d.invertedSourcesList.indexOf(source.toString()) > -1) {
						d.invertedSourcesList = "";
						d.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
					}
				}
				else {
					// The chosen destination gets the signal in one list only, inverted when not
					// is true, and is always driven.
					if(not) {
						d.sourcesList = "";
						d.invertedSourcesList = source.toString();
					}
					else {
						d.invertedSourcesList = "";
						d.sourcesList = source.toString();			
					}
					d.driveMode = LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven;
				}
			}
			
			dests.set(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
		}
	}
	
	/* Arm */
	public TriggerSelect getArm() {
		// Scan trigger in. Software makes each slot's init-in wait for a software trigger.
		// Immediate either chains init-in to the complete-out line or starts it immediately. Any
		// other source drives BPL4 from that source through the sync module and makes the slots
		// listen on BPL4.
		if(arm == null) {
			arm = new TriggerSelect("Scan Trigger In", true, new TriggerSetter() {
				public void setTrigger(String source, boolean not) throws IOException {
					String lxiSyncTrigger = "";
					CommonConstants.ScanTriggerEnum scanTrigger;
					if(source.equals("Software")) {
						scanTrigger = CommonConstants.ScanTriggerEnum.ScanTriggerSwTrigFunc;
						routeToBpl("", not, getCompleteOut());
					}
					else if (source.equals("Immediate")) {
						// Scan Core
						// The complete out determines the trigger.  If complete out is None, then immediate,
						// else, BPL 5.
						if(!getScanComplete().getSelect().getSelectedItem().equals("None")) {
							// With a Scan Complete Out selected, init-in listens on BPL5, the same
							// line each slot's complete-out drives. With None, the scan starts
							// immediately.
							scanTrigger = getCompleteOut();
						}
						else {
							scanTrigger = CommonConstants.ScanTriggerEnum.ScanTriggerImmediate;
						
						}
						routeToBpl("", not, getCompleteOut());
					}
					else {
						// Scan Core
						// BPL 4
						// LxiSync
						// BPL4 -> source.
						lxiSyncTrigger = source;
						// This is the only branch that leaves lxiSyncTrigger non-empty, so only
						// here does BPL4 end up driven.
						scanTrigger = getInitIn();
					}
					// Every slot is rewritten before the sync routing changes. A failure on one
					// slot throws and skips the rest, including the routing.
					for(Slot s: parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichInitIn, scanTrigger, false);
					}
					// For Software and Immediate the empty source turns BPL4 off.
					routeToBpl(lxiSyncTrigger, not, getInitIn());
				}
			});
			arm.setToolTipText(ARM_TIP);
		}
		return arm;
	}
	
	/* Trigger */
	public TriggerSelect getTrigger() {
		// Step trigger in follows the same pattern as the scan trigger, using secondary-in.
		// Software and Immediate free BPL3 from the sync module, Immediate chains to BPL3 when a
		// Step Complete Out is chosen, and any other source drives BPL2 and makes the slots listen
		// on it.
		if(trigger == null) {
			trigger = new TriggerSelect("Step Trigger In", true, new TriggerSetter() {
				public void setTrigger(String source, boolean not) throws IOException {
					String lxiSyncTrigger = "";
					CommonConstants.ScanTriggerEnum scanTrigger;
					if(source.equals("Software")) {
						scanTrigger = CommonConstants.ScanTriggerEnum.ScanTriggerSwTrigFunc;
						routeToBpl("", not, getSecondaryOut());
					}
					else if (source.equals("Immediate")) {
						// Scan Core
						// The step complete out determines the trigger.  If it is None, then immediate, else,
						// BPL 3.
						if(!getScanStepComplete().getSelect().getSelectedItem().equals("None")) {
							// The next step waits on the line the step complete output drives.
							scanTrigger = getSecondaryOut();
						}
						else {
							scanTrigger = CommonConstants.ScanTriggerEnum.ScanTriggerImmediate;
						}
						routeToBpl("", not, getSecondaryOut());
					}
					else {
						// Scan Core
						// BPL 2
						// LxiSync
						// BPL2 -> source.
						lxiSyncTrigger = source;
						scanTrigger = getSecondaryIn();
					}
					for(Slot s: parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn, scanTrigger, false);
					}
					// The empty source of the Software and Immediate cases turns BPL2 off.
					routeToBpl(lxiSyncTrigger, not, getSecondaryIn());
				}
			});
			trigger.setToolTipText(TRIGGER_TIP);
		}
		return trigger;
	}

	
	/* Scan Step Complete */
	public TriggerSelect getScanStepComplete() {
		// Step complete out sets each slot's secondary-out to BPL3, or to ScanTriggerNone when
		// None is chosen, then routes BPL3 to the chosen external destination.
		if(scanStepComplete == null) {
			scanStepComplete = new TriggerSelect("Step Complete Out", false, new TriggerSetter() {
				public void setTrigger(String source, boolean not) throws IOException {
					CommonConstants.ScanTriggerEnum scanTrigger = null;
					// For example, choosing "None" gives ScanTriggerNone, and choosing any
					// destination gives BPL3.
					CommonConstants.ScanTriggerEnum outputTrigger = source.equals("None")  ?  CommonConstants.ScanTriggerEnum.ScanTriggerNone : getSecondaryOut();
					// When the step trigger is Immediate, secondary-in must track this choice, so
					// it is rewritten too: ScanTriggerImmediate for None, BPL3 otherwise. This
					// mirrors the Immediate branch of the step trigger setter.
					if(getTrigger().getSelect().getSelectedItem().equals("Immediate")) {
						scanTrigger = source.equals("None")  ?  CommonConstants.ScanTriggerEnum.ScanTriggerImmediate : getSecondaryOut();
					}
					for(Slot s: parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut, outputTrigger, false);
						if(scanTrigger != null) {
							ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn, scanTrigger, false);
						}
					}
					// With None, the empty skip name removes BPL3 from every external destination
					// that carries it.
					routeToExt(getSecondaryOut(), not, source.equals("None") ? "" : source);
				}
			});
			scanStepComplete.setToolTipText(STEP_COMPLETE_TIP);
		}
		return scanStepComplete;
	}
	
	/* Scan Complete */
	public TriggerSelect getScanComplete() {
		// Scan complete out is the counterpart for complete-out, init-in, BPL5 and the scan
		// trigger row.
		if(scanComplete == null) {
			scanComplete = new TriggerSelect("Scan Complete Out", false, new TriggerSetter() {
				public void setTrigger(String source, boolean not) throws IOException {
					CommonConstants.ScanTriggerEnum scanTrigger = null;
					CommonConstants.ScanTriggerEnum outputTrigger = source.equals("None")  ?  CommonConstants.ScanTriggerEnum.ScanTriggerNone : getCompleteOut();
					// Keeps init-in consistent when the scan trigger is Immediate, as in the
					// Immediate branch of the arm setter.
					if(getArm().getSelect().getSelectedItem().equals("Immediate")) {
						scanTrigger = source.equals("None")  ?  CommonConstants.ScanTriggerEnum.ScanTriggerImmediate : getCompleteOut();
					}
					for(Slot s: parent.sfpCalls.getSlots()) {
						ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichCompleteOut, outputTrigger, false);
						if(scanTrigger != null) {
							ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichInitIn, scanTrigger, false);
						}
					}
					// With None, the empty skip name removes BPL5 from every external destination.
					routeToExt(getCompleteOut(), not, source.equals("None") ? "" : source);
				}
			});
			scanComplete.setToolTipText(SCAN_COMPLETE_TIP);
		}
		return scanComplete;
	}
	
	/* Arm Count */
	public JFormattedTextField getArmCountField() {
		if(armCountField == null) {
			// Integer-only format. initiate reads the value as a Number and subtracts one before
			// queueing.
			armCountField = new JFormattedTextField(NumberFormat.getIntegerInstance());
			armCountField.setValue(1);
			armCountField.setToolTipText(ARM_COUNT_TIP);
		}
		return armCountField;
	}	
	
	/* Scan Delay */
	public JFormattedTextField getScanDelayField() {
		if(scanDelayField == null) {
			// The locale number format accepts fractions; initiate passes the value unchanged as a
			// double.
			scanDelayField = new JFormattedTextField(NumberFormat.getInstance());
			scanDelayField.setValue(0.0);
			scanDelayField.setToolTipText(SCAN_DELAY_TIP);
		}
		return scanDelayField;
	}	
	
	/* Initiate Abort Button */
	public JToggleButton getInitiateAbortButton() {
		// Clicking flips the selected state before the listener runs: selected means initiate,
		// deselected means abort. setScanning changes the selection in code, which fires no
		// ActionEvent, so it does not start or stop a scan.
		if(initiateAbortButton == null) {
			initiateAbortButton = new JToggleButton("Initiate");
			initiateAbortButton.setName("GreenButton");
			initiateAbortButton.setPreferredSize(new Dimension(initiateAbortButton.getPreferredSize().width, buttonSize.height));
			initiateAbortButton.setMinimumSize(new Dimension(initiateAbortButton.getPreferredSize().width, buttonSize.height));
			initiateAbortButton.setToolTipText(INITIATE_TIP);
			initiateAbortButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if(initiateAbortButton.isSelected()) {
						initiate();
					}
					else {
						abort();
					}
				}
			});
		}
		return initiateAbortButton;
	}
	
	/* Software Trigger Button */
	public JButton getSoftwareTriggerButton() {
		if(softwareTriggerButton == null) {
			softwareTriggerButton = new JButton("Send Software Trigger");
			softwareTriggerButton.setName("GreenButton");
			softwareTriggerButton.setPreferredSize(new Dimension(softwareTriggerButton.getPreferredSize().width, buttonSize.height));
			softwareTriggerButton.setMinimumSize(new Dimension(softwareTriggerButton.getPreferredSize().width, buttonSize.height));
			softwareTriggerButton.setToolTipText(SOFTWARE_TRIGGER_TIP);
			softwareTriggerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// currentSlot records the slot being sent to, so the warning names the slot
					// that failed. The loop stops at the first failure, and later slots get no
					// trigger.
					int currentSlot = -1;
					try {
						for(ex.Slot s: parent.sfpCalls.getSlots()) {
							currentSlot = s.getIndex();
							ScanCore.scanSendSoftTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex());
						}
					}
					catch (Client.RetvalException e) {
						// Errors.toString turns the device return code into text for the status
						// line.
						parent.sfpCalls.statusWarning(String.format("Failed to send software trigger to slot %d: %s",
							currentSlot,
							Errors.toString((Integer)e.getRetval())
						));	
					}
					catch (IOException e) {
						parent.sfpCalls.statusWarning(String.format("Failed to send software trigger to slot %d: %s",
							currentSlot,
							e.getMessage()
						));
					}
				}
			});
		}
		return softwareTriggerButton;
	}
	
	/* Initiate */
	public void initiate() {
		// The device count is one less than the field shows: Scan Count 1 sends 0, and a field
		// value of 0 sends -1.
		final int count = ((Number)getArmCountField().getValue()).intValue() - 1;
		final double delay = ((Number)getScanDelayField().getValue()).doubleValue();
		// Shows "Initiating...", deselects the button and disables the panel, which also stops the
		// monitor while setup runs.
		setScanning(false, true);
		parent.initStart();
		
		// Compute scan completion mask.
		boolean armImmediate = getArm().getSelect().getSelectedItem().equals("Immediate");
		boolean trigImmediate = getTrigger().getSelect().getSelectedItem().equals("Immediate");
		// One bit per input that is not Immediate; Software counts as not Immediate. For example,
		// an external scan trigger with an Immediate step trigger gives armMask alone, and both
		// Immediate gives 0.
		final int mask = (
			(armImmediate ? 0 : armMask) |
			(trigImmediate ? 0 : trigMask)
		);
		
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			// DMM slots are set to internal input with data-and-timestamp readings, and every
			// slot's primary in and out are pinned to BPL0 before the scanlist is applied.
			public void generalSetup(Client cli) throws IOException {
				for(Slot s: parent.sfpCalls.getSlots()) {
					if(s.getType() == Slot.Type.DMM) {
						// Set input to Internal.
						// Re-set up for timestamping.
						ex.dmm.DmmCore.setInput(cli, s.getIndex(), DmmConstants.VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal);
						ex.dmm.DmmCore.setDataType(cli, s.getIndex(), DmmConstants.VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp);
					}
					ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn, getPrimaryTriggerIn(), false);
					ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut, getPrimaryTriggerOut(), false);
				}
			}
			
			/* Set up scan, and initiate */
			@Override
			protected Void doInBackground() throws Exception {
				// Runs in strict order: setup, parse the scanlist, apply it, queue the initiate.
				// An exception at any step skips the rest and reaches done() wrapped in an
				// ExecutionException.
				generalSetup(parent.sfpCalls.getConnectedClient());
				parent.getStepsPanel().parseScanlist();
				parent.getStepsPanel().applyScanlist();
				parent.queueInitiate(count, delay, mask);
				return null;
			}
			
			// Runs on the event thread. On success it only hands the measured channels to the
			// reading panel, and the button keeps its Initiating text here.
			public void done() {
				try {
					get();
					
					// Get the measured channels from the scanlist.
					List<String> measuredChannels = new ArrayList<String>();
					// Steps whose getMeasuredChannel is null add no reading channel.
					for(ScanStep s: parent.getStepsPanel().getScanlist().getSteps()) {
						if(s.getMeasuredChannel() != null) {
							measuredChannels.add(s.getMeasuredChannel());
						}
					}
					parent.getReadingPanel().setChannels(measuredChannels);
				}
				catch (InterruptedException e) {
					// Undoes the initiate state: the button goes back to Initiate, parent controls
					// are re-enabled, and a warning is shown. The ExecutionException branch below
					// does the same.
					parent.initCancel();
					setScanning(false, false);
					getInitiateAbortButton().setText("Initiate");
					getInitiateAbortButton().setToolTipText(INITIATE_TIP);
					parent.setEnabled(true);
					parent.sfpCalls.statusWarning(String.format(
						"Interrupted while initiating: %s",
						e.getMessage()
					));
					e.printStackTrace();
				}
				catch (java.util.concurrent.ExecutionException e) {
					parent.initCancel();
					setScanning(false, false);
					getInitiateAbortButton().setText("Initiate");
					getInitiateAbortButton().setToolTipText(INITIATE_TIP);
					parent.setEnabled(true);
					String emsg = e.getMessage();
					// A device return code inside the wrapper is shown as its error text rather
					// than the exception message.
					if(e.getCause() != null && e.getCause() instanceof Client.RetvalException) {
						emsg = Errors.toString((Integer)((Client.RetvalException)e.getCause()).getRetval());
					}
					parent.sfpCalls.statusWarning(String.format(
						"Error while initiating: %s",
						emsg
					));
					e.printStackTrace();
				}
			}
		};
		worker.execute();
	}
	
	/**
	 * Runs each row's doSet synchronously, in order, so the complete-out setters run after the
	 * input setters; under Immediate their rewrite of secondary-in and init-in is the one that
	 * stays. It then re-pins primary in and out to BPL0 on every slot. Each doSet sets recentset,
	 * so the next poll for each row is ignored.
	 */
	public void makeConsistent() throws IOException {
		getArm().doSet();
		getTrigger().doSet();
		getScanStepComplete().doSet();
		getScanComplete().doSet();
		for(Slot s: parent.sfpCalls.getSlots()) {
			ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn, getPrimaryTriggerIn(), false);
			ScanCore.scanSetTrigger(parent.sfpCalls.getConnectedClient(), s.getIndex(), CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut, getPrimaryTriggerOut(), false);
		}
	}
	
	/* Set Scanning */
	public void setScanning(boolean scanning, boolean initiating) {
		// The button selection mirrors scanning. While initiating, the text is "Initiating..."
		// whatever the scanning flag says.
		this.scanning = scanning;
		getInitiateAbortButton().setSelected(this.scanning);
		if(initiating) {
			getInitiateAbortButton().setText("Initiating...");
			getInitiateAbortButton().setToolTipText(INITIATING_TIP);
		}
		else {
			getInitiateAbortButton().setText(this.scanning ? "Abort" : "Initiate");
			getInitiateAbortButton().setToolTipText(this.scanning ? ABORT_TIP : INITIATE_TIP);
		}
		// The panel is locked while scanning or initiating. setEnabled still keeps the buttons
		// usable during a scan, but not while initiating, because then scanning is false.
		this.setEnabled(!this.scanning && !initiating);
	}

	/* Update Front Panel based on what somebody else says. */
	public void update(ScanCore.Triggers triggers, LxiSyncCore.Destinations dests) {
		// Maps the device settings read by the monitor back onto the four combos, and re-enables
		// both buttons each time it runs.
		getInitiateAbortButton().setEnabled(true);
		getSoftwareTriggerButton().setEnabled(true);
		
		// If there is a trigger with SW in the trigger spot, set to Software.
		// If there is no change between the initIn and completeOut setting, set to Immediate.
		// If there is a destination with only one source, set to that.
		// If there is a destination with more than one source, or no sources, set to Immediate.
		if(triggers.initIn == CommonConstants.ScanTriggerEnum.ScanTriggerSwTrigFunc) {
			getArm().update(TRIGGER_SOFTWARE, true);
		}
		else if(triggers.initIn == triggers.completeOut) {
			getArm().update(TRIGGER_IMMEDIATE, true);
		}
		else {
			// The scan trigger row becomes Software if init-in is the software trigger, and
			// Immediate if init-in equals complete-out. Otherwise it looks up the destination
			// named by init-in (such as BPL4): exactly one source selects that source, while none,
			// several, no entry or a drive mode of Off gives Immediate. A null init-in leaves the
			// row as it is.
			if(triggers.initIn != null) {
				LxiSyncCore.Destinations.Destination d = dests.destinations.get(triggers.initIn.toString());
				if(d != null && d.driveMode != LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff) {
					// Get number of sources.
					String[] unInverted = d.sourcesList.length() < 1 ? new String[0] : d.sourcesList.split(",");
					// An empty list counts as zero sources, because "".split(",") would return one
					// empty element. For example, "EXT0" and "" give 1 source, and "A,B" gives 2.
					String[] inverted = d.invertedSourcesList.length() < 1 ? new String[0] : d.invertedSourcesList.split(",");
					// More than one source cannot be shown in a single combo, so Immediate is
					// used.
					if(unInverted.length + inverted.length > 1) {
						getArm().update(TRIGGER_IMMEDIATE, true);
					}
					else if(unInverted.length == 1) {
						// The not flag sets the slope checkbox, so a plain source clears it and an
						// inverted one checks it, matching doSet, which sends the checkbox state
						// as not.
						getArm().update(unInverted[0], false);
					}
					else if(inverted.length == 1) {
						getArm().update(inverted[0], true);
					}
					else {
						getArm().update(TRIGGER_IMMEDIATE, true);
					}
				}
				else {
					getArm().update(TRIGGER_IMMEDIATE, true);
				}
			}
		}
		
		// Same mapping for the step trigger, but Immediate is chosen when secondary-in equals
		// primary-in.
		if(triggers.secondaryIn == CommonConstants.ScanTriggerEnum.ScanTriggerSwTrigFunc) {
			getTrigger().update(TRIGGER_SOFTWARE, true);
		}
		else if(triggers.secondaryIn == triggers.primaryIn) {
			getTrigger().update(TRIGGER_IMMEDIATE, true);
		}
		else {
			if(triggers.secondaryIn != null) {
				LxiSyncCore.Destinations.Destination d = dests.destinations.get(triggers.secondaryIn.toString());
				if(d != null && d.driveMode != LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff) {
					// Get number of sources.
					String[] unInverted = d.sourcesList.length() < 1 ? new String[0] : d.sourcesList.split(",");
					String[] inverted = d.invertedSourcesList.length() < 1 ? new String[0] : d.invertedSourcesList.split(",");
					if(unInverted.length + inverted.length > 1) {
						getTrigger().update(TRIGGER_IMMEDIATE, true);
					}
					else if(unInverted.length == 1) {
						getTrigger().update(unInverted[0], false);
					}
					else if(inverted.length == 1) {
						getTrigger().update(inverted[0], true);
					}
					else {
						getTrigger().update(TRIGGER_IMMEDIATE, true);
					}
				}
				else {
					getTrigger().update(TRIGGER_IMMEDIATE, true);
				}
			}
		}
		// Step complete out: None maps to None; otherwise each destination whose plain or inverted
		// list equals the BPL3 text, compared without case, is selected. If several match, the
		// last one seen wins; if none match, the row is unchanged.
		if(triggers.secondaryOut == CommonConstants.ScanTriggerEnum.ScanTriggerNone) 
		{
			getScanStepComplete().update(TRIGGER_NONE, true);
		}
		else if(triggers.secondaryOut != null) {
			for(String key: dests.destinations.keySet()) {
				LxiSyncCore.Destinations.Destination d = dests.destinations.get(key);
				if(d.sourcesList.equalsIgnoreCase(triggers.secondaryOut.toString())) {
					getScanStepComplete().update(key, false);
				}
				if(d.invertedSourcesList.equalsIgnoreCase(triggers.secondaryOut.toString())) {
					getScanStepComplete().update(key, true);
				}
			}
		}
		if(triggers.completeOut == CommonConstants.ScanTriggerEnum.ScanTriggerNone) 
		{
			getScanComplete().update(TRIGGER_NONE, true);
		}
		else if(triggers.completeOut != null) {
			for(String key: dests.destinations.keySet()) {
				// A NullPointerException for one destination is caught inside the loop, so the
				// remaining destinations are still checked.
				try {
				LxiSyncCore.Destinations.Destination d = dests.destinations.get(key);
				if(d.sourcesList.equalsIgnoreCase(triggers.completeOut.toString())) {
					getScanComplete().update(key, false);
				}
				if(d.invertedSourcesList.equalsIgnoreCase(triggers.completeOut.toString())) {
					getScanComplete().update(key, true);
				}
				}
				catch(NullPointerException e) {
					System.out.println("bleh");
				}
			}
		}
	}
	
	
	
	
	/* Abort */
	public void abort() {
		// Aborts each slot in turn on a worker thread.
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			int slotnum;
			@Override
			protected Void doInBackground() throws Exception {
				Client cli = parent.sfpCalls.getConnectedClient();
				for(Slot s: parent.sfpCalls.getSlots()) {
					// slotnum keeps the slot being aborted so done() can name it. done() reads it
					// only after get(), once the background work has finished.
					slotnum = s.getIndex(); // for exceptions.
					try {
						ScanCore.scanAbort(cli, s.getIndex());
					}
					catch(Client.RetvalException e) { // tolerate this one error code.
						// A SCAN_NOT_ACTIVE reply is tolerated, so slots with no running scan do
						// not fail the abort. Any other code stops the loop and skips the
						// remaining slots.
						if((Integer)e.getRetval() != Errors.SCAN_NOT_ACTIVE) {
							throw e;
						}
					}
				}
				return null;
			}
			
			// Reports the result only; the button state was already flipped by the click that
			// started the abort.
			public void done() {
				try {
					get();
					
					parent.sfpCalls.statusWarning("Scan aborted.");
				}
				catch (InterruptedException e) {
					parent.sfpCalls.statusWarning(String.format(
						"Interrupted while aborting slot %d: %s",
						slotnum,
						e.getMessage()
					));
				}
				catch (java.util.concurrent.ExecutionException e) {
					String emsg = e.getMessage();
					if(e.getCause() != null && e.getCause() instanceof Client.RetvalException) {
						emsg = Errors.toString((Integer)((Client.RetvalException)e.getCause()).getRetval());
					}
					parent.sfpCalls.statusWarning(String.format(
						"Error while aborting slot %d: %s",
						slotnum,
						emsg
					));
				}
			}
		};
		
		worker.execute();
	}
	
	/* Set Enabled/Disabled */
	@Override
	public void setEnabled(boolean enabled) {
		// Enables or disables the four rows and both fields directly.
		getArm().setEnabled(enabled);
		getTrigger().setEnabled(enabled);
		getScanStepComplete().setEnabled(enabled);
		getScanComplete().setEnabled(enabled);
		getArmCountField().setEnabled(enabled);
		getScanDelayField().setEnabled(enabled);
		// During a scan the buttons stay usable even when the panel is disabled. The isEnabled
		// checks skip calls that would change nothing.
		boolean active = scanning || enabled;
		if(getInitiateAbortButton().isEnabled() != active) {
			getInitiateAbortButton().setEnabled(active);
		}
		if(getSoftwareTriggerButton().isEnabled() != active) {
			getSoftwareTriggerButton().setEnabled(active);
		}
		// The monitor runs only while the panel is enabled, so disabling for an initiate or a scan
		// also stops polling.
		if(enabled) {
			startMonitor();
		}
		else {
			stopMonitor();
		}
	}
	
	/* Monitor task */
	private void startMonitor() {
		// At most one monitor exists at a time. If MonitorThread construction throws IOException,
		// a warning is shown and no thread starts, so the next enable tries again.
		if(monitorThread == null) {
			try {
				monitorThread = new MonitorThread(parent.sfpCalls, new MonitorThread.MonitorCalls() {
					// Created once per monitor and refilled on each poll; runUpdate passes these
					// same objects to update().
					final LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();
					final ScanCore.Triggers scanTriggers = new ScanCore.Triggers();
					public void start(Client cli, int slot) throws IOException {
						// Nothing to do
					}
					
					public void startWait(Client cli, int slot) throws IOException {
						// Nothing to do
					}
					
					// Reads the scan triggers of all slots, then the route destinations of the
					// sync slot.
					public void getUpdate(Client cli, int slot) throws IOException {
						try {
							scanTriggers.get(cli, parent.sfpCalls.getSlots());
						}
						catch(ScanCore.InconsistentStateException e) {
							// When the slots disagree, makeConsistent runs on a separate worker.
							// This poll does not wait for it and goes on to read the destinations.
							SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
								@Override
								protected Void doInBackground() throws IOException {
									makeConsistent();
									return null;
								}
								
								public void done() {
									try {
										get();
									} 
									catch (InterruptedException e) {
										parent.sfpCalls.statusWarning("Interrupted while making trigger settings consistent: " + e);
									}
									catch (java.util.concurrent.ExecutionException e) {
										parent.sfpCalls.statusWarning("Error while making trigger settings consistent: " + PlatformCore.getMessage(e));
									}
								}
							};
							worker.execute();
						}
						catch(Exception e) {
							// Any other failure is printed and rethrown for MonitorThread to
							// handle.
							e.printStackTrace();
							throw e;
						}
						// The destination names are set once, from the cached lists. Until
						// initialize has loaded them, size() stays 0 and no destination read is
						// made.
						if(dests.destinations.size() == 0 && getLists().routeDestinations != null) {
							dests.setDests(getLists().routeDestinations);
						}
						if(dests.size() > 0) {
							dests.get(cli, getLxiSyncSlot()); // Don't catch exceptions, let the monitor object handle them.
						}
					}
					
					public void finishWait(Client cli, int slot) throws IOException, InterruptedException {
						// Fixes the poll interval.
						Thread.sleep(MONITOR_REFRESH_MSEC);
					}
					
					public void runUpdate() {
						// Applies the latest snapshot to the combos.
						update(scanTriggers, dests);
					}
				});
			}
			catch(IOException e) {
				// PlatformCore.getMessage supplies the text of the warning.
				parent.sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
			}
			if(monitorThread != null)
				monitorThread.start();
		}
	}
	
	private void stopMonitor() {
		if(monitorThread != null) {
			// The reference is dropped, so the next startMonitor builds a new monitor with fresh
			// snapshot objects.
			monitorThread.stopMonitor();
			monitorThread = null;
		}
	}
	
	/* Callback that applies a trigger selection */
	interface TriggerSetter {
		/**
		 * source is the selected item text, and not chooses the inverted source list. doSet always
		 * passes true for alarm names.
		 */
		public void setTrigger(String source, boolean not) throws IOException;
	}
	
	/**
	 * One row: label, combo, slope checkbox panel and an alarm Configure button. The in flag
	 * chooses the pseudo-items and the JSON key (Source or Destination).
	 */
	class TriggerSelect extends JPanel {
		private static final long serialVersionUID = -1L;
		private JComboBox select;
		private JLabel label;
		private String name;
		private boolean in;
		private TriggerSetter setter;
		private SlopePanel slopePanel;
		private JButton alarmButton;
		/**
		 * True while doSet runs, so update() ignores polled data during a write.
		 */
		boolean setting = false;
		/**
		 * Set after a successful doSet; update() then skips exactly one call, so a poll read
		 * before the write cannot put the old value back.
		 */
		boolean recentset = false;
		
		/**
		 * The selected item is saved under Source or Destination.
		 */
		public JSONObject encode() throws JSONException, IOException {
			Object obj = getSelect().getSelectedItem();
			String val = obj.toString();
			JSONObject thisObj = new JSONObject();
			
			thisObj.put(in ? "Source" : "Destination", val);
			// For an alarm, the settings are read live from the sync slot through the alarm
			// dialog's settings object.
			if(val.startsWith("ALARM")) {
				LxiSyncCore.AlarmSettings as = getAlarmDialog().getSettings();
				as.setName(val);
				as.get(parent.sfpCalls.getConnectedClient(), getLxiSyncSlot());
				JSONObject alarmConfigObject = new JSONObject();
				alarmConfigObject.put("Seconds", (int)as.seconds);
				// The fraction is stored as whole nanoseconds, truncated: 0.25 s gives 250000000.
				alarmConfigObject.put("Nanoseconds", (int)(as.fraction * 1e9));
				alarmConfigObject.put("Period", as.period);
				alarmConfigObject.put("Repeat Count", as.count);
				thisObj.put("Configuration", alarmConfigObject);
			}
			else {
				// Software gets a Slope entry too; only Immediate and None have none. Checked is
				// saved as "Rise".
				if(!val.equals(TRIGGER_IMMEDIATE) && !val.equals(TRIGGER_NONE)) {
					thisObj.put("Slope", getSlopePanel().getSlope().isSelected() ? "Rise" : "Fall");
				}
			}
			return thisObj;
		}
		
		/**
		 * Restores a row from JSON. The combo must already hold the name, so initialize has to run
		 * first or decoding fails.
		 */
		public void decode(JSONObject triggerObject) throws IOException, JSONException {
			String trig = triggerObject.getString(in ? "Source" : "Destination");
			// Names not in the combo are rejected before anything changes.
			if(!contains(trig)) {
				throw new ScannerState.StateDecodeException("TriggerState: Unknown trigger " + trig);
			}
			// If the selection changes, the item listener fires set(), which writes the new
			// trigger to the device in the background.
			getSelect().setSelectedItem(trig);
			if(trig.startsWith("ALARM")) {
				JSONObject alarmObject = triggerObject.getJSONObject("Configuration");
				// Nanoseconds are converted back to seconds: 250000000 gives 0.25.
				getAlarmDialog().doSet(
					trig,
					alarmObject.getDouble("Period"),
					alarmObject.getInt("Seconds"),
					alarmObject.getInt("Nanoseconds") / 1.0e9,
					alarmObject.getInt("Repeat Count")
				);
			}
			else {
				// "Rise" checks the slope box and "Fall" clears it; any other text throws
				// StateDecodeException.
				if(!trig.equals(TRIGGER_IMMEDIATE) && !trig.equals(TRIGGER_NONE)) {
					String slope = triggerObject.getString("Slope");
					if(slope.equals("Rise")) {
						getSlopePanel().getSlope().setSelected(true);
					}
					else if(slope.equals("Fall")) {
						getSlopePanel().getSlope().setSelected(false);
					}
					else {
						throw new ScannerState.StateDecodeException("Unexpected slope: " + slope);
					}
				}
			}
		}
		
		/**
		 * Only stores the settings; the components are made lazily by the getters and addTo.
		 */
		public TriggerSelect(String name, boolean in, TriggerSetter setter) {
			this.name = name;
			this.in = in;
			this.setter = setter;
		}
	
		public void addTo(JPanel panel, GridBagConstraints gc) {
			// Sets the row panel's own border and layout. The components themselves go into the
			// parent panel's grid, not into this row panel.
			setBorder(javax.swing.BorderFactory.createEmptyBorder());
			setLayout(new GridBagLayout());
			gc.weightx = 0.0;
			gc.weighty = 1.0;
			panel.add(getLabel(), gc);
			
			gc.gridx++;
			gc.weightx = 1.0; 
			panel.add(getSelect(), gc); 
			
			gc.weightx = 0.0;
			gc.gridx++;
			// Slope panel and alarm button share the same cell; visiblize shows at most one of
			// them.
			panel.add(getSlopePanel(), gc);
			
			panel.add(getAlarmButton(), gc);
			// Returns gridx to the row's first column for the caller's next row.
			gc.gridx -= 2;
		}
		
		private JLabel getLabel() {
			if(label == null) {
				label = new JLabel(name);
			}
			return label;
		}
		
		/* Set Items */
		@SuppressWarnings("unchecked")
		public void setItems(Object[] items) {
			// Listeners are detached while the items change, so removeAllItems and addItem do not
			// fire set() and write to the device. addItems does the same, so inside this call it
			// finds no listeners to detach.
			ItemListener[] listeners = getSelect().getItemListeners();
			for(ItemListener listener: listeners) {
				getSelect().removeItemListener(listener);
			}
			getSelect().removeAllItems();
			// Adding to the empty combo selects its first item, so after a refill the row shows
			// Immediate or None.
			if(in) {
				getSelect().addItem(TRIGGER_IMMEDIATE);
				getSelect().addItem(TRIGGER_SOFTWARE);
			}
			else {
				getSelect().addItem(TRIGGER_NONE);
			}
			addItems(items);
			for(ItemListener listener: listeners) {
				getSelect().addItemListener(listener);
			}
		}
		
		@SuppressWarnings("unchecked")
		public void addItems(Object[] items) {
			ItemListener[] listeners = getSelect().getItemListeners();
			for(ItemListener listener: listeners) {
				getSelect().removeItemListener(listener);
			}
			// Names whose first three characters are BPL in any case (BPL0, bpl1) are internal
			// lines and are not offered.
			if(items != null && items.length > 0) {
				for(Object i: items) {
					// Skip entries whose first 3 chars are BPL.
					if(!i.toString().substring(0, 3).equalsIgnoreCase("BPL")) {
						getSelect().addItem(i);
					}
				}
			}
			for(ItemListener listener: listeners) {
				getSelect().addItemListener(listener);
			}
		}
		
		/* Update from outside the panel. */
		private void update(Object o, boolean not) {
			// Ignores polled values while a local write is running.
			if(setting) {
				return;
			}
			// Consumes the single skip armed by doSet.
			if(recentset) { // skip the first update after a local set
				recentset = false;
				return;
			}
			// JComboBox ignores a value that is not in its list, so unknown names leave the
			// selection unchanged. A changed selection fires set(), which writes the polled value
			// back and arms recentset.
			getSelect().setSelectedItem(o);
			// Only real signals carry a slope; for them not sets the checkbox.
			if(!o.toString().startsWith("ALARM") && !o.toString().equals(TRIGGER_IMMEDIATE) && !o.toString().equals(TRIGGER_SOFTWARE) && !o.toString().equals(TRIGGER_NONE)) {
				getSlopePanel().setSlope(not);
			}
			visiblize();
		}
		
		/* Alarm button */
		private JButton getAlarmButton() {
			if(alarmButton == null) {
				alarmButton = new JButton("Configure");
				alarmButton.setPreferredSize(buttonSize);
				alarmButton.setName("BlackButton");
				alarmButton.setVisible(false);
				alarmButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						// Opens the alarm dialog for the alarm currently selected in this row.
						TriggerPanel.this.getAlarmDialog().show(TriggerSelect.this.getSelect().getSelectedItem().toString());
					}
				});
			}
			return alarmButton;
		}
		
		/* Slope Panel */
		private SlopePanel getSlopePanel() {
			if(slopePanel == null)  {
				slopePanel = new SlopePanel();
				slopePanel.setVisible(false);
			}
			return slopePanel;
		}
		
		/* Contains */
		public boolean contains(Object o) {
			// Uses equals on the combo items, which are the strings added by setItems and
			// addItems.
			for(int i = 0; i < getSelect().getItemCount(); i++) {
				if(getSelect().getItemAt(i).equals(o)) {
					return true;
				}
			}
			return false;
		}
		
		/* Get select */
		@SuppressWarnings("unchecked")
		private JComboBox getSelect() {
			if(select == null) {
				select = new JComboBox();
				// A small preferred width; weightx 1.0 in addTo lets the combo stretch.
				select.setPreferredSize(new Dimension(75, 25));
				select.addItemListener(new ItemListener() {
					// Swing sends a DESELECTED and a SELECTED event for one change, and both reach
					// this listener, so set() runs for each.
					public void itemStateChanged(ItemEvent evt) {
						set();
						visiblize();
					}
				});
			}
			return select;
		}
		
		/**
		 * Alarm names show the Configure button, the pseudo-items show neither control, and any
		 * other signal shows the slope checkbox. A null selection changes nothing.
		 */
		private void visiblize() {
			Object obj = getSelect().getSelectedItem();
			if(obj == null) {
				return;
			}
			if(select.getSelectedItem().toString().startsWith("ALARM")) {
				getAlarmButton().setVisible(true);
				getSlopePanel().setVisible(false);
			}
			else if(obj.toString().equals(TRIGGER_IMMEDIATE) || obj.toString().equals(TRIGGER_SOFTWARE) || obj.toString().equals(TRIGGER_NONE)) {
				getAlarmButton().setVisible(false);
				getSlopePanel().setVisible(false);
			}
			else {
				getSlopePanel().setVisible(true);
				getAlarmButton().setVisible(false);
			}
		}
		
		/* Set Enabled */
		@Override
		public void setEnabled(boolean enabled) {
			// Only the child controls are switched; the row panel itself keeps its state.
			getSelect().setEnabled(enabled);
			getSlopePanel().setEnabled(enabled);
			getAlarmButton().setEnabled(enabled);
		}
		
		@Override
		public void setToolTipText(String tip) {
			getSelect().setToolTipText(tip);
			getLabel().setToolTipText(tip);
		}
		
		/**
		 * Runs synchronously; set() calls it on a worker and makeConsistent calls it from the
		 * monitor's worker.
		 */
		public void doSet() throws IOException {
			setting = true;
			try {
			Object obj = getSelect().getSelectedItem();
			if(obj != null) {
				// Alarm sources are always applied as inverted; other items use the checkbox
				// state.
				if(obj.toString().startsWith("ALARM")) {
					setter.setTrigger(obj.toString(), true);
				}
				else {
					setter.setTrigger(obj.toString(), getSlopePanel().getSlope().isSelected());
				}
			}
			// Reached only on success, so a failed write does not suppress the next poll; the
			// finally block still clears setting.
			recentset = true;
			} finally {
			setting = false;
			}
		}
		
		/**
		 * Locks the row and starts the progress indicator, then applies the selection in the
		 * background.
		 */
		public void set() {
			setEnabled(false);
			parent.sfpCalls.progressStart();
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					doSet();
					return null;
				}
				
				// Runs on the event thread and reports failures, using the device error text when
				// a return code is present.
				public void done() {
					try {
						get();
					} 
					catch (InterruptedException e) {
						parent.sfpCalls.statusWarning("Interrupted while setting " + name + ": " + e.getMessage());
					}
					catch (java.util.concurrent.ExecutionException e) {
						String emsg = e.getMessage();
						if(e.getCause() != null && e.getCause() instanceof Client.RetvalException) {
							emsg = Errors.toString((Integer)((Client.RetvalException)e.getCause()).getRetval());
						}
						parent.sfpCalls.statusWarning("Error while setting " + name + ": " + emsg);
					}
					// progressFinish and re-enabling run on success and on failure alike.
					parent.sfpCalls.progressFinish();
					setEnabled(true);
				}
			};
			worker.execute();
		}
		
		class SlopePanel extends JPanel {
			private static final long serialVersionUID = -1L;
			private JCheckBox slope = null;
			
			public SlopePanel() {
				setLayout(new GridBagLayout());
				GridBagConstraints gc = new GridBagConstraints();
				gc.gridx = 0;
				gc.gridy = 0;
				add(getSlope(), gc);
			}
			
			public JCheckBox getSlope() {
				if(slope == null) {
					slope = new JCheckBox();
					slope.setName("SlopeSlider");
					// Starts checked. Clicking reapplies the whole row with the new polarity;
					// setSlope and decode change it in code without an ActionEvent, so they do not
					// write.
					slope.setSelected(true);
					slope.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							TriggerSelect.this.set();
						}
					});
				}
				return slope;
			}
			
			/* Set Slope */
			public void setSlope(boolean down) {
				// true checks the box, which the setters receive as the inverted flag.
				getSlope().setSelected(down);
			}
			
			/* Set Enabled */
			public void setEnabled(boolean enabled) {
				getSlope().setEnabled(enabled);
			}
		}
	}
	
	/**
	 * Saves and restores the panel under the ID "Trigger" as an object with keys for the four rows
	 * plus Scan Count and Scan Delay. decode applies the rows in arm, trigger, step complete, scan
	 * complete order, and each changed row starts its own background write.
	 */
	public class TriggerState implements ScannerState.StateChunk {
	
		@Override
		public String getID() {
			return "Trigger";
		}
	
		@Override
		public void decode(Object v) throws IOException, JSONException {
			// Anything other than a JSON object is rejected with StateDecodeException.
			if(v instanceof JSONObject) {
				JSONObject meObject = (JSONObject)v;
				getArm().decode(meObject.getJSONObject("Scan Trigger"));
				getTrigger().decode(meObject.getJSONObject("Step Trigger"));
				getScanStepComplete().decode(meObject.getJSONObject("Step Complete"));
				getScanComplete().decode(meObject.getJSONObject("Scan Complete"));
				// The count and delay only fill the fields; they reach the device at the next
				// initiate.
				getArmCountField().setValue(meObject.getInt("Scan Count"));
				getScanDelayField().setValue(meObject.getDouble("Scan Delay"));
			}
			else {
				throw new ScannerState.StateDecodeException("Expected a Object for Trigger value");
			}
		}
	
		@Override
		public JSONObject encode() throws JSONException, IOException {
			JSONObject obj = new JSONObject();
			obj.put("Scan Trigger", getArm().encode());
			obj.put("Step Trigger", getTrigger().encode());
			obj.put("Step Complete", getScanStepComplete().encode());
			obj.put("Scan Complete", getScanComplete().encode());
			// The raw field values are stored, so Scan Count is the number shown, one more than
			// what initiate sends.
			obj.put("Scan Count", getArmCountField().getValue());
			obj.put("Scan Delay", getScanDelayField().getValue());
			return obj;
		}
	}
}
