/*
 * Walks through the user's jobs in order, each test driving the program's controls as a user would
 * and then checking the window, the player's state or the sound read back from Program's output
 * file. The one Program each test uses is kept in a field, so that closeProgram can stop and
 * dispose of it afterwards. job01 starts Main instead, disposes of its own window and then
 * launches a second JVM. Sound checks use Program's helpers: played for samples, frequency for
 * pitch and level for loudness.
 */
package lantero;

import static lantero.Program.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Test;

/** One test for each job in the list of jobs, in its order. */
public class JobsTest {

    /**
     * Null until start is called; job01 never sets it, so closeProgram has nothing to close there.
     */
    private Program program;

    @After
    public void closeProgram() throws Exception {
        if (program != null) {
            program.close();
        }
    }

    /**
     * Creates the Program and records it for closeProgram; tests that set controls between start
     * and open get those settings applied before the song loads.
     */
    private Program start() throws Exception {
        program = new Program();
        return program;
    }

    @Test
    public void job01_startOpensTheWindowWithAllControls() throws Exception {
        // Runs the real entry point rather than Program, so the window has to be found among all
        // AWT frames by its title.
        Main.main(new String[0]);
        Frame window = null;
        // Keeps the last showing frame with that title; window stays null only if none matches.
        for (Frame f : Frame.getFrames()) {
            window = f.isShowing() && f.getTitle().equals("Slow MP3") ? f : window;
        }
        assertNotNull(window);
        GUI gui = (GUI) ((JFrame) window).getContentPane();
        // The content pane is the GUI itself, and these are its laid-out pixel dimensions.
        assertEquals(814, gui.getWidth());
        assertEquals(401, gui.getHeight());
        // Buttons are found by their tooltip text, so changing a tooltip breaks both this list and
        // Program.button.
        for (String tip : new String[] {"Return to start", "Rewind", "Play / pause", "Fast forward", "Return to marker",
                "Time stretching and transposition on/off", "Transcribing on/off",
                "Sharp quality setting. Recommended for percussive sounds.",
                "Smooth quality setting. Recommended for sustained sounds and bass.",
                "Spotify search (not yet implemented)"}) {
            NiceButton b = find(gui, NiceButton.class, tip);
            assertNotNull(tip, b);
            // hovering, pressing and activating paint the button image
            mouse(b, MouseEvent.MOUSE_ENTERED, 5, 5);
            // Each state is painted right after it is set, so the drawing code for hover, active
            // and pressed all runs.
            b.setActive(true);
            paint(b);
            mouse(b, MouseEvent.MOUSE_PRESSED, 5, 5);
            paint(b);
        }
        // The sliders' left edges; one pixel inside at y 45 must hit a NiceSlider, the same lookup
        // that Program.slider uses.
        for (int x : new int[] {237, 416, 595}) {
            assertTrue(gui.getComponentAt(x + 1, 45) instanceof NiceSlider);
        }
        assertNotNull(find(gui, WaveformPane.class, null));
        assertNotNull(find(gui, PianoPane.class, null));
        JMenuBar menus = find(gui, JMenuBar.class, null);
        // Menu titles joined by spaces, in their order on the bar.
        assertEquals("File Audio About", menus.getMenu(0).getText() + " " + menus.getMenu(1).getText() + " "
                + menus.getMenu(2).getText());
        // Disposed of here because this window does not belong to a Program in the field.
        window.dispose();

        // with no line to play into, the program stays open behind its alert
        ProcessBuilder noSoundCard = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "lantero.Main");
        // The child JVM runs Main with the same Java and class path; removing this variable is the
        // only change to the environment it inherits.
        noSoundCard.environment().remove("ALSA_CONFIG_PATH");
        Process started = noSoundCard.inheritIO().start();
        // waitFor returns false if the process is still alive after 5 s; true would mean it had
        // already exited.
        assertFalse("the program ended", started.waitFor(5, TimeUnit.SECONDS));
        // The still-running child is killed so that it does not outlive the test.
        started.destroy();
    }

    @Test
    public void job02_openingAnMp3PlaysItDrawsItsWaveformAndTitlesTheWindow() throws Exception {
        // open returns once the Open action has ended; the waveform is drawn after that, so it is
        // awaited separately.
        start().open(MONO_TITLED);
        program.awaitWaveform();
        // Window title is the program name, a dash and the tag title.
        assertEquals("Slow MP3 - Mono Tone", program.frame.getTitle());
        program.awaitEnd();
        // a 48 kHz mono MP3 plays at its own pitch
        assertEquals(440, frequency(played()), 3);
    }

    @Test
    public void job03_droppedFilesAreLoadedInTurnAndTheLastStays() throws Exception {
        start();
        // Two files in this order; since both are loaded in turn, only the second one's title and
        // song remain.
        final List<File> files = Arrays.asList(TONE, MONO_TITLED);
        // A minimal Transferable that offers only the file-list flavor and returns the list for
        // any flavor asked.
        final Transferable fileList = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        };
        onEdt(new Runnable() {
            public void run() {
                // Calls drop directly on the GUI's drop target, with an event whose transferable
                // is overridden, so no real drag is needed; the title is checked right after
                // invokeAndWait returns, so the drop must finish loading before it returns.
                program.gui.getDropTarget().drop(new DropTargetDropEvent(program.gui.getDropTarget().getDropTargetContext(),
                        new Point(100, 100), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                    @Override
                    public Transferable getTransferable() {
                        return fileList;
                    }
                });
            }
        });
        assertEquals("Slow MP3 - Mono Tone", program.frame.getTitle());
        assertEquals("Mono Tone", program.audioAdapter.getSongTitle());
        assertTrue(program.player.isPlaying());
        program.awaitWaveform();
    }

    @Test
    public void job04_playButtonAndSpaceKeyPauseAndResume() throws Exception {
        // openAndPause returns only once the output file has stopped growing, so the paused state
        // is settled.
        start().openAndPause(TONE);
        NiceButton playButton = program.button("Play / pause");
        assertTrue(program.player.isPaused());
        // Pixel (16, 16) of the painted button must match pixel (6, 6) of the play label image,
        // which shows which label is drawn.
        assertEquals(label("play_label.png"), paint(playButton).getRGB(16, 16));
        // Output length at the pause; it must not grow while paused.
        long pausedAt = SOUND_OUTPUT.length();
        Thread.sleep(300);
        assertEquals("nothing is played while paused", pausedAt, SOUND_OUTPUT.length());
        // Pausing does not end playing: isPlaying stays true while isPaused is true.
        assertTrue(program.player.isPlaying());

        // Space is bound in the button's window input map to the same action as a click.
        key(playButton, KeyStroke.getKeyStroke(' '));
        assertFalse(program.player.isPaused());
        assertEquals(label("pause_label.png"), paint(playButton).getRGB(16, 16));
        program.awaitEnd();
        assertTrue(SOUND_OUTPUT.length() > pausedAt);
    }

    /**
     * RGB of one pixel of a label image from GUI's resources, to compare with the painted button.
     */
    private static int label(String name) throws Exception {
        return ImageIO.read(GUI.class.getResourceAsStream(name)).getRGB(6, 6);
    }

    @Test
    public void job05_backButtonPlaysFromTheStart() throws Exception {
        start().open(TONE);
        program.awaitEnd();
        click(program.button("Return to start"));
        program.awaitEnd();
        // the whole song is played again, less the part of a buffer that is left at the end
        assertEquals(program.audioAdapter.getSongLength(), SOUND_OUTPUT.length() / 4, 16384 + 2048);
    }

    @Test
    public void job06_rewindAndFastForwardMoveOneSecondEvery200Milliseconds() throws Exception {
        start().openAndPause(TONE);
        long before = program.player.getCurrentFrame();
        NiceButton ffwd = program.button("Fast forward");
        // Held for 500 ms with a one-second step every 200 ms, this gives about 2 or 3 steps; the
        // check allows 2 to 4 to absorb timing.
        press(ffwd, 5);
        Thread.sleep(500);
        release(ffwd, 5);
        long moved = program.player.getCurrentFrame() - before;
        // Moves are whole seconds, multiples of 44100 frames.
        assertEquals(0, moved % RATE);
        assertTrue("held for 0.5 s: " + moved / RATE + " s", moved / RATE >= 2 && moved / RATE <= 4);

        before = program.player.getCurrentFrame();
        NiceButton rewind = program.button("Rewind");
        // A 100 ms press is shorter than one 200 ms step, yet exactly one second is expected, so
        // the first step comes with the press itself.
        key(rewind, KeyStroke.getKeyStroke("pressed LEFT"));
        Thread.sleep(100);
        key(rewind, KeyStroke.getKeyStroke("released LEFT"));
        assertEquals(before - RATE, program.player.getCurrentFrame());

        // One wheel notch with rotation -1 moves forward one second, undoing the rewind.
        wheel(program.waveform(), -1);
        assertEquals(before, program.player.getCurrentFrame());
    }

    @Test
    public void job07_clickOnTheWaveformSeeksAndTheSeekheadFollows() throws Exception {
        start().openAndPause(MONO_TITLED);
        program.awaitWaveform();
        mouse(program.waveform(), MouseEvent.MOUSE_CLICKED, 400, 100);
        // A click at x 400 seeks to 400 times framesPerPixel, which uses the same integer division
        // as the waveform.
        assertEquals(400 * program.framesPerPixel(), program.player.getCurrentFrame());
        // Near the top at x 400 the pixel is green, where the seekhead is drawn.
        assertEquals(Color.GREEN.getRGB(), paint(program.waveform()).getRGB(400, 5));

        long before = SOUND_OUTPUT.length();
        key(program.button("Play / pause"), KeyStroke.getKeyStroke(' '));
        program.awaitEnd();
        // playback went on from there to the end of the song
        assertEquals(program.audioAdapter.getSongLength(), program.player.getCurrentFrame(), 2048);
        // Frames played after resuming, four bytes each; these must equal the song length minus
        // the seek point, allowing 16384 + 2048 frames.
        long playedFrames = (SOUND_OUTPUT.length() - before) / 4;
        assertEquals(program.audioAdapter.getSongLength() - 400 * program.framesPerPixel(), playedFrames, 16384 + 2048);
    }

    @Test
    public void job08_draggedRegionLoopsAndReturnGoesToItsStart() throws Exception {
        start().open(TONE);
        program.awaitWaveform();
        program.dragOverWaveform(200, 400);
        long loopStart = 200 * program.framesPerPixel();
        // Three seconds of checks every 100 ms; the frame must stay between the loop start and the
        // loop end plus 32768 frames of slack.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            long frame = program.player.getCurrentFrame();
            assertTrue("in the loop: " + frame, frame >= loopStart && frame <= 400 * program.framesPerPixel() + 16384 * 2);
        }
        assertTrue("the region repeats", program.player.isPlaying());

        // Pause, then step forward one second with the arrow key, so the frame is away from the
        // loop start before returning to it.
        click(program.button("Play / pause"));
        key(program.button("Fast forward"), KeyStroke.getKeyStroke("pressed RIGHT"));
        key(program.button("Fast forward"), KeyStroke.getKeyStroke("released RIGHT"));
        click(program.button("Return to marker"));
        assertEquals(loopStart, program.player.getCurrentFrame());
        // The down arrow is bound to the same return action and must also land on the loop start.
        key(program.button("Return to marker"), KeyStroke.getKeyStroke("pressed DOWN"));
        assertEquals(loopStart, program.player.getCurrentFrame());
    }

    @Test
    public void job09_volumeSliderScalesTheLevel() throws Exception {
        start().open(TONE);
        program.awaitEnd();
        // RMS of the left channel from 0.5 s to 1 s at full volume.
        double full = level(played());
        // the knob moves over 110 - 12 pixels
        press(program.slider(237), 49);
        click(program.button("Return to start"));
        program.awaitEnd();
        // x 49 is the middle of the knob's 98-pixel travel, so the level must halve.
        assertEquals(0.5, level(played()) / full, 0.02);
    }

    @Test
    public void job10_speedSliderSlowsDownAtTheSamePitch() throws Exception {
        start();
        // Speed is set before opening; x 0 is the slider's low end, and the length check below
        // shows it is half speed.
        press(program.slider(416), 0);
        program.open(TONE);
        program.awaitEnd();
        short[] played = played();
        // played holds one left-channel sample per frame, so a ratio of 2 to the song length means
        // half speed.
        assertEquals(2.0, played.length / (double) program.audioAdapter.getSongLength(), 0.15);
        assertEquals(440, frequency(played), 3);
    }

    @Test
    public void job11_pitchSliderTransposesMinusSixToPlusFiveSemitones() throws Exception {
        start();
        // x 135 is the top end of the pitch slider, +5 semitones; x 0, used later, gives -6.
        press(program.slider(595), 135);
        program.open(TONE);
        program.awaitEnd();
        short[] played = played();
        // 440 × 2^(5/12) is about 587.3 Hz.
        assertEquals(440 * Math.pow(2, 5 / 12.0), frequency(played), 4);
        // Transposing leaves the length unchanged.
        assertEquals(1.0, played.length / (double) program.audioAdapter.getSongLength(), 0.15);

        press(program.slider(595), 0);
        click(program.button("Return to start"));
        program.awaitEnd();
        // 440 × 2^(-6/12) is about 311.1 Hz.
        assertEquals(440 * Math.pow(2, -6 / 12.0), frequency(played()), 4);
    }

    @Test
    public void job12_sharpAndSmoothSetTheVocoderFrame() throws Exception {
        start();
        // Moves the speed slider off its end so that stretching runs and the vocoder is built.
        press(program.slider(416), 49);
        NiceButton sharp = program.button("Sharp quality setting. Recommended for percussive sounds.");
        NiceButton smooth = program.button("Smooth quality setting. Recommended for sustained sounds and bass.");
        click(sharp);
        assertTrue(sharp.isActive() && !smooth.isActive());
        program.open(TONE);
        program.awaitEnd();
        assertEquals(1024, vocoderFrame());

        click(smooth);
        assertTrue(smooth.isActive() && !sharp.isActive());
        click(program.button("Return to start"));
        program.awaitEnd();
        assertEquals(2048, vocoderFrame());
    }

    private int vocoderFrame() throws Exception {
        // Reads the private left-channel PhaseVocoder by reflection, so renaming that field breaks
        // this test.
        Field shifter = Player.class.getDeclaredField("pitchShifterLeft");
        shifter.setAccessible(true);
        return ((PhaseVocoder) shifter.get(program.player)).getFftFrameSize();
    }

    @Test
    public void job13_onOffButtonBypassesStretchingAndTransposing() throws Exception {
        start();
        // Pitch at +5 semitones, so the bypass shows as an untouched 440 Hz.
        press(program.slider(595), 135);
        NiceButton on = program.button("Time stretching and transposition on/off");
        click(on);
        assertFalse(on.isActive());
        program.open(TONE);
        program.awaitEnd();
        assertEquals(440, frequency(played()), 3);

        click(on);
        assertTrue(on.isActive());
        click(program.button("Return to start"));
        program.awaitEnd();
        assertEquals(440 * Math.pow(2, 5 / 12.0), frequency(played()), 4);
    }

    @Test
    public void job14_transcribingLightsThePianoKeysOfTheNotesPlayed() throws Exception {
        start();
        NiceButton transcribe = program.button("Transcribing on/off");
        click(transcribe);
        assertTrue(transcribe.isActive());
        program.open(TONE);
        program.awaitEnd();
        // Index 33 among the 48 keys holds MIDI 69, so key 0 is MIDI 36.
        assertEquals("A above middle C, MIDI 69", 33, strongestNote(program.player.getNoteMagnitudes()));
        // the A key (the 20th white key) is lit, the C key below it is not
        BufferedImage piano = paint(program.piano());
        // 28 white keys over 814 pixels is about 29.07 pixels each; the sampled x values are the
        // middle of key index 19 (about 566) and of the first key.
        float whiteKey = 814 / 28f;
        Color a = new Color(piano.getRGB((int) (19.5f * whiteKey), 65));
        Color c = new Color(piano.getRGB((int) (0.5f * whiteKey), 65));
        // Lit keys are drawn bluer than red: a difference over 50 counts as lit, under 20 as
        // unlit.
        assertTrue("A is lit: " + a, a.getBlue() - a.getRed() > 50);
        assertTrue("C is not: " + c, c.getBlue() - c.getRed() < 20);
    }

    @Test
    public void job15_karaokeModeRemovesTheCentre() throws Exception {
        start();
        final JMenuItem karaoke = program.menuItem("Karaoke mode");
        // doClick runs on the event thread and is waited for, so the item is selected before the
        // assert.
        onEdt(new Runnable() {
            public void run() {
                karaoke.doClick();
            }
        });
        assertTrue(karaoke.isSelected());
        program.open(TONE);
        program.awaitEnd();
        // A left-channel RMS under 50, out of 32767, means nearly all of the tone was removed.
        assertTrue(level(played()) < 50);
    }

    @Test
    public void job16_searchSaysSpotifyIsNotReady() throws Exception {
        start();
        // alertAfter runs the action later on the event thread, because the alert dialog blocks
        // that thread, and reads the message from here.
        String alert = alertAfter(new Runnable() {
            public void run() {
                NiceButton search = program.button("Spotify search (not yet implemented)");
                // Entered, pressed and released in that order, as a real click would send them.
                for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                    search.dispatchEvent(new MouseEvent(search, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                }
            }
        });
        assertTrue(alert, alert.contains("Spotify playback is not yet ready"));
    }

    @Test
    public void job17_aboutShowsTheCredits() throws Exception {
        start();
        String alert = alertAfter(new Runnable() {
            public void run() {
                program.menuItem("About Slow MP3...").doClick();
            }
        });
        assertTrue(alert, alert.startsWith("Slow MP3 © 2010 Alex Sample.") && alert.contains("JLayer"));
    }

    @Test
    public void job18_exitEndsTheProgram() throws Exception {
        start();
        final int[] status = {-1};
        // checkExit records the code and throws, so System.exit cannot end the test JVM;
        // checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            onEdt(new Runnable() {
                public void run() {
                    program.menuItem("Exit").doClick();
                }
            });
        } catch (java.lang.reflect.InvocationTargetException ex) {
            assertTrue(ex.getCause() instanceof SecurityException);
        } finally {
            // Reset in finally so that it holds for nothing after this test.
            System.setSecurityManager(null);
        }
        // 0 shows that Exit called System.exit(0); -1 would mean it was never called.
        assertEquals(0, status[0]);
    }
}
