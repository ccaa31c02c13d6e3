/*
 * Checks AudioAdapter on both test MP3 files from Program. Each must decode to the 44.1 kHz,
 * 16-bit, stereo, little-endian format that the player assumes, with the length that load reports.
 * The title must fall back to the file name when there is no tag. Skipping in a fresh stream must
 * count decoded bytes.
 */
package lantero;

import static lantero.Program.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

public class AudioAdapterTest {

    @Test
    public void everyMp3IsDecodedToTheFormatThePlayerAssumesWithItsLength() throws Exception {
        AudioFormat playerFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, false);
        for (File mp3 : new File[] {TONE, MONO_TITLED}) {
            AudioAdapter audioAdapter = new AudioAdapter();
            audioAdapter.load(mp3);
            AudioInputStream stream = audioAdapter.getConvertedAudioInputStream();
            assertTrue(stream.getFormat().toString(), stream.getFormat().matches(playerFormat));
            // Four bytes per frame, two channels of two bytes each; the tolerance of frames / 50
            // lets the reported length differ from the decoded one by 2 %.
            long frames = stream.readAllBytes().length / 4;
            assertEquals(mp3.getName(), frames, audioAdapter.getSongLength(), frames / 50);
        }
    }

    @Test
    public void titleIsTheTagOrElseTheFileName() throws Exception {
        AudioAdapter audioAdapter = new AudioAdapter();
        audioAdapter.load(TONE);
        assertEquals("tone440.mp3", audioAdapter.getSongTitle());
        audioAdapter.load(MONO_TITLED);
        assertEquals("Mono Tone", audioAdapter.getSongTitle());
    }

    // Player.seek skips into a new stream: the skip counts decoded bytes, not MP3 bytes
    @Test
    public void skippingLandsOnTheDecodedFrame() throws Exception {
        AudioAdapter audioAdapter = new AudioAdapter();
        audioAdapter.load(TONE);
        byte[] whole = audioAdapter.getConvertedAudioInputStream().readAllBytes();
        AudioInputStream stream = audioAdapter.getConvertedAudioInputStream();
        // Two seconds and 123 frames in: 88323 frames, which is 353292 bytes.
        long position = audioAdapter.getFramePositionInBytes(RATE * 2 + 123);
        assertEquals(position, stream.skip(position));
        byte[] next = new byte[4096];
        assertEquals(next.length, stream.readNBytes(next, 0, next.length));
        // The bytes after the skip must equal the same slice of a whole read from another fresh
        // stream, so skipping and reading reach identical decoded data.
        assertArrayEquals(Arrays.copyOfRange(whole, (int) position, (int) position + next.length), next);
    }
}
