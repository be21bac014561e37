package ex;

import ex.platform.PlatformCore;
import ex.spec.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The window of a soft front panel: its tabs over a status line and a progress bar, its connection
 * to the chassis and the slots found there. A subclass names its fixed tabs, its default tab and how
 * a slot is identified; {@link #initStandalone} opens it as a program.
 */
public abstract class DefaultSfp extends JPanel implements Sfp {
	private static final long serialVersionUID = -1L;

	private static final int DEFAULT_PORT = 5025;

	/**
	 * How the slots are found once connected. MULTIPLE queries every slot.
	 */
	public enum DiscoveryType {
		MULTIPLE;
	}

	protected Client baseClient = null;

	private final DiscoveryType discoveryType;
	private List<Slot> slots = null;
	private String host = null;
	private int port = DEFAULT_PORT;
	/**
	 * Tabs are told they are shown only while this is true.
	 */
	private boolean started = false;
	/**
	 * The tab last sent visible(true); null when none is.
	 */
	private Component shownTab = null;
	/**
	 * Atomic because progressStart and progressFinish may be called from any thread.
	 */
	private final AtomicInteger progressCount = new AtomicInteger();
	/**
	 * Each list is guarded by its own monitor and copied before its runnables run.
	 */
	private final List<Runnable> connectRunnables = new ArrayList<Runnable>();
	private final List<Runnable> disconnectRunnables = new ArrayList<Runnable>();

	private JTabbedPane tabbedPane = null;
	private JLabel statusLabel = null;
	private JProgressBar progressBar = null;

	protected DefaultSfp(DiscoveryType type) {
		this.discoveryType = type;
		setLayout(new BorderLayout());
		add(getTabbedPane(), BorderLayout.CENTER);

		JPanel statusPanel = new JPanel(new BorderLayout(4, 0));
		statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		statusPanel.add(getStatusLabel(), BorderLayout.CENTER);
		statusPanel.add(getProgressBar(), BorderLayout.EAST);
		add(statusPanel, BorderLayout.SOUTH);
	}

	/**
	 * Opens the panel as a program: a window titled {@link #getTitle()}, connected to the chassis
	 * at args[0] ("host" or "host:port", port 5025 by default), its slots discovered and its tabs
	 * started. A failed connection is shown on the status line and the window still opens. Closing
	 * the window stops the panel, closes the connection and exits.
	 */
	public static void initStandalone(final DefaultSfp sfp, String[] args) {
		UIManager.put("Button.margin", new Insets(2, 2, 2, 2));
		String host = null;
		int port = DEFAULT_PORT;
		if (args != null && args.length > 0 && !args[0].isEmpty()) {
			host = args[0];
			int colon = host.indexOf(':');
			// Only a single colon splits off a port. A host with several colons is kept whole with
			// the default port.
			if (colon >= 0 && colon == host.lastIndexOf(':')) {
				try {
					port = Integer.parseInt(host.substring(colon + 1));
				} catch (NumberFormatException e) {
					// A port that is not a number clears the host, so usage is printed.
					host = null;
				}
				if (host != null)
					host = host.substring(0, colon);
			}
		}
		// Also covers an empty host, as in ":5025".
		if (host == null || host.isEmpty()) {
			System.err.println("usage: " + sfp.getClass().getName() + " host[:port]   (port " + DEFAULT_PORT + " by default)");
			return;
		}

		// A one-element array, so the frame made in the first Swing step can be reached by the
		// listener and by the second step.
		final JFrame[] frame = new JFrame[1];
		onSwing(new Runnable() {
			@Override
			public void run() {
				frame[0] = new JFrame(sfp.getTitle());
				// Closing is left to the listener, so the order is: stop the tabs, run the
				// disconnect runnables and close the connection, dispose, exit.
				frame[0].setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				frame[0].setContentPane(sfp);
				// The fixed tabs are in place before connecting; start() adds again only those
				// missing.
				sfp.addFixedTabs();
				frame[0].addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						sfp.stop();
						sfp.disconnect();
						frame[0].dispose();
						System.exit(0);
					}
				});
			}
		});

		boolean connected = false;
		try {
			// Connecting and discovery run on the calling thread, between the two Swing steps.
			sfp.connect(host, port);
			connected = true;
		} catch (IOException e) {
			sfp.statusWarning("Failed to connect to " + host + ":" + port + ": " + PlatformCore.getMessage(e));
		}

		final boolean start = connected;
		onSwing(new Runnable() {
			@Override
			public void run() {
				// Tabs are started only after a successful connection; otherwise the window opens
				// showing the warning.
				if (start)
					sfp.start();
				frame[0].pack();
				Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				Dimension size = frame[0].getSize();
				// The packed size is clipped to the usable screen: a 1600x1200 window on a
				// 1920x1040 area becomes 1600x1040.
				frame[0].setSize(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
				frame[0].setLocationRelativeTo(null);
				frame[0].setVisible(true);
			}
		});
	}

	/** Runs r on the Swing thread and waits for it. */
	private static void onSwing(Runnable r) {
		// invokeAndWait throws an Error when called on the Swing thread, so r runs directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			// The interrupt flag is restored; r may not have run.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// An exception from r is rethrown in the caller, unwrapped when unchecked and wrapped
			// otherwise.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}

	/** Runs r on the Swing thread, now when called there, later otherwise. */
	private static void onSwingLater(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Connects the base client to the chassis and discovers its slots; the connect runnables then
	 * run.
	 */
	private void connect(String host, int port) throws IOException {
		Client client = new Client();
		client.connect(host, port);
		// host and port are kept only after the socket connects; dupConnectedClient opens further
		// connections with them.
		this.host = host;
		this.port = port;
		// Set before discovery and the runnables, so getConnectedClient works inside a connect
		// runnable.
		baseClient = client;
		if (discoveryType == DiscoveryType.MULTIPLE)
			slots = discover(client);
		List<Runnable> runnables;
		synchronized (connectRunnables) {
			// Copied under the lock and run outside it, so a runnable may call onConnect without a
			// ConcurrentModificationException.
			runnables = new ArrayList<Runnable>(connectRunnables);
		}
		for (Runnable r : runnables)
			r.run();
	}

	/** Runs the disconnect runnables and closes the base client. */
	private void disconnect() {
		List<Runnable> runnables;
		synchronized (disconnectRunnables) {
			runnables = new ArrayList<Runnable>(disconnectRunnables);
		}
		for (Runnable r : runnables)
			r.run();
		// Closed only after the runnables, which may still use the connection.
		if (baseClient != null)
			baseClient.close();
	}

	/**
	 * Asks every slot from 1 to Slot.MAX - 1 what it holds: a slot that answers with an error is
	 * empty; the model of each one found comes from its module information.
	 */
	private List<Slot> discover(Client client) {
		List<Slot> found = new ArrayList<Slot>();
		for (int i = 1; i < Slot.MAX; i++) {
			Slot.Type type;
			try {
				type = query(client, i, Slot.MAX);
			} catch (IOException e) {
				// Any IOException, a RetvalException included, marks the slot empty and skips it.
				continue;
			}
			String model = null;
			try {
				Client.Operation resp = Client.opCreate(Common.Resp.moduleInfo);
				client.opSendRecv(i, new Client.Operation[] { Client.opCreate(Common.Req.moduleInfo) },
						new Client.Operation[] { resp });
				model = (String) resp.getArg(Common.Resp.moduleInfo_modelNumber);
			} catch (IOException e) {
				// no model to show
			}
			// A slot whose module information fails is still listed, with a null model.
			found.add(new Slot(i, type, model));
		}
		return Collections.unmodifiableList(found);
	}

	/**
	 * Tells what module a slot holds; an IOException means the slot is empty.
	 */
	protected abstract Slot.Type query(Client dev, int slot, int slotMax) throws IOException;

	/** The tabs shown whatever the slots hold, in order. */
	protected abstract Component[] getTabs();

	/** The tab selected when the panel starts. */
	protected abstract Component getDefaultTab();

	/** Puts the fixed tabs first, those not yet there. */
	private void addFixedTabs() {
		Component[] tabs = getTabs();
		for (int i = 0; i < tabs.length; i++) {
			if (getTabbedPane().indexOfComponent(tabs[i]) < 0)
				getTabbedPane().insertTab(tabs[i].getName(), null, tabs[i], null, Math.min(i, getTabbedPane().getTabCount()));
		}
	}

	/** Adds a tab titled with the component's name. */
	protected void addTab(Component c) {
		getTabbedPane().addTab(c.getName(), c);
	}

	protected void removeTab(Component c) {
		// Forgets the removed tab, so it is not sent visible(false) on the next switch.
		if (c == shownTab)
			shownTab = null;
		getTabbedPane().remove(c);
	}

	/**
	 * Starts every tab that is an SfpPanel, selects the default tab and tells it that it is shown.
	 */
	public void start() {
		addFixedTabs();
		// Set before any showTab call below, since showTab ignores calls while not started.
		started = true;
		for (Component c : getTabbedPane().getComponents()) {
			if (c instanceof SfpPanel)
				((SfpPanel) c).start();
		}
		Component def = getDefaultTab();
		// Selecting fires the change listener, which shows the tab. The showTab call after covers
		// a selection that did not change.
		if (def != null && getTabbedPane().indexOfComponent(def) >= 0)
			getTabbedPane().setSelectedComponent(def);
		showTab(getTabbedPane().getSelectedComponent());
	}

	/**
	 * Tells the shown tab that it is hidden, then stops every tab that is an SfpPanel.
	 */
	public void stop() {
		// Runs before started is cleared, since showTab does nothing once it is false.
		showTab(null);
		started = false;
		for (Component c : getTabbedPane().getComponents()) {
			if (c instanceof SfpPanel)
				((SfpPanel) c).stop();
		}
	}

	/** Sends visible(false) to the tab shown until now and visible(true) to tab, while started. */
	private void showTab(Component tab) {
		if (!started || tab == shownTab)
			return;
		Component old = shownTab;
		shownTab = tab;
		// The old tab is hidden before the new one is shown.
		if (old instanceof SfpPanel)
			((SfpPanel) old).visible(false);
		if (tab instanceof SfpPanel)
			((SfpPanel) tab).visible(true);
	}

	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					showTab(tabbedPane.getSelectedComponent());
				}
			});
		}
		return tabbedPane;
	}

	private JLabel getStatusLabel() {
		if (statusLabel == null) {
			// A single space keeps the label's height while there is no message.
			statusLabel = new JLabel(" ");
		}
		return statusLabel;
	}

	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setVisible(false);
		}
		return progressBar;
	}

	@Override
	public int getSlot() {
		return -1;
	}

	@Override
	public int getChassis() {
		return -1;
	}

	/** Connects client to the chassis this panel is connected to. */
	@Override
	public void dupConnectedClient(Client client) throws IOException {
		if (host == null)
			throw new IOException("Not connected");
		client.connect(host, port);
	}

	@Override
	public Client getConnectedClient() throws IOException {
		if (baseClient == null)
			throw new IOException("Not connected");
		return baseClient;
	}

	@Override
	public String getDeviceFamily() {
		return Common.DEVICE_FAMILY_EX1200;
	}

	/** The slots found by discovery, in slot order; null before. */
	@Override
	public Collection<Slot> getSlots() {
		return slots;
	}

	@Override
	public Component getVisibleTab() {
		return getTabbedPane().getSelectedComponent();
	}

	@Override
	public void setVisibleTab(Component tab) {
		getTabbedPane().setSelectedComponent(tab);
	}

	@Override
	public boolean inProgress() {
		return progressCount.get() > 0;
	}

	@Override
	public boolean isApplication() {
		return true;
	}

	@Override
	public boolean isDebug() {
		return false;
	}

	/** Runs the runnable once connected: now when already connected, and on each connection. */
	@Override
	public void onConnect(Runnable runnable) {
		synchronized (connectRunnables) {
			connectRunnables.add(runnable);
		}
		// If already connected, the runnable runs now on the caller's thread and is still kept for
		// later connections.
		if (baseClient != null)
			runnable.run();
	}

	/** Runs the runnable when the window closes, before the connection is closed. */
	@Override
	public void onDisconnect(Runnable runnable) {
		synchronized (disconnectRunnables) {
			disconnectRunnables.add(runnable);
		}
	}

	@Override
	public void progressStart() {
		progressCount.incrementAndGet();
		updateProgress();
	}

	@Override
	public void progressFinish() {
		// Each call must follow a progressStart; the bar hides when the count falls back to 0.
		progressCount.decrementAndGet();
		updateProgress();
	}

	private void updateProgress() {
		onSwingLater(new Runnable() {
			@Override
			public void run() {
				// Reads the count when it runs, so updates queued out of order still end on the
				// current state.
				getProgressBar().setVisible(progressCount.get() > 0);
			}
		});
	}

	/** Titles the window holding this panel. */
	@Override
	public void setTitle(String title) {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof Frame)
			((Frame) w).setTitle(title);
	}

	@Override
	public void showDocument(URL address) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(address.toURI());
			else
				statusWarning("Cannot show " + address);
		} catch (Exception e) {
			statusWarning("Cannot show " + address + ": " + e.getMessage());
		}
	}

	@Override
	public void statusInfo(String msg) {
		setStatus(msg, UIManager.getColor("Label.foreground"));
	}

	@Override
	public void statusWarning(String msg) {
		setStatus(msg, Color.RED);
	}

	private void setStatus(final String msg, final Color color) {
		onSwingLater(new Runnable() {
			@Override
			public void run() {
				getStatusLabel().setForeground(color);
				// An empty or null message shows a space. The tooltip takes msg as given, and null
				// removes it.
				getStatusLabel().setText(msg == null || msg.isEmpty() ? " " : msg);
				getStatusLabel().setToolTipText(msg);
			}
		});
	}
}
