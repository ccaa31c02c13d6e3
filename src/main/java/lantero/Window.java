package lantero;

/**
 * A class for FFT window functions.
 */
public class Window {

    public static final void hamming(float window[]) {
	for (int i = 0; i < window.length; i++) {
	    window[i] = (float) ((-0.46) * Math.cos(2 * Math.PI * i / window.length) + 0.54);
	}
    }

    public static final void hann(float window[]) {
	for (int i = 0; i < window.length; i++) {
	    window[i] = (float) ((-0.5) * Math.cos(2 * Math.PI * i / window.length) + 0.5);
	}
    }

    public static final void blackmanHarris3Term(float window[]) {
	for (int i = 0; i < window.length; i++) {
	    window[i] = 0.42323f - (float) (0.49755 * Math.cos(2 * Math.PI * i / window.length)) + (float) (0.07922 * Math.cos(4 * Math.PI * i / window.length));
	}
    }

    public static final void blackmanHarris4Term(float window[]) {
	for (int i = 0; i < window.length; i++) {
	    //w(n)=a0-a1*cos(2*pi*n/N)+a2*cos(4*pi*n/N)-a3*cos(6*pi*n/N);

	    window[i] = 0.35875f - (float) (0.48829 * Math.cos(2 * Math.PI * i / window.length)) + (float) (0.14128 * Math.cos(4 * Math.PI * i / window.length)) - (float) (0.01168 * Math.cos(6 * Math.PI * i / window.length));
	}
    }
}
