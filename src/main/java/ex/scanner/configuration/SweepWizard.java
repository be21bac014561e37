/*
 * Presents a modal dialog in which the user enables channels, picks a DMM config for each and sets
 * break-before-make, then turns those choices into a sweep string of channel=config pairs. The
 * constructor filters the channels and sorts the configs into lists keyed by function or
 * transducer type. It must fill those fields before building the content pane, because building
 * the table already reads them to create the rows. All rows live in allRows for the dialog's
 * lifetime. updateTable copies the rows that match the filter into the table model's data vector,
 * so edits to visible rows land in the same row vectors that setState and getSweepString use.
 * showWizard builds the dialog, loads the current string with setState, blocks while it is
 * visible, and then reads getSweepString if OK was pressed.
 */
package ex.scanner.configuration;

import ex.scanner.configuration.Scanlist.DmmConfig;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.swing.CellEditTable;
import ex.swing.CellEditTable.CellEditorModel;
import ex.switchx.configuration.Multiwire;
import ex.util.Arrays;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * This class provides a method for selecting channels and configurations for a
 * Sweep scanlist using the GUI. The object is a simple dialog which has a list
 * of all available channels and allows the user to enable them and select a
 * configuration for each.
 * 
 */
public class SweepWizard extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * Column order fixes the layout of every row vector: enabled flag, channel, config,
	 * break-before-make flag; the indices 0 to 3 used throughout depend on it.
	 */
	private static final String[] columnNames = new String[] { "Enabled",
			"Channel", "DMM Config", "Break Before Make" };
	/**
	 * First item of the filter box, meaning no function filter; it is compared with equals, which
	 * no enum item in the box ever matches.
	 */
	private static final String allChannels = "All Channels";
	/**
	 * Tooltips indexed by column, in the same order as columnNames.
	 */
	private static final String columnTips[] = new String[] {
			"Enable this channel in the scanlist", "The channel name",
			"The DMM Configration to use when measuring the channel",
			"When checked, this channel will always be fully disconnected before "
					+ "connecting the next channel. Unchecking increases speed"
					+ " but risks momentarily connecting two channels to each"
					+ " other." };

	/**
	 * Kept out of both the filter box and the config map keys; Temperature is excluded as a key
	 * because the constructor files temperature configs under their transducer type instead.
	 */
	private static final Object[] exclude = new Object[] {
			VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCCurrent,
			VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts,
			VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature };

	private JScrollPane scrollPane = null;
	private CellEditTable table = null;
	private DefaultTableModel model = null;

	private Collection<Multiwire> channels = null;
	/**
	 * Config lists keyed by function or transducer type enum constants; the filter box holds the
	 * same constants, so the filter == func test in configsForChannel can match by identity.
	 */
	private Map<Object, List<DmmConfig>> configs = null;

	/**
	 * Stays null until OK or Cancel is pressed, so closing the window any other way leaves it
	 * null.
	 */
	private InputMode inputMode = null;

	private JPopupMenu menu = null;
	private JMenu configMenu = null;
	private JMenuItem enableItem = null, disableItem = null,
			enableBbmItem = null, disableBbmItem = null;
	private ActionListener menuListener = null;

	private Container backPane = null;
	private JPanel filterPanel = null;
	private JPanel channelsPanel = null;
	private JPanel buttonPanel = null;
	private AbstractButton okButton = null;
	private AbstractButton cancelButton = null;
	private JComboBox filterBox = null;
	private JCheckBox matchingOnlyCheck = null;
	/**
	 * Master list of all row vectors, built once; the model's data vector holds a filtered subset
	 * of these same vector objects.
	 */
	private Vector<Vector<Object>> allRows = null;

	/**
	 * @return the user's last selected input mode.
	 */
	public InputMode getInputMode() {
		return inputMode;
	}

	/**
	 * Clears the user's selected input mode.
	 */
	public void clearInputMode() {
		inputMode = null;
	}

	/**
	 * Returns a container for top level GUI components.
	 * 
	 * @return the content panel.
	 */
	private Container getBackPane() {
		if (backPane == null) {
			backPane = Box.createVerticalBox();
			// The filter panel is built before the channels panel, so the filter box and check box
			// exist when the table's first updateTable reads their state.
			backPane.add(getFilterPanel());
			backPane.add(new JSeparator());
			backPane.add(getChannelsPanel());
			backPane.add(new JSeparator());
			backPane.add(getButtonPanel());
		}
		return backPane;
	}

	private JPanel getFilterPanel() {
		if (filterPanel == null) {
			filterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			filterPanel.setName("GradientOnlyPanel");
			filterPanel.add(new JLabel("Filter channels by available function: "));
			filterPanel.add(getFilterBox());
			filterPanel.add(getMatchingOnlyCheck());
		}
		return filterPanel;
	}

	private JComboBox getFilterBox() {
		if (filterBox == null) {
			filterBox = new JComboBox();
			filterBox.addItem(allChannels);

			for (VTEXDmmFunctionEnum e : VTEXDmmFunctionEnum.values())
				if (!Arrays.contains(exclude, e))
					filterBox.addItem(e);
			for (VTEXDmmTransducerTypeEnum e : VTEXDmmTransducerTypeEnum
					.values())
				if (!Arrays.contains(exclude, e))
					filterBox.addItem(e);

			// Attached only after the items are added, so filling the box does not run
			// updateTable; each later selection change rebuilds the visible rows and their config
			// editors.
			filterBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					updateTable();
				}
			});
		}
		return filterBox;
	}

	private JCheckBox getMatchingOnlyCheck() {
		if (matchingOnlyCheck == null) {
			matchingOnlyCheck = new JCheckBox(
					"Only show configs using this function");
			// Toggling matching-only changes which configs configsForChannel returns, so the rows
			// and their combo editors are rebuilt.
			matchingOnlyCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					updateTable();
				}
			});
		}
		return matchingOnlyCheck;
	}

	private JPanel getChannelsPanel() {
		if (channelsPanel == null) {
			channelsPanel = new JPanel();
			channelsPanel.setLayout(new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			constraints.weighty = 1;
			channelsPanel.add(getScrollPane(), constraints);
		}
		return channelsPanel;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.setName("GradientOnlyPanel");
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	private AbstractButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(InputMode.OK.toString());
			okButton.setName("GreenButton");
			okButton.setPreferredSize(new Dimension(100, 20));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Records the mode before hiding; hiding the modal dialog is what lets
					// setVisible(true) in showWizard return.
					inputMode = InputMode.OK;
					setVisible(false);
				}
			});
		}
		return okButton;
	}

	private AbstractButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(InputMode.CANCEL.toString());
			cancelButton.setName("RedButton");
			cancelButton.setPreferredSize(new Dimension(100, 20));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					inputMode = InputMode.CANCEL;
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Returns a scroll pane that contains the channel table
	 * 
	 * @return the scroll pane
	 */
	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setMinimumSize(new Dimension(500, 300));
			scrollPane.setPreferredSize(new Dimension(500, 300));
		}
		return scrollPane;
	}

	/**
	 * Returns the channel table.
	 * 
	 * @return the channel table
	 */
	public CellEditTable getTable() {
		if (table == null) {
			table = new CellEditTable(getModel());
			table.setToolTips(columnTips);
			// The channel column gets an editor that never starts editing, on top of the model
			// refusing edits to column 1.
			table.getColumnModel().getColumn(1)
					.setCellEditor(new ReadOnlyEditor());
			table.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					maybeShow(evt);
				}

				public void mouseReleased(MouseEvent evt) {
					maybeShow(evt);
				}

				// Both press and release are checked because which one is the popup trigger
				// depends on the platform; the config submenu is rebuilt from the current
				// selection just before showing.
				private void maybeShow(MouseEvent evt) {
					if (evt.isPopupTrigger()) {
						populateConfigMenu();
						getMenu().show(evt.getComponent(), evt.getX(),
								evt.getY());
					}
				}
			});
			// Filling the rows here is why channels and configs must already be set when the table
			// is first requested.
			updateTable();
		}
		return table;
	}

	/**
	 * Builds a master row: disabled, the channel, the first config configsForChannel yields (null
	 * if none) and break-before-make on; the configs come from a HashSet, so which one counts as
	 * first does not follow insertion order.
	 */
	private Vector<Object> buildChannel(Multiwire ch) {
		Vector<Object> c = new Vector<Object>();
		c.add(new Boolean(false));
		c.add(ch);
		Collection<DmmConfig> col = configsForChannel(ch);
		c.add((col.size() > 0) ? col.toArray()[0] : null);
		c.add(new Boolean(true));
		return c;
	}

	/**
	 * Returns the channel table model.
	 * 
	 * @return the channel table model
	 */
	public DefaultTableModel getModel() {
		if (model == null) {
			model = new DefaultTableModel(columnNames, 0) {
				private static final long serialVersionUID = -1L;

				private final Class<?>[] classes = new Class<?>[] {
						Boolean.class, Multiwire.class, DmmConfig.class,
						Boolean.class };

				// Column classes indexed the same way as columnNames.
				public Class<?> getColumnClass(int column) {
					return classes[column];
				}

				// A row without a config cannot be edited in any column, which is also how the
				// enable menu item skips it; otherwise only the channel column is locked.
				public boolean isCellEditable(int row, int column) {
					if (getValueAt(row, 2) == null)
						return false;
					return (column != 1);
				}

				// Returns names for the channel and config columns so the table shows text, while
				// the row vector keeps the objects that getSweepString and setState work with.
				public Object getValueAt(int row, int column) {
					Object ret = getRows().get(row).get(column);
					if (ret == null)
						return ret;
					switch (column) {
					case 1:
						return ((Multiwire) ret).name;
					case 2:
						try {
							return ((DmmConfig) ret).name;
						} catch (ClassCastException e) {
							e.printStackTrace();
						}
						break;
					}
					return ret;
				}
			};
		}
		return model;
	}

	/**
	 * Rebuilds the visible rows from allRows using the current filter, giving each shown row its
	 * own combo editor listing that channel's configs.
	 */
	private void updateTable() {
		getRows().clear();
		getTable().setRowEditorModel(null);
		// Clearing the data vector directly sends no event, so the table is told the rows are gone
		// while no editor model is set.
		getModel().fireTableDataChanged();

		Object filter = getFilterBox().getSelectedItem();
		CellEditorModel cellEditor = new CellEditorModel();
		for (Vector<Object> row : getAllRows()) {
			Multiwire ch = (Multiwire) row.get(1);
			// A row is shown when no filter is chosen, or when the channel's functions contain the
			// value DmmConfig.bplChanForFunc gives for the selected item.
			if (filter.equals(allChannels)
					|| Arrays.contains(ch.functions, DmmConfig
							.bplChanForFunc(filter))) {
				DmmConfig[] cols = configsForChannel(ch).toArray(
						new DmmConfig[0]);
				// The editor is registered at getRows().size() before the row is added, so its
				// index equals the row's position in the table.
				cellEditor
						.addEditor(getRows().size(), 2,
								new DefaultCellEditor(new JComboBox(cols)));
				getRows().add(row);
				// Only an empty config cell is filled; a config already chosen is kept even when
				// it is not in cols.
				if (row.get(2) == null && cols.length > 0)
					row.set(2, cols[0]);
			}
		}
		getTable().setRowEditorModel(cellEditor);
		getModel().fireTableDataChanged();
	}

	/**
	 * Collects the configs of every key whose bplChanForFunc value the channel supports. With
	 * matching-only off every such key counts; with it on, only the key selected in the filter, or
	 * all keys when the filter is the all-channels item. For example, filter F with matching-only
	 * on gives just F's configs if the channel supports F, else none. The result is a new set,
	 * never null, with no fixed order.
	 */
	private Collection<DmmConfig> configsForChannel(Multiwire ch) {
		Set<DmmConfig> all = new HashSet<DmmConfig>();
		boolean matchingOnly = getMatchingOnlyCheck().isSelected();
		Object filter = getFilterBox().getSelectedItem();
		for (Object func : configs.keySet()) {
			if (Arrays.contains(ch.functions, DmmConfig.bplChanForFunc(func))) {
				if ((matchingOnly && (filter == func || filter
						.equals(allChannels)))
						|| !matchingOnly) {
					all.addAll(configs.get(func));
				}
			}
		}
		return all;
	}

	/**
	 * Built from the channels field on first use; later calls return the same vectors, so per-row
	 * choices survive filter changes.
	 */
	private Vector<Vector<Object>> getAllRows() {
		if (allRows == null) {
			allRows = new Vector<Vector<Object>>();
			for (Multiwire ch : channels)
				getAllRows().add(buildChannel(ch));
		}
		return allRows;
	}

	/**
	 * The model's own data vector; adding or removing through it sends no table events.
	 */
	private Vector<Vector<Object>> getRows() {
		@SuppressWarnings("unchecked")
		Vector<Vector<Object>> v = (Vector<Vector<Object>>) getModel()
				.getDataVector();
		return v;
	}

	private JPopupMenu getMenu() {
		if (menu == null) {
			menu = new JPopupMenu();
			menu.add(getEnableItem());
			menu.add(getDisableItem());
			menu.add(getConfigMenu());
			menu.add(getEnableBbmItem());
			menu.add(getDisableBbmItem());
		}
		return menu;
	}

	private JMenuItem getEnableItem() {
		if (enableItem == null) {
			enableItem = new JMenuItem("Enable selected");
			enableItem.addActionListener(getMenuListener());
			enableItem.setMnemonic('e');
		}
		return enableItem;
	}

	private JMenuItem getDisableItem() {
		if (disableItem == null) {
			disableItem = new JMenuItem("Disable selected");
			disableItem.addActionListener(getMenuListener());
			disableItem.setMnemonic('d');
		}
		return disableItem;
	}

	private JMenuItem getEnableBbmItem() {
		if (enableBbmItem == null) {
			enableBbmItem = new JMenuItem("Enable BBM");
			enableBbmItem.addActionListener(getMenuListener());
			enableBbmItem.setMnemonic('b');
		}
		return enableBbmItem;
	}

	private JMenuItem getDisableBbmItem() {
		if (disableBbmItem == null) {
			disableBbmItem = new JMenuItem("Disable BBM");
			disableBbmItem.addActionListener(getMenuListener());
			disableBbmItem.setMnemonic('m');
		}
		return disableBbmItem;
	}

	private ActionListener getMenuListener() {
		if (menuListener == null) {
			menuListener = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Commands are compared by reference with each item's action command, which
					// defaults to the item's text; any other command is taken as a config name
					// from the config submenu.
					if (evt.getActionCommand() == getEnableItem()
							.getActionCommand()) {
						// a row without a config cannot be enabled
						for (int row : getTable().getSelectedRows())
							if (getTable().isCellEditable(row, 0))
								getTable().setValueAt(true, row, 0);
					} else if (evt.getActionCommand() == getDisableItem()
							.getActionCommand()) {
						// Disabling does not check editability, so it also applies to rows without
						// a config.
						for (int row : getTable().getSelectedRows())
							getTable().setValueAt(false, row, 0);
					} else if (evt.getActionCommand() == getEnableBbmItem()
							.getActionCommand()) {
						for (int row : getTable().getSelectedRows())
							getTable().setValueAt(true, row, 3);
					} else if (evt.getActionCommand() == getDisableBbmItem()
							.getActionCommand()) {
						for (int row : getTable().getSelectedRows())
							getTable().setValueAt(false, row, 3);
					} else {
						// Every config whose name equals the command is written to column 2 of
						// each selected row; if several share the name, the last one reached in
						// the map's iteration stays.
						for (int row : getTable().getSelectedRows()) {
							for (List<DmmConfig> list : configs.values())
								for (DmmConfig c : list)
									if (c.name.equals(evt.getActionCommand())) {
										getTable().setValueAt(c, row, 2);
									}
						}
					}
				}
			};
		}
		return menuListener;
	}

	private JMenu getConfigMenu() {
		if (configMenu == null) {
			configMenu = new JMenu("Configure selected...");
			configMenu.setMnemonic('c');
		}
		return configMenu;
	}

	/**
	 * Fills the submenu with configs available to every selected row: the first row's set is
	 * copied, and each later row's set narrows it via retainAll. With no selection or an empty
	 * intersection, one disabled placeholder is shown. Items carry the config name as text, which
	 * the menu listener uses to find the config.
	 */
	private void populateConfigMenu() {
		getConfigMenu().removeAll();
		Collection<DmmConfig> combined = new ArrayList<DmmConfig>();
		boolean first = true;
		for (int row : getTable().getSelectedRows()) {
			Multiwire ch = (Multiwire) getRows().get(row).get(1);
			Collection<DmmConfig> cfgs = configsForChannel(ch);
			if (cfgs == null)
				continue;
			if (first) {
				combined.addAll(cfgs);
				first = false;
			} else {
				combined.retainAll(cfgs);
			}
		}
		if (combined.size() == 0) {
			JMenuItem item = new JMenuItem(
					"No configs are available all selected channels");
			item.setEnabled(false);
			item.addActionListener(getMenuListener());
			getConfigMenu().add(item);
		} else {
			for (DmmConfig c : combined) {
				JMenuItem item = new JMenuItem(c.name);
				item.addActionListener(getMenuListener());
				getConfigMenu().add(item);
			}
		}
	}

	/**
	 * Returns the first config with that name across all lists, or null.
	 */
	private DmmConfig configByName(String name) {
		for (List<DmmConfig> list : configs.values())
			for (DmmConfig c : list)
				if (c.name.equals(name)) {
					return c;
				}
		return null;
	}

	/**
	 * Searches only the channels kept by the constructor, so setState reports a channel with no
	 * functions as invalid.
	 */
	private Multiwire channelByName(String name) {
		for (Multiwire ch : channels)
			if (ch.name.equals(name))
				return ch;
		return null;
	}

	/**
	 * Sets the wizard basedon the state previously returned by
	 * getSweepString()
	 * 
	 * @param str
	 *        the state
	 * @throws Exception
	 *         if the string is invalid or references a config or channel that's
	 *         not available.
	 */
	public void setState(String str) throws Exception {
		// Every channel is disabled first, so an empty string leaves nothing enabled; configs and
		// break-before-make flags are kept.
		for (Vector<Object> row : getAllRows())
			row.set(0, new Boolean(false));

		if (str.length() < 1)
			return;

		// split drops trailing empty strings, so "a=b1;" is one step, but an empty step in the
		// middle, as in "a=b1;;c=d1", yields an empty substep and throws.
		String[] steps = str.split(";");
		for (String step : steps) {
			String[] substeps = step.split(",");
			for (int i = 0; i < substeps.length; i++) {
				if (substeps[i].length() < 1)
					throw new Exception("Empty sweep substep");

				String[] channelConfig = substeps[i].split("=");
				if (channelConfig.length != 2)
					throw new Exception("Invalid sweep substep");

				Multiwire ch = channelByName(channelConfig[0]);
				DmmConfig cfg = configByName(channelConfig[1]);
				// Only the last pair of a step gets break-before-make; "a=b1,c=d1;e=f1" gives a
				// false, c true, e true.
				Boolean bbm = (i == substeps.length - 1);

				if (ch == null)
					throw new Exception("Channel " + channelConfig[0]
							+ " is invalid");
				if (cfg == null)
					throw new Exception("Config " + channelConfig[1]
							+ " is invalid");

				// Rows in allRows are updated whether visible or not, and the config is not
				// checked against the configs available for the channel.
				for (Vector<Object> row : getAllRows()) {
					if (row.size() != 4) {
						throw new Exception("Invalid row size");
					} else if (row.get(1).equals(ch)) {
						// All rows were disabled at the start, so an enabled row here means the
						// channel appeared earlier in the same string; on any throw the pairs
						// before it stay applied.
						if ((Boolean) row.get(0))
							throw new Exception("Channel " + channelConfig[0]
									+ " is listed twice");
						row.set(0, new Boolean(true));
						row.set(2, cfg);
						row.set(3, bbm);
					}
				}
			}
		}
	}

	/**
	 * The returned string is a semicolon-separated list of steps, each
	 * containing a comma-separated list of channel=config pairs. A channel
	 * with break before make enabled ends its step.
	 * 
	 * e.g. : a=b1,c=d1;e=f1,g=h1
	 * 
	 * @return the sweep string
	 */
	public String getSweepString() {
		// Walks allRows in master order, not table or input order, appending name=config plus ';'
		// after a break-before-make row and ',' otherwise.
		String str = "";
		for (Vector<Object> c : getAllRows()) {
			if (c.equals(allChannels))
				continue;
			if ((Boolean) c.get(0)) {
				str += ((Multiwire) c.get(1)).name
						+ "="
						+ ((DmmConfig) c.get(2)).name
						+ ((((Boolean) c.get(3)).booleanValue()) ? ";" : ",");
			}
		}
		// The last character appended is always a separator, so this strips it: "a=b1,c=d1;"
		// becomes "a=b1,c=d1". With nothing enabled, str is empty, i is -1 and "" is returned. A
		// final enabled row without break-before-make loses its ',' and so reads back through
		// setState as ending its step.
		int i = Math.max(str.lastIndexOf(";"), str.lastIndexOf(","));
		if (i >= 0)
			return str.substring(0, i);
		return str;
	}

	/**
	 * Creates and shows and instance of this dialog class. Blocks until the
	 * dialog is closed.
	 * 
	 * @param component
	 *            contained by the top-level frame
	 * @param channels
	 *            possible channels
	 * @param configs
	 *            possible configs
	 * @return the sweep string, or null if no valid input was selected.
	 */
	public static String showWizard(Component component,
			Collection<Multiwire> channels, DmmConfig[] configs) {
		return showWizard(component, channels, configs, "");
	}

	/**
	 * Creates and shows and instance of this dialog class. Blocks until the
	 * dialog is closed.
	 * 
	 * @param component
	 *            contained by the top-level frame
	 * @param channels
	 *            possible channels
	 * @param configs
	 *            possible configs
	 * @param current
	 *            the currently selected configuration
	 * @return the sweep string, or null if no valid input was selected.
	 */
	public static String showWizard(Component component,
			Collection<Multiwire> channels, DmmConfig[] configs, String current) {
		// Either input being null returns null before any dialog is built.
		if (channels == null || configs == null)
			return null;

		Frame frame = null;
		if (component instanceof Frame)
			frame = (Frame) component;
		else
			frame = JOptionPane.getFrameForComponent(component);

		SweepWizard wizard = new SweepWizard(frame, channels, configs);

		// validate current String
		try {
			// A failing parse leaves the pairs before the bad one applied.
			wizard.setState(current);
		} catch (Exception e) {
			e.printStackTrace();
			// Any answer other than Yes (0) returns null; on Yes, setState("") disables every row
			// so the partial parse is discarded.
			if (JOptionPane.showConfirmDialog(component,
					"The selected sweep step cannot be parsed: "
							+ e.getMessage() + "\nContinue anyway?",
					"Invalid Sweep Step", JOptionPane.YES_NO_OPTION) != 0)
				return null;
			try {
				wizard.setState("");
			} catch (Exception e1) {
			}
		}

		// Blocks because the dialog is modal, returning once OK or Cancel hides it or the window
		// is closed.
		wizard.setVisible(true);

		InputMode input = wizard.getInputMode();
		// A window closed without OK or Cancel leaves the mode null and returns null, like Cancel.
		if (input != null && input == InputMode.OK)
			return wizard.getSweepString();
		return null;
	}

	public SweepWizard(Frame f, Collection<Multiwire> channels,
			DmmConfig[] configs) {
		super(f, "Sweep Wizard", true);

		// Channels with no functions are dropped, so every row has at least one function to match
		// against the filter.
		this.channels = new ArrayList<Multiwire>();
		for (Multiwire ch : channels)
			if (ch.functions.length > 0)
				this.channels.add(ch);

		// Each non-excluded function and transducer type gets an empty list first, so the lookups
		// below find a list for those keys.
		this.configs = new HashMap<Object, List<DmmConfig>>();
		for (VTEXDmmFunctionEnum e : VTEXDmmFunctionEnum.values())
			if (!Arrays.contains(exclude, e))
				this.configs.put(e, new ArrayList<DmmConfig>());
		for (VTEXDmmTransducerTypeEnum e : VTEXDmmTransducerTypeEnum.values())
			if (!Arrays.contains(exclude, e))
				this.configs.put(e, new ArrayList<DmmConfig>());

		for (DmmConfig c : configs) {
			// Temperature has no key of its own, so temperature configs are filed by their
			// transducer type.
			if (c.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
				this.configs.get(c.transducer).add(c);
			else
				this.configs.get(c.function).add(c);
		}

		// Must follow the field setup above, because building the content pane creates the table
		// and its rows from channels and configs.
		setContentPane(getBackPane());
		setResizable(true);
		pack();
		setLocationRelativeTo(f);
	}

	/**
	 * Channel column editor: it refuses every event and never supplies a component, so the cell
	 * cannot enter editing.
	 */
	private class ReadOnlyEditor implements TableCellEditor {
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			return null;
		}

		public void addCellEditorListener(CellEditorListener l) {
		}

		public void cancelCellEditing() {
		}

		public Object getCellEditorValue() {
			return null;
		}

		public boolean isCellEditable(EventObject anEvent) {
			return false;
		}

		public void removeCellEditorListener(CellEditorListener l) {
		}

		public boolean shouldSelectCell(EventObject anEvent) {
			return false;
		}

		public boolean stopCellEditing() {
			return false;
		}
	}

	/**
	 * Returned to indicate the user's exit method.
	 */
	public static enum InputMode {
		/**
		 * Indicates that the user selected the OK button.
		 */
		OK("OK"),

		/**
		 * Indicates that the user selected the Cancel button.
		 */
		CANCEL("Cancel");

		/**
		 * The label is shown on the dialog's buttons through toString.
		 */
		private InputMode(String str) {
			string = str;
		}

		/**
		 * Overloaded for a descriptive output.
		 */
		public String toString() {
			return string;
		}

		private String string;
	}
}
