/*
 * Provides the configuration tab's button block with Lock, Reset, Load and Save, and runs each
 * operation on a SwingWorker so the event thread stays free. Lock, unlock and reset follow the
 * same path: disable the buttons, start progress on parent.sfpCalls, loop over every slot from
 * sfpCalls in doInBackground, then report the result in done, finish progress and re-enable. The
 * lock button holds one of two Action objects and swaps them after each successful run, so its
 * label and behaviour track the lock state. Load and save share a single file chooser and hand the
 * chosen file to parent.getState().
 */
package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.platform.Errors;
import ex.platform.PlatformCore;
import ex.switchx.configuration.ConfigurationException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * The panel that contains the configuration tab buttons.
 * The buttons change actions based on the lock state.
 */
public class
    SystemButtonPanel extends JPanel {

  public static final long serialVersionUID = -1L;

  /**
   * A single Dimension instance is shared as the preferred size of all four buttons.
   */
  private static final Dimension buttonSize = new Dimension(60, 20);

  private JButton   lockButton = null;
  private JButton resetButton = null;
  private JButton  saveButton = null;
  private JButton  loadButton = null;

  private Action  lockAction = null;
  private Action  unLockAction = null;
  private Action resetAction = null;

  /**
   * The owning ConfigPanel supplies sfpCalls for the client, slots, chassis, status and progress,
   * and also provides getState() and doReset().
   */
  private ConfigPanel parent = null;

  /**
   * Created lazily and reused by both Load and Save, so the chooser keeps the directory from its
   * last use.
   */
  private JFileChooser chooser = null;

  /**
   * gridx is incremented before the first add, so the buttons fill columns 1 and 2 of a two-row
   * grid: Lock over Reset, then Load over Save.
   */
  public SystemButtonPanel(ConfigPanel configPanel) {
    parent = configPanel;

    setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(4, 4, 4, 4);

    c.gridx = 0;
    c.gridy = 0;

    c.gridx++;
    add(getLockButton(), c);

    c.gridy++;
    add(getResetButton(), c);

    c.gridy = 0;
    c.gridx++;
    add(getLoadButton(), c);

    c.gridy++;
    add(getSaveButton(), c);
  }

  /**
   * Only the four buttons change state. The actions call this to block a second click while their
   * worker runs, and call it again in done to re-enable.
   */
  @Override
  public void setEnabled(boolean enable) {
    getLockButton().setEnabled(enable);
    getResetButton().setEnabled(enable);
    getLoadButton().setEnabled(enable);
    getSaveButton().setEnabled(enable);
  }

  private JButton getLockButton() {
    if (lockButton == null) {
      lockButton = new JButton("Lock");
      // setAction replaces the constructor text with the action's name, so the label shows "Lock"
      // or "Unlock" depending on which action is installed.
      lockButton.setAction(getLockAction());
      lockButton.setName("OrangeButton");
      lockButton.setPreferredSize(buttonSize);
    }
    return lockButton;
  }

  private Action getLockAction() {
    if (lockAction == null) {
      lockAction = new AbstractAction("Lock") {
        public static final long serialVersionUID = -1L;
        @Override
        public void actionPerformed(ActionEvent arg0) {
          // These steps run on the event thread before the worker starts, so the buttons are
          // already disabled when the background locking begins.
          SystemButtonPanel.this.setEnabled(false);
          parent.sfpCalls.progressStart();

          new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException {
              Client client = parent.sfpCalls.getConnectedClient();
              // Records the slots locked in this run, so they can be released if another slot
              // turns out to be locked already.
              List<Slot> lockedSlots = new ArrayList<Slot>();

              for (Slot slot : parent.sfpCalls.getSlots()) {
                try {
                  PlatformCore.lock(client, slot.getIndex());
                  lockedSlots.add(slot);
                } catch (Client.RetvalException e) {
                  // The return value is unboxed as an Integer. For the first case the slot is
                  // skipped and is not added to lockedSlots.
                  switch ((Integer) e.getRetval()) {
                    case -1163067352:
                      // Ignore
                      continue;
                    // The loop unlocks every slot locked so far, ignoring failures, and then falls
                    // through into default. The original exception is therefore rethrown, and
                    // get() in done reports it as an ExecutionException.
                    case Errors.SLOT_LOCKED: {
                      // Fail the whole thing
                      for (Slot locked : lockedSlots) {
                        try {
                          PlatformCore.unlock(client, locked.getIndex());
                        } catch (Client.RetvalException ex) {
                          // Ignore on the way out
                        }
                      }
                    }
                    default:
                      // Re-throw
                      throw e;
                  }
                }
              }
              return null;
            }
            @Override
            public void done() {
              // This runs on the event thread. get() rethrows any worker failure, so the subpanels
              // are notified and the action is swapped to Unlock only when every slot was locked
              // or skipped. Progress is finished and the buttons re-enabled after either caught
              // outcome.
              try {
                get();
                parent.sfpCalls.notifySubPanelsLocked(true);
                getLockButton().setAction(getUnLockAction());
              } catch (InterruptedException e) {
                // nop
              } catch (ExecutionException e) {
                parent.sfpCalls.statusWarning("Failed to lock DMM: " + PlatformCore.getMessage(e));
              }
              parent.sfpCalls.progressFinish();
              SystemButtonPanel.this.setEnabled(true);
            }
          }.execute();
        }
      };
    }
    return lockAction;
  }

  private Action getUnLockAction() {
    if (unLockAction == null) {
      unLockAction = new AbstractAction("Unlock") {
        public static final long serialVersionUID = -1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          SystemButtonPanel.this.setEnabled(false);
          parent.sfpCalls.progressStart();

          new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException {
              Client client = parent.sfpCalls.getConnectedClient();
              for (Slot slot : parent.sfpCalls.getSlots()) {
                PlatformCore.unlock(client, slot.getIndex());
              }
              return null;
            }

            @Override
            public void done() {
              try {
                get();
                parent.sfpCalls.notifySubPanelsLocked(false);
                // Swapping back to the Lock action relabels the button and routes the next click
                // to the locking path.
                getLockButton().setAction(getLockAction());
              } catch (InterruptedException e) {
                // nop
              } catch (ExecutionException e) {
                parent.sfpCalls.statusWarning("Failed to unlock DMM: " + PlatformCore.getMessage(e));
              }
              parent.sfpCalls.progressFinish();
              SystemButtonPanel.this.setEnabled(true);
            }
          }.execute();
        }
      };
    }
    return unLockAction;
  }

  private JButton getResetButton() {
    if (resetButton == null) {
      resetButton = new JButton("Reset");
      resetButton.setAction(getResetAction());
      resetButton.setName("OrangeButton");
      resetButton.setPreferredSize(buttonSize);
    }
    return resetButton;
  }

  private Action getResetAction() {
    if (resetAction == null) {
      resetAction = new AbstractAction("Reset") {
        public static final long serialVersionUID = -1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          SystemButtonPanel.this.setEnabled(false);
          // Reset also disables the whole ConfigPanel, not just these buttons, for as long as the
          // worker runs.
          parent.setEnabled(false);
          parent.sfpCalls.progressStart();

          new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException, ConfigurationException {
              Client client = parent.sfpCalls.getConnectedClient();
              for (Slot slot : parent.sfpCalls.getSlots()) {
                PlatformCore.reset(client, slot.getIndex(), parent.sfpCalls.getChassis());
              }
              // parent.doReset runs only after every slot reset succeeds, and it runs on the
              // worker thread, not the event thread. The lock state and the button's action are
              // left unchanged.
              parent.doReset();
              return null;
            }

            @Override
            public void done() {
              try {
                get();
              } catch (InterruptedException e) {
                // nop
              } catch (ExecutionException e) {
                parent.sfpCalls.statusWarning("Failed to reset: " + PlatformCore.getMessage(e));
              }
              parent.sfpCalls.progressFinish();
              SystemButtonPanel.this.setEnabled(true);
              parent.setEnabled(true);
            }
          }.execute();
        }
      };
    }
    return resetAction;
  }

  public JFileChooser getChooser() {
    if (chooser == null) {
      chooser = new JFileChooser();
    }

    return chooser;
  }

  private JButton getLoadButton() {
    if (loadButton == null) {
      loadButton = new JButton("Load");
      loadButton.setName("OrangeButton");
      loadButton.setPreferredSize(buttonSize);
      loadButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Nothing happens unless the user approves a file. Unlike lock and reset, the buttons
          // stay enabled and no progress is shown while loading.
          if (getChooser().showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) { return; }

          new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
              // The selected file is read back from the shared chooser inside the worker, after
              // the dialog has closed.
              parent.getState().load(getChooser().getSelectedFile());
              return null;
            }
            @Override
            protected void done() {
              try {
                get();
              } catch (InterruptedException e) {
                parent.sfpCalls.statusWarning("Interrupted loading state: " + e.getMessage());
                e.printStackTrace();
              } catch (ExecutionException e) {
                // Failures are shown as a status warning and their stack trace is printed. A
                // successful load reports nothing.
                parent.sfpCalls.statusWarning("Error loading state: " + PlatformCore.getMessage(e));
                e.printStackTrace();
              }
            }
          }.execute();
        }
      });
    }
    return loadButton;
  }

  private JButton getSaveButton() {
    if (saveButton == null) {
      saveButton = new JButton("Save");
      saveButton.setName("OrangeButton");
      saveButton.setPreferredSize(buttonSize);
      saveButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (getChooser().showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) { return; }

          new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
              // Writes the parent's current state to the chosen file off the event thread. Errors
              // are reported in the same way as for Load.
              parent.getState().write(getChooser().getSelectedFile());
              return null;
            }
            @Override
            protected void done() {
              try {
                get();
              } catch (InterruptedException e) {
                parent.sfpCalls.statusWarning("Interrupted saving state: " + e.getMessage());
                e.printStackTrace();
              } catch (ExecutionException e) {
                parent.sfpCalls.statusWarning("Error saving state: " + PlatformCore.getMessage(e));
                e.printStackTrace();
              }
            }
          }.execute();
        }
      });
    }
    return saveButton;
  }
}
