/*
 * Turns scanlist table rows, each a setup column and a sweep column, into an ordered list of
 * ScanSteps and writes them, encoded per slot, to the device scanlist. initialize must run first:
 * it loads each switch slot's module definition into channel, multiwire and relay maps.
 * parseScanlist then resolves path strings against those maps and keeps a shared array of per-slot
 * relay bit sets plus a map of open paths keyed by their text. A switch substep is recorded only
 * when a slot's state differs from the latest recorded one, and DMM config, measure and
 * trigger-wait steps are inserted around it. applyScanlist merges repeated skippable substeps,
 * chains each switch bit set against the slot's previous one and sends the encoded words slot by
 * slot.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.dmm.DmmCore.SavedConfigurations;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Relay;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.Channel;
import ex.switchx.path.ConnectionException;
import ex.switchx.path.Connections;
import ex.switchx.path.Connections.Path;
import ex.switchx.path.MetaChannel;
import ex.util.IntegerBitSet;

import java.awt.Component;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Parses the scanlist rows into ScanSteps and applies these steps to the
 * scanlist on the device.
 **/
public class Scanlist {

	private static final boolean PERSISTENT_SETUP_PHASE = true;

	/**
	 * Built by parseScanlist and sent by applyScanlist; created on demand by getSteps, so it is
	 * never null once read through it.
	 */
	private List<ScanStep> steps = null;

	private Client client = null;
	private Collection<Slot> slots = null;
	/**
	 * Keyed by channel name with its slot prefix, for example "3!" for slot 3, as built in
	 * initConfiguration; newPath searches this map before the multiwire map.
	 */
	private Map<String, BaseChannel> channelMap = null;
	private Map<String, MetaChannel> multiwireChannelMap = null;
	/**
	 * Relays per switch slot index; newSwitchBitSets and the invert mask in parseSweepSubstep read
	 * them by slot.
	 */
	private Map<Integer, Collection<Relay>> relays = null;

	/**
	 * Set true only at the end of a parseScanlist call that had at least one row; applyScanlist
	 * throws while it is false.
	 */
	private boolean valid_scanlist = false;

	/**
	 * A path string chains channel names, for example "3!A->3!B"; newPath splits it on this token.
	 */
	public static final String PATH_DELIM = "->";
	public static final String MEAS_DELIM = "=";

	/**
	 * In both columns ';' separates steps done in sequence and ',' separates commands or substeps
	 * within one step.
	 */
	public static final String SEQ_DELIM = ";";
	public static final String SIMUL_DELIM = ",";
	public static final String PHASE_DELIM = "|";
	public static final String STEP_DELIM = "/";

	/**
	 * Prefixing a path string with '~' removes the open path stored under exactly that text.
	 */
	public static final String DISCONNECT = "~";

	private static final boolean DEBUG_OUT = false;

	/**
	 * -1 means not looked up yet; getDmmSlot caches the first DMM slot it finds, and stays at -1
	 * when there is none.
	 */
	private int dmmslot = -1;

	/**
	 * Open paths keyed by the exact text used to connect them, so a later '~' command must repeat
	 * that text.
	 */
	private Map<String, Path> paths = null;

	/**
	 * Starts as "" in parseScanlist, so the first config of a parse always produces a recall
	 * substep.
	 */
	private String lastConfig = "";
	/**
	 * Set on each config recall and copied into every following measure step, so a measure step
	 * takes the function of the latest recalled config.
	 */
	private VTEXDmmFunctionEnum lastFunction;
	/**
	 * Per-row state, reset before each sweep column, so the folding of a connect into the previous
	 * disconnect never reaches across rows.
	 */
	private ScanStep lastConnect = null;
	private ScanStep lastDisconnect = null;

	private String lastChannel = null;

	/**
	 * Cache of the DMM's saved configurations; null means reload from the device on the next
	 * getConfigs call.
	 */
	private DmmConfig[] configs = null;

	private List<Multiwire> multiwires;

	/**
	 * Receives either the text a wizard returns through update or an error message through error.
	 */
	public interface StringUpdater {
		void update(String str);
		void error(String message);
	}

	/**
	 * Must be called before parsing; it resets the DMM slot cache because the slot set may have
	 * changed.
	 */
	public void initialize(Client client, Collection<Slot> slots)
		throws ConfigurationException, IOException {
		this.client = client;
		this.slots = slots;
		this.dmmslot = -1;
		initConfiguration();
	}

	public int getDmmSlot() {
		// When no slot is a DMM the field stays -1, so every call scans the slots again; callers
		// treat any value below 1 as no DMM.
		if (dmmslot < 0) {
			for (Slot s : this.slots)
				if (s.getType() == Slot.Type.DMM) {
					this.dmmslot = s.getIndex();
					break;
				}
		}
		return this.dmmslot;
	}

