package ex.scanner.configuration;

import ex.Client;
import ex.SfpPanel;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.scanner.ScannerSfp;
import ex.spec.Common;
import ex.spec.Dmm;
import ex.spec.Platform;
import ex.switchx.configuration.ConfigurationException;
import ex.util.MonitorThread;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

/**
 * This panel is the main Scanner GUI panel.
 */
public class ConfigPanel extends JScrollPane implements SfpPanel {

    private static final long serialVersionUID = -1L;

    // these monitor parameters are not configurable in the GUI
    private static int MONITOR_TIMEOUT_SEC = 2;
    private static int MONITOR_TIMEOUT_NSEC = 0;
    private static int MONITOR_HOLDOFF_MSEC = 100;
    private static int NEW_MEASUREMENT_EVENT_MASK = 0x20;

    // internal class variables
    ScannerSfp sfpCalls;
    private JPanel mainPanel = null;
    private StatusPanel statusPanel = null;
    private StepsPanel stepsPanel = null;
    private TriggerPanel triggerPanel = null;
    private ReadingPanel readingPanel = null;

    private ScannerState state = null;

    private MonitorThread monitorThread = null;

    // stored configuration for initiation
    private Integer initCount = null;
    private Integer initDelaySec = null;
    private Integer initDelayNsec = null;
    private Integer initMask = null;
    private boolean initStarted = false;
    private boolean isVisible = false;
    private boolean isStarted = false;

    /**
     * Gets the state from the configuration panel components.
     * 
     * @return the configuration panel state (ScannerState instance)
     * @see ex.scanner.configuration.ScannerState
     */
    public ScannerState getState() {
	if (state == null)
	    state = new ScannerState(new ScannerState.StateChunk[] { getTriggerPanel().getState(),
		    getStepsPanel().getState(), getStepsPanel().getDmmConfigManager().getState() });
	return state;
    }

    /**
     * Class constructor for the main GUI panel.
     * 
     * @param sfpCalls the main SFP instance
     * @see ex.scanner.ScannerSfp
     */
    public ConfigPanel(ScannerSfp sfpCalls) {
	this.sfpCalls = sfpCalls;
	getViewport().add(getMainPanel());
	setEnabled(false);
    }

    /**
     * Does nothing for this panel.
     * 
     * @param isSubPanel true if this is a subpanel, false otherwise (not a
     *        subpanel)
     */
    public void setIsSubPanel(boolean isSubPanel) {
    }

    /**
     * Does nothing for this panel.
     * 
     * @param isLocked true to lock the panel, false to unlock
     */
    public void setLocked(boolean isLocked) {
    }

    /**
     * Returns the main Scanner panel.
     * 
     * @return the main Scanner panel (JPanel instance)
     */
    public JPanel getMainPanel() {
	if (mainPanel == null) {
	    mainPanel = new JPanel();
	    mainPanel.setLayout(new GridBagLayout());
	    GridBagConstraints gridBagConstraints = new GridBagConstraints();
	    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
	    gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
	    gridBagConstraints.gridwidth = 1;
	    gridBagConstraints.gridheight = 1;
	    gridBagConstraints.weightx = 0.0;
	    gridBagConstraints.weighty = 0.0;
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 0;
	    gridBagConstraints.gridwidth = 2;
	    mainPanel.add(getStatusPanel(), gridBagConstraints);
	    gridBagConstraints.gridy = 1;
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.weightx = 1.0;
	    gridBagConstraints.gridwidth = 1;
	    mainPanel.add(getStepsPanel(), gridBagConstraints);
	    gridBagConstraints.gridx = 1;
	    gridBagConstraints.gridheight = 1;
	    gridBagConstraints.weightx = 0.0;
	    mainPanel.add(getTriggerPanel(), gridBagConstraints);
	    gridBagConstraints.gridx = 0;
	    gridBagConstraints.gridy = 2;
	    gridBagConstraints.gridwidth = 2;
	    gridBagConstraints.weighty = 1.0;
	    mainPanel.add(getReadingPanel(), gridBagConstraints);
	}
	return mainPanel;
    }

    /**
     * Returns the Scanner steps panel.
     * 
     * @return the Scanner steps panel (StepsPanel instance)
     * @see ex.scanner.configuration.StepsPanel
     */
    public StepsPanel getStepsPanel() {
	if (stepsPanel == null)
	    stepsPanel = new StepsPanel(this);
	return stepsPanel;
    }

