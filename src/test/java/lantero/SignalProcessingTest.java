package lantero;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules of the vocoder, its windows and the transcriber, below the player. */
public class SignalProcessingTest {

    private static float[] tone(int length) {
        float[] samples = new float[length];
        for (int i = 0; i < length; i++) {
            // A 440 Hz sine at 44100 samples a second, the note the transcriber test expects as
            // 33.
            samples[i] = (float) Math.sin(2 * Math.PI * 440 * i / 44100);
        }
        return samples;
    }

    // the player's blocks are 2048 samples; blocks of other lengths give the same sound
    @Test
    public void vocoderOutputDoesNotDependOnTheBlockLength() {
        float[] song = tone(20000);
        float[] inBlocksOf2048 = vocoded(song, 2048);
        assertArrayEquals(inBlocksOf2048, vocoded(song, 1000), 1e-6f);
        assertArrayEquals(inBlocksOf2048, vocoded(song, 5000), 1e-6f);
    }

    private static float[] vocoded(float[] song, int block) {
        PhaseVocoder vocoder = new PhaseVocoder(2048);
        vocoder.setFftFrameSize(2048);
        vocoder.setOversampling(4);
        float[] out = new float[song.length];
        float[] outdata = new float[8192];
        int length = 0;
        for (int start = 0; start + block <= song.length; start += block) {
            int n = vocoder.smbPitchShift(Arrays.copyOfRange(song, start, start + block), outdata);
            System.arraycopy(outdata, 0, out, length, n);
            length += n;
        }
        // Only full blocks are fed, so blocks of 2048 use 9 of them, 18432 of the 20000 samples,
        // and the comparison stops at 18000.
        return Arrays.copyOf(out, 18000);
    }

    @Test
    public void hammingWindowRisesFromEightHundredthsToOne() {
        float[] window = new float[1024];
        Window.hamming(window);
        // 0.54 - 0.46 at the edge and 0.54 + 0.46 at index 512, the middle of 1024.
        assertEquals(0.08, window[0], 1e-6);
        assertEquals(1.0, window[512], 1e-6);
    }

    // the analysis runs on its own thread while the next blocks come in
    @Test
    public void transcriberAnalysesTheBufferAsItWasWhenFull() throws Exception {
        DCTAnalysis transcriber = new DCTAnalysis();
        transcriber.setSourceSamplingFrequency(44100);
        // six blocks fill the buffer, five more of silence do not fill it again
        float[] tone = tone(6 * 2048);
        for (int i = 0; i < 6; i++) {
            float[] block = Arrays.copyOfRange(tone, i * 2048, (i + 1) * 2048);
            transcriber.input(new float[][] {block, block});
        }
        // If the analysis read the live buffer, this silence would replace the tone.
        for (int i = 0; i < 5; i++) {
            transcriber.input(new float[][] {new float[2048], new float[2048]});
        }
        // Gives the analysis thread time to finish.
        Thread.sleep(200);
        assertEquals("A above middle C", 33, Program.strongestNote(transcriber.getNoteMagnitudes()));
    }
}
