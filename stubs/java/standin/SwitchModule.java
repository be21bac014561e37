package standin;

import ex.Client;
import ex.spec.Switch;
import ex.switchx.configuration.Channel;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Relay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the instrument chassis, a device these machines lack: the switch card. It serves
 * its definition file (moduleDefinition.dcf, a class-path resource beside this class) through the
 * Switch request and holds the relay words that scan steps write. From the same file, compiled by
 * the program's own Configurations, it works out the value a DMM reading takes: the sum of n over
 * the channels CHn and In whose wires are all closed onto the analog bus and not shorted to each
 * other, 0.0 when there are none.
 */
class SwitchModule extends Module {
	static final String DEFINITION = "moduleDefinition.dcf";
	private static final Pattern MEASURED = Pattern.compile("(?:CH|I)(\\d+)");

	private final String definition;
	private final Collection<Relay> relays;
	private final Set<String> busNodes = new HashSet<String>();
	/** Measured channel number by its wires. */
	private final Map<List<String>, Integer> measured = new HashMap<List<String>, Integer>();
	private int[] words;

	SwitchModule(Chassis chassis, int slot) {
		super(chassis, slot);
		definition = load();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new org.xml.sax.InputSource(new java.io.StringReader(definition)));
			relays = Configurations.compileAllRelays(doc);
			for (Channel c : Configurations.compileAllChannels(doc))
				if (c.isConfiguration)
					busNodes.add(c.name);
			for (Multiwire mw : Configurations.compileAllMultiwires(doc)) {
				Matcher m = MEASURED.matcher(mw.name);
				if (!m.matches())
					continue;
				List<String> wires = new ArrayList<String>();
				for (Multiwire.Channel w : mw.channels)
					wires.add(w.name);
				measured.put(wires, Integer.parseInt(m.group(1)));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Bad " + DEFINITION, e);
		}
		int max = -1;
		for (Relay r : relays)
			max = Math.max(max, r.bit);
		words = new int[max / 32 + 1];
	}

	private static String load() {
		try (InputStream in = SwitchModule.class.getResourceAsStream(DEFINITION)) {
			if (in == null)
				throw new IllegalStateException(DEFINITION + " is not on the class path");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; )
				out.write(b, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	int pluginType() {
		return 1;
	}

	@Override
	String model() {
		return "SW-STANDIN";
	}

	@Override
	Class<? extends Client.OperationTemplate> requests() {
		return Switch.Req.class;
	}

	@Override
	Class<? extends Client.OperationTemplate> responses() {
		return Switch.Resp.class;
	}

	@Override
	Object[] handle(Chassis.Connection conn, Client.OperationTemplate req, Object[] args) throws Chassis.Fault, InterruptedException {
		if (req == Switch.Req.getModuleFile) {
			if (!DEFINITION.equals(args[Switch.Req.getModuleFile_name]))
				throw new Chassis.Fault(Chassis.NO_MODULE);
			return new Object[] { definition };
		}
		return super.handle(conn, req, args);
	}

	/** Relays clear, scan list and triggers cleared. */
	@Override
	void reset() {
		java.util.Arrays.fill(words, 0);
		chassis.scan.reset(this);
	}

	/** Writes relay words from word offset on; false when they do not fit the card. */
	boolean writeRelays(int offset, int[] data) {
		if (offset + data.length > words.length)
			return false;
		System.arraycopy(data, 0, words, offset, data.length);
		return true;
	}

	/** The value a DMM reading takes now (see the class comment). */
	double value() {
		Map<String, String> parent = new HashMap<String, String>();
		for (Relay r : relays) {
			boolean closed = ((words[r.bit / 32] >>> (r.bit % 32) & 1) != 0) != r.inverted;
			if (closed)
				parent.put(root(parent, r.from), root(parent, r.to));
		}
		Set<String> bus = new HashSet<String>();
		for (String node : busNodes)
			bus.add(root(parent, node));
		double sum = 0.0;
		for (Map.Entry<List<String>, Integer> e : measured.entrySet()) {
			Set<String> roots = new HashSet<String>();
			for (String wire : e.getKey())
				roots.add(root(parent, wire));
			if (bus.containsAll(roots) && roots.size() == e.getKey().size())
				sum += e.getValue();
		}
		return sum;
	}

	private static String root(Map<String, String> parent, String node) {
		for (String p; (p = parent.get(node)) != null && !p.equals(node); )
			node = p;
		return node;
	}
}
