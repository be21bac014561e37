package ex.switchx.configuration;

/**
 * A channel (node) of a card's definition file. A configuration channel is internal to the card;
 * a scan configuration channel is a backplane node that scans route measurements through.
 */
public class Channel {
	public final String name;
	/**
	 * Both flags are false when the file leaves out their attribute.
	 */
	public boolean isConfiguration;
	public boolean isScanConfiguration;

	public Channel(String name, boolean isConfiguration, boolean isScanConfiguration) {
		this.name = name;
		this.isConfiguration = isConfiguration;
		this.isScanConfiguration = isScanConfiguration;
	}
}
