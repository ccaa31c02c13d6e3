package lantero;

import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public class Main {

    public static void main(String args[]) {
        AudioAdapter audioAdapter = new AudioAdapter();
        Player player = new Player(audioAdapter);
        try {
            GUI gui = new GUI(player, audioAdapter);
            try {
                player.open();
            } catch (LineUnavailableException ex) {
                gui.alert("Audio device not available.");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(0);
        }
    }
}
