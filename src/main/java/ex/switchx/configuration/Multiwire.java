package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiwire channel of a card's definition file: a name for several wires switched together, in
 * order, with the measurement functions (backplane channel names) it supports. A current channel
 * has its first and last wires shorted while it is not measured.
 */
public class Multiwire {
	public String name;
	public boolean isCurrentChannel;
	public String[] functions;
	public List<Multiwire.Channel> channels = new ArrayList<Multiwire.Channel>();

	/**
	 * Wires are added to channels after construction.
	 */
	Multiwire(String name, boolean isCurrentChannel, String[] functions) {
		this.name = name;
		this.isCurrentChannel = isCurrentChannel;
		this.functions = functions;
	}

	/** A copy of source for a slot: its name and its wire names become "slot!name". */
	public Multiwire(Multiwire source, int slot) {
		// Slot 3 and "CH1" give "3!CH1". Function names are copied without the prefix.
		this(slot + "!" + source.name, source.isCurrentChannel, source.functions.clone());
		for (Multiwire.Channel wire : source.channels)
			channels.add(new Multiwire.Channel(slot + "!" + wire.name));
	}

	/**
	 * One wire of a multiwire, named after its channel.
	 */
	public static class Channel {
		public final String name;

		public Channel(String name) {
			this.name = name;
		}
	}
}
