package lantero;

public class DCTAnalysis {
	
	private float fs = 44100;
	private float[] analysisBuffer = new float[3000]; //should hold at least one low C period (and then some)
	private float[] analyzedBuffer = new float[3000]; //the full buffer handed to the analysis, while analysisBuffer fills again
	private float[][] cosineTables = new float[64][];
	private float[][] sineTables = new float[64][];
	private float[][] windows = new float[64][];
	private float[] noteMagnitudes = new float[64];
	private float[] prevMagnitudes = new float[64];
	private boolean dataAvailable;
	
	private static final int START_NOTE = 36;
	private static final int OCTAVES = 4;
	private static final float[] MIDI_NOTES = new float[127];
	private int index;
	
	static {
		//frequencies of the MIDI notes in Hz
		for(int i=0;i<127;i++) {
			// MIDI note 0 is about 8.18 Hz and each step of 12 doubles it, so note 69 is 440 Hz.
			MIDI_NOTES[i] = (float)(8.1757989156*Math.pow(2, i/12.0));
		}
	}
	
	private Thread analysisHelperThread = new Thread(new Runnable() { //the DFT takes a while to calculate, so it runs in another thread
		@Override
		public void run() {
			// An interrupt sent while the thread is not sleeping stays pending, so the next sleep
			// throws at once and no buffer is skipped.
			while(true) {
				try {
					while(true) {
						Thread.sleep(10); //sleep for 10ms at a time, unless interrupted
					}
				} catch(InterruptedException ex) {
					analyze(); //then analyze
				}
			}
		}
	});
		
	/**
	 * The helper thread runs from construction on. setSourceSamplingFrequency must run before the
	 * first buffer fills, because the tables stay null until then.
	 */
	public DCTAnalysis() {
		analysisHelperThread.start();
	}
	
	public void setSourceSamplingFrequency(float value) {
		fs = value/4; //the input value has to be downsampled by 4
		// At 44100 Hz, fs is 11025 and note 36 is 65.41 Hz, so the buffer holds 16 of its periods:
		// 2697 samples.
		analysisBuffer = new float[(int)(fs/MIDI_NOTES[START_NOTE]*(OCTAVES+12))+1];
		analyzedBuffer = new float[analysisBuffer.length];
		
		for(int note=0;note<OCTAVES*12;note++) {
			// Only whole periods are used, so each table fits in the buffer. For note 36: 16
			// periods of 168.56 samples give 2696 entries.
			int periods = (int)(analysisBuffer.length/(fs/MIDI_NOTES[note+START_NOTE]));
			float periodLength = fs/MIDI_NOTES[note+START_NOTE];
			cosineTables[note] = new float[(int)(periodLength*periods)];
			sineTables[note] = new float[(int)(periodLength*periods)];
			for(int i=0;i<cosineTables[note].length;i++) {
				cosineTables[note][i] = (float)Math.cos(2*Math.PI*(i/periodLength));
				sineTables[note][i]   = (float)Math.sin(2*Math.PI*(i/periodLength));
			}
			
			windows[note] = new float[(int)(periodLength*periods)];
			for(int k=0;k<windows[note].length;k++) {
				windows[note][k] = -0.5f*(float)Math.cos(2*(float)Math.PI*k/windows[note].length)+0.5f; //Hann window
			}
		}
	}
	
	private Decimator decimator1 = new Decimator();
	private Decimator decimator2 = new Decimator();
	
	public synchronized boolean input(float[][] buffer) {
		// Four input frames make one output sample, so buffer[0] needs a length that is a multiple
		// of four. Both channels are summed.
		for(int i=0;i<buffer[0].length;i+=4) {
			float tmp;
			tmp = decimator1.filter(buffer[0][i] + buffer[1][i], buffer[0][i+1] + buffer[1][i+1]);
			float tmp2 = decimator1.filter(buffer[0][i+2] + buffer[1][i+2], buffer[0][i+3] + buffer[1][i+3]);
			analysisBuffer[index] = decimator2.filter(tmp,tmp2);
			index++;
			
			if(index >= analysisBuffer.length) {
				// Stays false until analyze finishes with the copied buffer.
				dataAvailable = false;
				System.arraycopy(analysisBuffer, 0, analyzedBuffer, 0, analysisBuffer.length);
				analysisHelperThread.interrupt(); //do the analysis in a separate thread while keeping the main thread free for other tasks
				index = 0;
				return false;
			}
		}
		return dataAvailable;
	}
	
	public void setBufferSize(int value) {
	}
	
	public synchronized void analyze() {
		for(int note=0;note<OCTAVES*12;note++) {
			float real = 0, imag = 0;
			for(int i=0;i<cosineTables[note].length;i++) {
				real += (analyzedBuffer[i]*cosineTables[note][i]);
				imag -= (analyzedBuffer[i]*sineTables[note][i]);
			}
			real /= windows[note].length;
			imag /= windows[note].length;
			noteMagnitudes[note] = (float)Math.sqrt(real*real + imag*imag)*2;
			float tmp = noteMagnitudes[note];
			// The result is the current value times the previous one, plus half the current value.
			noteMagnitudes[note] *= prevMagnitudes[note]; //multiply it with the previous value to smooth the peaks over time
			prevMagnitudes[note] = tmp;
			noteMagnitudes[note] += tmp/2;
			// This is integer division: note 0 is scaled by 8, note 47 by 17.
			noteMagnitudes[note] *= note/5+8; //emphasize the peaks for high notes
		}
		dataAvailable = true;
	}
	
	public synchronized float[] getNoteMagnitudes() {
		return noteMagnitudes.clone();
	}

}
