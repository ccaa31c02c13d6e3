/*
 * Builds the adapter, player and GUI together and gives tests ways to drive them. Controls are
 * found by type, tooltip or position, and mouse, wheel and key input is sent on the event thread.
 * Files are opened through the real file chooser, and waits time out after 20 s. What was played
 * is read back from a raw file of little-endian 16-bit stereo at 44100 Hz and measured by the
 * frequency, level and note helpers. close stops and closes the player and disposes of the window.
 */
package lantero;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The program joined as Main joins it, driven the way a user drives it,
 * with what it plays read back from the sound-device stand-in's file.
 */
class Program {

    /**
     * Paths relative to the working directory, so the tests run from the project root.
     */
    static final File TONE = new File("src/test/resources/tone440.mp3");
    static final File MONO_TITLED = new File("src/test/resources/tone440_48k_mono_titled.mp3");
    /**
     * Raw output of what was played; the helpers read its length and samples.
     */
    static final File SOUND_OUTPUT = new File("target/audio-out.raw");
    /**
     * Output sample rate, which is also the number of frames per second used for seeks.
     */
    static final int RATE = 44100;

    final AudioAdapter audioAdapter = new AudioAdapter();
    final Player player = new Player(audioAdapter);
    final GUI gui;
    final JFrame frame;

    Program() throws Exception {
        // The GUI is built before player.open, and its window is then found as the GUI's ancestor.
        gui = new GUI(player, audioAdapter);
        player.open();
        frame = (JFrame) SwingUtilities.getWindowAncestor(gui);
    }

