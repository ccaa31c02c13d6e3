package odk.lang;

/**
 * A simple class wrapper for integers
 * Similar in function to the Integer class but can be modified
 */
public final class IntWrapper {
	
	/**
	 * The actual value
	 */
	public int value;
	
	/**
	 * Returns the string form of the <code>value</code>
	 */
	@Override
	public String toString() {
		// Gives the decimal form, e.g. -3 gives "-3".
		return value+"";
	}

}
