package ex.scanner.configuration;

import ex.platform.PlatformCore;
import ex.swing.TitledBorder;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.path.ConnectionException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.json.JSONException;

/**
 * This panel is the portion of the configuration panel containing the scanlist
 * table
 * 
 */
public class StepsPanel extends JPanel 
{
	private static final long serialVersionUID = -1L;

	/** Display group name. */
	private static final String DISPLAY_GROUP_NAME = "Scanlist";
	
	/** Column names for the table. */
	private static final String[] columnNames = { "Setup", "Sweep" };

	/** Tooltip text for the wizard button. */
	private static final String wizardTip = "Launch the wizard";
	/** Tooltip text for the DMM configuration button. */
	private static final String dmmConfigTip = "Manage your DMM Configurations";
	/** Tooltip text for the add step button. */
	private static final String addTip = "Add a step to the scanlist";
	/** Tooltip text for the delete step button. */
	private static final String deleteTip = "Delete the selected scan step";
	/** Tooltip text for the move step up button. */
	private static final String upTip = "Move the selected scan step up";
	/** Tooltip text for the move step down button. */
	private static final String downTip = "Move the selected scan step down";
	/** Tooltip text for the import scanlist button. */
	private static final String importTip = "Import a full scanlist string";
	/** Tooltip text for the export scanlist button. */
	private static final String exportTip = "Export the current scanlist as a full scanlist string";

	/** Generic size for most of the buttons in this panel. */
	private static final Dimension buttonSize = new Dimension(0, 20);

	/** The scanlist of this panel */
	private Scanlist scanlist = null;

	/** The configuration panel which has this scanlist panel */
	private ConfigPanel parent;
	
	/** The state chunk of this scanlist */
	private ScanlistState state = null;
	
	/** Scanlist step configuration table */
	private JTable stepTable = null;
	
	/** The model used by the step table to store the configuration values */
	private DefaultTableModel model = null;
	
	/** Scroll pane around the scanlist table */
	private JScrollPane scrollPane = null;
	
	/** Button to delete a step from the scanlist table and the scanlist */
	private JButton deleteButton = null;
	
	/** Button to add a step after the selected row of the scanlist table. */
	private JButton addButton = null;
	
	/** Button to move a step up the scanlist table and the scanlist. */
	private JButton upButton = null;
	
	/** Button to move a step down the scanlist table and the scanlist. */
	private JButton downButton = null;
	
	/** Button to launch the wizard. */
	private JButton wizardButton = null;
	
	/** Button to import a full scanlist string. */
	private JButton importButton = null;
	
	/** Button to export the full scanlist string. */
	private JButton exportButton = null;
	
	/** Button to launch the DMM Configuration Manager. */
	private AbstractButton dmmConfigButton = null;
	
	/** The DMM Configuration Manager. */
	private DmmConfigManager dmmConfigManager = null;
	
	/** The table model listener. */
	private TableModelListener tableModelListener = null;
	
	/**
	 * @return The scanlist state chunk of this scanlist panel
	 */
	public ScanlistState getState() {
		// Built lazily so repeated calls return the same chunk.
		if( state == null ) 
			state = new ScanlistState();
		
		return state;
	}

	
	/**
	 * Construct a scanlist panel.
	 * 
	 * @param parent
	 *            the parent configuration panel
	 */
	public StepsPanel(ConfigPanel parent) { 
		super();
		this.parent = parent;
		setBorder( new TitledBorder("Scanlist") );
		setLayout( new GridBagLayout() );
		setName( "GradientPanel" );   

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2,2,2,2);
		constraints.gridheight = 1;
		constraints.gridwidth = 4;
		constraints.weightx = 1d;
		constraints.weighty = 1d;
		constraints.gridx = 0;
		constraints.gridy = 0;

		// Add the table inside the scroll pane
		add( getScrollPane(), constraints );

		// Add the DMM config button
		constraints.gridy++;
		constraints.gridwidth = 1;
		constraints.weighty = 0d;
		constraints.weightx = 1d;
		// The DMM button spans both button rows; the other buttons sit in pairs in the next three
		// columns, the top one at the row below the table and the bottom one a row lower.
		constraints.gridheight = 2;
		add( getDmmConfigButton(), constraints );

