package ex.util;

/**
 * Array helpers that java.util.Arrays lacks.
 */
public class Arrays {
	private Arrays() {}

	/** True when some element equals value (null matches null). */
	public static boolean contains(Object[] array, Object value) {
		// A null array holds nothing, so even a null value is not found in it.
		if (array == null)
			return false;
		for (Object o : array)
			if (value == null ? o == null : value.equals(o))
				return true;
		return false;
	}
}
