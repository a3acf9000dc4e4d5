package dk.pelvovia.utility;

/**
 * A reference to a variable held elsewhere. Subclasses implement access(), which sets the
 * variable when set is true and returns its (new) value either way.
 */
public abstract class Pointer<T> {
	public Pointer() {
	}

	public abstract T access(T value, boolean set);

	public T get() {
		return access(null, false);
	}

	/**
	 * Stores value and returns it.
	 */
	public T set(T value) {
		return access(value, true);
	}
}