	public List<ScanStep> getSteps() {
		if (steps == null)
			steps = new ArrayList<>();
		return steps;
	}

	private Map<String, Path> getPaths() {
		if (paths == null)
			paths = new HashMap<>();
		return paths;
	}

	/**
	 * Splits "A->B->C" on "->" and resolves each name first in the channel map and then in the
	 * multiwire map; the first name found in neither throws.
	 */
	private Path newPath(String str) throws ConnectionException {
		String[] chans = str.split(PATH_DELIM);
		Channel[] channels = new Channel[chans.length];
		for (int i = 0; i < chans.length; i++) {
			channels[i] = (Channel) getChannelMap().get(chans[i]);
			if (channels[i] == null) {
				channels[i] = (Channel) getMultiwireChannelMap().get(chans[i]);
				if (channels[i] == null) {
					throw new ConnectionException(
							"No connections found to channel '" + chans[i]
									+ '\'');
				}
			}
		}
		return new Path(channels);
	}

	/**
	 * Applies one connect or '~' disconnect to the shared bit sets in place, then records into
	 * step a SwitchSubStep for each switch slot whose new state differs from the latest recorded
	 * one. When simul is given, the most recent entry there with data for the slot decides alone;
	 * otherwise the most recent step in getSteps with data decides. Steps that throw
	 * NoDataException for a slot are passed over. Example: if slot 2 ends up equal to the set held
	 * by the newest step with slot 2 data, nothing is added for slot 2.
	 */
	private void parseSetupSubstep(IntegerBitSet [] sets, ScanStep step, String substr,
			List<ScanStep> simul) throws ConnectionException {
		substr = substr.trim();
		// skip empty substeps
		if (substr.length() < 1) {
			return;
		}
		if (substr.substring(0, 1).equals(DISCONNECT)) {
			String rem_name = substr.substring(1);
			Path path = getPaths().get(rem_name);
			if (path == null) {
				throw new ConnectionException(
						"No handle to path '" + rem_name + '\'');
			}
			// Dropping the handle means a second '~' for the same text throws, since the lookup
			// above finds nothing.
			Connections.disconnect(sets, path);
			getPaths().remove(rem_name);
		}
		else {
			Path path = newPath(substr);
			Connections.connect(sets, path);
			// Connecting the same text again replaces the stored handle with the new path.
			getPaths().put(substr, path);
		}

		// nothing to record without a step
		if (step == null)
			return;

		// only record switch states that differ from the latest known state
		for (int i = 0; i < sets.length; i++) {
			// bail stops the search of getSteps once an entry in simul had data for this slot,
			// whether or not it matched.
			boolean found = false, bail = false;
			// Entries for non-switch slot indexes are null and are skipped.
			if (sets[i] == null)
				continue;
			// first, check if it's already there
			if (simul != null)
				for (int j = simul.size() - 1; !found && j >= 0; j--) {
					try {
						found = simul.get(j).dataIs(i, sets[i].toArray());
						bail = true;
						break;
					} catch (ScanStep.NoDataException ndexc) {
						continue;
					}
				}
			for (int j = this.getSteps().size() - 1; !bail && !found
					&& j >= 0; j--) {
				try {
					found = this.getSteps().get(j).dataIs(i, sets[i].toArray());
					break;
				} catch (ScanStep.NoDataException ndexc) {
					continue;
				}
			}
			if (!found)
				step.getSteps().put(i,
						new ScanStep.SwitchSubStep(sets[i]));
		}
	}

	/**
	 * Sizes the array to the highest switch slot index plus one, so it can be indexed by slot
	 * index; other indexes stay null. Each switch entry starts as SwitchCore.getClearBitSet for
	 * that slot's relays. Returns null when there is no switch slot.
	 */
	private IntegerBitSet [] newSwitchBitSets() {
		int max = -1;
		for (Slot s : this.slots)
			if (s.getType() == Slot.Type.Switch && s.getIndex() > max)
				max = s.getIndex();
		if (max < 0)
			return null;
		IntegerBitSet [] sets = new IntegerBitSet[max + 1];
		for (Slot s : this.slots)
			if (s.getType() == Slot.Type.Switch)
				sets[s.getIndex()] = SwitchCore.getClearBitSet(
						getRelays().get(s.getIndex()), null, null, null);
		return sets;
	}

