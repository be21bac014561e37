package ex.switchx.configuration;

/**
 * A relay of a card's definition file: its bit in the card's relay words and the two nodes it
 * joins. An inverted (normally closed) relay is closed while its bit is clear.
 */
public class Relay {
	/**
	 * Non-negative and unique per card. It lives in word bit / 32 at position bit % 32.
	 */
	public final int bit;
	public final String from;
	public final String to;
	public final boolean inverted;

	public Relay(int bit, String from, String to, boolean inverted) {
		this.bit = bit;
		this.from = from;
		this.to = to;
		this.inverted = inverted;
	}
}
