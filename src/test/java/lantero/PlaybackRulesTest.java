/*
 * Checks the rules the jobs rest on: sound passes untouched at speed ratio one, rewinding stops at
 * frame zero, and a loop ends on a seek past it or on opening another song. Choosing an unreadable
 * file must leave the loaded song in place. A fresh Program is made before each test and closed
 * after it.
 */
package lantero;

import static lantero.Program.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class PlaybackRulesTest {

    private Program program;

    @Before
    public void startProgram() throws Exception {
        program = new Program();
    }

    @After
    public void closeProgram() throws Exception {
        program.close();
    }

    @Test
    public void soundPassesUnchangedAtRatioOneAndIsProcessedJustOffIt() throws Exception {
        program.open(TONE);
        program.awaitEnd();
        AudioInputStream decoded = program.audioAdapter.getConvertedAudioInputStream();
        byte[] song = decoded.readAllBytes();
        decoded.close();
        // Both channels interleaved, so played sample i lines up with song bytes 2i and 2i + 1.
        short[] played = played(true);
        // song.length / 2 is the sample count; at least all of it, less up to two buffers of
        // slack, must have been played.
        assertTrue(played.length > song.length / 2 - 2 * (16384 + 2048));
        assertTrue("sample for sample", unchanged(played, song));

        // one pixel off the speed slider's end is past the 1 % bypass margin
        press(program.slider(416), 97);
        click(program.button("Return to start"));
        program.awaitEnd();
        assertFalse(unchanged(played(true), song));
    }

    /**
     * Compares each played sample with the decoded little-endian one scaled by 32767/32768,
     * allowing a difference of 1; for example, a decoded 32767 expects about 32766.0.
     */
    private static boolean unchanged(short[] played, byte[] song) {
        for (int i = 0; i < played.length; i++) {
            // The low byte is masked so that its sign is not extended; the high byte carries the
            // sign.
            short sample = (short) ((song[2 * i + 1] << 8) | (song[2 * i] & 0xFF));
            if (Math.abs(sample * 32767 / 32768.0 - played[i]) > 1) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void rewindBeforeTheStartStopsAtFrameZero() throws Exception {
        program.openAndPause(TONE);
        program.awaitWaveform();
        // x 10 puts the frame past zero but close to it, so one notch back would overshoot.
        mouse(program.waveform(), MouseEvent.MOUSE_CLICKED, 10, 100);
        assertTrue(program.player.getCurrentFrame() > 0);
        wheel(program.waveform(), 1);
        assertEquals(0, program.player.getCurrentFrame());
    }

    @Test
    public void seekingPastTheLoopEndLeavesTheLoop() throws Exception {
        program.openAndPause(TONE);
        program.awaitWaveform();
        program.dragOverWaveform(100, 200);
        // A seek at x 600, beyond the loop; the test passes only if playback then reaches the end
        // within await's 20 s.
        mouse(program.waveform(), MouseEvent.MOUSE_CLICKED, 600, 100);
        click(program.button("Play / pause"));
        program.awaitEnd();
    }

    @Test
    public void loopOfOneSongEndsWhenAnotherIsOpened() throws Exception {
        program.open(MONO_TITLED);
        program.awaitWaveform();
        program.dragOverWaveform(200, 400);
        // Passes only if the new song plays to its end within 20 s instead of looping the old
        // region.
        program.open(TONE);
        program.awaitEnd();
    }

    @Test
    public void fileThatIsNoMp3GivesAnAlertAndTheSongStays() throws Exception {
        program.open(TONE);
        program.awaitEnd();
        File text = File.createTempFile("notes", ".mp3");
        text.deleteOnExit();
        // Only words with an .mp3 suffix, so only the content shows it is not MP3.
        Files.writeString(text.toPath(), "These are no MP3 frames, only words.\n".repeat(100));
        assertEquals("Unsupported file format.", program.openGivingAlert(text));

        // The earlier file's title and song stay.
        assertEquals("Slow MP3 - tone440.mp3", program.frame.getTitle());
        click(program.button("Return to start"));
        program.awaitEnd();
        assertEquals(program.audioAdapter.getSongLength(), played().length, 16384 + 2048);
    }
}