    void close() throws Exception {
        // The player is stopped and given 100 ms before it is closed and the window disposed of.
        player.stop();
        Thread.sleep(100);
        player.close();
        onEdt(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Polls every 10 ms for up to 20 s, then throws an AssertionError naming what was awaited.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + what);
            }
            Thread.sleep(10);
        }
    }

    // controls

    static <T extends Component> T find(Container root, Class<T> type, String toolTip) {
        // Depth-first: a matching component wins before its children are searched. A null toolTip
        // matches any tooltip, otherwise the text must be equal.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (toolTip == null || toolTip.equals(((JComponent) c).getToolTipText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, toolTip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    NiceButton button(String toolTip) {
        return find(gui, NiceButton.class, toolTip);
    }

    // the sliders sit at x 237 (volume), 416 (speed) and 595 (pitch)
    NiceSlider slider(int x) {
        // The component one pixel right of x at y 45.
        return (NiceSlider) gui.getComponentAt(x + 1, 45);
    }

    WaveformPane waveform() {
        return find(gui, WaveformPane.class, null);
    }

    PianoPane piano() {
        return find(gui, PianoPane.class, null);
    }

    JMenuItem menuItem(String text) {
        JMenuBar bar = find(gui, JMenuBar.class, null);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                // Separators come back as null items, hence the check.
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
                    return menu.getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    static void mouse(final Component c, final int id, final int x, final int y) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Button 1, one click, no modifiers, at the given point.
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    static void press(Component c, int x) throws Exception {
        // Entered before pressed, as a real pointer would do it; y is fixed at 5.
        mouse(c, MouseEvent.MOUSE_ENTERED, x, 5);
        mouse(c, MouseEvent.MOUSE_PRESSED, x, 5);
    }

    static void release(Component c, int x) throws Exception {
        mouse(c, MouseEvent.MOUSE_RELEASED, x, 5);
    }

    // drags over the waveform from x `from` to x `to`, which loops that region
    void dragOverWaveform(int from, int to) throws Exception {
        mouse(waveform(), MouseEvent.MOUSE_PRESSED, from, 100);
        mouse(waveform(), MouseEvent.MOUSE_DRAGGED, to, 100);
        mouse(waveform(), MouseEvent.MOUSE_RELEASED, to, 100);
    }

    static void click(Component c) throws Exception {
        press(c, 5);
        release(c, 5);
    }

    static void wheel(final Component c, final int rotation) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // One unit per notch; the sign of rotation picks the direction.
                c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0,
                        false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
            }
        });
    }

    // the action bound to a key in the window, as the key would start it
    static void key(final JComponent c, final KeyStroke keyStroke) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Looks up the action name in the WHEN_IN_FOCUSED_WINDOW map and invokes that
                // action directly; no key event is sent, so focus does not matter.
                Object name = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(keyStroke);
                c.getActionMap().get(name).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    // File > Open..., choosing the file in the dialog; returns once the file is loaded
    void open(File file) throws Exception {
        final AtomicBoolean loaded = chooseToOpen(file);
        await("file loaded", () -> loaded.get());
    }

    // File > Open... where the file gives an alert: returns the alert's message
    String openGivingAlert(File file) throws Exception {
        chooseToOpen(file);
        return alert();
    }

    // tells when the Open... action has ended
    private AtomicBoolean chooseToOpen(final File file) throws Exception {
        final AtomicBoolean ended = new AtomicBoolean();
        // invokeLater, because the modal chooser blocks doClick until it closes; the flag is set
        // only after the whole action returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                menuItem("Open...").doClick();
                ended.set(true);
            }
        });
        await("file chooser", () -> dialogWith(JFileChooser.class) != null);
        final JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class, null);
        onEdt(new Runnable() {
            public void run() {
                // Absolute path, so the chooser's current directory does not matter.
                chooser.setSelectedFile(file.getAbsoluteFile());
                chooser.approveSelection();
            }
        });
        return ended;
    }

    // paused after the first block of sound is played
    void openAndPause(File file) throws Exception {
        open(file);
        // 65536 bytes is 16384 stereo frames of output before pausing.
        await("first block played", () -> SOUND_OUTPUT.length() >= 65536);
        click(button("Play / pause"));
        long played;
        // Waits until the file size stays the same over 100 ms, so sound written after the click
        // has drained.
        do {
            played = SOUND_OUTPUT.length();
            Thread.sleep(100);
        } while (SOUND_OUTPUT.length() != played);
    }

    static JDialog dialogWith(Class<? extends Component> type) {
        for (Window w : Window.getWindows()) {
            // Only showing JDialogs that contain the type count; the first one found is returned.
            if (w instanceof JDialog && w.isShowing() && find((JDialog) w, type, null) != null) {
                return (JDialog) w;
            }
        }
        return null;
    }

    // the message of the alert that shows next, which is then closed
    static String alert() throws Exception {
        await("alert", () -> dialogWith(JOptionPane.class) != null);
        final JDialog dialog = dialogWith(JOptionPane.class);
        // String.valueOf copes with a message that is not a string.
        String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
        onEdt(new Runnable() {
            public void run() {
                dialog.dispose();
            }
        });
        return message;
    }

    static String alertAfter(Runnable userAction) throws Exception {
        // Run later, because the modal alert would block the event thread until it closes.
        SwingUtilities.invokeLater(userAction);
        return alert();
    }

    static BufferedImage paint(final JComponent c) throws Exception {
        // ARGB, so unpainted pixels stay transparent, which visiblePixels relies on.
        final BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        onEdt(new Runnable() {
            public void run() {
                c.paint(image.createGraphics());
            }
        });
        return image;
    }

    void awaitWaveform() throws Exception {
        // Graphics creation has finished and more than 10000 non-transparent pixels are drawn.
        await("waveform", () -> !waveform().isCreatingGraphics() && visiblePixels(waveform()) > 10000);
    }

    static int visiblePixels(JComponent c) {
        try {
            BufferedImage image = paint(c);
            int count = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    // Alpha is the top byte.
                    count += (image.getRGB(x, y) >>> 24) != 0 ? 1 : 0;
                }
            }
            return count;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    long framesPerPixel() {
        // Integer division: for example, 441000 frames over 800 pixels gives 551.
        return audioAdapter.getSongLength() / waveform().getWidth();
    }

    void awaitEnd() throws InterruptedException {
        await("end of song", () -> !player.isPlaying());
    }

    // sound

    // the left channel of what was played, or both channels interleaved
    static short[] played(boolean bothChannels) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(SOUND_OUTPUT.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A stride of 4 reads only the left sample of each stereo frame, a stride of 2 reads every
        // sample; any trailing bytes that fill no whole step are dropped.
        short[] samples = new short[bytes.capacity() / (bothChannels ? 2 : 4)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = bytes.getShort(i * (bothChannels ? 2 : 4));
        }
        return samples;
    }

    static short[] played() throws IOException {
        return played(false);
    }

    // the strongest frequency between 100 and 1200 Hz in a quarter second from 0.5 s on
    static double frequency(short[] samples) {
        // Coarse scan in 5 Hz steps from 100 to 1200 Hz, then a fine scan in 0.25 Hz steps within
        // 5 Hz of the best; ties keep the earlier frequency.
        double best = 100;
        for (double f = 100; f <= 1200; f += 5) {
            best = power(samples, f) > power(samples, best) ? f : best;
        }
        double coarse = best;
        for (double f = coarse - 5; f <= coarse + 5; f += 0.25) {
            best = power(samples, f) > power(samples, best) ? f : best;
        }
        return best;
    }

    private static double power(short[] samples, double f) {
        double re = 0;
        double im = 0;
        // Correlates with a cosine and a sine over samples 22050 to 33074, which is 0.5 s to 0.75
        // s, so samples needs at least 33075 entries.
        double w = 2 * Math.PI * f / RATE;
        for (int i = RATE / 2; i < RATE * 3 / 4; i++) {
            re += samples[i] * Math.cos(w * i);
            im += samples[i] * Math.sin(w * i);
        }
        return re * re + im * im;
    }

    // the piano key (0 .. 47) of the strongest note the transcriber heard
    static int strongestNote(float[] magnitudes) {
        int strongest = 0;
        // The first of equal magnitudes wins, and magnitudes needs at least 48 entries.
        for (int note = 0; note < 48; note++) {
            strongest = magnitudes[note] > magnitudes[strongest] ? note : strongest;
        }
        return strongest;
    }

    static double level(short[] samples) {
        double sum = 0;
        // RMS over the 22050 samples from 0.5 s to 1 s.
        for (int i = RATE / 2; i < RATE; i++) {
            sum += samples[i] * (double) samples[i];
        }
        return Math.sqrt(sum / (RATE / 2));
    }
}