	/**
	 * Looks the config name up in getConfigs order; its position i is what DmmConfigSubStep
	 * receives. A repeat of the last config gets only a plain SubStep on the DMM slot, with no
	 * recall. In both cases the config's backplane channel name is returned, for example "DCV" for
	 * a DC volts config. An unknown name throws.
	 */
	private String addDmmConfigStep(ScanStep state, String chans, String config)
		throws IOException, ConnectionException, JSONException {
		int dslot = getDmmSlot();
		if (dslot < 1)
			throw new IOException("No DMM slot found.");
		int i = 0;
		for (DmmConfig c : getConfigs()) {
			if (config.equals(c.name)) {
				// same config as before, no recall needed
				if (lastConfig.equals(config)) {
					state.getSteps().put(dslot,
							new ScanStep.SubStep());
					// override what we're probing for in the backplane
					return c.bplChan();
				}
				lastConfig = config;
				lastFunction = c.function;
				state.getSteps().put(dslot,
						new ScanStep.DmmConfigSubStep(i));
				// override what we're probing for in the backplane
				return c.bplChan();
			}
			i++;
		}
		throw new ConnectionException("No matching backplane channel found "
				+ "for DMM config " + config);
	}

	/**
	 * Depends on lastFunction, so it must follow addDmmConfigStep for the same substep.
	 */
	private ScanStep dmmMeasureStep(String chans, String config)
		throws IOException {
		int dslot = getDmmSlot();
		if (dslot < 1)
			throw new IOException("No DMM slot found.");
		ScanStep step = new ScanStep(
				String.format("Measuring %s on %s", config, chans), slots);
		step.setMeasuredChannel(chans);
		step.setFunction(lastFunction);
		step.getSteps().put(dslot,
				new ScanStep.DmmMeasureSubStep());
		return step;
	}

	/**
	 * Expands one "channel=config" substep into a sequence of steps: DMM config and connect, an
	 * optional removal of a current multiwire's input short, the measure step, an optional
	 * reconnection of the short, and a disconnect. Example: "3!CH1=cfgA", where cfgA is a DC volts
	 * config, connects the path "3!CH1->3!DCV". The returned steps are appended to the scanlist by
	 * the caller.
	 */
	private Collection<ScanStep> parseSweepSubstep(IntegerBitSet [] sets, String substr,
			boolean lastInRow) throws ConnectionException, IOException, JSONException {
		List<ScanStep> steps = new ArrayList<>();

		String trimmedstr = substr.trim();
		// skip empty substeps
		if (trimmedstr.length() < 1) {
			return steps;
		}
		// channel=config
		String[] split = trimmedstr.split(MEAS_DELIM);
		// Exactly two parts are required; "a=" splits to one part because trailing empty strings
		// are dropped, and "a=b=c" splits to three, so both throw.
		if (split.length != 2)
			throw new ConnectionException(
					"Invalid sweep substep '" + trimmedstr + '\'');
		String chans = split[0];
		String config = split[1];
		ScanStep step = new ScanStep("Switching to channel " + chans
				+ " and config " + config, slots);
		boolean addToConnect = false;
		// Compared before addDmmConfigStep updates lastConfig, so this records whether the config
		// changes at this substep.
		if (!config.equals(lastConfig)) {
			addToConnect = true;
		}
		String bplchn = addDmmConfigStep(step, chans, config);
		// The slot prefix up to and including '!' is copied onto the backplane channel name;
		// without a '!' indexOf gives -1, so the prefix is empty.
		String connPath = chans
				+ PATH_DELIM
				+ chans.substring(0, chans.indexOf('!') + 1) + bplchn;
		// On the last substep of a row that repeats the previous channel, the most recent step
		// already in the scanlist is taken out.
		if (lastInRow && chans.equals(lastChannel)) {
			ScanStep lastState = this.getSteps().get(this.getSteps().size() - 1);
			this.getSteps().remove(lastState);
		}
		// Passing the local list as simul makes states produced earlier in this call take
		// precedence over the scanlist when deciding what changed.
		parseSetupSubstep(sets, step, connPath, steps);
		// With the same channel and config as before, the step is dropped, although the shared bit
		// sets were still updated.
		if (!chans.equals(lastChannel) || addToConnect) {
			steps.add(step);
			// on the last substep of a row, fold this connect into the previous disconnect step
			if (lastInRow && lastConnect != null && lastDisconnect != null) {
				for (Slot s : this.slots) {
					ScanStep.SubStep thisState = step.getSteps().get(s.getIndex()),
							connect = lastConnect.getSteps().get(s.getIndex()),
							disconnect = lastDisconnect.getSteps().get(s.getIndex());
					if (thisState != null && thisState instanceof ScanStep.SwitchSubStep
							&& connect != null && connect instanceof ScanStep.SwitchSubStep
							&& disconnect != null && disconnect instanceof ScanStep.SwitchSubStep) {
						ScanStep.SwitchSubStep thissh = (ScanStep.SwitchSubStep) thisState,
							conn = (ScanStep.SwitchSubStep) connect,
							disconn = (ScanStep.SwitchSubStep) disconnect;
						// Combines this connect's bit set with the previous connect's through
						// andOr, using the slot's relay invert mask, and stores the result as the
						// previous disconnect's bit set.
						IntegerBitSet bitset = thissh.getBitSet();
						bitset.andOr(conn.getBitSet(), SwitchCore.getInvertBitSet(
								getRelays().get(s.getIndex())));
						disconn.setBitSet(bitset);
					}
				}
			}
			lastConnect = step;
		}
		// current multiwire channels need their input short removed while measuring
		Multiwire current = null;
		// The loop does not break, so when several current multiwires share the name, the last one
		// wins.
		for (Multiwire mu : this.getMultiwireChannels())
			if (mu.name.equals(chans)
				&& mu.isCurrentChannel)
				current = mu;
		if (current != null) {
			step = new ScanStep("Disconnecting short between channel "
					+ chans + " inputs", this.slots);
			Multiwire.Channel [] wires = current.channels.toArray(
					new Multiwire.Channel[current.channels.size()]);
			try {
				// this disconnects the short between first and last channel
				parseSetupSubstep(sets,
						step, DISCONNECT +
						wires[0].name + PATH_DELIM + wires[wires.length - 1].name,
						steps);
			} catch (ConnectionException p2e) {
				// no known short yet: connect it first, then disconnect it
				parseSetupSubstep(sets, step,
						wires[0].name + PATH_DELIM + wires[wires.length - 1].name,
						steps);
				parseSetupSubstep(sets,
						step, DISCONNECT +
						wires[0].name + PATH_DELIM + wires[wires.length - 1].name,
						steps);
			}
			// A repeated last channel again takes out the most recent scanlist step instead of
			// keeping the short-removal step.
			if (lastInRow && chans.equals(lastChannel)) {
				ScanStep lastState = this.getSteps().get(this.getSteps().size() - 1);
				this.getSteps().remove(lastState);
			}
			else {
				steps.add(step);
			}
		}
		step = dmmMeasureStep(chans, config);
		steps.add(step);
		// reconnect the multiwire
		if (current != null) {
			step = new ScanStep(
					"Reconnecting short between channel "
					+ chans + " inputs", this.slots);
			// this connects the multiwire channels
			Multiwire.Channel [] wires = current.channels.toArray(
					new Multiwire.Channel[current.channels.size()]);
			// The short is reconnected between the first and last wires, where it was removed.
			parseSetupSubstep(sets, step,
					wires[0].name
					+ PATH_DELIM
					+ wires[wires.length - 1].name,
					steps);
			steps.add(step);
		}
		// only the last substep in a row gets its own disconnect step
		step = null;
		if (lastInRow) {
			step = new ScanStep("Disconnect channel " + chans, this.slots);
		}
		// The disconnect is always applied to the shared bit sets so later diffs stay in step;
		// with a null step nothing is recorded, and that change is folded into the next recorded
		// switch state.
		parseSetupSubstep(sets, step, DISCONNECT + connPath, steps);
		if (lastInRow) {
			steps.add(step);
			lastDisconnect = step;
		}

		this.lastChannel = chans;
		return steps;
	}

