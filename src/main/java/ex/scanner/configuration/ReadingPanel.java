package ex.scanner.configuration;

import ex.Client;
import ex.dmm.DmmCore;
import ex.scanner.ScannerSfp;
import ex.swing.AbstractReadingPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * This panel contains the reading panel widgets and functionality.
 */
public class ReadingPanel extends AbstractReadingPanel {
    public static final long serialVersionUID = -1;

    private DmmCore.BufferReadingsEx bufferReadings = new DmmCore.BufferReadingsEx();

    // GUI items
    private JButton saveScanButton = null;

    // tooltip text for the save scan button
    private static final String SAVE_SCAN_DATA_TIP = "Save data with one timestamp per scan, and channel data in columns.";

    // the channel configuration of the current scanlist as reported by GUI
    private java.util.List<String> channels = null;
    private int currentChannel = 0;

    /**
     * Class constructor for the panel.
     * 
     * @param configPanel the main ConfigPanel instance
     * @see ex.scanner.configuration.ConfigPanel
     */
    public ReadingPanel(ConfigPanel configPanel) {
	super(configPanel.sfpCalls, new String[] { "Time", "Channel", "Value", "Units" }, "Scanner");

	// This overrides the maximum inherited from AbstractReadingPanel for this panel, limiting each
	// FIFO read to 500 readings.
	FIFO_READ_COUNT_MAX = 500;

	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridwidth = 2;
	gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);

	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 6;

	getReadingInfoPanel().add(getSaveScanButton(), gridBagConstraints);
    }

    /**
     * Sets the channels.
     * 
     * @param channels the list of channels in the current scanlist (List
     *        instance)
     */
    public void setChannels(java.util.List<String> channels) {
	this.channels = channels;
	currentChannel = 0;
    }

    /**
     * Adds the readings to the panel table.
     * 
     * @return the number of readings added
     */
    public int addReadings() {
	// The arrays may differ in length; the longest one sets the row count, and missing cells are
	// left null.
	int max = Math.max(bufferReadings.data.length,
		Math.max(bufferReadings.times.length, bufferReadings.functions.length));

	for (int i = 0; i < max; i++) {
	    Object[] e = new Object[columnNames.length];
	    if (bufferReadings.times.length > i)
		e[0] = bufferReadings.times[i];
	    if ((channels != null) && (channels.size() > 0)) {
		// currentChannel carries over between calls, so the channel labels continue the rotation
		// across FIFO batches and only restart at 0 after setChannels.
		e[1] = channels.get(currentChannel);
		// loop back and restart channels if need be
		currentChannel = (currentChannel + 1) % channels.size();
	    } else
		e[1] = "";
	    if (bufferReadings.data.length > i)
		e[2] = bufferReadings.data[i];
	    if (bufferReadings.functions.length > i)
		e[3] = DmmCore.getUnits(bufferReadings.functions[i]);
	    addTableElement(e);
	}

	getModel().fireTableDataChanged();

	// This selects the most recently added row and scrolls to it; it relies on
	// tableDataTopElementIndex being one past the last added element.
	int i = tableDataTopElementIndex - 1;
	getTable().getSelectionModel().setSelectionInterval(i, i);
	getTable().scrollRectToVisible(getTable().getCellRect(i, 0, true));
	return max;
    }

    // specific FIFO retrieval methods below
    /**
     * Clears the DMM FIFO.
     * 
     * @throws IOException if a resource failure occurs
     */
    protected void doClearFifo() throws IOException {
	DmmCore.clearFifo(sfpCalls.getConnectedClient(), ((ScannerSfp) sfpCalls).getDmmSlot());
    }

    /**
     * Causes the instrument to retrieve data from the DMM module.
     * 
     * @param index the starting index of the FIFO from where data needs to be
     *        retrieved (integer)
     * @return the number of data points retrieved (may be less than requested)
     * @throws IOException if a resource failure occurs
     */
    protected int retrieveData(int index) throws IOException {
	Client client = sfpCalls.getConnectedClient();
	int slot = ((ScannerSfp) sfpCalls).getDmmSlot();
	return bufferReadings.get(client, slot, index, FIFO_READ_TIMEOUT);
    }

    // additional GUI items below
    /**
     * Returns the button widget used for saving scan data.
     * 
     * @return the save scan button (JButton instance)
     */
    protected JButton getSaveScanButton() {
	if (saveScanButton == null) {
	    saveScanButton = new JButton("Save Scan Data");
	    saveScanButton.addActionListener(new java.awt.event.ActionListener() {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
		    doSavePerScan();
		}
	    });
	    saveScanButton.setPreferredSize(new java.awt.Dimension(saveScanButton.getPreferredSize().width,
		    buttonSize.height));
	    saveScanButton.setToolTipText(SAVE_SCAN_DATA_TIP);
	}
	return saveScanButton;
    }

    /**
     * Saves the recorded measured data from the previous scan, with one
     * timestamp per scan and data from each channel in columns. CSV file format
     * would thus be
     * 
     * <pre>
     *        Time, Channel1, Channel2, Channel3, ...
     * Timestamp1,     Data11,     Data12,     Data13, ...
     * Timestamp2,     Data21,     Data22,     Data23, ...
     * ...
     * </pre>
     */
    protected void doSavePerScan() {
	if (channels == null) {
	    JOptionPane.showMessageDialog(this, "Error saving scan-timestamped data: Scanlist not defined.");
	    return;
	}
	if (getTable().getRowCount() < 1) {
	    JOptionPane.showMessageDialog(this, "Error saving scan-timestamped data: No data to save.");
	    return;
	}
	java.io.Writer writer = null;
	try {
	    sfpCalls.progressStart();
	    writer = startFile();
	    // A null writer means no file was chosen, so the method stops without writing anything.
	    if (writer == null) {
		sfpCalls.progressFinish();
		return;
	    }
	    writer.write("Time");
	    // go through the scanlist and get channel names
	    for (String channel : channels)
		writer.write("," + channel);
	    // Okay, data... we assume the first result is for the first element
	    // of the scanlist, second for second, etc.
	    int step = 0;
	    for (int row = 0; row < getTable().getRowCount(); row++) {
		// Each row must carry the channel expected at this position in the scanlist. The first
		// mismatch stops the export, and the rows already written are kept in the file.
		if (!getTable().getValueAt(row, 1).equals(channels.get(step))) {
		    JOptionPane.showMessageDialog(this,
			    "Error saving scan-timestamped data: Scanlist does not match acquired data.");
		    // let the partial file be saved for inspection
		    writer.close();
		    sfpCalls.progressFinish();
		    return;
		}
		// A new CSV line and timestamp begin each time the channel index wraps to 0. For example,
		// with 3 channels, rows 0, 3, 6 … start the lines.
		if (step == 0)
		    writer.write("\n" + getTable().getValueAt(row, 0));
		writer.write("," + getTable().getValueAt(row, 2));
		// If the row count is not a multiple of the channel count, the last line is left short.
		step = (step + 1) % channels.size();
	    }

	    writer.close();
	} catch (IOException e) {
	    sfpCalls.statusWarning("Error while saving file: " + e.getMessage());
	    try {
		if (writer != null)
		    writer.close();
	    } catch (IOException e2) {
		// the warning above stands
	    }
	}
	sfpCalls.progressFinish();
    }

    // GUI methods below
    @Override
    public void setAllEnabled(boolean enabled) {
	super.setAllEnabled(enabled);
	getSaveScanButton().setEnabled(enabled);
    }
}
