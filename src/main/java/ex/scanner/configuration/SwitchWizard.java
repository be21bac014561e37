package ex.scanner.configuration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * A JDialog allowing a construction of a switch step string using JComboBoxes.
 *
 * <p>The SwitchWizard is a JDialog designed for the construction and modification of switch step specifier
 * strings suitable for use in scans and sweeps. It shows a modal JDialog with JComboBox controls and the user
 * has two options -- decide to click ok or cancel. If the user clicks ok, then getInputMode() will return an
 * InputMode.OK otherwise InputMode.CANCEL.
 * </p>
 *
 */
public class SwitchWizard extends JDialog {

  private static final long serialVersionUID = -1;

  /**
   * Different ways to exit this dialog box
   */
  public enum InputMode {
      OK ("OK"),
      CANCEL ("Cancel");

      private String s;

      InputMode(String s) {
        this.s = s;
      }

      public String toString() {
        return s;
      }
  }

  /**
   * If the user clicked the OK button, this will be InputMode.OK. Otherwise CANCEL.
   */
  private InputMode inputMode = null;

  /**
   * All of the Components are added to this single container
   */
  private Container backPane = null;

  /**
   * This Container holds the OK and Cancel buttons
   */
  private JPanel buttonPanel = null;

  /**
   * Container contained by the scroll pane holding all component rows.
   */
  private JPanel rowsPanel = null;

  /**
   * Scroll pane used to scroll when there are too many rows to fit the screen
   */
  private JScrollPane scrollPane = null;

  /**
   * OK button
   */
  private AbstractButton okButton = null;

  /**
   * Cancel button
   */
  private AbstractButton cancelButton = null;

  /**
   * Add button shown if there are no rows.
   */
  private AbstractButton addFirstButton = null;

  /**
   * The choices of channels to be used in the left columns.
   */
  private Object[] left = null;

  /**
   * The choices of channels to be used in the right columns.
   */
  private Object[] right = null;

  /**
   * Each row represented by an instance of Row inner class.
   */
  private List<Row> rows = null;

  /**
   * Separator to be used between a pair of switches. Usually "->" or "=".
   */
  private String separator = "";

  /**
   * Constructor
   *
   * @param frame The frame using this dialog. Used for modality.
   * @param channels Choice of channels. The same list is used for both left and right side.
   */
  public SwitchWizard(Frame frame, Object[] channels) {
    // Both sides receive the same array reference, so left == right holds later; that identity
    // turns on the "->" separator and the connect checkbox in each row.
    this(frame, channels, channels);
  }

