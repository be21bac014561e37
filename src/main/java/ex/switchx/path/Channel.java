package ex.switchx.path;

import ex.switchx.configuration.Relay;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a card's relay graph with the relays that join it to other nodes. Only configuration
 * (internal) nodes carry a route between two other nodes.
 */
public class Channel extends BaseChannel {
	/**
	 * Selects this node's relay words in setsBySlot.
	 */
	final int slot;
	final List<Link> links = new ArrayList<Link>();

	public Channel(String name, boolean configuration, int slot) {
		super(name, configuration);
		this.slot = slot;
	}

	/** Joins this node and other through the relay (of this node's slot). */
	public void addRelay(Relay relay, Channel other) {
		// Both ends share one Link, so they share its users count.
		Link link = new Link(relay, slot, this, other);
		links.add(link);
		// A relay from a node to itself is listed only once.
		if (other != this)
			other.links.add(link);
	}

	/** A relay between two nodes, with the count of paths using it. */
	static class Link {
		final Relay relay;
		final int slot;
		final Channel a;
		final Channel b;
		/**
		 * The relay is opened only when this drops to 0.
		 */
		int users = 0;

		Link(Relay relay, int slot, Channel a, Channel b) {
			this.relay = relay;
			this.slot = slot;
			this.a = a;
			this.b = b;
		}

		Channel other(Channel c) {
			// For a link from a node to itself this returns c.
			return c == a ? b : a;
		}
	}
}