	/**
	 * The order matters: every channel and path handle is reset first, then fresh clear bit sets
	 * are built, and only then are the current multiwire shorts connected, so each parse starts
	 * with those shorts closed.
	 */
	private IntegerBitSet[] resetSwitchState() {
		// reset all paths
		Connections.reset(this.getChannelMap().values());
		Connections.reset(this.getMultiwireChannelMap().values());
		// remember to clear our paths too
		this.getPaths().clear();
		IntegerBitSet [] sets = newSwitchBitSets();
		addCurrentShortPaths(sets);
		return sets;
	}

	/**
	 * Resolution errors are swallowed, so a current multiwire whose short cannot be resolved is
	 * simply left open.
	 */
	private void addCurrentShortPaths(IntegerBitSet[] sets) {
		// make sure any current multiwire paths are already included
		for (Multiwire mu : this.getMultiwireChannels())
			if (mu.isCurrentChannel) {
				// throwaway step, only the switch state matters here
				ScanStep step = new ScanStep("dummy", this.slots);
				Multiwire.Channel [] wires = mu.channels.toArray(
						new Multiwire.Channel[mu.channels.size()]);
				try {
					parseSetupSubstep(sets, step, wires[0].name
							+ PATH_DELIM + wires[wires.length - 1].name, null);
				} catch (ConnectionException c2e) {
					// we just do our best...
				}
			}
	}

