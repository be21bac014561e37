/*
 * Tests Connections.connect and disconnect on a card built from inline XML. card compiles the
 * relays and channels, registers the channels under the prefix 3! and stores the card's cleared
 * relay state at index 3 of the bit-set array. path picks channels by name, and relays reads back
 * the low 32 relay bits checked after each connect or disconnect.
 */
package ex.switchx.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.switchx.SwitchCore;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Relay;
import ex.util.IntegerBitSet;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Paths over the relays of a card in slot 3. */
class ConnectionsTest {
	private final Map<String, BaseChannel> nodes = new HashMap<String, BaseChannel>();
	/**
	 * Indexed by slot number, so four entries reach slot 3; only that entry is filled.
	 */
	private final IntegerBitSet[] sets = new IntegerBitSet[4];

	private void card(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<module>" + xml + "</module>")));
		Collection<Relay> relays = Configurations.compileAllRelays(doc);
		SwitchCore.addChannels(nodes, relays, Configurations.compileAllChannels(doc), "3!", 3);
		// The cleared state is not all zeros: an inverted relay starts with its bit set, as the
		// 0b100 check in the first test shows.
		sets[3] = SwitchCore.getClearBitSet(relays, null, null, null);
	}

	private Connections.Path path(String... names) {
		Channel[] channels = new Channel[names.length];
		for (int i = 0; i < names.length; i++)
			channels[i] = (Channel) nodes.get("3!" + names[i]);
		return new Connections.Path(channels);
	}

	private int relays() {
		// Only the first int, bits 0 to 31, which covers the bits these cards use.
		return sets[3].toArray()[0];
	}

	@Test
	void sharedRelaysStayClosedUntilTheirLastPathIsUndone() throws Exception {
		// A and B each reach OUT through the internal BUS node; relay 2 from BUS to OUT is
		// inverted, so its bit is clear while it is closed.
		card("<channel name='BUS' configuration='true'/><relay bit='0' from='A' to='BUS'/>"
				+ "<relay bit='1' from='B' to='BUS'/><relay bit='2' from='BUS' to='OUT' inverted='true'/>");
		assertEquals(0b100, relays());
		Connections.Path a = path("A", "OUT"), b = path("B", "OUT");
		Connections.connect(sets, a);
		Connections.connect(sets, b);
		// Both paths close relays 0 and 1 and clear bit 2, so 0b100 becomes 0b011; undoing a opens
		// only relay 0, since b still needs BUS to OUT, and undoing b restores 0b100.
		assertEquals(0b011, relays());
		Connections.disconnect(sets, a);
		assertEquals(0b010, relays());
		Connections.disconnect(sets, b);
		assertEquals(0b100, relays());
	}

	/** A route passes only internal (configuration) nodes; a path that fails changes nothing. */
	@Test
	void noRouteThroughAnotherExternalChannel() throws Exception {
		// A joins C and B directly, but B reaches C only through A, an external channel, so the B
		// to C leg has no route; closing A to B alone would have set bit 1.
		card("<relay bit='0' from='C' to='A'/><relay bit='1' from='A' to='B'/>");
		Connections.Path abc = path("A", "B", "C");
		assertTrue(assertThrows(ConnectionException.class, () -> Connections.connect(sets, abc)).getMessage().contains("'3!B' to '3!C'"));
		assertEquals(0, relays());
	}
}
