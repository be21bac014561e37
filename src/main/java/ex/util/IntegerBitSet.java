package ex.util;

/**
 * A set of relay bits kept as 32-bit words: bit i lies in word i / 32 at bit i % 32. The word
 * count is fixed when the set is made, so a set written to a card covers all its words, trailing
 * zero words too.
 */
public class IntegerBitSet {
	private final int[] words;

	/** An empty set: no words. */
	public IntegerBitSet() {
		words = new int[0];
	}

	/** A set holding a copy of the given words. */
	public IntegerBitSet(int[] words) {
		// The clone keeps later changes to the caller's array out of this set.
		this.words = words.clone();
	}

	/** A copy of the words. */
	public int[] toArray() {
		return words.clone();
	}

	/**
	 * The index of the first word that differs from the same word of previous (a word previous
	 * lacks differs), -1 when none does, 0 when previous is null.
	 */
	public int diffOffset(IntegerBitSet previous) {
		// Example: words {1,2,3} against {1,5} gives 1, against {1,2} gives 2, and against
		// {1,2,3,4} gives -1, since words only previous has are never compared.
		if (previous == null)
			return 0;
		for (int i = 0; i < words.length; i++)
			if (i >= previous.words.length || words[i] != previous.words[i])
				return i;
		return -1;
	}

	/** The words from fromWord on. */
	public IntegerBitSet subset(int fromWord) {
		// A fromWord past the end gives an empty set rather than an exception; a negative fromWord
		// throws.
		return new IntegerBitSet(java.util.Arrays.copyOfRange(words, Math.min(fromWord, words.length), words.length));
	}

	/** this = (this AND a) OR b, word by word; a word a or b lacks counts as 0. */
	public void andOr(IntegerBitSet a, IntegerBitSet b) {
		// Only this set's own words change, so words of a or b past this length are ignored.
		// Example: 0b1100 with a = 0b1010 and b = 0b0001 gives 0b1001.
		for (int i = 0; i < words.length; i++)
			words[i] = (words[i] & word(a, i)) | word(b, i);
	}

	private static int word(IntegerBitSet set, int i) {
		return set != null && i < set.words.length ? set.words[i] : 0;
	}
}
