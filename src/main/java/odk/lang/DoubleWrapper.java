package odk.lang;

/**
 * A simple class wrapper for double
 * Similar in function to the Double class but can be modified
 */
public final class DoubleWrapper {
	
	/**
	 * The actual value
	 */
	public double value;
	
	/**
	 * Returns the string form of the <code>value</code>
	 */
	@Override
	public String toString() {
		// Gives the same text as Double.toString, e.g. 1.5 gives "1.5".
		return value+"";
	}

}
