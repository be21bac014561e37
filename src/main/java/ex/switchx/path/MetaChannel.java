package ex.switchx.path;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiwire as a path node: its wire channels in order. Joining two multiwires joins wire i to
 * wire i. It is external when all its wires are.
 */
public class MetaChannel extends Channel {
	final List<Channel> wires;

	public MetaChannel(String name, List<Channel> wires) {
		// An empty list counts as all external and gets slot -1; otherwise the slot is that of the
		// first wire.
		super(name, !allExternal(wires), wires.isEmpty() ? -1 : wires.get(0).slot);
		this.wires = new ArrayList<Channel>(wires);
	}

	private static boolean allExternal(List<Channel> wires) {
		for (Channel c : wires)
			if (!c.isExternal())
				return false;
		return true;
	}
}
