package odk.lang;

/**
 * Math functions used in the inner loops of signal processing
 */
public final class FastMath {
	
	/**
	 * Sets <code>sin.value</code> and <code>cos.value</code> to the sine and cosine of <code>angle</code>, in radians
	 */
	public static void sinAndCos(double angle, DoubleWrapper sin, DoubleWrapper cos) {
		// Both values come from the library functions, so they match Math.sin and Math.cos
		// exactly.
		sin.value = Math.sin(angle);
		cos.value = Math.cos(angle);
	}

}
