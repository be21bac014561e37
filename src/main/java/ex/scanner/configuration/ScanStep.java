/*
 * Models one scan step as a map from slot index to a sub-step, where each sub-step is a 32-bit
 * header word followed by data words. The step-wide calls setTrigWait, setDone and skippable pass
 * through to every sub-step's Header, and SubStep.encode writes one slot by packing its Header
 * with asInt and appending its data. Subclasses fill the data with a switch bit set, a single DMM
 * configuration number, or nothing for a measurement. Magic and MagicMap give each slot a 4-bit
 * sequence that starts at the same value as Header.magic.
 */
package ex.scanner.configuration;

import ex.Slot;
import ex.spec.DmmConstants;
import ex.util.IntegerBitSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ScanStep {
	/**
	 * Created lazily by getSteps, so it stays null until that first call; read it through getSteps
	 * rather than the field.
	 */
	private Map<Integer, SubStep> steps = null;
	private String description = "";
	private String measuredChannel = null;
	/**
	 * All four low bits set; it is the start value of both Magic.value and Header.magic.
	 */
	public final static int MAGIC_INIT = 15;

	private DmmConstants.VTEXDmmFunctionEnum func = null;
	
	/**
	 * Gives each slot an empty SubStep with a default Header, keyed by slot index; two slots with
	 * the same index leave one entry.
	 */
	public ScanStep(String action, Collection<Slot> slots) {
		description = action;
		for (Slot slot: slots) {
			getSteps().put(slot.getIndex(), new SubStep(new Header(), null));
		}
	}
	
	public void setDescription(String action) {
		description = action;
	}
	public String describe() {
		return description;
	}
	public void setMeasuredChannel(String name) {
		measuredChannel = name;
	}
	public String getMeasuredChannel() {
		return measuredChannel;
	}
	public void setFunction(DmmConstants.VTEXDmmFunctionEnum func) {
		this.func = func;
	}
	public DmmConstants.VTEXDmmFunctionEnum getFunction() {
		return func;
	}
	
	public Map<Integer, SubStep> getSteps() {
		if (steps == null) {
			steps = new HashMap<Integer, SubStep>();
		}
		return steps;
	}
	
	public void setTrigWait() {
		for (SubStep sub: getSteps().values()) {
			sub.h.setTrigWait();
		}
	}
	
	/**
	 * True only when every sub-step header is skippable; a step with no slots counts as skippable.
	 */
	public boolean skippable() {
		boolean res = true;
		for (SubStep sub: getSteps().values()) {
			if (!sub.h.skippable()) {
				res = false;
			}
		}
		return res;
	}
	
	public void setDone() {
		for (SubStep sub: getSteps().values()) {
			sub.h.setDone();
		}
	}
	
	/**
	 * Throws NoDataException when the slot is absent or its sub-step holds no data words;
	 * otherwise compares element by element, so a null data argument gives false.
	 */
	public boolean dataIs(int index, int[] data) throws NoDataException {
		if (!getSteps().containsKey(index)) {
			throw new NoDataException(String.format("No such slot: %d", index));
		}
		SubStep sub = getSteps().get(index);
		if (sub.data.length == 0) {
			throw new NoDataException(String.format("No data for slot: %d", index));
		}
		return Arrays.equals(data, sub.data);
	}
	
	public static class Magic {
		public int value = MAGIC_INIT;
		public int next() {
			// Shifts the 4-bit value left and feeds the XOR of bits 3 and 2 into bit 0; from 15
			// this gives 14, 12, 8, 1, 2, 4, 9.
			value = value << 1 & 0xf | (value >> 3 ^ value >> 2) & 1;
			return value;
		}
	}
	
	public static class MagicMap {
		private Map<Integer, Magic> map = new HashMap<Integer, Magic>(); 
		/**
		 * The first call for a slot stores a new Magic and returns its start value 15 unchanged;
		 * later calls advance it, so a slot sees 15, 14, 12, 8 and so on.
		 */
		public int next(int slot) {
			if (!map.containsKey(slot)) {
				map.put(slot, new Magic());
			} else {
				return map.get(slot).next();
			}
			return map.get(slot).value;
		}
	}

	
	public static class SubStep {
		public Header h;
		public int[] data;

		public SubStep() {
			h = new Header();
			data = new int[0];
		}		
		
		public SubStep(Header header, int[] data) {
			this.h = header;
			// A null array becomes an empty one, so encode and dataIs can read data.length without
			// a check.
			if (data == null) {
				this.data = new int[0];
			} else {
				this.data = data;
			}
		}

		/**
		 * Word 0 is the packed header and words 1..n copy data in order; the header's length field
		 * is written as stored, not recomputed from data.
		 */
		public int[] encode() {
			int[] res = new int[data.length + 1];
			res[0] = h.asInt();
			int i = 1;
			for (int word: data) {
				res[i++] = word;
			}
			return res;
		}
	}

	public static class SwitchSubStep extends SubStep  {

		/** Construct SwitchSubStep with BitSet data. Header should be provided explicitly */
		public SwitchSubStep(Header header, IntegerBitSet bitSet) {
			this.h = header;
			this.data = bitSet.toArray();
		}

		/** Construct SwitchSubStep with BitSet data. Header generated automatically */
		public SwitchSubStep(IntegerBitSet bitSet) {
			this.h = new Header();
			setBitSet(bitSet);
		}
		
		public IntegerBitSet getBitSet() {
			return new IntegerBitSet(data);
		}
		
		public void setBitSet(IntegerBitSet bitSet) {
			data = bitSet.toArray();
			// Keeps the header length equal to the number of data words, so a later encode reports
			// the right count.
			h.length = data.length;
		}
		
		public void offsetBitSet(IntegerBitSet bitSet) {
			if (bitSet == null) {
				return;
			}
			// The sign of the count picks the case: positive trims the set with subset(cnt) and
			// records cnt in offset_repeat, negative empties the set, zero leaves it unchanged.
			int cnt = getBitSet().diffOffset(bitSet);
			if (cnt > 0) {
				setBitSet(getBitSet().subset(cnt));
				h.offset_repeat = cnt;
			} else if (cnt < 0) {
				setBitSet(new IntegerBitSet());
			}
		}
	}

	public static class DmmConfigSubStep extends SubStep {
		
		public DmmConfigSubStep(Header header, int confNo) {
			this.h = header;
			this.data = new int[] { confNo };
		}
		
		public DmmConfigSubStep(int confNo) {
			this.h = new Header();
			this.h.length = 1;
			this.data = new int[] { confNo };
		}

		/**
		 * Only return value if it was set previously
		 * 
		 * @return DMM config's getIndex or -1 if not set
		 */
		public int getConfigIndex() {
			// Both constructors store exactly one word, so -1 appears only after data has been
			// replaced with an array of another length.
			if (this.data.length == 1) {
				return this.data[0];
			}
			
			return -1;
		}

	}

	public static class DmmMeasureSubStep extends SubStep {

		public DmmMeasureSubStep(Header header) {
			this.h = header;
			this.data = new int[0];
		}
		
		public DmmMeasureSubStep() {
			// The implicit super() call has already set h to a default Header and data to an empty
			// array, so h is not null here.
			this.h.length = 1;
			this.h.read = true;
		}

	}

	public static class Header {
		public int magic = MAGIC_INIT; // 4 bits of 1s
		public int offset_repeat = 0;
		public int length = 0;

		public boolean more = false;
		public boolean read = false;
		public boolean abort = false;
		public boolean delay = false;

		public boolean stoe = false;
		public boolean stie = false;
		public boolean ptoe = true;
		public boolean ptie = true;
		public Header() {
		}

		public Header(int offset_repeat, int length, boolean more, boolean read,
				boolean abort, boolean delay, boolean stoe, boolean stie,
				boolean ptoe, boolean ptie) {
			this.offset_repeat = offset_repeat;
			this.length = length;
			this.more = more;
			this.read = read;
			this.abort = abort;
			this.delay = delay;
			this.stoe = stoe;
			this.stie = stie;
			this.ptoe = ptoe;
			this.ptie = ptie;
		}

		public Header(int word) throws IOException {
			// Masking after each shift drops the sign bits that >> copies in, so a word with bit
			// 31 set still yields a magic value in 0..15.
			magic = word >> 28 & 0xf;
			offset_repeat = word >> 16 & 0xff;
			length = word >> 8 & 0xff;
			more = (word >> 7 & 1) != 0;
			read = (word >> 6 & 1) != 0;
			abort = (word >> 5 & 1) != 0;
			delay = (word >> 4 & 1) != 0;
			stoe = (word >> 3 & 1) != 0;
			stie = (word >> 2 & 1) != 0;
			ptoe = (word >> 1 & 1) != 0;
			ptie = (word >> 0 & 1) != 0;
		}

		private static int bit(boolean b, int p) {
			return b ? 1 << p : 0;
		}

		/**
		 * Layout: magic in bits 31-28, offset_repeat in 23-16, length in 15-8, then more, read,
		 * abort, delay, stoe, stie, ptoe and ptie from bit 7 down to bit 0; bits 27-24 stay zero.
		 */
		public int asInt() {
			return (magic & 0xf) << 28 | (offset_repeat & 0xff) << 16
					| (length & 0xff) << 8 | bit(more, 7) | bit(read, 6)
					| bit(abort, 5) | bit(delay, 4) | bit(stoe, 3)
					| bit(stie, 2) | bit(ptoe, 1) | bit(ptie, 0);
		}

		
		public void setTrigWait() {
			// Sets stie, stoe and delay and clears the ptoe and ptie defaults, so the header is no
			// longer skippable.
			stie = true;
			stoe = true;
			ptie = false;
			ptoe = false;
			delay = true;
		}
		
		public boolean skippable() {
			// only ptoe and ptie set, zero length and offset, all other flags clear
			return ((this.asInt() & 0x0f00ffff) == 0x3);
		}
		
		public void setDone() {
			// Adds abort on top of the trigger-wait flags.
			setTrigWait();
			abort = true;
		}
	}
	
	public static class NoDataException extends IOException {
		private static final long serialVersionUID = -1L;
		public NoDataException(String string) {
			super(string);
		}
	}
}