	/**
	 * Parses the scanlist and creates the ScanSteps for all scanlist rows.
	 * These are sent to the device scanlist by applyScanlist.
	 * 
	 * @param rows
	 *          Scanlist rows, each with a setup and a sweep column.
	 */
	public synchronized void parseScanlist(Vector<Vector<Object>> rows) throws ConnectionException, IOException, JSONException {
		// Resets state carried between parses; clearing configs makes the first config lookup
		// reload them from the device.
		valid_scanlist = false;
		lastConfig = "";

		getSteps().clear();
		configs = null;

		// An empty table leaves valid_scanlist false, so applyScanlist will throw until a
		// non-empty table is parsed.
		if (rows == null || rows.size() < 1) {
			return; // fine - its an empty one
		}

		// One bit set array is shared by all rows, so each row starts from the switch state the
		// previous row left.
		IntegerBitSet [] sets = resetSwitchState();

		int rowcount = 0;
		// rowcount is zero-based in the error message.
		for (Vector rt : rows) {
			if (rt.size() != 2) {
				throw new IOException(String.format(
						"Got %d columns in row %d, expected 2",
						rt.size(), rowcount));
			}

			String setupstr = rt.get(0).toString();
			String sweepstr = rt.get(1).toString();

			// splits into sequence delimited steps
			String[] parts = setupstr.split(SEQ_DELIM);
			// Each ';' part becomes one step, with its ',' commands applied together; an empty
			// part still adds a step. Example: "3!A->3!B, 3!C->3!D; ~3!A->3!B" gives two steps.
			for (String ptr : parts) {
				String minus_spaces = ptr.replace(" ", "");
				ScanStep step = new ScanStep(
						String.format("Step %d setup", rowcount), this.slots);
				// splits into simul-delimited commands within setup substep
				String[] commands = minus_spaces.split(SIMUL_DELIM);
				for (String c : commands) {
					// A later command touching the same slot replaces that slot's substep in this
					// step.
					parseSetupSubstep(sets, step, c, null);
				}
				this.getSteps().add(step);
			}
			lastDisconnect = null;
			lastConnect = null;
			lastChannel = "";
			// splits into sequence delimited sweeps
			String[] sweeps = sweepstr.split(SEQ_DELIM);
			// Within each ';' group only the last ',' substep is last in its row; for
			// "1!CH1=a,1!CH2=a;1!CH3=b" that is CH2 and CH3.
			for (String chan : sweeps) {
				String minus_spaces = chan.replace(" ", "");
				String[] chanarray = minus_spaces.split(SIMUL_DELIM);
				for (int i = 0; i < chanarray.length; i++)
					this.getSteps().addAll(parseSweepSubstep(
							sets, chanarray[i], (i == chanarray.length - 1)));
			}
			// the trigger step
			ScanStep step = new ScanStep("Wait for trigger", this.slots);
			step.setTrigWait();
			this.getSteps().add(step);
			rowcount++;
		}
		// mark the last step as the final one
		ScanStep lastStep = this.getSteps().get(this.getSteps().size() - 1);
		lastStep.setDone();
		lastStep.setDescription("Done");
		valid_scanlist = true;
	}

	/**
	 * Replaces the config names in the sweep column with the last entry
	 * mapped to them.
	 * 
	 * @param mainTable
	 * @param configTranslation
	 * @throws IOException
	 */
	public synchronized void replaceConfigs(Vector<Vector<Object>> mainTable, Map<String, List<String>> configTranslation) 
			throws IOException {
		if (configTranslation.size() < 1) return;

		for (Vector line : mainTable) {
			if (line.size() != 2) {
				throw new IOException(String.format(
						"Got %d columns, expected 2",
						line.size()));
			}
			String sweepstr = line.get(1).toString();
			String reconstructed = "";
			// splits into sequence delimited sweeps
			String[] sweeps = sweepstr.split(SEQ_DELIM);
			for (String chan : sweeps) {
				String minus_spaces = chan.replace(" ", "");
				String[] chanarray = minus_spaces.split(SIMUL_DELIM);
				for (String config : chanarray) {
					String[] configParts = config.split(MEAS_DELIM);
					// An empty sweep cell splits into one part and throws here.
					if (configParts.length != 2) {
						throw new IOException(String.format(
								"Got %d parts, expected 2",
								configParts.length));
					}
					for (String key : configTranslation.keySet()) {
						if (key.equals(configParts[1])) {
							if (configTranslation.get(key).size() > 0) {
								configParts[1] = configTranslation.get(key)
										.get(configTranslation.get(key).size()
												- 1);
							}
							break;
						}
					}
					reconstructed += configParts[0] + MEAS_DELIM
							+ configParts[1] + SIMUL_DELIM;
				}
				// Swaps the trailing ',' for ';'; the final ';' is cut off when the column is
				// written back.
				reconstructed = reconstructed.substring(0,
						reconstructed.length() - 1) + SEQ_DELIM;
			}
			line.set(1, reconstructed.substring(0, reconstructed.length() - 1));
		}
	}

	/**
	 * Collects the names of external channels from both maps in hash iteration order, without
	 * sorting.
	 */
	public String[] getSetupChannels() {
		String[] str = new String[]{};
		Collection<String> chans = new ArrayList<>();
		for (Entry<String,BaseChannel> e :this.getChannelMap().entrySet()) {
			if (e.getValue().isExternal())
				chans.add(e.getKey());
		}
		for (Entry<String,MetaChannel> e :this.getMultiwireChannelMap().entrySet()) {
			if (e.getValue().isExternal())
				chans.add(e.getKey());
		}
		return chans.toArray(str);
	}

