package lantero;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Reads an MP3's song length and title, and hands out streams decoded to the 44.1 kHz, 16-bit,
 * stereo format that playback expects.
 */
public class AudioAdapter {

    // The format that the player's output line and the byte unpacking loops expect
    private static final AudioFormat PLAYBACK_FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0f, 16, 2, 4, 44100.0f, false);

    private File file;
    private long songLength;
    private String songTitle;

    /**
     * The fields are set only after the header check and the title lookup succeed, so a file that
     * throws leaves the previous song's state in place.
     */
    public void load(File file) throws UnsupportedAudioFileException, IOException, BitstreamException {
        // The first frame header tells the song's length from the size of the frames behind any ID3v2 tag
        Bitstream bitstream = new Bitstream(new FileInputStream(file));
        Header header;
        int framesStart;
        try {
            header = bitstream.readFrame();
            framesStart = bitstream.header_pos();
        } finally {
            bitstream.close();
        }
        // readFrame gives null when no frame header is found in the file.
        if (header == null) {
            throw new UnsupportedAudioFileException("No MP3 frame found in " + file.getName());
        }
        // getAudioFileFormat throws UnsupportedAudioFileException for a file no provider reads,
        // and the title key may be absent.
        Object title = AudioSystem.getAudioFileFormat(file).properties().get("title");

        this.file = file;
        // The duration estimate is turned into frames at 44100 per second, whatever the file's own
        // rate, to match the converted stream. For example, 3000 ms gives 132300 frames.
        songLength = (long) (header.total_ms((int) (file.length() - framesStart)) * PLAYBACK_FORMAT.getFrameRate() / 1000);
        songTitle = (title != null) ? title.toString() : file.getName();
    }

    // A new stream from the start of the file, decoded and converted to the playback format
    public AudioInputStream getConvertedAudioInputStream() throws IOException, UnsupportedAudioFileException {
        // Each call opens the file anew, and the caller closes the stream.
        AudioInputStream mp3Stream = AudioSystem.getAudioInputStream(file);
        AudioFormat mp3Format = mp3Stream.getFormat();
        // The first step keeps the MP3's own rate and channel count. The rate and channel change
        // happens in the last step.
        AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, mp3Format.getSampleRate(), 16,
                mp3Format.getChannels(), mp3Format.getChannels() * 2, mp3Format.getSampleRate(), false);
        final AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcmFormat, mp3Stream);
        // mp3spi's decoded stream skips MP3 bytes, not decoded ones; this one skips by reading
        InputStream readingStream = new InputStream() {
            @Override
            public int read() throws IOException {
                return pcmStream.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return pcmStream.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                pcmStream.close();
            }
        };
        // The length is NOT_SPECIFIED because the decoded length is not known before reading.
        return AudioSystem.getAudioInputStream(PLAYBACK_FORMAT,
                new AudioInputStream(readingStream, pcmFormat, AudioSystem.NOT_SPECIFIED));
    }

    /**
     * Four bytes per frame (two channels of 16 bits). For example, frame 88323 is at byte 353292.
     */
    public long getFramePositionInBytes(long frame) {
        return frame * PLAYBACK_FORMAT.getFrameSize();
    }

    // The length in frames of the playback format
    public long getSongLength() {
        // This is 0 before the first load.
        return songLength;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
