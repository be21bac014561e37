package ex;

/**
 * Builds slots as discovery does, for tests outside package ex.
 */
public class TestSlots {
	/**
	 * The third Slot argument is always null here.
	 */
	public static Slot slot(int index, Slot.Type type) {
		return new Slot(index, type, null);
	}
}
