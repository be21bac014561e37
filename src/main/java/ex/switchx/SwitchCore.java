package ex.switchx;

import ex.Client;
import ex.spec.Switch;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Relay;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.Channel;
import ex.switchx.path.MetaChannel;
import ex.util.IntegerBitSet;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Switch card helpers: its definition files, read once per slot, and its relay graph and words.
 */
public class SwitchCore {
	/**
	 * Each name is fetched from the card and parsed as XML.
	 */
	private static final String[] LIBRARIES = { "moduleDefinition.dcf" };
	/**
	 * Keyed "chassis:slot". Guarded by the class lock of the synchronized methods.
	 */
	private static final Map<String, Map<String, Object>> libraries = new HashMap<String, Map<String, Object>>();

	private SwitchCore() {}

	/** The relay words with every relay open (bits of inverted relays set), sized to the card. */
	public static IntegerBitSet getClearBitSet(Collection<Relay> relays, Object a, Object b, Object c) {
		// Opening every relay sets just the bits of the inverted ones, so this is the invert set.
		return getInvertBitSet(relays);
	}

	/** The relay words with the bits of the inverted relays set, sized to the card. */
	public static IntegerBitSet getInvertBitSet(Collection<Relay> relays) {
		// Starting at -1, no relays still gives one word (-1 / 32 + 1 = 1). A highest bit of 40
		// gives 40 / 32 + 1 = 2 words.
		int max = -1;
		if (relays != null)
			for (Relay r : relays)
				max = Math.max(max, r.bit);
		int[] words = new int[max / 32 + 1];
		if (relays != null)
			for (Relay r : relays)
				if (r.inverted)
					words[r.bit / 32] |= 1 << (r.bit % 32);
		return new IntegerBitSet(words);
	}

	public static synchronized void clearCaches() {
		libraries.clear();
	}

	/**
	 * The card's definition files by name, read from the slot once and kept until clearCaches;
	 * moduleDefinition.dcf is given as a parsed DOM Document.
	 */
	public static synchronized Map<String, Object> getLibraries(Client c, int slot, int chassis) throws IOException {
		// The chassis is part of the key, so the same slot in two chassis is cached separately.
		String key = chassis + ":" + slot;
		Map<String, Object> files = libraries.get(key);
		if (files == null) {
			files = new HashMap<String, Object>();
			for (String name : LIBRARIES) {
				// A fresh response for each file, since its contents are read after the call.
				Client.Operation resp = Client.opCreate(Switch.Resp.getModuleFile);
				c.opSendRecv(slot, new Client.Operation[] { Client.opCreate(Switch.Req.getModuleFile, name) },
						new Client.Operation[] { resp });
				files.put(name, parse(name, (String) resp.getArg(Switch.Resp.getModuleFile_contents)));
			}
			// Unmodifiable because the same map is handed to every caller for this slot.
			files = Collections.unmodifiableMap(files);
			libraries.put(key, files);
		}
		return files;
	}

	private static Document parse(String name, String text) throws IOException {
		try {
			// A new factory for each call. Any parse failure becomes an IOException that names the
			// file.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			throw new IOException("Cannot parse " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Adds a node per channel and per relay end (external unless declared a configuration channel),
	 * keyed prefix + name, joined by the relays.
	 */
	public static void addChannels(Map<String, BaseChannel> channelMap, Collection<Relay> relays,
			Collection<ex.switchx.configuration.Channel> channels, String prefix, int slot) {
		// Channels go in first, so relay ends take their declared configuration flag. Undeclared
		// ends become external nodes in node().
		for (ex.switchx.configuration.Channel c : channels)
			channelMap.put(prefix + c.name, new Channel(prefix + c.name, c.isConfiguration, slot));
		for (Relay r : relays)
			node(channelMap, prefix + r.from, slot).addRelay(r, node(channelMap, prefix + r.to, slot));
	}

	private static Channel node(Map<String, BaseChannel> channelMap, String name, int slot) {
		BaseChannel c = channelMap.get(name);
		// Also replaces an entry that is not a Channel.
		if (!(c instanceof Channel)) {
			c = new Channel(name, false, slot);
			channelMap.put(name, c);
		}
		return (Channel) c;
	}

	/** Adds a MetaChannel per multiwire to multiwireMap, keyed prefix + name, over the wires' nodes. */
	public static void addMultiwireChannels(Map<String, BaseChannel> channelMap, Map<String, MetaChannel> multiwireMap,
			Collection<Multiwire> multiwires, String prefix) throws ConfigurationException {
		for (Multiwire mw : multiwires) {
			List<Channel> wires = new ArrayList<Channel>();
			for (Multiwire.Channel w : mw.channels) {
				BaseChannel c = channelMap.get(prefix + w.name);
				// Wires must already be in channelMap, so call this after addChannels with the
				// same prefix.
				if (!(c instanceof Channel))
					throw new ConfigurationException("Multiwire '" + mw.name + "' names unknown channel '" + w.name + '\'', null);
				wires.add((Channel) c);
			}
			// A later multiwire with the same name replaces the earlier one.
			multiwireMap.put(prefix + mw.name, new MetaChannel(prefix + mw.name, wires));
		}
	}
}
