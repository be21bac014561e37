package ex;

/**
 * A tab of a soft front panel: started once connected, told when it is shown or hidden and when
 * its slots are locked, stopped on disconnect and closed when the tabs are rebuilt.
 */
public interface SfpPanel {
	void start();
	boolean isStarted();
	void stop();
	void close();
	/**
	 * DefaultSfp sends visible only between start and stop.
	 */
	void visible(boolean flag);
	void locked(boolean flag);
}