	/**
	 * A named saved DMM configuration; for temperature the transducer type decides which function
	 * and backplane channel apply.
	 */
	public static class DmmConfig {
		public final String name;
		public final VTEXDmmFunctionEnum function;
		public final VTEXDmmTransducerTypeEnum transducer;

		public DmmConfig(String n, VTEXDmmFunctionEnum f, VTEXDmmTransducerTypeEnum t) {
			this.name = n;
			this.function = f;
			this.transducer = t;
		}

		/**
		 * Reads the "Function" and "Transducer Type" strings from the saved configuration object;
		 * getString throws JSONException when a key is missing.
		 */
		public DmmConfig(String n, JSONObject obj) throws JSONException {
			this.name = n;
			this.function = (VTEXDmmFunctionEnum) PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), obj.getString("Function"));
			this.transducer = (VTEXDmmTransducerTypeEnum) PlatformCore.valueOf(VTEXDmmTransducerTypeEnum.values(), obj.getString("Transducer Type"));
		}

		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Example: a temperature config with a thermocouple returns DC volts; a transducer outside
		 * the switch below gives null.
		 */
		public VTEXDmmFunctionEnum getEffectiveFunction() {
			if (this.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
				return functionForTransducer(this.transducer);
			}
			else {
				return this.function;
			}
		}

		/**
		 * Thermocouples read DC volts, thermistors and 2-wire RTDs read 2-wire resistance, and 3-
		 * and 4-wire RTDs read 4-wire resistance; other types give null.
		 */
		public static VTEXDmmFunctionEnum functionForTransducer(VTEXDmmTransducerTypeEnum t) {
			VTEXDmmFunctionEnum f;
			switch (t) {
				case VTEXDmmTransducerTypeThermocouple:
					f = VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
					break;
				case VTEXDmmTransducerTypeThermistor:
				case VTEXDmmTransducerType2WireRtd:
					f = VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes;
					break;
				case VTEXDmmTransducerType3WireRtd:
				case VTEXDmmTransducerType4WireRtd:
					f = VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes;
					break;
				default:
					f = null;
			}
			return f;
		}

		/**
		 * Names the backplane channel that carries a function; frequency and period share "ACV",
		 * and null or unlisted functions give "".
		 */
		public static String bplChanForFunc(VTEXDmmFunctionEnum f) {
			if (f == null) return "";
			switch (f) {
				case VTEXDmmFunctionDCVolts:
					return "DCV";
				case VTEXDmmFunctionFreq:
				case VTEXDmmFunctionPeriod:
				case VTEXDmmFunctionACVolts:
					return "ACV";
				case VTEXDmmFunctionDCCurrent:
					return "DCI";
				case VTEXDmmFunctionACCurrent:
					return "ACI";
				case VTEXDmmFunction2WireRes:
					return "2WOHM";
				case VTEXDmmFunction4WireRes:
					return "4WOHM";
				default:
					return "";
			}
		}

		/**
		 * Accepts either enum, mapping a transducer to its function first; any other type gives
		 * "".
		 */
		public static String bplChanForFunc(Object func) {
			if (func instanceof VTEXDmmTransducerTypeEnum) {
				func = DmmConfig.functionForTransducer((VTEXDmmTransducerTypeEnum) func);
			}
			if (func instanceof VTEXDmmFunctionEnum)
				return DmmConfig.bplChanForFunc((VTEXDmmFunctionEnum) func);
			return "";
		}

		/**
		 * Example: temperature with a 4-wire RTD resolves to 4-wire resistance and returns
		 * "4WOHM".
		 */
		public String bplChan() {
			return DmmConfig.bplChanForFunc(this.getFuncOrTrans());
		}

		public Object getFuncOrTrans() {
			if (this.function == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
				return this.transducer;
			}
			else {
				return this.function;
			}
		}
	}

	/**
	 * Loads once from the device's saved configurations, keeping the order of the comma-separated
	 * name list and skipping empty names; the array is sized by numOfConfigs. It stays null when
	 * there is no DMM slot.
	 */
	public DmmConfig[] getConfigs() throws IOException, JSONException {
		if (this.configs == null && getDmmSlot() > 0) {
			SavedConfigurations scs = new SavedConfigurations();
			scs.get(this.client, getDmmSlot());
			if (scs.configList.length() > 0) {
				this.configs = new DmmConfig[scs.numOfConfigs];
				int i = 0;
				for (String s : scs.configList.split(",")) {
					if (!s.equals("")) {
						this.configs[i] = new DmmConfig(s, scs.configs.get(s));
						i++;
					}
				}
			}
			else {
				this.configs = new DmmConfig[0];
			}
		}
		return this.configs;
	}

	/**
	 * Walks backwards from i, wrapping to the end, until a step with a measured channel is found,
	 * or returns null after a full circle. Example: with five steps and none measured, i=1 checks
	 * 1, 0, 4, 3, 2. An index out of range, including on an empty list, returns null at once.
	 */
	public String getLastChannel(int i) {
		String channel = null;
		int last = i;
		do {
			try {
				channel = this.getSteps().get(i).getMeasuredChannel();
			} catch (IndexOutOfBoundsException e) {
				break;
			}
			if (channel != null) return channel;
			i--;
			if (i < 0) i += this.getSteps().size();
		} while (i != last);
		return null;
	}

	/**
	 * Applies the scanlist to device.
	 * @throws IOException 
	 */
	public void applyScanlist() throws IOException {
		if (!this.valid_scanlist) {
			throw new IOException("Invalid scanlist.");
		}
		
		for (Slot s : this.slots)
			ScanCore.scanClear(client, s.getIndex());

		IntegerBitSet [] sets = newSwitchBitSets();
		// same size, all empty
		sets = new IntegerBitSet[sets.length];
		for (int i = 0; i < sets.length; i++)
			sets[i] = null;

		int k = 0;
		// Gives each encoded substep the next value from MagicMap for its slot.
		ScanStep.MagicMap magic = new ScanStep.MagicMap();
		Map<Integer, List<Integer>> written = new HashMap<>();
        List<ScanStep> optimised = new ArrayList<>();
		// For each slot in a step, finds the most recent kept step with a substep for that slot.
		// If both substeps are skippable and the earlier repeat count is below 0xFF, it raises
		// that count and drops the new substep. Example: three skippable substeps in a row on one
		// slot leave the first with its count raised by two.
		for (ScanStep state : this.getSteps()) {
			// skippable steps are left out
			if (state.skippable())
				continue;
            boolean optimize;
            int prevIndex;
            List<Integer> toremove = new ArrayList<>();
            for (Integer sub : state.getSteps().keySet()) {
                optimize = true;
                prevIndex = optimised.size() - 1;
                do {
                    if (prevIndex >= 0) {
                        ScanStep prev = optimised.get(prevIndex);
                        // find the latest kept substep for this slot; repeat it instead if both are skippable
                        if (prev.getSteps().get(sub) != null) {
                            optimize = state.getSteps().get(sub).h.skippable() &&
                                    prev.getSteps().get(sub).h.skippable() &&
                                    prev.getSteps().get(sub).h.offset_repeat < 0xFF;
                            if (optimize) {
                                toremove.add(sub);
                                prev.getSteps().get(sub).h.offset_repeat++;
                            }
                            break;
                        }
                        prevIndex--;
                    }
                    else break;
                } while (true);
            }
            for (Integer sub : toremove) {
                state.getSteps().remove(sub);
            }
            // A step is kept even when all its substeps were merged away.
            optimised.add(state);
        }
		// encode and send the remaining substeps
		for (ScanStep state : optimised) {
			// don't need to apply this step...
			if (state.skippable() && k == 0)
				continue;
			for (Integer sub : state.getSteps().keySet()) {
					ScanStep.SubStep substep = state.getSteps().get(sub);
					if (substep instanceof ScanStep.SwitchSubStep) {
						// The bit set is taken before offsetBitSet is called, and it becomes the
						// base for the slot's next switch substep.
						IntegerBitSet bs = ((ScanStep.SwitchSubStep) substep).getBitSet();
						((ScanStep.SwitchSubStep) substep).offsetBitSet(sets[sub]);
						sets[sub] = bs;
					}
					substep.h.magic = magic.next(sub);
					int [] work = substep.encode();
					if (!written.containsKey(sub)) {
						written.put(sub, new ArrayList<>());
					}
					for (int add : work) {
						written.get(sub).add(add);
					}
					// Sends this substep's encoded words to the device scanlist of its slot, in
					// step order.
					ScanCore.scanAdd(client, sub, work);
			}
		}
	}

	/**
	 * Each of these lazy getters creates its empty collection on first use, so callers never see
	 * null.
	 */
	private Map<Integer, Collection<Relay>> getRelays() {
		if (relays == null)
			relays = new HashMap<>();
		return relays;
	}
	
	private Map<String, BaseChannel> getChannelMap() {
		if (channelMap == null)
			channelMap = new HashMap<>();
		return channelMap;
	}
	
	private Map<String, MetaChannel> getMultiwireChannelMap() {
		if (multiwireChannelMap == null)
			multiwireChannelMap = new HashMap<>();
		return multiwireChannelMap;
	}
	
	private List<Multiwire> getMultiwireChannels() {
		if (multiwires == null)
			multiwires = new ArrayList<>();
		return multiwires;
	}
	
	/**
	 * Init the card configuration for each slot.
	 */
	private void initConfiguration() throws ConfigurationException, IOException {
			getChannelMap().clear();
			getMultiwireChannelMap().clear();
			getRelays().clear();
			getMultiwireChannels().clear();
				
			// first get + compile the FULL configuration
			SwitchCore.clearCaches();
			for (Slot s : this.slots) {
				if (s.getType() != Slot.Type.Switch)
					continue;
				String prefix = String.format("%d!", s.getIndex());
				try {
					Document doc = (Document) SwitchCore.getLibraries(this.client, s.getIndex(), -1)
							.get("moduleDefinition.dcf");
					Collection<Multiwire> mul = Configurations.compileAllMultiwires(doc);
					Collection<ex.switchx.configuration.Channel> ch = Configurations.compileAllChannels(doc);
					for (ex.switchx.configuration.Channel cch : ch) {
						if (cch.isScanConfiguration)
							cch.isConfiguration = true;
					}
					Collection<Relay> rly = Configurations.compileAllRelays(doc);
					
					SwitchCore.addChannels(getChannelMap(), rly, ch, prefix, s.getIndex());
					SwitchCore.addMultiwireChannels(getChannelMap(), getMultiwireChannelMap(),
							mul, prefix);
					
					// remember the relays and multiwires of this slot
					getRelays().put(s.getIndex(), rly);
					for (Multiwire mw : mul) {
						getMultiwireChannels().add(new Multiwire(
								mw, s.getIndex()));
					}
				} catch (ConfigurationException cexc) {
					throw new ConfigurationException(
							"Failed to load configuration for slot " + s.getIndex()
									+ ": " + cexc.getMessage(), cexc);
				}
			}
			Collections.sort(getMultiwireChannels(), new ChannelComparator());
	}

	/**
	 * Gives natural ordering for String pairs only: single digits are padded to two digits
	 * repeatedly until nothing changes, then the default Collator compares the results. Example:
	 * "CH2" becomes "CH02" and sorts before "CH10". Numbers of three digits or more get no
	 * padding, and any non-String pair compares equal.
	 */
	public static class ChannelComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1,
				Object obj2) {
			if (obj1 instanceof String && obj2 instanceof String) {
				String s1 = (String) obj1;
				String s2 = (String) obj2;
				// Repeating is needed because a match consumes its neighbouring separator: "1.2.3"
				// becomes "01.2.03" in the first pass and "01.02.03" in the second.
				while (true) {
					// this first compares by zero-padding numbers in the string
					String ss1 = s1.replaceAll("(\\D|^)(\\d)(\\D|$)",
							"$10$2$3");
					String ss2 = s2.replaceAll("(\\D|^)(\\d)(\\D|$)",
							"$10$2$3");
					if (!s1.equals(ss1) || !s2.equals(ss2)) {
						s1 = ss1;
						s2 = ss2;
						continue;
					}
					return Collator.getInstance().compare(s1, s2);
				}
			}
			return 0;
		}
	}
	
	/**
	 * Runs on the caller's thread; the message of any exception, including one from
	 * getSetupChannels, goes to callback.error.
	 */
	public void showSetupWizard(final Component component, final String link, final StringUpdater callback) {
		try {
			callback.update(SwitchWizard.showWizard(component,
					getSetupChannels(), link));
		} catch (Exception e) {
			callback.error(e.getMessage());
		}
	}

	/**
	 * Reloads the DMM configs off the event thread, then shows the sweep wizard in done(), which
	 * SwingWorker runs on the event thread.
	 */
	public void showSweepWizard(final Component component, final String link, final StringUpdater callback) {
		new SwingWorker<DmmConfig[], Void>() {
			@Override
			protected DmmConfig[] doInBackground() throws IOException, JSONException {
				// Clearing the cache forces getConfigs to read from the device again.
				configs = null;
				return getConfigs();
			}

			@Override
			public void done() {
				DmmConfig[] dmmconfigs = new DmmConfig[0];
				try {
					dmmconfigs = get();
					// With no DMM slot getConfigs returns null, which also ends up in this
					// message.
					if (dmmconfigs == null || dmmconfigs.length < 1) {
						callback.error("Didn't find any DMM configs");
						return;
					}
					if (getMultiwireChannels().size() < 1) {
						callback.error("Didn't find any measurable channels");
						return ;
					}

					String result = SweepWizard.showWizard(
							component, getMultiwireChannels(),
							dmmconfigs, link);
					callback.update(result);
				} catch (InterruptedException c) {
					callback.error("Interrupted while getting DMM configs: "
							+ c.getMessage());
				} catch (ExecutionException f) {
					callback.error("Could not get DMM configs: "
							+ PlatformCore.getMessage(f));
				}
			}
		}.execute();
	}
}