    /**
     * Returns the Scanner trigger panel.
     * 
     * @return the Scanner trigger panel (TriggerPanel instance)
     * @see ex.scanner.configuration.TriggerPanel
     */
    public TriggerPanel getTriggerPanel() {
	if (triggerPanel == null)
	    triggerPanel = new TriggerPanel(this);
	return triggerPanel;
    }

    /**
     * Returns the Scanner reading panel.
     * 
     * @return the Scanner reading panel (ReadingPanel instance)
     * @see ex.scanner.configuration.ReadingPanel
     */
    public ReadingPanel getReadingPanel() {
	if (readingPanel == null)
	    readingPanel = new ReadingPanel(this);
	return readingPanel;
    }

    /**
     * Returns the Scanner status panel.
     * 
     * @return the Scanner status panel (StatusPanel instance)
     * @see ex.scanner.configuration.StatusPanel
     */
    public StatusPanel getStatusPanel() {
	if (statusPanel == null)
	    statusPanel = new StatusPanel(this);
	return statusPanel;
    }

    /**
     * Resets the configuration panel, including the trigger and steps panel.
     * 
     * @throws IOException if a resource failure occurs
     * @throws ConfigurationException if the instrument fails to reset
     */
    public void doReset() throws IOException, ConfigurationException {
	getTriggerPanel().reset();
	getStepsPanel().reset();
    }

    // immediate methods below

    // stored scan initiation information for out-of-sync requests
    public void queueInitiate(int count, double delay, int mask) {
	initCount = count;
	initDelaySec = (int) delay;
	// Keeps only the fractional part of the delay, as nanoseconds; for example 1.25 s gives
	// initDelaySec 1 and initDelayNsec 250000000. The (int) cast truncates toward zero, so a
	// negative delay gives a negative fraction.
	initDelayNsec = (int) ((delay - initDelaySec) * 1e9);
	initMask = mask;
	// Wakes the monitor from its wait, so the queued initiation is picked up on the next start()
	// call and not after a full timeout.
	if (monitorThread != null)
	    monitorThread.interrupt();
    }

    public void initStart() {
	initStarted = true;
	if (monitorThread != null)
	    monitorThread.interrupt();
    }

    // cancels pending scan initiation
    public void initCancel() {
	// Clearing every field here means start() only initiates when both initStarted and fresh
	// values are set; a stale count is never reused.
	initStarted = false;
	initCount = null;
	initDelaySec = null;
	initDelayNsec = null;
	initMask = null;
    }