  /**
   * Constructor
   *
   * @param frame The frame using this dialog. Used for modality.
   * @param left Choice of channels for the left column of combo boxes
   * @param right Choice of channels for the right column of combo boxes
   */
  public SwitchWizard(Frame frame, Object[] left, Object[] right) {
    super(frame, "Switch Wizard", true);
    this.left = left;
    this.right = right;

    // Sort our channel lists for usability
    Arrays.sort(left, new Scanlist.ChannelComparator());
    Arrays.sort(right, new Scanlist.ChannelComparator());

    // The content pane has to be set before pack() so the dialog gets its size from the initial
    // rows panel.
    setContentPane(getBackPane());
    setResizable(false);
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * After the dialog has been closed, check this to discover if the
   * user clicked OK or Cancel.
   * @return InputMode.OK or InputMode.CANCEL
   */
  public InputMode getInputMode() {
    return inputMode;
  }

  /**
   * Clear up the input mode so we can use this dialog again.
   */
  public void clearInputMode() { inputMode = null; }

  /**
   * Get the rows panel. Will create the instance if necessary.
   * @return rows panel, populated with existing rows.
   */
  public JPanel getRowsPanel() {
    // On first creation the panel is populated from the current rows. While the list is still
    // empty, this shows only the "+" add-first button.
    if (rowsPanel == null) {
      rowsPanel = new JPanel();
      rowsPanel.setLayout(new GridBagLayout());
      rowsPanel.setName("GradientOnlyPanel");
      updateRows();
    }

    return rowsPanel;
  }

  /**
   * Get scroll pane containing rows panel. Create if needed.
   * @return
   */
  private JScrollPane getScrollPane() {
    if (scrollPane == null) {
      scrollPane = new JScrollPane(getRowsPanel());
    }

    return scrollPane;
  }

  /**
   * Get the back pane container. This is the Container for everything.
   * @return
   */
  private Container getBackPane() {
    if (backPane == null) {
      backPane = Box.createVerticalBox();

      backPane.add(getScrollPane());
      backPane.add(new JSeparator());
      backPane.add(getButtonPanel());
    }

    return backPane;
  }

  private List<Row> getRows() {
    if (rows == null) {
      rows = new ArrayList<Row>();
    }
    return rows;
  }

  /**
   * Redraw all visible rows.
   */
  private void updateRows() {
    // The panel is rebuilt from scratch on every change, so the grid row index always matches the
    // row's position in the list.
    getRowsPanel().removeAll();

    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(0, 4, 0, 4);

    c.weightx = 0.00;
    c.weighty = 0.00;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.fill = c.BOTH;

    Row lastRow = null;

    // Add Rows and only make their wait checkboxes visible only if they aren't last
    // Also remember the last row for after the loop
    for (Row row : getRows()) {
      getRowsPanel().add(row.getPanel(), c);

      c.gridy++;
      // Every row is made visible first and only the final one is hidden afterward. This way a row
      // that used to be last gets its checkbox back after a new row is added below it.
      row.getWaitCheck().setVisible(true);
      lastRow = row;
    }

    // Make last row's wait checkbox invisible
    if (lastRow != null) {
      // After the last row nothing follows to wait for, so its wait flag is hidden. getString
      // never reads that flag for the last row either.
      lastRow.getWaitCheck().setVisible(false);
    }

    // Make scrollbar available for more than 5 rows
    getScrollPane().setPreferredSize(getRows().size() > 5 ? new Dimension(450, 400) : null);

    // If there are no rows, make the "Add" button available
    if (getRows().isEmpty()) {
      getRowsPanel().add(getAddFirstButton(), c);
    }

    // The dialog is not resizable, so pack() is the only way it grows or shrinks when rows are
    // added or removed.
    pack();
  }

  /**
   * Get first-add button. For adding a row when there are none.
   * @return
   */
  public AbstractButton getAddFirstButton() {
    if (addFirstButton == null) {
      addFirstButton = new JButton("+");
      addFirstButton.setFont(new Font("Arial", Font.BOLD, 20));
      addFirstButton.setPreferredSize(new Dimension(50, 22));
      addFirstButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // This button exists only when the list is empty, so adding at the end puts the new row
          // at index 0.
          getRows().add(new Row());
          updateRows();
        }
      });
    }

    return addFirstButton;
  }

  /**
   * Draw the button panel. Create first if necessary.
   * @return
   */
  private JPanel getButtonPanel() {
    if (buttonPanel == null) {
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(getOkButton());
      buttonPanel.add(getCancelButton());
      buttonPanel.setName("GradientOnlyPanel");
    }

    return buttonPanel;
  }

  /**
   * Create OK button. Also creates ActionListener.
   * @return
   */
  private AbstractButton getOkButton() {
    if (okButton == null) {
      okButton = new JButton(InputMode.OK.toString());
      okButton.setName("GreenButton");
      okButton.setPreferredSize(new Dimension(100, 20));

      okButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          inputMode = InputMode.OK;
          setVisible(false);
        }
      });
    }

    return okButton;
  }

  /**
   * Create Cancel button. Also creates ActionListener.
   * @return
   */
  private AbstractButton getCancelButton() {
    if (cancelButton == null) {
      cancelButton = new JButton(InputMode.CANCEL.toString());
      cancelButton.setName("RedButton");
      cancelButton.setPreferredSize(new Dimension(100, 20));

      cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          inputMode = InputMode.CANCEL;
          setVisible(false);
        }
      });
    }

    return cancelButton;
  }

  /**
   * Return separator string to be used. Non-empty string.
   * Automatically selects "->" or "="
   * if none has been selected. Based on whether left and right sides
   * have the same switch list or not.
   *
   * @return
   */
  public String getSeparator() {
    // The comparison is by reference, so an equal but separate empty string would not trigger the
    // default. The field starts as the literal "", which does trigger it.
    if (separator == null || separator == "") {
      // The check is identity, not equal contents. Two distinct arrays with the same channels
      // still get "=".
      separator = (left == right ? "->" : "=");
    }

    return separator;
  }

  /**
   * Initialize the wizard dialog with string state. Clears any existing rows.
   * @param state
   * @throws Exception
   */
  public void setState(String state) throws Exception {
    getRows().clear();

    // An empty state still starts the dialog with one blank row instead of a lone "+" button.
    if (state.isEmpty()) {
      getRows().add(new Row());
    } else {
      Row lastRow = null;
      // The format is stages separated by ";" and connections within a stage separated by ",". A
      // "~" prefix marks a disconnect. For example, "A->B,~C->D;E->F" gives three rows, and the
      // rows for C->D and E->F have wait selected.
      for (String stageString : state.split(";")) {
        for (String connectionString : stageString.split(",")) {
          boolean connect = true;

          if (connectionString.startsWith("~")) {
            connect = false;
            connectionString = connectionString.substring(1);
          }

          if (connectionString.length() < 1) { throw new Exception("SwitchWizard: Invalid initial state"); }

          // Parsing splits on the separator getString() writes: "->", or "=" when left and right
          // are different arrays.
          String[] spl = connectionString.split(getSeparator());

          if (spl.length != 2) { throw new Exception("SwitchWizard: Invalid initial state"); }
          // contains() uses equals, so a channel string only matches if the array elements are
          // equal Strings. A non-String element never matches.
          if (Arrays.asList(left).contains(spl[0]) == false) { throw new Exception("SwitchWizard: Channel " + spl[0] + " is invalid"); }
          if (Arrays.asList(right).contains(spl[1]) == false) { throw new Exception("SwitchWizard: Channel " + spl[1] + " is invalid"); }

          Row r = new Row();
          // The selection is applied before the row's panel is built. The combo box is created
          // lazily on this call with the full channel list.
          r.getChannelA().setSelectedItem(spl[0]);
          r.getChannelB().setSelectedItem(spl[1]);
          r.getConnectCheck().setSelected(connect);
          getRows().add(r);
          lastRow = r;

          // Unselect its wait checkbox; only the last row of a stage waits
          lastRow.getWaitCheck().setSelected(false);
        }

        // Last row in this stageString: check its wait box
        if (lastRow != null) {
          lastRow.getWaitCheck().setSelected(true);
        }
      }
    }

    updateRows();
  }

  /**
   * Return switch step string.
   * @return
   */
  public String getString() {
    String ans = "";
    String sep = "";
    for (Row r : getRows()) {
      // The separator placed before each row comes from the wait flag of the row before it. The
      // first row has none, and the last row's wait flag is never used.
      ans += sep + r.getString();
      sep = (r.getWaitCheck().isSelected() ? ";" : ",");
    }
    return ans;
  }

  public static String showWizard(Component parent, Object[] channels, String state) {
    return showWizard(parent, channels, channels, state);
  }

  public static String showWizard(Component parent, Object[] left, Object[] right, String state) {
    String ans = null;

    Frame frame = null;
    // A modal JDialog needs an owning Frame. For any other component, the frame that encloses it
    // is looked up.
    if (parent instanceof Frame) {
      frame = (Frame)parent;
    } else {
      frame = JOptionPane.getFrameForComponent(parent);
    }

    SwitchWizard sw = new SwitchWizard(frame, left, right);

    try {
      sw.setState(state);
    } catch (Exception e) {
      // Answering No returns null, the same as Cancel, so the caller keeps its original step
      // unchanged.
      if (JOptionPane.showConfirmDialog(parent, "The selected sweep step cannot be parsed.\n" +
                                                "Would you like to delete it and continue to the wizard?",
                                                "Invalid Sweep Step",
                                                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        try {
          // An empty state never reaches the code that throws, so this catch is not expected to
          // run.
          sw.setState("");
        } catch (Exception e1) {}
      } else {
        return null;
      }
    }

    // The dialog is modal, so this call blocks until OK or Cancel hides it.
    sw.setVisible(true);
    InputMode im = sw.getInputMode();

    // Closing with the window control leaves inputMode null, which counts as cancel and yields
    // null.
    if (im != null && im == InputMode.OK && left != null && right != null) {
      ans = sw.getString();
    }
    sw.dispose();

    return ans;
  }

  /**
   * Inner class to represent a row showing all of the comboboxes, buttons and checkboxes.
   * It provides the panel showing the row.
   */
  private class Row {

    private JComboBox channelA = null;
    private JComboBox channelB = null;
    private JPanel panel = null;
    private JCheckBox connectCheck = null;
    private JCheckBox waitCheck = null;

    private AbstractButton add = null;
    private AbstractButton remove = null;

    public Row() {

    }

    private JPanel getPanel() {
      if (panel == null) {
        panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.00;
        c.weighty = 0.00;
        c.gridwidth = 1;
        c.gridheight = 2;
        c.fill = c.BOTH;
        c.insets = new Insets(4, 4, 4, 4);

        // Handle the connect-checkbox if left and right have the same channel set
        if (left == right) {
          c.weightx = 1.0;
          panel.add(getConnectCheck(), c);
          c.gridx++;
        }

        c.fill = GridBagConstraints.NONE;
        panel.add(getChannelA(), c);

        c.gridx++;
        c.weightx = 0.00;
        panel.add(new JLabel(" " + getSeparator() + " "), c);

        c.gridx++;
        c.weightx = 1;
        panel.add(getChannelB(), c);

        c.fill = c.BOTH;
        c.gridheight = 1;
        c.gridy = 0;
        c.gridx++;
        panel.add(getAdd(), c);

        c.gridy++;
        panel.add(getRemove(), c);

        // Hide or show the wait option at runtime

        c.anchor = GridBagConstraints.CENTER;
        // The shared Insets object is changed here, but it belongs only to this row's constraints,
        // so other rows are unaffected.
        c.insets.top = 0;
        c.insets.bottom = 0;
        // The wait checkbox spans three columns starting at column 1, placed under the channel A,
        // separator and channel B cells.
        c.gridwidth = 3;
        c.gridx = 1;
        c.gridy++;
        panel.add(getWaitCheck(), c);
      }

      return panel;
    }

    private void addAfter() {
      // The new row goes directly below this one. For example, pressing "+" on row 2 of 4 inserts
      // a new row at index 2.
      int iThis = getRows().indexOf(this);
      getRows().add(iThis + 1, new Row());
      updateRows();
    }

    public AbstractButton getAdd() {
      if (add == null) {
        add = new JButton("+");
        add.setFont(new Font("Arial", Font.BOLD, 20));
        add.setPreferredSize(new Dimension(50, 22));
        add.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            addAfter();
          }
        });
      }

      return add;
    }

    private void removeThis() {
      getRows().remove(this);
      // Removing the last remaining row makes updateRows show the add-first button.
      updateRows();
    }

    public AbstractButton getRemove() {
      if (remove == null) {
         remove = new JButton("-");
         remove.setFont(new Font("Arial", Font.BOLD, 20));
         remove.setPreferredSize(new Dimension(50, 22));
         remove.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
             removeThis();
           }
         });
      }

      return remove;
    }

    public JComboBox getChannelA() {
      if (channelA == null) {
        channelA = new JComboBox(left);
      }
      return channelA;
    }

    public JComboBox getChannelB() {
      if (channelB == null) {
        channelB = new JComboBox(right);
      }
      return channelB;
    }

    public JCheckBox getConnectCheck() {
      if (connectCheck == null) {
        connectCheck = new JCheckBox();
        connectCheck.setName("ConnectSlider");
        connectCheck.setSelected(true);
      }
      return connectCheck;
    }

    public JCheckBox getWaitCheck() {
      if (waitCheck == null) {
        waitCheck = new JCheckBox("Wait before next");
        waitCheck.setSelected(false);
      }
      return waitCheck;
    }

    public String getString() {
      // getSelectedItem() is non-null only while the channel array is not empty. An empty channel
      // list would cause an NPE here.
      return (getConnectCheck().isSelected() ? "" : "~") +
          getChannelA().getSelectedItem().toString() +
                                getSeparator() +
          getChannelB().getSelectedItem().toString();
    }
  }
}
