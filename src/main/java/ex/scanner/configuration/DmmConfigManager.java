/*
 * Shows the DMM configurations stored on the connected instrument as an editable table in a modal
 * dialog, and saves or restores them as part of scanner state. getConfigs fetches each config as
 * JSON through DmmCore and caches it as a name-to-JSONObject map, which ConfigTableModel reads to
 * fill every cell. An edit runs doSet on a SwingWorker: it loads the named config into the DMM,
 * changes one parameter, deletes the old config and saves under the row's (possibly new) name,
 * then updateTable drops the cache and reloads it. Add, delete and edit disable the controls while
 * they run, and the reload's done step turns them back on. Renames are tracked so Done can offer
 * to apply them to the scanlist, and DmmConfigState replays saved JSON fields through the setter
 * map.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.DigitsEnumA;
import ex.dmm.DmmCore.DigitsEnumB;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.dmm.DmmCore.TemperatureSettings;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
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
import ex.swing.ColumnTooltipTable;
import ex.util.NumberFormatRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmConfigManager extends JDialog {



	private static final long serialVersionUID = -1L;

	
	/** -- For globals -- **/
	// Used to exclude unused enumeration values
	private static final Object[] exclude = {
		VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCCurrent,
		VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts
	};
	
	// The tooltip for each column
	private static final String[] columnTips = {
		"Configuration name; may only contain alphanumeric characters, dash (-), and underscore(_)",				/*  0 */
		"Which measurement function to use",																		/*  1 */
		"The function-specific option",																		/*  2 */
		"Defines the minimum and maximum possible measurements", /*  3 */
			"The measurement accuracy", 	/* 4 */
			"The amount of time to measure for; set automatically by Digits, and vice-versa", /* 5 */
			"Whether or not to automatically take an internal zero reading for reference before each measurement", /* 6 */
		"The amount of time to wait before performing a measurement",									/*  7 */
			"The measured value will have a linear scaling mx+b applied to it before being returned; this is that 'm'",				/*  8 */
			"The measured value will have a linear scaling mx+b applied to it before being returned; this is that 'b'",				/*  9 */
	};
	
	
	/** -- For GUI Elements -- **/
	private JScrollPane scrollPane;
	/**
	 * One row per cached config, in cache order; getTable attaches the column editors and
	 * renderers on first use.
	 */
	private ColumnTooltipTable table;
	/**
	 * Created lazily by getModel as a ConfigTableModel; doSet reads the current name of an edited
	 * row from it.
	 */
	private AbstractTableModel model;
	private AbstractButton doneButton;
	private AbstractButton newButton;
	private AbstractButton deleteButton;
	
	private JPanel buttonPanel;
	/**
	 * Vertical box stacking the scroll pane above the button row; it becomes the dialog's content
	 * pane.
	 */
	private Container backPane;

	
	/** -- Misc. globals -- **/
	private ConfigPanel parent;
	/**
	 * Created by getState on first call, so every caller shares one instance bound to this dialog.
	 */
	private DmmConfigState state;
	// The configs that have been renamed
	private Map<String,List<String>> renamed;
	// The current configs as a Map of JSON data
	private Map<String,JSONObject> configs;
	// Map of operations to perform when given a JSON object representing a config,
	// where the JSON object keys are Strings identifying the var name and the value is an Object
	// passed to the routine.
	private Map<String,Setter> setters;
	/**
	 * Builds the map once, on first call. Keys are field names as they appear in a config's JSON,
	 * and the LinkedHashMap insertion order is the order decode applies fields. Each Setter takes
	 * the raw JSON value: enum fields accept the enum or its toString text, looked up with the
	 * matching xxxFromString method, and numeric fields accept an Integer widened to Double, as
	 * JSON gives for whole numbers, so 5 becomes 5.0. A value of the wrong type raises
	 * IOException. Every setter writes through DmmCore to the client and DMM slot that
	 * parent.sfpCalls reports at call time.
	 */
	private Map<String,Setter> getSetters() {
		if(setters == null) {
			setters = new LinkedHashMap<String,Setter>();
			
			setters.put("Function", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = funcFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmFunctionEnum)) {
						throw new IOException("Cannot set function to " + value.toString());
					}
					
					DmmCore.setFunction(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmFunctionEnum) value);
				}});
			setters.put("Option", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = optFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmFunctionOptionEnum)) {
						throw new IOException("Cannot set option to " + value.toString());
					}
					
					DmmCore.setFunctionOption(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmFunctionOptionEnum) value);
				}});
			setters.put("Range", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = rangeFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmRangeEnum)) {
						throw new IOException("Cannot set range to " + value.toString());
					}
					
					DmmCore.setRange(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmRangeEnum) value);
				}});
			// Resolution can be restored from saved state, although the table has no column for
			// it.
			setters.put("Resolution", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set resolution to " + value.toString());
					}
					
					DmmCore.setResolution(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Aperture Time", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set aperture time to " + value.toString());
					}
					
					DmmCore.setAperture(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Auto Zero", new Setter() { 
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = autozeroFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmAutoZeroEnum)) {
						throw new IOException("Cannot set auto zero to " + value.toString());
					}
					
					DmmCore.setAutoZero(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmAutoZeroEnum) value);
				}});
			setters.put("Range Delay", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set range delay to " + value.toString());
					}
					
					DmmCore.setRangeDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Power Line Frequency", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set power line frequency to " + value.toString());
					}
					
					DmmCore.setPowerLine(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Trigger Source", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = triggerSourceFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmTriggerSourceEnum)) {
						throw new IOException("Cannot set trigger source to " + value.toString());
					}
					
					DmmCore.setTriggerSource(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmTriggerSourceEnum) value);
				}});
			setters.put("Trigger Slope", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof String) {
						value = triggerSlopeFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmTriggerSlopeEnum)) {
						throw new IOException("Cannot set trigger slope to " + value.toString());
					}
					
					DmmCore.setTriggerSlope(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmTriggerSlopeEnum) value);
				}});
			setters.put("Trigger Count", new Setter() {
				public void set(Object value) throws IOException { 
					if(!(value instanceof Integer)) {
						throw new IOException("Cannot set trigger count to " + value.toString());
					}
					
					// Only an Integer is accepted here; unlike the double fields there is no
					// widening, so a JSON value such as 2.5 is refused with IOException.
					DmmCore.setTriggerCount(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Integer) value);	
				}});
			setters.put("Trigger Delay", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set trigger delay to " + value.toString());
					}
					
					DmmCore.setTriggerDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			// Only a Boolean is accepted; a JSON string such as "true" is refused.
			setters.put("Trigger Buffered", new Setter() {
				public void set(Object value) throws IOException { 
					if(!(value instanceof Boolean)) {
						throw new IOException("Cannot set trigger buffered to " + value.toString());
					}
					
					DmmCore.setTriggerBuffered(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Boolean) value);
				}});
			setters.put("Sample Trigger Source", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = sampleSourceFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmSampleTriggerEnum)) {
						throw new IOException("Cannot set sample trigger source to " + value.toString());
					}
					
					DmmCore.setSampleTriggerSource(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmSampleTriggerEnum) value);
				}});
			setters.put("Sample Trigger Slope", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = sampleSlopeFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmSampleTriggerSlopeEnum)) {
						throw new IOException("Cannot set sample trigger slope to " + value.toString());
					}
					
					DmmCore.setSampleTriggerSlope(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmSampleTriggerSlopeEnum) value);
				}});
			setters.put("Sample Trigger Count", new Setter() {
				public void set(Object value) throws IOException { 
					if(!(value instanceof Integer)) {
						throw new IOException("Cannot set sample trigger count to " + value.toString());
					}
					
					DmmCore.setSampleCount(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Integer) value);
				}});
			setters.put("Sample Trigger Delay", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set sample trigger delay to " + value.toString());
					}
					
					DmmCore.setSampleDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Sample Trigger Interval", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set sample trigger interval to " + value.toString());
					}
					
					DmmCore.setSampleInterval(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Measurement Complete", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = measCompleteDestFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmMeasCompleteDestEnum)) {
						throw new IOException("Cannot set measurement complete destination to " + value.toString());
					}
					
					DmmCore.setMeasurementCompleteDestination(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmMeasCompleteDestEnum) value);
				}});
			setters.put("Sample Limit Dest", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = limitDestFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmSampleLimitDestEnum)) {
						throw new IOException("Cannot set sample limit destination to " + value.toString());
					}
					
					DmmCore.setLimitExceededDestination(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmSampleLimitDestEnum) value);
				}});
			setters.put("High Limit", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set high limit to " + value.toString());
					}
					
					DmmCore.setHighLimit(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Low Limit", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set low limit to " + value.toString());
					}
					
					DmmCore.setLowLimit(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Gain", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set gain to " + value.toString());
					}
					
					DmmCore.setGain(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Offset", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set offset to " + value.toString());
					}
					
					DmmCore.setOffset(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Voltage Range", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof String) {
						value = voltageRangeFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmInternalFrequencyVoltageRangeEnum)) {
						throw new IOException("Cannot set voltage range to " + value.toString());
					}
					
					// The parsed enum is handed to DmmCore as its doubleValue rather than as the
					// enum itself.
					DmmCore.setVoltageRange(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), ((VTEXDmmInternalFrequencyVoltageRangeEnum) value).doubleValue());
				}});
			setters.put("Transducer Type", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = transducerFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmTransducerTypeEnum)) {
						throw new IOException("Cannot set transducer type to " + value.toString());
					}
					
					DmmCore.setTransducer(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmTransducerTypeEnum) value);
				}});
			setters.put("Thermocouple Type", new Setter() {
				public void set(Object value) throws IOException { 
					if(value instanceof String) {
						value = thermocoupleFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmThermocoupleTypeEnum)) {
						throw new IOException("Cannot set thermocouple type to " + value.toString());
					}
					
					DmmCore.setThermocouple(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmThermocoupleTypeEnum) value);
				}});
			setters.put("Reference Junction Type", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof String) {
						value = refJunctionFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmRefJunctionTypeEnum)) {
						throw new IOException("Cannot set reference junction type to " + value.toString());
					}
					
					DmmCore.setReferenceJunction(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmRefJunctionTypeEnum) value);
				}});
			setters.put("Fixed Reference Junction", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set fixed reference junction to " + value.toString());
					}
					
					DmmCore.setFixedReference(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);	
				}});
			setters.put("RTD Resistance", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set rtd resistance to " + value.toString());
					}
					
					DmmCore.setRtdResistance(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("RTD Alpha", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set rtd alpha to " + value.toString());
					}
					
					DmmCore.setRtdAlpha(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("RTD Beta", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set rtd beta to " + value.toString());
					}
					
					DmmCore.setRtdBeta(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("RTD Delta", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set rtd delta to " + value.toString());
					}
					
					DmmCore.setRtdDelta(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("RTD Type", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof String) {
						value = rtdFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmRtdTypeEnum)) {
						throw new IOException("Cannot set rtd type to " + value.toString());
					}
					
					DmmCore.setRtdType(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmRtdTypeEnum) value);
				}});
			setters.put("Thermistor A", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set thermistor A to " + value.toString());
					}
					
					DmmCore.setThermistorA(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Thermistor B", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set thermistor B to " + value.toString());
					}
					
					DmmCore.setThermistorB(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Thermistor C", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof Integer) {
						value = ((Integer) value).doubleValue();
					}
					
					if(!(value instanceof Double)) {
						throw new IOException("Cannot set thermistor C to " + value.toString());
					}
					
					DmmCore.setThermistorC(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) value);
				}});
			setters.put("Thermistor Resistance", new Setter() {
				public void set(Object value) throws IOException {
					if(value instanceof String) {
						value = thermistorResistanceFromString((String) value);
					}
					
					if(!(value instanceof VTEXDmmThermistorResistanceEnum)) {
						throw new IOException("Cannot set thermistor resistance to " + value.toString());
					}
					
					// As with Voltage Range, the enum is passed on as its doubleValue.
					DmmCore.setThermistorResistance(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), ((VTEXDmmThermistorResistanceEnum) value).doubleValue());
				}});
			setters.put("Is Reference Junction", new Setter() {
				public void set(Object value) throws IOException {
					if(!(value instanceof Boolean)) {
						throw new IOException("Cannot set is reference junction to " + value.toString());
					}
					
					DmmCore.setIsCJC(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Boolean) value);
				}});
		}
		
		return setters;
	}

	
	/**
	 * Lazily creates the single state chunk that saves and restores the configs for this dialog.
	 */
	public DmmConfigState getState() {
		if(state == null) {
			state = new DmmConfigState();
		}
		
		return state;
	}
	
	/**
	 * The dialog is modal and owned by the frame that contains parent, so that frame is blocked
	 * while the dialog is showing.
	 */
	public DmmConfigManager(ConfigPanel parent) {
		super(JOptionPane.getFrameForComponent(parent), "DMM Configuration Manager", true);
		this.parent = parent;
		setContentPane(getBackPane());
		setResizable(true);
		// Sizes the dialog from the 800x200 preferred size of the scroll pane plus the button row.
		pack();
		setLocationRelativeTo(parent);
	}
	
	
	/**
	 * Built once; getScrollPane and getButtonPanel create the table and buttons on first use.
	 */
	private Container getBackPane() {
		if(backPane == null) {
			backPane = Box.createVerticalBox();
			backPane.add(getScrollPane());
			backPane.add(getButtonPanel());
		}
		
		return backPane;
	}
	
	
	/**
	 * New, Delete and Done, centred, in that order.
	 */
	private JPanel getButtonPanel() {
		if(buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(getNewButton());
			buttonPanel.add(getDeleteButton());
			buttonPanel.add(getDoneButton());
		}
		
		return buttonPanel;
	}
	
	
	/**
	 * Closes the dialog after settling the rename record. Only names whose latest recorded rename
	 * differs from the original are reported. The user then chooses to keep the renames (Yes),
	 * discard them (No) or stay in the dialog (Cancel or closing the prompt).
	 */
	private AbstractButton getDoneButton() {
		if(doneButton == null) {
			doneButton = new JButton("Done");
			doneButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Collects one "old -> new" line per net rename; choice starts as NO_OPTION so
					// the no-rename case falls through to clear and close.
					String changes = "";
					int choice = JOptionPane.NO_OPTION;
					
					for(String s : getRenamed().keySet()) {
						List<String> names = getRenamed().get(s);
						// An entry whose list is empty was never renamed, and one whose latest
						// name equals its key was renamed back. For example, A with [B, A] is
						// skipped, while A with [B, C] gives "A -> C".
						if(names.size() > 0 && !names.get(names.size() - 1).equals(s)) {
							changes += s + " -> " + names.get(names.size() - 1) + "\n";
						}
					}
					
					if(changes.length() > 0) {
						choice = JOptionPane.showConfirmDialog(DmmConfigManager.this, 
							"The following configurations have been renamed:\n" + changes + 
							"Would you like to automatically apply these name changes to the current scanlist?",
							"Configuraion Name Changes",
							JOptionPane.YES_NO_CANCEL_OPTION);
					}
					else {
						getRenamed().clear();
					}
					
					// Yes closes with the record intact for callers of getRenamed; No closes with
					// it emptied.
					switch(choice)
					{
					case JOptionPane.YES_OPTION:
						// The recorded renames are kept
						break;
					case JOptionPane.NO_OPTION:
						getRenamed().clear();
						break;
					// Cancel or a closed prompt returns before setVisible(false), leaving the
					// dialog open and the record as it was.
					default:
						return;
					}
					
					// Hiding the modal dialog lets the setVisible(true) call made in start return.
					setVisible(false);
				}});
		}
		
		return doneButton;
	}
	
	
	private AbstractButton getNewButton() {
		if(newButton == null) {
			newButton = new JButton("New");
			
			// Try to make a config called "New", or "New1", "New2", etc. if the previous name could not be used.
			// Then save the config and update the table to display the result.
			newButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent event) {
					addNewConfig();
				}});
		}
		
		return newButton;
	}
	
	
	/**
	 * Delete acts on the selected row only; with no selection it does nothing.
	 */
	private AbstractButton getDeleteButton() {
		if(deleteButton == null) {
			deleteButton = new JButton("Delete");
			
			// Deletes the DMM configuration in the currently selected row
			deleteButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent event) {
					deleteSelectedConfig();
				}});
		}
		
		return deleteButton;
	}


	/**
	 * Maps each config name seen at the first table load to the list of names it was later given,
	 * in order. updateTable(true) seeds it with empty lists and doSet appends to it.
	 */
	public Map<String, List<String>> getRenamed() {
		if(renamed == null) {
			renamed = new HashMap<String,List<String>>();
		}
		
		return renamed;
	}
	

	/**
	 * Initializes DmmCore for the connected client and DMM slot. Its callback loads the table,
	 * clears any old rename record and shows the dialog. If init throws IOException, the error is
	 * printed and reported as a status warning, and the dialog is not shown.
	 */
	public void start() {
		try {
			DmmCore.init(parent.sfpCalls, parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), new Runnable() {
				
				public void run() {
					// Passing true makes the reload reseed getRenamed with an empty list per
					// config name once its worker finishes.
					updateTable(true);
					getRenamed().clear();
					setVisible(true);
				}});
		}
		catch (IOException e) {
			e.printStackTrace();
			parent.sfpCalls.statusWarning("Error starting DMM Configuration Manager: " + PlatformCore.getMessage(e));
		}
	}
	
	
	/**
	 * Saves whatever settings the DMM currently holds as a new config under the first free name.
	 * Controls stay disabled until the updateTable queued from done finishes, which turns them
	 * back on whether or not the save succeeded.
	 */
	private void addNewConfig() {
		setEnabled(false);
		new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Tries "New", then "New1" through "New99": at most 100 names. If all are taken,
				// the loop ends without an error and nothing is saved.
				for(int i = 0; i < 100; i++) {
					try {
						String s = "New";
						if(i > 0) {
							s += ((Integer) i).toString();
						}
						
						DmmCore.saveConfiguration(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), s);
						// The first successful save stops the search.
						break;
					}
					catch(Client.RetvalException e) {
						// Any other error than this one aborts; this one tries the next name
						if(((Integer) e.getRetval()).intValue() != Errors.CONFIG_NAME_IN_USE) {
							throw e;
						}
					}
				}
				
				return null;
			}
			
			@Override
			public void done() {
				try {
					get();
				}
				catch(InterruptedException e) { 
					parent.sfpCalls.statusWarning("Interrupted while adding config: " + e.getMessage());
				}
				catch(ExecutionException e) {
					parent.sfpCalls.statusWarning("Error while adding config: " + PlatformCore.getMessage(e));
				}
				// Runs on every outcome, so the table is refreshed and the controls re-enabled
				// even after an error.
				updateTable();
			}}.execute();
	}
	
	
	/**
	 * Removes the config named in the selected row on a worker, then refreshes the table.
	 */
	private void deleteSelectedConfig() {
		final int selectedRow = getTable().getSelectedRow();
		if(selectedRow < 0) {
			return;
		}
		
		// The name is read here, on the calling thread, and captured as a final for the worker to
		// use.
		final String config = (String) getTable().getValueAt(selectedRow, 0);
		setEnabled(false);
		new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				DmmCore.deleteConfiguration(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), config);
				return null;
			}
			
			@Override
			public void done() {
				try {
					get();
				}
				catch(InterruptedException e) {
					parent.sfpCalls.statusWarning("Interrupted while deleting config: " + e.getMessage());
				}
				catch(ExecutionException e) {
					e.printStackTrace();
					parent.sfpCalls.statusWarning("Error while deleting config: " + PlatformCore.getMessage(e));
				}
				// As in addNewConfig, the refresh also re-enables the controls.
				updateTable();
			}}.execute();
	}
	
	
	/**
	 * Returns the cached map, loading it from the DMM when the cache is null. Keys are config
	 * names and values are their field objects; LinkedHashMap keeps the DMM's order, which fixes
	 * row order. An IOException or JSONException from the load propagates and leaves the cache
	 * null.
	 */
	private Map<String,JSONObject> getConfigs() throws IOException, JSONException {
		// A reload is filled before it is published, so the event thread never reads it part-filled
		Map<String,JSONObject> loaded = configs;
		if(loaded == null) {
			loaded = new LinkedHashMap<String,JSONObject>();
			
			// Each string is a JSON object keyed by config name; if a name appears in more than
			// one string, the later entry replaces the earlier.
			for(String json : DmmCore.getJsonConfigs(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot())) {
				JSONObject js = new JSONObject(json);
				for(String jss : JSONObject.getNames(js)) {
					loaded.put(jss, js.getJSONObject(jss));
				}
			}
			configs = loaded;
		}
		
		return loaded;
	}
	
	
	/**
	 * Plain refresh that leaves the rename record alone.
	 */
	private void updateTable() {
		updateTable(false);
	}
	
	
	/**
	 * Reloads the cache on a worker and repaints the table in done. Every path through done ends
	 * with setEnabled(true), which is how add, delete and edit get their controls back.
	 */
	private void updateTable(final boolean first) {
		new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Dropping the cache forces getConfigs to fetch from the DMM; until the new map is
				// published, getRowCount reports 0 rows.
				configs = null;
				getConfigs();
				return null;
			}
			
			@Override
			public void done() {
				try {
					get();
					
					// Only the first load after start seeds the rename record, so later reloads
					// keep the renames made since then.
					if(first) {
						getRenamed().clear();
						
						for(String s : getConfigs().keySet()) {
							getRenamed().put(s, new ArrayList<String>());
						}
					}
					
					// Makes the table redraw from the model, which now reads the freshly loaded
					// cache.
					getTable().updateUI();
				}
				catch(InterruptedException e) {
					parent.sfpCalls.statusWarning("Interrupted while updating table: " + e.getMessage());
				}
				catch(ExecutionException e) {
					parent.sfpCalls.statusWarning("Error while updating table: " + PlatformCore.getMessage(e));
				}
				catch(IOException e) {
					parent.sfpCalls.statusWarning("Error while updating table: " + PlatformCore.getMessage(e));
				}
				catch(JSONException e) {
					parent.sfpCalls.statusWarning("Error while updating table: " + e.getMessage());
				}
				setEnabled(true);
			}}.execute();
	}
	
	
	/**
	 * Fixed 800x200 minimum and preferred size; the table scrolls inside it.
	 */
	public JScrollPane getScrollPane() {
		if(scrollPane == null) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setMinimumSize(new Dimension(800, 200));
			scrollPane.setPreferredSize(new Dimension(800, 200));
		}
		
		return scrollPane;
	}
	
	
	/**
	 * Overridden to toggle only the table and the three buttons, not the dialog window itself.
	 * Because isCellEditable follows the table's enabled state, disabling also stops new edits
	 * while a worker runs.
	 */
	@Override
	public void setEnabled(boolean b) {
		getTable().setEnabled(b);
		getNewButton().setEnabled(b);
		getDeleteButton().setEnabled(b);
		getDoneButton().setEnabled(b);
	}
	
	
	/** 
	 * Initialize the table and its combo boxes
	 * 
	 * @return The config table
	 */
	public JTable getTable() {
		// Built once. Columns 1, 2, 3, 4 and 6 get combo-box editors and column 7 gets an
		// AutoEditor; columns 5 and 7 render numbers with six decimals. The option and range boxes
		// are refilled each time editing starts, because their choices depend on the function in
		// column 1 of the same row.
		if(table == null) {
			table = new ColumnTooltipTable();
			table.setModel(getModel());
			table.setToolTips(columnTips);

			// One box per column, shared by every row of that column; the editors refill or reuse
			// them.
			JComboBox funcBox = new JComboBox();
			JComboBox optionBox = new JComboBox();
			JComboBox rangeBox = new JComboBox();
			JComboBox digitsBox = new JComboBox();
			JComboBox autoZeroBox = new JComboBox();

			// The function list is fixed when the table is built; values named in exclude are left
			// out.
			for(VTEXDmmFunctionEnum vtexdfe : VTEXDmmFunctionEnum.values()) {
				if(!ex.util.Arrays.contains(exclude, vtexdfe)) {
					funcBox.addItem(vtexdfe);
				}
			}

			try {
				// The digits choices depend on the hardware revision DmmCore reports, so the box
				// is filled in the init callback. An IOException here is only printed and does not
				// stop the table from being built.
				DmmCore.init(parent.sfpCalls, parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), 
						new Runnable() {

					public void run() {
						// Revision B uses DigitsEnumB values; every other revision uses
						// DigitsEnumA.
						if(DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
							for(DigitsEnumB deb : DmmCore.DigitsEnumB.values()) {
								if(!ex.util.Arrays.contains(exclude, deb)) {
									digitsBox.addItem(deb);
								}
							}
						}
						else {
							for(DigitsEnumA dea : DmmCore.DigitsEnumA.values()) {
								if(!ex.util.Arrays.contains(exclude, dea)) {
									digitsBox.addItem(dea);
								}
							}
						}
					}});
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			
			for(VTEXDmmAutoZeroEnum vtexdaze : VTEXDmmAutoZeroEnum.values()) {
				if(!ex.util.Arrays.contains(exclude, vtexdaze)) {
					autoZeroBox.addItem(vtexdaze);
				}
			}

			// A DefaultCellEditor over a JComboBox passes the selected enum on to setValueAt.
			table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(funcBox));
			// Column 2 shows an option box for most functions and a button for Temperature, whose
			// settings are edited in a separate dialog.
			table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(optionBox) {

				private static final long serialVersionUID = -1L;

				// Holds the TemperatureDialog for the current edit; getCellEditorValue uses it to
				// choose between the dialog's settings and the box selection.
				TemperatureDialog td = null;

				@Override
				public Component getTableCellEditorComponent(JTable table, 
						final Object value,
						boolean isSelected, 
						final int row, 
						int column) {
					// Temperature rows edit column 2 through a button that opens
					// TemperatureDialog. fireEditingStopped then calls getCellEditorValue, which
					// returns the dialog's settings while td is set. Until the dialog sets td, the
					// value is null, which changes nothing.
					td = null;
					optionBox.removeAllItems();
					// Compares with the row's current function, read from column 1 through the
					// table.
					if(table.getValueAt(row, 1) == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
						// Temperature Settings
						AbstractButton button = new JButton(value.toString());						
						// The button loads the row's stored settings, shows the dialog, and then
						// ends the edit so setValueAt receives the settings.
						button.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent event) {
								TemperatureSettings settings = new TemperatureSettings();
								try {
									// The row's config is found by the name in column 0. If
									// fetching or parsing fails, an error box is shown and the
									// dialog opens with whatever the settings object holds after
									// the failed load.
									settings.fromJSON(getConfigs().get((String) table.getValueAt(row, 0)));
								}
								catch(JSONException e) {
									JOptionPane.showMessageDialog(parent, 
											"Failed to parse temperature configuration from stored DMM config", 
											"Error",
											JOptionPane.ERROR_MESSAGE);
								}
								catch(IOException e) {
									JOptionPane.showMessageDialog(parent,
											"Failed to get the stored DMM configs: " + PlatformCore.getMessage(e),
											"Error",
											JOptionPane.ERROR_MESSAGE);
								}
								
								// td is assigned before setVisible, so getCellEditorValue sees the
								// dialog's settings as soon as the edit stops.
								td = new TemperatureDialog(JOptionPane.getFrameForComponent(DmmConfigManager.this), settings);
								td.setVisible(true);
								// Makes the table read getCellEditorValue and pass it to
								// setValueAt, which reaches doSet column 2 with a
								// TemperatureSettings.
								fireEditingStopped();
							}});
						return button;
					}
					else {
						// Update the possible options for the current function
						// The option list is rebuilt from the row's current function each time
						// editing starts, because valid options depend on column 1.
						for(VTEXDmmFunctionOptionEnum vtexdfoe : DmmCore.optionsFor((VTEXDmmFunctionEnum) getTable().getValueAt(row, 1))) {
							// Only options that DmmCore.optionsFor lists for this row's function
							// are offered, minus anything in exclude.
							if(!ex.util.Arrays.contains(exclude, vtexdfoe)) {
								optionBox.addItem(vtexdfoe);
							}
						}
						
						return optionBox;
					}
				}

				@Override
				public Object getCellEditorValue() {
					// A non-null td means this edit went through the temperature button.
					if(td != null) {
						return td.theSettings;
					}
					else {
						return optionBox.getSelectedItem();
					}
				}
			});
			
			// Like the option editor, the range box is rebuilt per edit from DmmCore.rangesFor the
			// row's function, so a row can only pick ranges listed for its current function.
			table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(rangeBox) {

				private static final long serialVersionUID = -1L;

				@Override
				public Component getTableCellEditorComponent(JTable table, 
						Object value,
						boolean isSelected, 
						int row, 
						int column) {
					// Update the possible ranges for the current function
					rangeBox.removeAllItems();
					for(VTEXDmmRangeEnum vtexdre : DmmCore.rangesFor((VTEXDmmFunctionEnum) getTable().getValueAt(row, 1))) {
						if(!ex.util.Arrays.contains(exclude, vtexdre)) {
							rangeBox.addItem(vtexdre);
						}
					}
					return rangeBox;
				}
			});

			// Digits choices come from the box filled in the init callback above.
			table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(digitsBox));
			// Aperture time is shown with six decimals, e.g. 0.02 as 0.020000.
			table.getColumnModel().getColumn(5).setCellRenderer(new NumberFormatRenderer(new DecimalFormat("0.000000")));
			table.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(autoZeroBox));
			// Trigger delay is edited with a text field plus an Auto checkbox, since getValueAt
			// shows negative delays as "Auto".
			table.getColumnModel().getColumn(7).setCellEditor(new AutoEditor());
			table.getColumnModel().getColumn(7).setCellRenderer(new NumberFormatRenderer(new DecimalFormat("0.000000")));
			
			// getColumn finds columns by header text, so these names must match columnNames
			// exactly or it throws IllegalArgumentException; Trigger Delay is not listed and keeps
			// the default width.
			table.getColumn("Name").setPreferredWidth(40);
			table.getColumn("Function").setPreferredWidth(60);
			table.getColumn("Option").setPreferredWidth(75);
			table.getColumn("Range").setPreferredWidth(100);
			table.getColumn("Digits").setPreferredWidth(40);
			table.getColumn("Aperture Time").setPreferredWidth(60);
			table.getColumn("Auto Zero").setPreferredWidth(50);
			table.getColumn("Gain").setPreferredWidth(40);
			table.getColumn("Offset").setPreferredWidth(40);
		}
		
		return table;
	}
	
	
	/**
	 * A Double is used as is; anything else is parsed from its text, e.g. the String "0.25" gives
	 * 0.25. Text that is not a number throws NumberFormatException, which setValueAt reports as
	 * invalid floating-point input.
	 */
	private double doublize(Object value) throws NumberFormatException {
		return value instanceof Double ? ((Double) value).doubleValue() : Double.valueOf(value.toString());
	}
	
	/**
	 * The "Auto" text becomes -1.0, the same negative marker that getValueAt turns back into
	 * "Auto" for trigger delay. Other values go through doublize, so "0.5" gives 0.5.
	 */
	private double autodouble(Object value) throws NumberFormatException {
		return value.toString() == "Auto" ? -1.0 : doublize(value);
	}

	/**
	 * Finds the constant whose toString equals s exactly, or returns null when none does. The
	 * other xxxFromString methods below follow the same pattern for their own enums.
	 */
	private VTEXDmmFunctionEnum funcFromString(String s) {
		for(VTEXDmmFunctionEnum vtexdfe : VTEXDmmFunctionEnum.values()) {
			if(s.equals(vtexdfe.toString())) {
				return vtexdfe;
			}
		}
		
		return null;
	}
	
	private VTEXDmmFunctionOptionEnum optFromString(String s) {
		for(VTEXDmmFunctionOptionEnum vtexdfoe : VTEXDmmFunctionOptionEnum.values()) {
			if(s.equals(vtexdfoe.toString())) {
				return vtexdfoe;
			}
		}
		
		return null;
	}
	
	private VTEXDmmRangeEnum rangeFromString(String s) {
		for(VTEXDmmRangeEnum vtexdre : VTEXDmmRangeEnum.values()) {
			if(s.equals(vtexdre.toString())) {
				return vtexdre;
			}
		}
		
		return null;
	}
	
	/**
	 * Searches the digits enum of the current hardware revision, B or otherwise A, and returns
	 * null when no constant's text matches.
	 */
	private DigitsEnumInterface digitsFromString(String s) {
		for(Enum e : (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ? 
				DigitsEnumB.values() : DigitsEnumA.values())) {
			if(s.equals(e.toString())) {
				return (DigitsEnumInterface) e;
			}
		}
		
		return null;
	}
	
	private VTEXDmmAutoZeroEnum autozeroFromString(String s) {
		for(VTEXDmmAutoZeroEnum vtexdaze : VTEXDmmAutoZeroEnum.values()) {
			if(s.equals(vtexdaze.toString())) {
				return vtexdaze;
			}
		}
		
		return null;
	}
	
	private VTEXDmmTriggerSourceEnum triggerSourceFromString(String s) {
		for(VTEXDmmTriggerSourceEnum vtexdtse : VTEXDmmTriggerSourceEnum.values()) {
			if(s.equals(vtexdtse.toString())) {
				return vtexdtse;
			}
		}
		
		return null;
	}
	
	private VTEXDmmTriggerSlopeEnum triggerSlopeFromString(String s) {
		for(VTEXDmmTriggerSlopeEnum vtexdtse : VTEXDmmTriggerSlopeEnum.values()) {
			if(s.equals(vtexdtse.toString())) {
				return vtexdtse;
			}
		}
		
		return null;
	}
	
	private VTEXDmmSampleTriggerEnum sampleSourceFromString(String s) {
		for(VTEXDmmSampleTriggerEnum vtexdste : VTEXDmmSampleTriggerEnum.values()) {
			if(s.equals(vtexdste.toString())) {
				return vtexdste;
			}
		}
		
		return null;
	}
	
	private VTEXDmmSampleTriggerSlopeEnum sampleSlopeFromString(String s) {
		for(VTEXDmmSampleTriggerSlopeEnum vtexdstse : VTEXDmmSampleTriggerSlopeEnum.values()) {
			if(s.equals(vtexdstse.toString())) {
				return vtexdstse;
			}
		}
		
		return null;
	}
	
	private VTEXDmmMeasCompleteDestEnum measCompleteDestFromString(String s) {
		for(VTEXDmmMeasCompleteDestEnum vtexdmcde : VTEXDmmMeasCompleteDestEnum.values()) {
			if(s.equals(vtexdmcde.toString())) {
				return vtexdmcde;
			}
		}
		
		return null;
	}
	
	private VTEXDmmSampleLimitDestEnum limitDestFromString(String s) {
		for(VTEXDmmSampleLimitDestEnum vtexdslde : VTEXDmmSampleLimitDestEnum.values()) {
			if(s.equals(vtexdslde.toString())) {
				return vtexdslde;
			}
		}
		
		return null;
	}
	
	private VTEXDmmInternalFrequencyVoltageRangeEnum voltageRangeFromString(String s) {
		for(VTEXDmmInternalFrequencyVoltageRangeEnum vtexdifvre : VTEXDmmInternalFrequencyVoltageRangeEnum.values()) {
			if(s.equals(vtexdifvre.toString())) {
				return vtexdifvre;
			}
		}
		
		return null;
	}
	
	private VTEXDmmTransducerTypeEnum transducerFromString(String s) {
		for(VTEXDmmTransducerTypeEnum vtexdtte : VTEXDmmTransducerTypeEnum.values()) {
			if(s.equals(vtexdtte.toString())) {
				return vtexdtte;
			}
		}
		
		return null;
	}
	
	private VTEXDmmThermocoupleTypeEnum thermocoupleFromString(String s) {
		for(VTEXDmmThermocoupleTypeEnum vtexdtte : VTEXDmmThermocoupleTypeEnum.values()) {
			if(s.equals(vtexdtte.toString())) {
				return vtexdtte;
			}
		}
		
		return null;
	}
	
	private VTEXDmmRefJunctionTypeEnum refJunctionFromString(String s) {
		for(VTEXDmmRefJunctionTypeEnum vtexdrjte : VTEXDmmRefJunctionTypeEnum.values()) {
			if(s.equals(vtexdrjte.toString())) {
				return vtexdrjte;
			}
		}
		
		return null;
	}
	
	private VTEXDmmRtdTypeEnum rtdFromString(String s) {
		for(VTEXDmmRtdTypeEnum vtexdrte : VTEXDmmRtdTypeEnum.values()) {
			if(s.equals(vtexdrte.toString())) {
				return vtexdrte;
			}
		}
		
		return null;
	}
	
	private VTEXDmmThermistorResistanceEnum thermistorResistanceFromString(String s) {
		for(VTEXDmmThermistorResistanceEnum vtexdtre : VTEXDmmThermistorResistanceEnum.values()) {
			if(s.equals(vtexdtre.toString())) {
				return vtexdtre;
			}
		}
		
		return null;
	}
	
	/**
	 * This does the actual setting of DMM parameters. The config in the edited
	 * row is loaded and the parameter for the given column is changed. The old
	 * config is then deleted and the result saved under its (possibly new) name.
	 */
	public void doSet(Object value, int row, int column) throws IOException, NumberFormatException {
		// A null value returns before anything is loaded or changed on the DMM.
		if(value == null) {
			return;
		}
		
		// The name comes from the model, so it is the cached key for this row.
		String oldName = (String) getModel().getValueAt(row, 0);
		// tempName ends up as the name to save under; only column 0 changes it.
		String tempName = oldName;
		Client c = parent.sfpCalls.getConnectedClient();
		int slot = parent.sfpCalls.getDmmSlot();
		
		// Load the config so we can work on it
		DmmCore.loadConfiguration(c, slot, tempName);
		// Each case converts the edit value (an enum or its text) and sets one parameter on the
		// DMM's working config; the column numbers follow ConfigTableModel.columnNames.
		switch(column) {
		// A rename changes nothing on the DMM here; it takes effect when the config is saved under
		// the new name below.
		case 0:
			tempName = (String) value;
			break;
		case 1:
			if(value instanceof String) {
				value = funcFromString((String) value);
			}
			
			DmmCore.setFunction(c, slot, (VTEXDmmFunctionEnum) value);
			break;
		case 2:
			// Temperature settings write their own group of parameters through set.
			if(value instanceof TemperatureSettings) {
				((TemperatureSettings) value).set(c, slot);
			}
			else {
				if(value instanceof String) {
					value = optFromString((String) value);
				}
				
				DmmCore.setFunctionOption(c, slot, (VTEXDmmFunctionOptionEnum) value);
			}
			break;
		case 3:
			if(value instanceof String) {
				value = rangeFromString((String) value);
			}
			
			DmmCore.setRange(c, slot, (VTEXDmmRangeEnum) value);
			break;
		case 4:
			if(value instanceof String) {
				value = digitsFromString((String) value);
			}
			// Digits are set together with the row's function, read from column 1 of the table.
			DmmCore.setDigits(c, slot, (DigitsEnumInterface) value, (VTEXDmmFunctionEnum) getTable().getValueAt(row, 1));
			break;
		case 5:
			DmmCore.setAperture(c, slot, doublize(value));
			break;
		case 6:
			if(value instanceof String) {
				value = autozeroFromString((String) value);
			}
			
			DmmCore.setAutoZero(c, slot, (VTEXDmmAutoZeroEnum) value);
			break;
		case 7:
			// autodouble maps "Auto" to -1.0, the value getValueAt shows as "Auto".
			DmmCore.setTriggerDelay(c, slot, autodouble(value));
			break;
		case 8:
			DmmCore.setGain(c, slot, doublize(value));
			break;
		case 9:
			DmmCore.setOffset(c, slot, doublize(value));
			break;
		default:
			// Only columns 0 to 9 exist, so any other column is refused before the old config is
			// deleted.
			throw new IOException(String.format("Weird error: invalid column %d", column));
		}
		
		// Delete the old config
		DmmCore.deleteConfiguration(c, slot, oldName);
		// And save the edited one under its name
		try {
			// The save comes after the delete, so an edit that keeps the same name does not clash
			// with the old copy.
			DmmCore.saveConfiguration(c, slot, tempName);
			
			// Record the renaming, if applicable
			if(!oldName.equals(tempName)) {
				// Finds the record entry whose latest name is oldName, or whose key is oldName if
				// it has no renames yet, and appends the new name. Example: with {A: []}, renaming
				// A to B gives {A: [B]}; renaming B to C then matches the last name B and gives
				// {A: [B, C]}.
				for(String s : getRenamed().keySet()) {
					List<String> names = getRenamed().get(s);
					
					if(names.size() > 0 ? names.get(names.size() - 1).equals(oldName) : s.equals(oldName)) {
						names.add(tempName);
						break;
					}
				}
			}
		}
		catch(Client.RetvalException e) {
			// On these errors (invalid name, name in use) the config is saved again under its old name
			if(((Integer) e.getRetval()).intValue() == Errors.CONFIG_NAME_INVALID || ((Integer) e.getRetval()).intValue() == Errors.CONFIG_NAME_IN_USE) {
				// The old config was already deleted, so the DMM's working settings are saved
				// again under oldName.
				DmmCore.saveConfiguration(c, slot, oldName);
			}
			
			// The error is rethrown in every case so setValueAt reports it.
			throw e;
		}
	}
	
	/**
	 * Lazily creates the table model that getTable installs.
	 */
	public AbstractTableModel getModel() {
		if(model == null) {
			model = new ConfigTableModel();
		}
		
		return model;
	}
	
	
	/**
	 * Allows editing values that may also be set to "Auto"
	 */
	private class AutoEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = -1L;
		
		/**
		 * One field instance is reused for every cell edit in column 7.
		 */
		private AutoField af = new AutoField();
		
		public Component getTableCellEditorComponent(JTable table, 
				Object value,
				boolean isSelected, 
				int row, 
				int column) {
			// Column 7 values are "Auto" or the delay as text, e.g. "0.001".
			af.setValue(value.toString());
			return af;
		}

		/**
		 * Returns "Auto" or the raw text; doSet parses it with autodouble.
		 */
		public Object getCellEditorValue() {
			return af.getValue();
		}}
	
	
	/**
	 * A text field with an "Auto" checkbox. While the checkbox is ticked the text
	 * field is disabled and getValue returns "Auto"; otherwise it returns the text
	 * of the text field.
	 */
	private class AutoField extends JPanel {

		private static final long serialVersionUID = -1L;
		
		/**
		 * The literal shared by setValue and getValue, matching the checkbox label.
		 */
		public static final String AUTO = "Auto";
		
		private JTextField field = null;
		private JCheckBox autoCheck = null;
		
		/**
		 * The text field takes the spare width (weightx 1) and the checkbox sits to its right at
		 * its own size.
		 */
		public AutoField() {
			super();
			setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			add(getField(), c);
			
			c.gridx++;
			c.weightx = 0;
			add(getAutoCheck(), c);
		}
		
		
		private JTextField getField() {
			if(field == null) {
				// Starts at "0.0"; setValue("Auto") keeps whatever text is already there.
				field = new JTextField("0.0");
				field.setName("InvisibleBox");
			}
			
			return field;
		}
		
		
		private JCheckBox getAutoCheck() {
			if(autoCheck == null) {
				autoCheck = new JCheckBox("Auto");
				// Keeps the text field disabled exactly while Auto is ticked.
				autoCheck.addItemListener(new ItemListener() {

					public void itemStateChanged(ItemEvent event) {
						getField().setEnabled(!autoCheck.isSelected());
					}});
			}
			
			return autoCheck;
		}
		
		
		/**
		 * "Auto" ticks the box and leaves the text as it was; any other string unticks it and
		 * replaces the text, e.g. "0.5".
		 */
		public void setValue(String s) {
			getAutoCheck().setSelected(s.equals(AUTO));
			if(!s.equals(AUTO)) {
				getField().setText(s);
			}
		}
		
		
		/**
		 * The checkbox wins over the text, so a ticked box returns "Auto" even if the field holds
		 * a number.
		 */
		public String getValue() {
			if(getAutoCheck().isSelected()) {
				return AUTO;
			}
			else {
				return getField().getText();
			}
		}	
	}
	

	/**
	 * Associates each column in the table with an integrated DMM configuration parameter
	 * and implements methods to retrieve and manipulate the data.
	 */
	private class ConfigTableModel extends AbstractTableModel {

		private static final long serialVersionUID = -1L;
		
		/**
		 * Header text for columns 0 to 9. The same strings are the JSON keys that getValueAt reads
		 * for columns 1, 2, 3, 5, 6, 7, 8 and 9, and getTable looks columns up by them.
		 */
		public final String[] columnNames = {
			"Name",				/* 0  */
			"Function",			/* 1  */
			"Option",			/* 2  */
			"Range",			/* 3  */
			"Digits", 			/* 4  */
				"Aperture Time", 	/* 5  */
				"Auto Zero", 		/* 6  */
			"Trigger Delay",	/* 7  */
				"Gain", 			/* 8  */
				"Offset", 			/* 9  */
		};
		
		/**
		 * Column 7 is String because it holds either "Auto" or a number as text; column 4 is Enum
		 * because the digits type depends on the hardware revision.
		 */
		private final Class<?>[] columnClasses = {
			String.class,					/* 0  */
			VTEXDmmFunctionEnum.class,		/* 1  */
			VTEXDmmFunctionOptionEnum.class,/* 2  */
			VTEXDmmRangeEnum.class,			/* 3  */
			Enum.class, 					/* 4  */
				Double.class, 					/* 5  */
				VTEXDmmAutoZeroEnum.class, 		/* 6  */
			String.class,					/* 7  */
				Double.class, 					/* 8  */
				Double.class, 					/* 9  */
		};
		
		
		/**
		 * Retrieves the name for the given column
		 * 
		 * @param column The column we want
		 * @return The label for the desired column
		 */
		public String getColumnName(int column) {
			return columnNames[column].toString();
		}
		
		
		/**
		 * @return The number of loaded configs, or 0 if none are loaded
		 */
		public int getRowCount() {
			// While updateTable has dropped the cache, this reports 0 rows instead of loading from
			// the DMM.
			if(configs != null) {
				try {
					return getConfigs().size();
				}
				catch(IOException e) { }
				catch(JSONException e) { }
			}
			
			return 0;
		}

		
		/**
		 * @return The number of DMM config parameters available
		 */
		public int getColumnCount() {
			return columnNames.length;
		}

		
		/**
		 * Determines the class we'll use internally for the desired column
		 * 
		 * @param column The desired column
		 * @return The class used to represent that column
		 */
		public Class<?> getColumnClass(int column) {
			return columnClasses[column];
		}
		
		
		/**
		 * Determines whether a cell can be edited by the user
		 * 
		 * @param row The desired row to check
		 * @param column The desired column to check
		 * @return true if the cell can be edited
		 */
		public boolean isCellEditable(int row, int column) {
			// Every cell, including the name, is editable exactly while the table is enabled.
			return getTable().isEnabled();
		}


		/**
		 * Retrieves the data stored at the given position in the table
		 * 
		 * @param row The row of the desired data
		 * @param column The column of the desired data
		 * @return The value stored at (row, column)
		 */
		public Object getValueAt(int row, int column) {
			try {
				Map<String,JSONObject> config = getConfigs();
				
				if(row > config.size()) {
					return null;
				}
				
				Object key = null;
				// The key for row n is the nth name in the map's iteration order, e.g. row 0 is
				// the first config loaded.
				int i = 0;
				for(String s : config.keySet()) {
					if(i++ == row) {
						key = s;
					}
				}
				
				switch(column) {
				case 0:
					return key;
				case 1:
					// Stored text is turned back into the enum, so the function combo box shows
					// the matching constant.
					return funcFromString(config.get(key).getString(columnNames[column].toString()));
				case 2:
					// Column 2 depends on the row's function, read through column 1 of this model.
					VTEXDmmFunctionEnum f = (VTEXDmmFunctionEnum) getValueAt(row, 1);
					
					if(f == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
						// For Temperature the cell shows the transducer type text instead of an
						// option; the column 2 editor uses that text as its button label.
						return config.get(key).getString("Transducer Type");
					}
					else {
						return optFromString(config.get(key).getString(columnNames[column].toString()));
					}
				case 3:
					return rangeFromString(config.get(key).getString(columnNames[column].toString()));
				case 4:
					// Digits are derived rather than stored: a reference constant for the current
					// hardware revision calculates them from the config's aperture time, power
					// line frequency and option.
					return (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ? 
									DigitsEnumB.Digits4_5 : DigitsEnumA.Digits3_5).calculate(
								config.get(key).getDouble("Aperture Time"), 
								config.get(key).getDouble("Power Line Frequency"), 
								optFromString(config.get(key).getString("Option")));
				case 5:
					return config.get(key).getDouble(columnNames[column].toString());
				case 6:
					return autozeroFromString(config.get(key).getString(columnNames[column].toString()));
				case 7:
					// A negative stored delay is shown as "Auto": -1.0 gives "Auto" and 0.002
					// gives "0.002".
					double d = config.get(key).getDouble(columnNames[column].toString());
					return d < 0 ? "Auto" : Double.toString(d);
				case 8:
					return config.get(key).getDouble(columnNames[column].toString());
				case 9:
					return config.get(key).getDouble(columnNames[column].toString());
				default:
					return null;
				}
			}
			catch(IOException e) {
				// Fetch or parse failures show as an empty cell.
				return null;
			}
			catch(JSONException e) {
				return null;
			}
		}
		
		
		/**
		 * Sets the data at a given row and column to a given value, saving the new
		 * config settings to the DMM for permanent storage
		 *
		 * @param value The value to place in the cell
		 * @param row The row of the cell to edit
		 * @param col The column of the cell to edit
		 */
		public void setValueAt(final Object value, final int row, final int col) {
			// Edits are blocked until this write finishes.
			setEnabled(false);
			new SwingWorker<Void,Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					// doSet makes the DMM calls off the event thread; anything it throws reaches
					// done as an ExecutionException.
					doSet(value, row, col);
					return null;
				}
				
				@Override
				public void done() {
					try {
						get();
						// The reload happens only after a successful write.
						updateTable();		
					}
					catch(InterruptedException e) {
						parent.sfpCalls.statusWarning("Interrupted while setting config value: " + e.getMessage());
					}
					catch(ExecutionException e) {
						// A bad number typed into a numeric column arrives as a
						// NumberFormatException from doublize and gets a short message.
						if(e.getCause() != null && e.getCause() instanceof NumberFormatException) {
							parent.sfpCalls.statusWarning("Invalid floating-point input");
						}
						else {
							parent.sfpCalls.statusWarning("Error while setting config value: " + PlatformCore.getMessage(e));
						}
					}
					// Re-enables on every outcome; after success, updateTable also re-enables once
					// its reload finishes.
					setEnabled(true);
				}}.execute();
		}
	}


	/** 
	 * These are object which can be passed un-opened JSON objects (containing
	 * the values of its keys as specified by DmmCore.getJsonConfigs(...)) and have
	 * their corresponding values/actions matched up.
	 */
	private interface Setter {
		/**
		 * Applies one JSON field value to the DMM's working config, throwing IOException when the
		 * value's type does not fit the field.
		 */
		public void set(Object value) throws IOException;
	}


	/**
	 * A state descriptor which stores and restores an unlimited number of DMM config
	 * options. The configs are grouped together in one giant JSONObject, which encodes
	 * all of the descriptions of the configs. The JSON object maps the names of the 
	 * DMM configs to JSONObjects containing the fields and values as specified by
	 * DmmCore.getJsonConfigs(...). The top-level object itself is simply an object 
	 * whose keys match the names of the DMM configs.
	 */
	public class DmmConfigState implements ScannerState.StateChunk {

		/**
		 * Key under which this chunk is stored in the scanner state.
		 */
		public String getID() {
			return "DmmConfigs";
		}

		/**
		 * Restores configs from saved state. Each named config starts from the DMM's config of that
		 * name if present. Its fields are then applied in setter order, and it replaces the DMM's
		 * config only when every field was recognised. Any unknown field skips the save, keeps the
		 * DMM's config and raises a warning that lists the field names. Input that is not a
		 * JSONObject is ignored.
		 */
		public void decode(Object info) throws IOException, JSONException {
			Client c = parent.sfpCalls.getConnectedClient();
			int slot = parent.sfpCalls.getDmmSlot();
			
			if(info instanceof JSONObject) {
				JSONObject infoObj = (JSONObject) info;
				
				// Drops the cache so the existence checks below see the DMM's current configs; the
				// map is loaded on the first getConfigs call and reused for the rest of the loop.
				configs = null;
				for(String config : infoObj.keySet()) {
					// Start from the current config if it exists; it is replaced only at the save
					boolean exists = getConfigs().containsKey(config);
					// Loading first means fields missing from the saved JSON keep the existing
					// config's values; for a new name, they keep whatever the DMM's working
					// settings were.
					if(exists) {
						DmmCore.loadConfiguration(c, slot, config);
					}
					
					// Now set up the config for use
					JSONObject desiredConfig = infoObj.getJSONObject(config);
					Collection<String> names = new ArrayList<String>();
					for(String name : JSONObject.getNames(desiredConfig)) {
						names.add(name);
					}
					
					// Fields are applied in setter-map order rather than JSON order, so Function
					// is set before Option and Range.
					for(String name : DmmConfigManager.this.getSetters().keySet()) {
						if(names.contains(name)) {
							DmmConfigManager.this.getSetters().get(name).set(desiredConfig.get(name));
							// Removing consumed names leaves only the unrecognised ones, e.g.
							// saved fields {Function, Gain, Foo} leave [Foo].
							names.remove(name);
						}
					}
					
					if(names.size() > 0) {
						String unknownNames = "";
						for(String name : names) {
							unknownNames += ", " + name;
						}
						// Strips the leading separator, e.g. ", Foo, Bar" becomes "Foo, Bar".
						unknownNames = unknownNames.replaceFirst(", ", "");
						
						parent.sfpCalls.statusWarning(String.format(
								"Unknown DMM Config options in config %s: %s",
								config, unknownNames));
					}
					else {
						// The existing config is deleted first so saving under the same name does
						// not clash; a new name is saved directly.
						if(exists) {
							DmmCore.deleteConfiguration(c, slot, config);
						}
						DmmCore.saveConfiguration(c, slot, config);
					}
				}
			}
		}

		/**
		 * Collects every config the DMM reports into one object keyed by config name, the shape
		 * decode expects. A name repeated in a later JSON string replaces the earlier entry.
		 */
		public JSONObject encode() throws IOException, JSONException {
			Client c = parent.sfpCalls.getConnectedClient();
			int slot = parent.sfpCalls.getDmmSlot();
			JSONObject jso = new JSONObject();
			
			for(String oldConfig : DmmCore.getJsonConfigs(c, slot)) {
				JSONObject js = new JSONObject(oldConfig);
				for(String jss : JSONObject.getNames(js)) {
					// Copies each config's field object across unchanged.
					jso.put(jss, js.get(jss));
				}
			}
			
			return jso;
		}	
	}
}
