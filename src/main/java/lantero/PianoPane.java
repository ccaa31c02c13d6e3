package lantero;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class PianoPane extends JPanel {

    private static final boolean[] IS_WHITE_KEY = new boolean[]{true, false, true, false, true, true, false, true, false, true, false, true};
    private float[] noteMagnitudes;
    private final int OCTAVES = 4;
    private boolean isTranscribing;
    private static BufferedImage BLACK_KEY_IMAGE;

    static {
        try {
            BLACK_KEY_IMAGE = ImageIO.read(GUI.class.getResourceAsStream("black_key.png"));
        } catch (IOException ex) {
            System.exit(0);
        }
    }

    public PianoPane() {
        noteMagnitudes = new float[OCTAVES * 12];
    }

    public void setTranscribing(boolean value) {
        this.isTranscribing = value;
        repaint();
    }

    public void setNoteMagnitudes(float[] noteMagnitudes) {
        this.noteMagnitudes = noteMagnitudes;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        float whiteKeyWidth = getWidth() / (OCTAVES * 7f);
        Rectangle2D.Float whiteKey = new Rectangle2D.Float(0, 0, whiteKeyWidth, getHeight());
        Rectangle2D.Float blackKey = new Rectangle2D.Float(-(whiteKeyWidth / 2f) + whiteKeyWidth / 5f + 2, 0, whiteKeyWidth - whiteKeyWidth / 2.5f - 4f, getHeight() / 1.66f);

        for (int octave = 0; octave < OCTAVES; octave++) {
            for (int note = 0; note < 12; note++) {
                if (IS_WHITE_KEY[note]) {
                    g2d.setColor(new Color(255, 255, 255));
                    g2d.fill(whiteKey);
                    g2d.setColor(Color.GRAY);
                    g2d.draw(whiteKey);
                    if (isTranscribing) {
                        g2d.setColor(new Color(133, 173, 238, (int) Math.min(noteMagnitudes[note + octave * 12] * 255, 255)));
                        g2d.fill(whiteKey);
                    }
                    whiteKey.x += whiteKeyWidth;
                }
            }
        }

        for (int octave = 0; octave < OCTAVES; octave++) {
            for (int note = 0; note < 12; note++) {
                if (IS_WHITE_KEY[note]) {
                    blackKey.x += whiteKeyWidth;
                } else {
                    g2d.drawImage(BLACK_KEY_IMAGE, (int) blackKey.x - 6, 0, this);
                    if (isTranscribing) {
                        g2d.setColor(new Color(133, 173, 238, (int) Math.min(noteMagnitudes[note + octave * 12] * 255, 255)));
                        g2d.fill(blackKey);
                    }
                }
            }
        }
    }
}
