/*
 * Turns a parsed module definition Document into lists of Relay, Channel and Multiwire, one entry
 * per element of the matching tag, in document order. Each compile method gathers its elements
 * through elements(), which rejects a null document. Required attributes are read through
 * attribute(), which rejects a missing or empty one, and boolean attributes through flag(), which
 * treats anything but "true" as false. A non-numeric or negative bit, a duplicate relay bit or
 * channel name, or a multiwire with too few wires ends compilation with a ConfigurationException,
 * so a caller gets either the whole list or none.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Compiles the relays, channels and multiwires of a card's definition file (moduleDefinition.dcf):
 * <pre>
 * &lt;module&gt;
 *   &lt;channel name="CH1H"/&gt;                          external
 *   &lt;channel name="BUSH" configuration="true"/&gt;     internal node
 *   &lt;channel name="DCVH" scanConfiguration="true"/&gt; backplane node used by scans
 *   &lt;relay bit="0" from="CH1H" to="BUSH"/&gt;          inverted="true": normally closed
 *   &lt;multiwire name="CH1" current="false" functions="DCV,ACV"&gt;&lt;wire name="CH1H"/&gt;...&lt;/multiwire&gt;
 * &lt;/module&gt;
 * </pre>
 */
public class Configurations {
	private Configurations() {}

	public static Collection<Relay> compileAllRelays(Document doc) throws ConfigurationException {
		List<Relay> relays = new ArrayList<Relay>();
		// Bits seen so far; add returns false for a repeat, and the check below turns that into an
		// error.
		Set<Integer> bits = new HashSet<Integer>();
		for (Element e : elements(doc, "relay")) {
			String bit = attribute(e, "bit");
			int n;
			try {
				// Whitespace around the number is allowed, so bit=" 12 " gives 12, while "1.5" or
				// "0x1" fails.
				n = Integer.parseInt(bit.trim());
			} catch (NumberFormatException nfe) {
				throw new ConfigurationException("Relay bit '" + bit + "' is not a number", nfe);
			}
			// For bits 0, 3, 0 in that order, the third add returns false and compilation stops.
			if (n < 0 || !bits.add(n))
				throw new ConfigurationException("Relay bit " + n + " is negative or used twice", null);
			relays.add(new Relay(n, attribute(e, "from"), attribute(e, "to"), flag(e, "inverted")));
		}
		return relays;
	}

	public static Collection<Channel> compileAllChannels(Document doc) throws ConfigurationException {
		List<Channel> channels = new ArrayList<Channel>();
		Set<String> names = new HashSet<String>();
		for (Element e : elements(doc, "channel")) {
			String name = attribute(e, "name");
			// Names are compared exactly, without trimming, so "CH1" and "CH1 " count as different
			// channels.
			if (!names.add(name))
				throw new ConfigurationException("Channel '" + name + "' is defined twice", null);
			channels.add(new Channel(name, flag(e, "configuration"), flag(e, "scanConfiguration")));
		}
		return channels;
	}

	public static Collection<Multiwire> compileAllMultiwires(Document doc) throws ConfigurationException {
		List<Multiwire> multiwires = new ArrayList<Multiwire>();
		for (Element e : elements(doc, "multiwire")) {
			String name = attribute(e, "name");
			// functions is optional: an absent attribute reads as empty and becomes an empty
			// array, while "DCV , ACV" splits into DCV and ACV.
			String functions = e.getAttribute("functions").trim();
			Multiwire mw = new Multiwire(name, flag(e, "current"),
					functions.isEmpty() ? new String[0] : functions.split("\\s*,\\s*"));
			// getElementsByTagName searches all descendants, so wire elements nested deeper inside
			// the multiwire are counted too.
			NodeList wires = e.getElementsByTagName("wire");
			for (int i = 0; i < wires.getLength(); i++)
				mw.channels.add(new Multiwire.Channel(attribute((Element) wires.item(i), "name")));
			// Any multiwire needs one wire and a current one needs two, so current="true" with one
			// wire fails while current="false" with one wire passes.
			if (mw.channels.isEmpty() || (mw.isCurrentChannel && mw.channels.size() < 2))
				throw new ConfigurationException("Multiwire '" + name + "' has too few wires", null);
			multiwires.add(mw);
		}
		return multiwires;
	}

	private static List<Element> elements(Document doc, String tag) throws ConfigurationException {
		if (doc == null)
			throw new ConfigurationException("No module definition", null);
		NodeList nodes = doc.getElementsByTagName(tag);
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static String attribute(Element e, String name) throws ConfigurationException {
		String value = e.getAttribute(name);
		if (value.isEmpty())
			throw new ConfigurationException("<" + e.getTagName() + "> lacks the attribute '" + name + "'", null);
		return value;
	}

	private static boolean flag(Element e, String name) {
		// parseBoolean ignores case, so "TRUE" is true, while an absent attribute or "yes" is
		// false.
		return Boolean.parseBoolean(e.getAttribute(name).trim());
	}
}