    private void startMonitor() {
	if (monitorThread == null) {
	    try {
		monitorThread = new MonitorThread(sfpCalls, new MonitorThread.MonitorCalls() {
		    // These objects belong to one monitor thread and are reused on every cycle; a new
		    // monitor builds fresh ones.
		    final ScanCore.Status scanStatus = new ScanCore.Status();
		    final DmmCore.Status dmmStatus = new DmmCore.Status();
		    final Client.Operation waitreq = Client.opCreate(Platform.Req.eventWait, sfpCalls.getDmmSlot(),
			    MONITOR_TIMEOUT_SEC, MONITOR_TIMEOUT_NSEC, false, NEW_MEASUREMENT_EVENT_MASK, 0);
		    final Client.Operation waitresp = Client.opCreate(Platform.Resp.eventWait);
		    boolean active = false;
		    long start = 0;
		    String channel = "";
		    String data = "";
		    String status = "Idle";
		    String iter = "";

		    public void finishWait(Client client, int index) throws java.io.IOException,
			    java.lang.InterruptedException {
			try {
			    // A wait request is only outstanding when startWait sent one under this same
			    // condition, so the receive here always matches that send.
			    if (active && sfpCalls.getDmmSlot() > 0) {
				client.opRecv(0, waitresp);
				long elapsed = System.currentTimeMillis() - start;
				// Holdoff limits updates to at most one every 100 ms, even when measurement events
				// arrive faster.
				if (elapsed < MONITOR_HOLDOFF_MSEC)
				    Thread.sleep(MONITOR_HOLDOFF_MSEC - elapsed);
			    } else
				Thread.sleep((int) ((MONITOR_TIMEOUT_SEC * 1000.0) + (MONITOR_TIMEOUT_NSEC / 1e6)));
			} catch (Client.RetvalException e) {
			    // a wait timeout is expected and ignored
			    if (((Integer) e.getRetval()).intValue() != Errors.EVENT_WAIT_TIMEOUT)
				throw e;
			}
		    }

		    public void getUpdate(Client client, int index) throws java.io.IOException {
			for (Slot slot : sfpCalls.getSlots()) {
			    scanStatus.get(client, slot.getIndex());
			    // An error only aborts when a scan was active at start(), so an idle error on a
			    // slot is shown but does not trigger an abort.
			    if (scanStatus.error != 0 && active) {
				// error on a slot, abort
				sfpCalls.statusWarning(String.format("Error %#08x on slot %d. Aborting scan.",
					scanStatus.error, slot.getIndex()));
				getTriggerPanel().abort();
				break;
			    }
			}
			if (sfpCalls.getDmmSlot() > 0)
			    dmmStatus.get(sfpCalls.getConnectedClient(), sfpCalls.getDmmSlot());
		    }

		    public void runUpdate() {
			int step = scanStatus.step;
			int prevStep = scanStatus.step;
			// active and scanStatus.step is showing the next ScanStep instead of the last...
			// in case the step number is for the wrong scanlist,
			// make the rollback wrap around
			if (scanStatus.state.intValue() <= Common.ScanState.ScanStateProcess.intValue() && --prevStep < 0) {
			    if (getStepsPanel().getScanlist().getSteps().size() > 0)
				prevStep += getStepsPanel().getScanlist().getSteps().size();
			    else
				prevStep = 0;
			}
			if (getStepsPanel().getScanlist().getSteps().size() > 0) {
			    // Do modulo on those for currentPosition in case we don't have
			    // the issued scanlist loaded and end up with a step position
			    // beyond our range of steps (this will be wrong, but at least
			    // it won't fail)
			    step %= getStepsPanel().getScanlist().getSteps().size();
			    // Both indices are reduced modulo the list size so that an out-of-range step from
			    // a different scanlist cannot throw; the label may then be wrong.
			    prevStep %= getStepsPanel().getScanlist().getSteps().size();
			}
			// get channel spec of step beyond control so we can see its readings
			channel = getStepsPanel().getScanlist().getLastChannel(prevStep);
			if (channel == null)
			    channel = "";
			if (sfpCalls.getDmmSlot() > 0) {
			    // get last value for the first non-controlled step
			    DmmCore.DigitsEnumInterface digitsEnum;
			    // Hardware revision B shows 7.5 digits; every other revision shows 6.5 digits.
			    if (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB)
				digitsEnum = DmmCore.DigitsEnumB.Digits7_5;
			    else
				digitsEnum = DmmCore.DigitsEnumA.Digits6_5;
			    data = DmmCore.preciseMeasurement(dmmStatus.data, dmmStatus.range, digitsEnum);
			} else
			    data = "------";
			if (scanStatus.active) {
			    if (scanStatus.state != null) {
				if ((scanStatus.state == Common.ScanState.ScanStateProcess
					|| scanStatus.state == Common.ScanState.ScanStateNull)
					&& getStepsPanel().getScanlist().getSteps().size() > step) {
				    // we are actively stepping... show description of step
				    status = getStepsPanel().getScanlist().getSteps().get(step).describe();
				} else {
				    // no active scanning or doing config or something, just show scan state
				    status = scanStatus.state.toString();
				}
			    } else
				status = "Unknown State";
			    // Iteration is shown counting from 1, so an iteration of 0 is displayed as "Scan
			    // 1".
			    iter = String.format("Scan %d", scanStatus.iteration + 1);
			} else {
			    status = (initStarted ? "Initiating Scan" : "Idle");
			    iter = "";
			}
			// An error replaces any status text set above.
			if (scanStatus.error != 0)
			    status = "Error: " + Errors.toString(scanStatus.error);
			getStatusPanel().setStatus(data, channel, status, iter);
			getTriggerPanel().setScanning(scanStatus.active, initStarted);
			// While an initiation is pending and no scan is active yet, the button is disabled so
			// a second initiate or an abort cannot race it.
			getTriggerPanel().getInitiateAbortButton().setEnabled(scanStatus.active || !initStarted);
			getStepsPanel().setEnabled(!scanStatus.active && !initStarted);
			if (sfpCalls.getDmmSlot() > 0)
			    getReadingPanel().update(dmmStatus.fifoCount);
		    }

		    public void start(Client client, int index) throws IOException {
			// The wait and abort logic for this cycle follow the scan state read in the previous
			// update, unless an initiation below forces it to true.
			active = scanStatus.active;
			// The delay fields are set in the same place as count and mask, so checking count and
			// mask is enough here.
			if (initStarted && (initCount != null) && (initMask != null)) {
			    try {
				for (Slot slot : sfpCalls.getSlots())
				    ScanCore.scanInitiate(client, slot.getIndex(), initCount, initDelaySec,
					    initDelayNsec, initMask);
				// This is only reached when every slot accepted the initiation; an IOException
				// skips it but still clears the queued state.
				active = true;
			    } finally {
				// always clear state so we don't get stuck in Initiating status
				initCancel();
				getTriggerPanel().setEnabled(true);
			    }
			}
		    }

		    public void startWait(Client client, int index) throws java.io.IOException {
			start = 0;
			if (active && sfpCalls.getDmmSlot() > 0) {
			    client.opSend(0, waitreq);
			    start = System.currentTimeMillis();
			}
			// The send is flushed even when no wait request was queued.
			client.send();
		    }
		});
	    } catch (java.io.IOException e) {
		sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
	    }
	    // After a failed construction monitorThread stays null, so a later visible(true) or
	    // start() retries.
	    if (monitorThread != null)
		monitorThread.start();
	}
    }

