package lantero;

public class Downsampler {
	private Decimator decimator1 = new Decimator();
	private Decimator decimator2 = new Decimator();
	
	/**
	 * Two halving stages divide the rate by four. decimator1 gets both pairs in order.
	 */
	public float downsample(float s1, float s2, float s3, float s4) {
		float tmp1 = decimator1.filter(s1, s2);
		float tmp2 = decimator1.filter(s3, s4);
		return decimator2.filter(tmp1, tmp2); //convert four mono samples into one mono sample by FIR-filtering and downsampling
	}
}
