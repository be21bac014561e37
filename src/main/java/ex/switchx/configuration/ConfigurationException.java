package ex.switchx.configuration;

/**
 * A card's definition file could not be read or compiled.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * cause is null when the file breaks a rule rather than a call throwing.
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
