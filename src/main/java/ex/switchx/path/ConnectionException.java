package ex.switchx.path;

/**
 * A path could not be made or undone: an unknown channel, no relay route, and so on.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried; no cause is kept.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}
