package ex.switchx.path;

/**
 * A node that paths can name: external unless it is a configuration (internal) channel.
 */
public abstract class BaseChannel {
	final String name;
	private final boolean configuration;

	BaseChannel(String name, boolean configuration) {
		this.name = name;
		this.configuration = configuration;
	}

	/**
	 * route() passes through configuration nodes only; external nodes can only be ends.
	 */
	public boolean isExternal() {
		return !configuration;
	}
}