		// Add the add button
		constraints.gridheight = 1;
		constraints.gridx++;
		add( getAddButton(), constraints );

		// Add the delete button
		constraints.gridy++;
		add( getDeleteButton(), constraints );
		
		// Add the move up button
		constraints.gridy--;
		constraints.gridx++;
		add( getUpButton(), constraints );

		// Add the move down button
		constraints.gridy++;
		add( getDownButton(), constraints );
		
		// Add the import button
		constraints.gridy--;
		constraints.gridx++;
		add( getImportButton(), constraints );
		
		// Add the export button
		constraints.gridy++;
		add( getExportButton(), constraints );
	}

	/**
	 * @return The actual data vector stored by the table model. This is not the
	 *         same as the steps of the scanlist.
	 */
	public Vector<Vector<Object>> getSteps() {
		return getModel().getDataVector();
	}

	/**
	 * @return the scanlist this panel is manipulating
	 */
	public Scanlist getScanlist() {
		if( scanlist == null ) 
			scanlist = new Scanlist();
		
		return scanlist;
	}

	/**
	 * @return The model behind the table. This model is the storage for the
	 *         configuration data.
	 */
	public DefaultTableModel getModel() {
		if( model == null ) {
			// The listener is attached once, when the model is built, so every change after that,
			// from whatever source, triggers a parse.
			model = new DefaultTableModel(columnNames, 0);
			model.addTableModelListener( getTableModelListener() );
		}
		return model;
	}
	
	/**
	 * @return The listener that should be attached to the table model.
	 */
	public TableModelListener getTableModelListener() {
		if( tableModelListener == null ) {
			tableModelListener = new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent event) {

					// Disable the panel while parsing
					setEnabled(false);
					// Every model change, including a single cell edit, starts a fresh background
					// parse; the panel and trigger panel stay disabled until done() runs on the
					// event thread and re-enables them, whether parsing succeeded or failed.
					StepsPanel.this.parent.getTriggerPanel().setEnabled(false);
					StepsPanel.this.parent.sfpCalls.progressStart();
					StepsPanel.this.parent.sfpCalls.statusInfo("Parsing scanlist...");
					
					SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {

						@Override
						protected Void doInBackground() throws JSONException, IOException, ConnectionException {
							boolean keepTrying = true;

							// Try and keep trying till there is no exception 
							while ( keepTrying ) {
								try {
									// Direct edits to the data vector (add, delete, move, import)
									// can run while this background parse iterates the same
									// vector, so a ConcurrentModificationException only means the
									// steps changed mid-parse; the whole parse restarts until one
									// pass completes. Any other exception ends the loop and
									// reaches done() wrapped in an ExecutionException.
									parseScanlist();
									keepTrying = false;
								} catch ( ConcurrentModificationException cme ) {
									// Try again
								}
							}
							return null;
						}
						
						
						@Override
						protected void done() {
							// get() rethrows a failure from doInBackground as an
							// ExecutionException, which is the only way parse errors reach the
							// user here.
							try {
								get();
								StepsPanel.this.parent.sfpCalls.statusInfo("Scanlist parsing complete.");
							} catch (InterruptedException e) {
								e.printStackTrace();
								StepsPanel.this.parent.sfpCalls.statusWarning(
										"Interrupted while parsing scanlist: " + e.getMessage());
							} catch (ExecutionException e) {
								String msg = PlatformCore.getMessage(e);

								StepsPanel.this.parent.sfpCalls.statusWarning("Error parsing scanlist: " + msg);
								JOptionPane.showMessageDialog(StepsPanel.this.parent, "Error parsing scanlist: " + msg, 
										"Scanlist Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
							// We are done parsing stuff.
							StepsPanel.this.setEnabled(true);
							StepsPanel.this.parent.getTriggerPanel().setEnabled(true);
							StepsPanel.this.parent.sfpCalls.progressFinish();
						}
					};
					
					sw.execute();	
				}
			};
		}
		return tableModelListener;
	}
	
	/**
	 * @return The table used to show the scanlist.
	 */
	public JTable getStepTable() {
		if (stepTable == null) {
			stepTable = new JTable( getModel() ) ;
			// Commits an in-progress cell edit when focus leaves the table, so the typed text
			// reaches the model and is parsed.
			stepTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); 
			stepTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			stepTable.setName("StepTable");
			stepTable.getTableHeader().setName("StepTableHeader");
			WizardingEditor editor = new WizardingEditor();
			stepTable.getColumnModel().getColumn(0).setCellEditor(editor);
			stepTable.getColumnModel().getColumn(1).setCellEditor(editor);
		}
		return stepTable;
	}
	
	/**
	 * @return the scroll pane which contains the table 
	 */
	public JScrollPane getScrollPane() {
		if( scrollPane == null ) {
			scrollPane = new JScrollPane( getStepTable() );
			scrollPane.getViewport().setName("ScrollViewport");
			scrollPane.setPreferredSize( new Dimension(200, 100) );
		}
		return scrollPane;
	}
	
	/**
	 * @return The current selected step, or null if no step is selected.
	 */
	public Vector<Object> getSelected() {
		int row = getStepTable().getSelectedRow();
		if( row < 0 )
			return null;
		// Returns the row vector held by the model itself, not a copy, so changing it changes the
		// table directly.
		return getSteps().get( row );
	}
	
	/**
	 * Updates the selection since steps have either been added or deleted.
	 * Currently the upper and lower rows of the selection are scaled to the size of the steps,
	 * and the left and right columns are ignored.
	 */
	public void updateSelection() {
		// A selection index at or past the size is corrected; it can outlast the row it pointed at.
		if( getStepTable().getSelectedRow() >= getSteps().size() ) {
			if( getSteps().size() > 0 ) {
				/* If the selection is past the last row, set the selection
				 * to the last one */ 
				getStepTable().changeSelection( getSteps().size() - 1, 0, false, false );
			} else {
				// If we don't have any rows, clear the selection
				getStepTable().clearSelection();
			}
		}
	}
	
	/**
	 * Get the delete button for this scanlist panel.
	 * 
	 * @return the delete button
	 */
	public JButton getDeleteButton() {
		if( deleteButton == null ) {
			deleteButton = new JButton("Delete Step");
			deleteButton.setToolTipText( deleteTip );
			deleteButton.setPreferredSize( new Dimension(deleteButton.getPreferredSize().width, 
					buttonSize.height));
			deleteButton.setName("BlackButton");
			deleteButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Stop editing the cell if it is being edited
					if( getStepTable().isEditing() )
						getStepTable().getCellEditor().stopCellEditing();

					// Remove the selected vector from the model
					getSteps().remove( getSelected() );
					getModel().fireTableDataChanged();
					// Update the UI
					getStepTable().updateUI();
					updateSelection();
					
					if( getSteps().size() < 1 ) {
						getStepTable().clearSelection();
					}
				}
				
			});
		}

		return deleteButton;
	}
	
	/**
	 * Get the add button for this Scanlist panel.
	 * 
	 * @return the add button
	 */
	public JButton getAddButton() {
		if( addButton == null ) {
			addButton = new JButton("Add Step");
			addButton.setToolTipText( addTip );
			addButton.setPreferredSize( new Dimension( addButton.getPreferredSize().width, 
					buttonSize.height) );
			addButton.setName("BlackButton");
			
			addButton.addActionListener (new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Stop editing the cell if it is being edited
					if( getStepTable().isEditing() )
						getStepTable().getCellEditor().stopCellEditing();

					Vector<Object> stepVector = new Vector<Object>();
					stepVector.add("");
					stepVector.add("");

					// Add the vector to the model
					getModel().insertRow( getStepTable().getSelectedRow() + 1, stepVector );
					// Update the UI
					getStepTable().updateUI();
					updateSelection();
				}
			});
		}
			
	    return addButton;
	} 

	/**
	 * Get the scanlist move up button for this Scanlist panel.
	 * 
	 * @return the move up button
	 */
	public JButton getUpButton() {
		if( upButton == null ) {
			upButton = new JButton("Move Step Up");
			upButton.setToolTipText( upTip );
			upButton.setPreferredSize( new Dimension( upButton.getPreferredSize().width, buttonSize.height) );
			upButton.setName("BlackButton");
			upButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Stop editing the cell if it is being edited
					if( getStepTable().isEditing() )
						getStepTable().getCellEditor().stopCellEditing();

					// Get the row number
					int row = getStepTable().getSelectedRow();
					
					// If not at the top of the list, move step up
					if( row > 0 ) {
						// Get the vector
						Vector<Object> stepVector = getSteps().get( row );

						// Remove it
						getSteps().remove( row-- );

						// Reinsert it in the new spot
						getSteps().insertElementAt(stepVector, row);
						getModel().fireTableRowsUpdated( row, row + 1 );

						// Update UI and selection
						getStepTable().updateUI();
						// The selection is set again because the row index has changed, not the
						// step.
						getStepTable().getSelectionModel().setSelectionInterval(row, row);
					}
				}
			});
		}
		return upButton;
	}

	/**
	 * Get the move down button for this Scanlist panel.
	 * 
	 * @return the move down button
	 */
	public JButton getDownButton() {
		if( downButton == null ) {
			downButton = new JButton("Move Step Down");
			downButton.setToolTipText( downTip );
			downButton.setPreferredSize( new Dimension( downButton.getPreferredSize().width, buttonSize.height) );
			downButton.setName("BlackButton");
			downButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Stop editing the cell if it is being edited
					if( getStepTable().isEditing() )
						getStepTable().getCellEditor().stopCellEditing();

					// Get the row number
					int row = getStepTable().getSelectedRow();

					// If a row is selected and not at the bottom of the list, move it down!
					if( row >= 0 && row < getSteps().size() - 1 ) {
							
						//Get the vector
						Vector<Object> stepVector = getSteps().get( row );
	
						// Remove row
						getSteps().remove( row++ );

						// Reinsert it in the new spot
						getSteps().insertElementAt(stepVector, row);
						getModel().fireTableRowsUpdated( row - 1, row );

						// Update UI and selection 
						getStepTable().updateUI();
						getStepTable().getSelectionModel().setSelectionInterval(row, row);
					}
				}
			});
		}
		
		return downButton;
	}
	
	/**
	 * Get the wizard button for this Scanlist panel.
	 * 
	 * @return the wizard button
	 */
	public JButton getWizardButton() {
		if( wizardButton == null ) {
			wizardButton = new JButton("...");
			wizardButton.setToolTipText( wizardTip );
			wizardButton.setName("BlackButton");
			wizardButton.setPreferredSize( buttonSize );
			wizardButton.setBorderPainted(false);
			
			wizardButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Remove the table model listener while we are editing
					model.removeTableModelListener( getTableModelListener() );

					// Stop editing the cell if it is being edited
					if( getStepTable().isEditing() )
						getStepTable().getCellEditor().stopCellEditing();

					// Reattach the listener to the table model
					model.addTableModelListener( getTableModelListener() );

					// Get parameters to create correct wizard
					int column = Math.max(0, getStepTable().getSelectedColumn());
					int row = Math.max(0, getStepTable().getSelectedRow());

					String oldStep = (String) getModel().getValueAt(row, column);
					
					// Pop up the wizard for the correct cell
					if( column == 1 )
						getScanlist().showSweepWizard( StepsPanel.this.parent, 
								oldStep, new CellUpdater(row, column) );
					else
						getScanlist().showSetupWizard( StepsPanel.this.parent, 
								oldStep, new CellUpdater(row, column) );
				}
			});
		}
		return wizardButton;
	}

	/**
	 * A cell updater to update a cell in the scanlist panel when a new string is given and
	 * notify the user if there is an error.
	 */
	class CellUpdater implements Scanlist.StringUpdater {
		int row;
		int col;
		public CellUpdater( int row, int col ) {
			this.row = row;
			this.col = col;
		}
		
		@Override
		public void error(String msg) {
			parent.sfpCalls.statusWarning(msg);
		}

		@Override
		public void update(String str) {
			// A null result, or one equal to the current value, is skipped, so no model event
			// fires and no needless parse starts.
			if ( str != null && !str.equals(getModel().getValueAt(row, col) ) ) {
				// Update the value and update UI
				getModel().setValueAt(str, row, col);
				getStepTable().updateUI();
			}
		}
	}
	
	/**
	 * A cell editor for a wizarding field
	 */
	private class WizardingEditor extends AbstractCellEditor implements TableCellEditor {

		private WizardThing thing = new WizardThing();
		
		private static final long serialVersionUID = -1L;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			// The same WizardThing serves both columns and every row, so the text is loaded afresh
			// each time editing begins. A null cell value would throw here; Add and Import only
			// ever store strings.
			thing.getField().setText( value.toString() );
			return thing;
		}

		@Override
		public Object getCellEditorValue() {
			return thing.getField().getText();
		}
	}
	
	/**
	 * A wizarding field
	 */
	private class WizardThing extends JPanel {
		private static final long serialVersionUID = -1L;

		private JTextField field = null;
		
		public WizardThing() {
			super();
			setLayout( new GridBagLayout() );
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			add( getField(), gbc );
			gbc.gridx++;
			gbc.weightx = 0.0;
			// Every editor panel gets the one shared wizard button, which a Swing component can
			// have only one parent for, so only the latest WizardThing built shows it.
			add( getWizardButton(), gbc );								
		}
		
		public JTextField getField() {
			if ( field == null ) {
				field = new JTextField();
				field.setName("InvisibleBox");
			}
			return field;
		}
	};

	/**
	 * Splits a full scanlist string into its steps and adds them to the scanlist table.
	 * Stops with a warning at the first invalid step.
	 * 
	 * @param scanlistString
	 */
	public void doImport(String scanlistString) {
		// A null string, as when the input dialog is cancelled, imports nothing.
		if( scanlistString != null ) {
			// Steps are separated by "/" and a step's setup and sweep by the first "|";
			// Pattern.quote keeps "|" from being read as regex alternation. Example: "a|b/c|d|e"
			// gives the rows ("a","b") and ("c","d|e").
			String[] stepStrings = scanlistString.split( Pattern.quote("/") );
			for( String step : stepStrings ) {
				String[] pieces = step.split( Pattern.quote("|"), 2 );
				// A step with no "|" stops the import with a warning, but rows already added stay.
				// Each addRow fires a model event, which starts a parse for each step.
				if( pieces.length == 2 ) {
					getModel().addRow(pieces);
					getStepTable().updateUI();
				} else {
					parent.sfpCalls.statusWarning("Invalid scanlist");
					break;
				}
			}
		}
	}
	
	/**
	 * Get the import button for this Scanlist panel.
	 * 
	 * @return the import button
	 */
	public JButton getImportButton() {
		if( importButton == null ) {
			importButton = new JButton("Import Scanlist");
			importButton.setToolTipText( importTip );
			importButton.setPreferredSize( new Dimension( importButton.getPreferredSize().width, 
					buttonSize.height) );
			importButton.setName("BlackButton");
			importButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					String scanlistString = 
						JOptionPane.showInputDialog("Input scanlist string");
					doImport(scanlistString);
				}
				
			});
		}
		return importButton;
	}
	
	/**
	 * Builds the full scanlist string from the steps in the table, each step
	 * followed by a "/".
	 * 
	 * @return The exported scanlist string, or null if a step is invalid
	 */
	public String doExport() {
		String scanlistString = "";
		for( Vector stepVector : getSteps() ) {
			if( stepVector.size() == 2 ) {
				// Each step ends with "/", so two steps "a"/"b" and "c"/"d" give "a|b/c|d/"; an
				// empty table gives "".
				scanlistString += stepVector.get(0) + "|" + stepVector.get(1) + "/";
			} else {
				parent.sfpCalls.statusWarning("Invalid steps when building scanlist string");
				return null;
			}
		}
		return scanlistString;
	}

	/**
	 * Get the export button for this Scanlist panel.
	 * 
	 * @return the export button
	 */
	public JButton getExportButton() {
		if( exportButton == null ) {
			exportButton = new JButton("Export Scanlist");
			exportButton.setToolTipText( exportTip );
			exportButton.setPreferredSize( new Dimension( exportButton.getPreferredSize().width, 
					buttonSize.height) );
			exportButton.setName("BlackButton");
			exportButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					String scanlistString = doExport();
					if( scanlistString != null ) {
						// Strip the trailing separator
						JOptionPane.showInputDialog("Full scanlist string:", 
								scanlistString.substring(0, Math.max(0, scanlistString.lastIndexOf("/"))));
					}
				}
			});
		}
		return exportButton;
	}
	
	/**
	 * @return The dialog which is used to manage DMM configuration names
	 */
	public DmmConfigManager getDmmConfigManager() {
		if( dmmConfigManager == null )
			dmmConfigManager = new DmmConfigManager(parent);
		return dmmConfigManager;
	}
	
	/**
	 * @return The button which will launch the DMM configuration manager.
	 */
	public AbstractButton getDmmConfigButton() {
		if( dmmConfigButton == null ) {
			dmmConfigButton = new JButton("DMM Configs");
			dmmConfigButton.setToolTipText(dmmConfigTip);
			dmmConfigButton.setPreferredSize( new Dimension( dmmConfigButton.getPreferredSize().width, 
					buttonSize.height ) );
			dmmConfigButton.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Check first if we actually have a DMM
					if ( parent.sfpCalls.getDmmSlot() < 0 ) {
						JOptionPane.showMessageDialog(parent, "No DMM module found",
										"DMM Error", JOptionPane.ERROR_MESSAGE);
					} else {
						// Start the DMM manager window
						getDmmConfigManager().start();
						
						// Adjust configs to the new names selected
						try {
							// Step cells that name renamed DMM configurations are updated in
							// place; fireTableDataChanged then refreshes the table and, through
							// the listener, re-parses.
							getScanlist().replaceConfigs(getSteps(), 
									getDmmConfigManager().getRenamed() );
						} catch (IOException e) {
							e.printStackTrace();
							parent.sfpCalls.statusWarning("Error replacing renamed DMM configurations: " + PlatformCore.getMessage(e));
						}
						getModel().fireTableDataChanged();
					}

				}
			} );
		}
		return dmmConfigButton;
	}
	/**
	 * Initialize the scan list with the connected client and the present slot configuration.
	 * 
	 * @throws ConfigurationException
	 *             when the current configuration is not valid
	 * @throws IOException
	 *             when something happens with SFP or JSON
	 */
	public void initialize() throws ConfigurationException, IOException {
		getScanlist().initialize(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getSlots());
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		getStepTable().setEnabled(enabled);
		getScrollPane().setEnabled(enabled);
		getDeleteButton().setEnabled(enabled);
		getAddButton().setEnabled(enabled);
		getUpButton().setEnabled(enabled);
		getDownButton().setEnabled(enabled);
		getImportButton().setEnabled(enabled);
		getExportButton().setEnabled(enabled);
		getDmmConfigButton().setEnabled(enabled);
	}

	/**
	 *  Go through each step and parse it into its respective scan steps
	 */
	public void parseScanlist() throws ConnectionException, IOException, JSONException {
		getScanlist().parseScanlist( getSteps() );
	}

	/**
	 * Apply the scanlist to the switch.
	 * 
	 * @throws IOException 
	 * 			when something happens with SFP or JSON
	 */
	public void applyScanlist() throws IOException {
		// Apply the scanlist to the switch.
		getScanlist().applyScanlist();
	}

	/** 
	 * Reset the scanlist panel to the state before any modifications 
	 * @throws ConfigurationException 
	 * @throws IOException 
	 */
	public void reset() throws ConfigurationException, IOException {
		// Initialize again to pickup new slots
		initialize();

		// Clear the steps table
		getSteps().clear();
		getModel().fireTableDataChanged();
	}

	/**
	 * The state decoder for the Scanlist
	 */
	public class ScanlistState implements ScannerState.StateChunk {

		@Override
		public String getID() {
			return "Scanlist";
		}

		@Override
		public void decode(Object arg) throws IOException {
			// State values are the export string, so decoding appends those steps to any rows
			// already in the table.
			if( arg instanceof String )
				doImport((String) arg);
			else
				throw new ScannerState.StateDecodeException("Expected a string for Scanlist value");
		}

		@Override
		public String encode() {
			return doExport();		
		}
		
	}
	
};
