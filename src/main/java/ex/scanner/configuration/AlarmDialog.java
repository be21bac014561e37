/*
 * A modal dialog for reading and editing an alarm's start time, repeat period and repeat count on
 * a device. The device is reached through the client and slot supplied by the parent TriggerPanel.
 * show names the settings and calls get, which reads the values in a SwingWorker and fills the
 * AlarmPanel. OK copies the field texts, then set parses them and doSet writes them in the
 * background, hiding the dialog on success. While a request runs the controls are disabled, and
 * each done handler re-enables them and ends the progress indicator.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.lxisync.LxiSyncCore;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.spec.Lxisync;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class AlarmDialog extends javax.swing.JDialog {
  /**
   * Holds the three editable fields and the Now button. The getters create each component once, so
   * the constructor, update and the outer dialog all share the same instances.
   */
  class AlarmPanel extends javax.swing.JPanel {
    private static final long serialVersionUID = -1L;

    private JTextField timeField = null;
    private AbstractButton nowButton = null;

    private JTextField periodField = null;

    private JTextField repeatCountField = null;

    public void update(LxiSyncCore.AlarmSettings settings) {
      // Whole seconds, a dot, then the fraction as nine zero-padded digits of nanoseconds, which
      // is the form set parses back. For example, seconds 12 and fraction 0.25 give
      // "12.250000000". Both casts truncate toward zero.
      getTimeField().setText(
          String.format("%d.%09d", (int) settings.seconds,
              (int) (1e9 * settings.fraction)));

      getPeriodField().setText(Double.toString(settings.period));
      getRepeatCountField().setText(Integer.toString(settings.count));
    }

    private JTextField getTimeField() {
      if (timeField == null) {
        timeField = new JTextField(10);
        timeField
            .setToolTipText("The IEEE1588 time at which the alarm will fire.");
      }
      return timeField;
    }

    private AbstractButton getNowButton() {
      if (nowButton == null) {
        nowButton = new JButton("Now");
        nowButton.setName("GreenButton");
        nowButton
            .setToolTipText("Gets the current IEEE1588 time of the device and places it in the Time field.");
        nowButton.setPreferredSize(new Dimension(50, 20));
        nowButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            // Runs the getSystemTime request off the event thread; resp is the reply operation
            // passed to opSendRecv.
            new SwingWorker<Void, Void>() {
              private Client.Operation resp = Client
                  .opCreate(Lxisync.Resp.getSystemTime);

              @Override
              protected Void doInBackground() throws Exception {
                parent.parent.sfpCalls.getConnectedClient().opSendRecv(
                    parent.getLxiSyncSlot(),
                    new Client.Operation[] { Client
                        .opCreate(Lxisync.Req.getSystemTime) },
                    new Client.Operation[] { resp });

                return null;
              }

              @Override
              public void done() {
                try {
                  get();
                  getTimeField().requestFocus();
                  // Reply argument 1 is whole seconds and argument 2 is the fraction. For example,
                  // 100 and 0.5 become "100.500000000", matching the format used by update.
                  getTimeField().setText(
                      String.format("%d.%09d", (Integer) resp.getArg(1),
                          (int) (1e9 * (Double) resp.getArg(2))));
                } catch (InterruptedException e) {
                  parent.parent.sfpCalls
                      .statusWarning("Interrupted getting current system time: "
                          + e.getMessage());
                } catch (ExecutionException e) {
                  parent.parent.sfpCalls
                      .statusWarning("Error getting current system time: "
                          + PlatformCore.getMessage(e));
                }
              }

            }.execute();
          }

        });
      }
      return nowButton;
    }

    private JTextField getPeriodField() {
      if (periodField == null) {
        periodField = new JTextField();
        periodField
            .setToolTipText("The period, in seconds, at which the alarm will repeat.");
      }
      return periodField;
    }

    private JTextField getRepeatCountField() {
      if (repeatCountField == null) {
        repeatCountField = new JTextField();
        repeatCountField
            .setToolTipText("The number of times that the alarm will fire. 0 indicates infinite.");
      }
      return repeatCountField;
    }

    /**
     * Builds three rows. Time has a label, a field and the Now button. The Period and Repeat
     * fields use gridwidth 2 so they span both the field column and the button column. gridwidth
     * is reset to 1 before each row's label.
     */
    public AlarmPanel() {
      setLayout(new GridBagLayout());

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(4, 4, 4, 4);
      constraints.fill = GridBagConstraints.BOTH;

      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      add(new javax.swing.JLabel("Time"), constraints);

      constraints.gridx++;
      add(getTimeField(), constraints);

      constraints.gridx++;
      add(getNowButton(), constraints);

      constraints.gridy++;
      constraints.gridx = 0;
      add(new javax.swing.JLabel("Period"), constraints);

      constraints.gridx++;
      constraints.gridwidth = 2;
      add(getPeriodField(), constraints);

      constraints.gridy++;
      constraints.gridx = 0;
      constraints.gridwidth = 1;
      add(new javax.swing.JLabel("Repeat"), constraints);

      constraints.gridx++;
      constraints.gridwidth = 2;
      add(getRepeatCountField(), constraints);
    }

    /**
     * Does not call super, so only the child controls are toggled.
     */
    @Override
    public void setEnabled(boolean enabled) {
      getTimeField().setEnabled(enabled);
      getNowButton().setEnabled(enabled);
      getPeriodField().setEnabled(enabled);
      getRepeatCountField().setEnabled(enabled);
    }
  }

  public static final long serialVersionUID = -1L;

  private AlarmPanel alarmPanel = null;

  private javax.swing.JPanel buttonPanel = null;

  private java.awt.Container backPane = null;

  private javax.swing.AbstractButton okButton = null;

  private javax.swing.AbstractButton cancelButton = null;

  /**
   * Supplies the connected client via parent.parent.sfpCalls and the target slot via
   * getLxiSyncSlot.
   */
  private TriggerPanel parent = null;

  /**
   * Created lazily with an empty name; show sets the real name before any read or write.
   */
  private LxiSyncCore.AlarmSettings settings = null;

  /**
   * pack runs after the content pane is set so the fixed-size dialog fits its contents.
   */
  public AlarmDialog(Frame owner, TriggerPanel parent) {
    super(owner, "Configure Alarm", true);

    this.parent = parent;
    setContentPane(getBackPane());

    setResizable(false);
    pack();

    getOkButton().requestFocus();
    setLocationRelativeTo(parent);
  }

  /**
   * A vertical box stacks the alarm fields above the OK/Cancel row.
   */
  private java.awt.Container getBackPane() {
    if (backPane == null) {
      backPane = Box.createVerticalBox();

      backPane.add(getAlarmPanel());

      backPane.add(getButtonPanel());
    }
    return backPane;
  }

  private AlarmPanel getAlarmPanel() {
    if (alarmPanel == null) {
      alarmPanel = new AlarmPanel();
    }

    return alarmPanel;
  }

  private javax.swing.JPanel getButtonPanel() {
    if (buttonPanel == null) {
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(getOkButton());
      buttonPanel.add(getCancelButton());
    }

    return buttonPanel;
  }

  /**
   * The name must be set before get, because both the device read and the status messages use it.
   * Because the dialog is modal, setVisible(true) blocks while the dialog is shown, and the fields
   * are filled once the read's done handler runs.
   */
  public void show(final String name) {

    getSettings().setName(name);

    // Make sure we are up to date.
    get();

    setTitle("Configure " + name);
    setVisible(true);
  }

  public LxiSyncCore.AlarmSettings getSettings() {
    if (settings == null) {
      settings = new LxiSyncCore.AlarmSettings("");
    }
    return settings;
  }

  /**
   * Disables the controls and starts the progress indicator, then reads the settings in the
   * background. On success done fills the panel. On failure it warns and hides the dialog. Either
   * way done re-enables the controls and finishes the progress indicator.
   */
  public void get() {
    setEnabled(false);

    parent.parent.sfpCalls.statusInfo("Getting " + getSettings().name
        + " configuration...");

    parent.parent.sfpCalls.progressStart();

    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws Exception {
        getSettings().get(parent.parent.sfpCalls.getConnectedClient(),
            parent.getLxiSyncSlot());
        return null;
      }

      @Override
      public void done() {
        // Inside the worker, get() resolves to SwingWorker.get, not the dialog's get, so it only
        // collects the background result or failure.
        try {
          get();

          getAlarmPanel().update(getSettings());

          parent.parent.sfpCalls.statusInfo("Got " + getSettings().name
              + " configuration.");
        } catch (InterruptedException e) {
          parent.parent.sfpCalls.statusWarning("Interrupted while updating "
              + getSettings().name + " parameters: " + e.getMessage());
          setVisible(false);
        } catch (ExecutionException e) {
          String message = e.getMessage();
          // A device return code wrapped as RetvalException is turned into readable text with
          // Errors.toString. Any other failure keeps the ExecutionException message.
          if (e.getCause() != null
              && e.getCause() instanceof Client.RetvalException) {
            message = Errors.toString((Integer) ((Client.RetvalException) e
                .getCause()).getRetval());
          }

          parent.parent.sfpCalls.statusWarning("Error while updating "
              + getSettings().name + " parameters: " + message);
          e.printStackTrace();
          setVisible(false);
        }
        setEnabled(true);
        parent.parent.sfpCalls.progressFinish();
      }
    }.execute();
  }

  private javax.swing.AbstractButton getOkButton() {
    if (okButton == null) {
      okButton = new javax.swing.JButton("OK");
      okButton.setName("GreenButton");
      okButton.setPreferredSize(new Dimension(100, 20));
      // The field texts are captured on the event thread before the worker starts, so the
      // background code never touches Swing components.
      okButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          final String name = getSettings().name;
          final String time = getAlarmPanel().getTimeField().getText();
          final String period = getAlarmPanel().getPeriodField().getText();
          final String count = getAlarmPanel().getRepeatCountField().getText();
          setEnabled(false);

          new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
              set(name, time, period, count);

              return null;
            }

            @Override
            public void done() {
              // On success the dialog closes. On failure it stays open with the typed values
              // intact so they can be corrected. progressFinish pairs with the progressStart
              // inside set.
              try {
                get();
                parent.parent.sfpCalls.statusInfo("Saved " + name
                    + " configuration.");
                setVisible(false);
              } catch (InterruptedException e) {
                parent.parent.sfpCalls.statusWarning("Interrupted setting "
                    + name + " parameters: " + e.getMessage());
              } catch (ExecutionException e) {
                parent.parent.sfpCalls.statusWarning("Error setting " + name
                    + " parameters: " + PlatformCore.getMessage(e));
              }
              setEnabled(true);

              parent.parent.sfpCalls.progressFinish();
            }
          }.execute();
        }
      });
    }
    return okButton;
  }

  /**
   * Parses the text fields and writes them to the device. Bad input throws an IOException without
   * writing anything.
   */
  public void set(String name, String timeText, String periodText,
      String repeatCountText) throws IOException {

    // The progress indicator is started before parsing, so the OK handler's progressFinish still
    // balances it when the input is rejected.
    parent.parent.sfpCalls.statusInfo("Setting " + name + " configuration...");

    parent.parent.sfpCalls.progressStart();

    double time, timeFrac, period;
    int repeatCount;

    try {
      // The text is split on a literal dot. "12.25" yields two parts, giving time 12 and fraction
      // 0.25. "12" and "12." both yield one part, because split drops trailing empty strings,
      // giving fraction 0. "1.2.3" yields three parts and is rejected.
      String[] timeParts = timeText.split("\\.");
      if (timeParts.length == 1) {
        time = Double.valueOf(timeParts[0]);
        timeFrac = 0;
      } else if (timeParts.length == 2) {
        time = Double.valueOf(timeParts[0]);
        // Prefixing "0." turns the digits after the dot into a fraction, so "250000000" becomes
        // 0.25.
        timeFrac = Double.valueOf("0." + timeParts[1]);
      } else {
        throw new NumberFormatException(String.format("Invalid time: %d, '%s'",
            timeParts.length, timeText));
      }

      period = Double.valueOf(periodText);
      repeatCount = Integer.valueOf(repeatCountText);
    } catch (NumberFormatException e) {
      // Every parse error becomes an IOException, which the OK worker reports through its
      // ExecutionException path.
      throw new IOException("Invalid repeat count, time, or period input: "
              + e.getMessage());
    }

    doSet(name, period, time, timeFrac, repeatCount);
  }

  /**
   * Synchronized on the dialog, so two writes cannot interleave their calls. The alarm is disabled
   * first and re-enabled only after the repeat count, period, seconds and fraction are all
   * written. If any write throws, the remaining calls are skipped and the alarm is left disabled.
   */
  public synchronized void doSet(String name, double period, double time,
      double timeFrac, int repeatCount) throws IOException {
    Client client = parent.parent.sfpCalls.getConnectedClient();
    int slot = parent.getLxiSyncSlot();

    LxiSyncCore.setRouteAlarmEnabled(client, slot, name, false);

    LxiSyncCore.setRouteAlarmRepeatCount(client, slot, name, repeatCount);
    LxiSyncCore.setRouteAlarmPeriod(client, slot, name, period);

    LxiSyncCore.setRouteAlarmTimeSeconds(client, slot, name, time);
    LxiSyncCore.setRouteAlarmTimeFraction(client, slot, name, timeFrac);

    LxiSyncCore.setRouteAlarmEnabled(client, slot, name, true);
  }

  /**
   * Hides the dialog without writing anything. Any edited text stays in the fields until the next
   * show reloads them through get.
   */
  private javax.swing.AbstractButton getCancelButton() {
    if (cancelButton == null) {
      cancelButton = new javax.swing.JButton("Cancel");
      cancelButton.setName("RedButton");
      cancelButton.setPreferredSize(new Dimension(100, 20));
      cancelButton.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          setVisible(false);
        }
      });
    }
    return cancelButton;
  }

  /**
   * Overrides the dialog's setEnabled without calling super, toggling only the panel and the two
   * buttons while the window itself stays enabled.
   */
  @Override
  public void setEnabled(boolean enabled) {
    getAlarmPanel().setEnabled(enabled);
    getOkButton().setEnabled(enabled);
    getCancelButton().setEnabled(enabled);
  }

}
