/*
 * Halves a stream's sample rate: each call takes two consecutive samples and returns one, filtered
 * by a symmetric half-band FIR whose state carries between calls, so samples must arrive in order.
 */
package lantero;

public class Decimator {
	
	private float R1,R2,R3,R4,R5,R6,R7,R8,R9;
	static final float h0 =  0.5f;
	static final float h1 =  0.30773926f;
	static final float h3 = -0.077941895f;
	static final float h5 =  0.026184082f;
	static final float h7 = -0.007080078f;
	static final float h9 =  0.0010986328f;
	
	public float filter(float x0, float x1) {
		float x9 = h9*x0;
		float x7 = h7*x0;
		float x5 = h5*x0;
		float x3 = h3*x0;
		float x1r = h1*x0;
		
		// Transposed delay line: x0 terms enter every register and shift toward R9, the output.
		float y = R9 + x9;
		R9 = R8 + x7;
		R8 = R7 + x5;
		R7 = R6 + x3;
		R6 = R5 + x1r;
		R5 = R4 + x1r + h0*x1; //the second sample only passes through the centre tap
		R4 = R3 + x3;
		R3 = R2 + x5;
		R2 = R1 + x7;
		R1 = x9;
		
		return y;
	}
}
