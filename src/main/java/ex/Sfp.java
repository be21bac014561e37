package ex;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

/**
 * What a soft front panel offers the panels it holds: its connection, its slots, its window and
 * its status line.
 */
public interface Sfp {
	int getSlot();
	int getChassis();
	void dupConnectedClient(Client client) throws IOException;
	Client getConnectedClient() throws IOException;
	String getDeviceFamily();
	/**
	 * In DefaultSfp, getHeight and getWidth come from JPanel, and getTitle and getVersion are left
	 * to subclasses.
	 */
	int getHeight();
	Collection<Slot> getSlots();
	/**
	 * initStandalone titles the window with getTitle().
	 */
	String getTitle();
	String getVersion();
	Component getVisibleTab();
	int getWidth();
	boolean inProgress();
	boolean isApplication();
	boolean isDebug();
	void onConnect(Runnable runnable);
	void onDisconnect(Runnable runnable);
	void progressFinish();
	void progressStart();
	void setTitle(String title);
	void setVisibleTab(Component tab);
	void showDocument(URL address);
	void statusInfo(String msg);
	void statusWarning(String msg);
}
