package ex.util;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * A thread that polls the device over its own connection: each cycle calls start, startWait,
 * finishWait and getUpdate on this thread, then runUpdate on the Swing thread, until stopMonitor().
 * An interrupt only cuts a wait short; an IOException is shown as a warning and the cycle starts
 * again after a pause. The caller starts the thread.
 */
public class MonitorThread extends Thread {
	private static final long ERROR_PAUSE_MSEC = 1000;

	private final Sfp sfp;
	private final MonitorCalls calls;
	private final Client client = new Client();
	private volatile boolean running = true;

	/**
	 * The calls a monitor makes each cycle; index is the slot of the soft front panel.
	 */
	public interface MonitorCalls {
		void start(Client client, int index) throws IOException;
		void startWait(Client client, int index) throws IOException;
		void finishWait(Client client, int index) throws IOException, InterruptedException;
		void getUpdate(Client client, int index) throws IOException;
		void runUpdate();
	}

	public MonitorThread(Sfp sfp, MonitorCalls calls) throws IOException {
		super("Monitor");
		this.sfp = sfp;
		this.calls = calls;
		// Daemon, so a monitor that is still polling does not keep the program from exiting.
		setDaemon(true);
		// The monitor uses its own copy of the panel's connection, so its requests and replies
		// stay apart from the panel's.
		sfp.dupConnectedClient(client);
	}

	/** Ends the loop after the current cycle; a wait in progress is cut short. */
	public void stopMonitor() {
		running = false;
		// running is cleared before the interrupt, so the loop sees the stop as soon as the wait
		// is cut short.
		interrupt();
	}

	@Override
	public void run() {
		// The slot is read once, and every call in every cycle uses it.
		int index = sfp.getSlot();
		try {
			while (running) {
				try {
					calls.start(client, index);
					calls.startWait(client, index);
					try {
						calls.finishWait(client, index);
					} catch (InterruptedException e) {
						// woken early: go on with the update
					}
					// A stop during the wait skips the update, so nothing reaches the Swing thread
					// after stopMonitor.
					if (!running)
						break;
					calls.getUpdate(client, index);
					runUpdate();
				} catch (IOException | RuntimeException e) {
					// A failure caused by stopping, such as a wait that was cut short, ends the
					// loop without a warning.
					if (!running)
						break;
					sfp.statusWarning("Monitor: " + PlatformCore.getMessage(e));
					try {
						// The pause keeps a lasting error from repeating the request and the
						// warning without a break.
						Thread.sleep(ERROR_PAUSE_MSEC);
					} catch (InterruptedException ie) {
						// woken early
					}
				}
			}
		} finally {
			// The duplicate connection is closed however the loop ends, including on an Error.
			client.close();
		}
	}

	/**
	 * Runs runUpdate on the Swing thread and waits for it to finish; an interrupt meanwhile is kept
	 * for the next wait rather than leaving the update running beside the next cycle.
	 */
	private void runUpdate() {
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				calls.runUpdate();
			}
		}, null);
		// invokeLater followed by get is used rather than invokeAndWait, so an interrupt can be
		// recorded while the update runs.
		SwingUtilities.invokeLater(task);
		boolean woken = false;
		try {
			while (true) {
				try {
					task.get();
					break;
				} catch (InterruptedException e) {
					// Keep waiting. Returning now would let the next cycle start while the update
					// is still running.
					woken = true;
				}
			}
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// A RuntimeException from runUpdate is rethrown as it is, so run reports it as a
			// warning. Errors and checked causes are wrapped so they are reported the same way.
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new RuntimeException(cause);
		} finally {
			// The interrupt is raised again only after the update has finished, so a stopMonitor
			// during the update still cuts the next wait short.
			if (woken)
				interrupt();
		}
	}
}