    private void stopMonitor() {
	if (monitorThread != null) {
	    monitorThread.stopMonitor();
	    // Nulling the reference lets startMonitor create a new thread; a stopped thread is never
	    // restarted.
	    monitorThread = null;
	}
    }

    @Override
    public void setEnabled(boolean enabled) {
	getStepsPanel().setEnabled(enabled);
	getTriggerPanel().setEnabled(enabled);
	getStatusPanel().setEnabled(enabled);
	getReadingPanel().setAllEnabled(enabled);
    }

    // top level SFP interface
    @Override
    public void start() {
	isStarted = true;

	// initialize the panel(s)
	sfpCalls.progressStart();
	// Panel initialization runs off the Swing thread; done() then runs on the Swing thread to
	// enable the controls and start the monitor.
	new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() throws Exception {
		getTriggerPanel().initialize();
		getStepsPanel().initialize();
		return null;
	    }

	    @Override
	    public void done() {
		try {
		    get();
		    // Slot 0 still runs DMM init here, while the monitor only polls the DMM for a slot
		    // above 0.
		    if (sfpCalls.getDmmSlot() >= 0)
			// now get the DMM FIFO configured
			DmmCore.init(sfpCalls, sfpCalls.getConnectedClient(), sfpCalls.getDmmSlot(), new Runnable() {
			    @Override
			    public void run() {
				setEnabled(true);
				// Visibility is checked again here because the panel may have been hidden while
				// initialization was running.
				if (isVisible)
				    startMonitor();
			    }
			});
		    else {
			setEnabled(true);
			if (isVisible)
			    startMonitor();
		    }

		} catch (InterruptedException e) {
		    sfpCalls.statusWarning("Interrupted while initializing SFP: " + e.getMessage());
		} catch (ExecutionException e) {
		    sfpCalls.statusWarning("Failed to initialize SFP: " + PlatformCore.getMessage(e));
		} catch (IOException e) {
		    sfpCalls.statusWarning("Failed to initialize SFP: " + PlatformCore.getMessage(e));
		}
		// The progress indicator finishes whether initialization succeeded or failed.
		sfpCalls.progressFinish();
	    }
	}.execute();
    }

    @Override
    public boolean isStarted() {
	return isStarted;
    }

    @Override
    public void stop() {
	isStarted = false;
	setEnabled(false);
	stopMonitor();
    }

    @Override
    public void close() {
    }

    @Override
    public void visible(boolean isVisible) {
	this.isVisible = isVisible;
	// The monitor runs only while the panel is both started and visible; any other combination
	// stops it.
	if (isVisible && isStarted)
	    startMonitor();
	else
	    stopMonitor();
    }

    @Override
    public void locked(boolean isLocked) {
    }
}
