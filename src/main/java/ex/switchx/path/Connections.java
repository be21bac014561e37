package ex.switchx.path;

import ex.util.IntegerBitSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes and undoes paths over a card's relay graph. Each neighbour pair of a path is joined over
 * the shortest relay route (multiwire to multiwire: wire i to wire i); a relay stays closed while
 * any path uses it.
 */
public class Connections {
	private Connections() {}

	/**
	 * Closes the relays joining each neighbour pair of the path in setsBySlot[slot] (an inverted
	 * relay by clearing its bit) and records them as used by the path. Nothing changes when a pair
	 * cannot be joined.
	 */
	public static void connect(IntegerBitSet[] setsBySlot, Connections.Path path) throws ConnectionException {
		List<Channel.Link> route = new ArrayList<Channel.Link>();
		// A path of fewer than two channels has no pairs and changes nothing.
		for (int i = 1; i < path.channels.length; i++) {
			Channel from = path.channels[i - 1], to = path.channels[i];
			boolean fromMeta = from instanceof MetaChannel, toMeta = to instanceof MetaChannel;
			if (fromMeta != toMeta)
				throw new ConnectionException("Cannot join multiwire and single channel: '" + from.name + "' to '" + to.name + '\'');
			if (fromMeta) {
				List<Channel> a = ((MetaChannel) from).wires, b = ((MetaChannel) to).wires;
				if (a.size() != b.size())
					throw new ConnectionException("Multiwires '" + from.name + "' and '" + to.name + "' differ in wire count");
				// Wire w of one multiwire joins wire w of the other, in order.
				for (int w = 0; w < a.size(); w++)
					route.addAll(route(a.get(w), b.get(w)));
			} else {
				route.addAll(route(from, to));
			}
		}
		// Bits and counts change only after every pair is routed, so a pair that fails throws
		// before anything is touched.
		for (Channel.Link link : route) {
			// A link on the routes of two pairs is counted twice and released twice by disconnect.
			link.users++;
			write(setsBySlot, link, true);
		}
		path.links.addAll(route);
	}

	/** Releases the path's relays, opening each one no other path uses. */
	public static void disconnect(IntegerBitSet[] setsBySlot, Connections.Path path) throws ConnectionException {
		for (Channel.Link link : path.links) {
			// Guarded so that a reset in between cannot drive the count negative.
			if (link.users > 0)
				link.users--;
			if (link.users == 0)
				write(setsBySlot, link, false);
		}
		// Emptied so the path can be connected again.
		path.links.clear();
	}

	/** Forgets every user of the channels' relays. */
	public static void reset(Collection<? extends BaseChannel> channels) {
		for (BaseChannel c : channels)
			if (c instanceof Channel)
				for (Channel.Link link : ((Channel) c).links)
					link.users = 0;
	}

	/** The shortest relay route from one node to another, passing only configuration nodes. */
	private static List<Channel.Link> route(Channel from, Channel to) throws ConnectionException {
		// Breadth-first search, so the route uses the fewest relays. Each node maps to the link
		// that first reached it; from maps to null.
		Map<Channel, Channel.Link> reachedBy = new HashMap<Channel, Channel.Link>();
		Deque<Channel> queue = new ArrayDeque<Channel>();
		reachedBy.put(from, null);
		queue.add(from);
		while (!queue.isEmpty() && !reachedBy.containsKey(to)) {
			Channel c = queue.remove();
			// External nodes can end a route but are not passed through; only from is expanded
			// even when external.
			if (c != from && c.isExternal())
				continue;
			for (Channel.Link link : c.links) {
				Channel next = link.other(c);
				if (!reachedBy.containsKey(next)) {
					reachedBy.put(next, link);
					queue.add(next);
				}
			}
		}
		if (!reachedBy.containsKey(to))
			throw new ConnectionException("No relay route from '" + from.name + "' to '" + to.name + '\'');
		List<Channel.Link> route = new ArrayList<Channel.Link>();
		// Walks back from to, so links are listed from to toward from. When from equals to the
		// route is empty.
		for (Channel c = to; c != from; ) {
			Channel.Link link = reachedBy.get(c);
			route.add(link);
			c = link.other(c);
		}
		return route;
	}

	private static void write(IntegerBitSet[] setsBySlot, Channel.Link link, boolean close) {
		// With no set for the slot, or a bit beyond its words, the counts change but no bit is
		// written.
		if (setsBySlot == null || link.slot < 0 || link.slot >= setsBySlot.length || setsBySlot[link.slot] == null)
			return;
		IntegerBitSet set = setsBySlot[link.slot];
		int words = set.toArray().length;
		int bit = link.relay.bit;
		if (bit / 32 >= words)
			return;
		int[] mask = new int[words];
		// Bit 35 gives word 1 with mask 1 << 3 = 8.
		mask[bit / 32] = 1 << (bit % 32);
		// Closing a normal relay or opening an inverted one sets the bit; the other two cases
		// clear it.
		if (close != link.relay.inverted) {
			int[] all = new int[words];
			java.util.Arrays.fill(all, -1);
			set.andOr(new IntegerBitSet(all), new IntegerBitSet(mask));
		} else {
			// All ones except the relay's bit.
			for (int i = 0; i < words; i++)
				mask[i] = ~mask[i];
			set.andOr(new IntegerBitSet(mask), null);
		}
	}

	/**
	 * A chain of channels, A->B->C, and the relays it holds while connected.
	 */
	public static class Path {
		private final Channel[] channels;
		private final List<Channel.Link> links = new ArrayList<Channel.Link>();

		public Path(Channel[] channels) {
			// Cloned so that later changes to the caller's array do not alter the path.
			this.channels = channels.clone();
		}
	}
}
