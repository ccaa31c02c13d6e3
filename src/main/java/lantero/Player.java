package lantero;

import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Player implements Runnable {

    private static final boolean FILE_OUTPUT = false;
    private static final int OUTPUT_BUFFER_SIZE = 65536;
    private static final int MAX_FFT_BUFFER_SIZE = 2048;

    private static final int OVERSAMPLING = 4;

    // Threaded user interface notifications
    private ArrayList<PlayerListener> listenerList;
    
    private AudioAdapter audioAdapter;
    
    // Java audio classes
    private AudioInputStream input;
    private SourceDataLine output;
    private Thread audioThread;

    // The shifters do most of the work.
    private final PhaseVocoder pitchShifterLeft;
    private final PhaseVocoder pitchShifterRight;

    // The transcriber analyses the input buffers before pitch shifting
    private DCTAnalysis transcriber;

    private float timeStretch;
    private float pitchShift;

    // information about a new segment of audio
    private long prevFrame;
    private long currentFrame;

    // information about the looped section of audio
    private boolean isLooped;
    private long loopStartFrame;
    private long loopEndFrame;

    // containers for floating point and byte audio data
    private byte[] sourceBuffer;
    private int sourceIndex;
    private int numBytesRead;
    private byte[] targetBuffer;
    private float[] floatBufferLeft;
    private float[] floatBufferRight;
    private float[] stretchedFloatBufferLeft;
    private float[] stretchedFloatBufferRight;

    private boolean isPlaying;
    private boolean isPaused;
    private boolean isBypassed;
    private boolean isMonoChannelRemoved;
    private boolean bypassSetting;

    private boolean startBypass;
    private boolean endBypass;

    private float volume;

    private boolean isTranscribing;

    public static final int MODE_SHARP = 0;
    public static final int MODE_SMOOTH = 1;
    private int fftWindowSetting;

    public Player(AudioAdapter audioAdapter) {
        this.audioAdapter = audioAdapter;
        listenerList = new ArrayList<PlayerListener>();

        // Allocate a lot of places to store bits and floats
        sourceBuffer = new byte[OUTPUT_BUFFER_SIZE];
        sourceIndex = 0;
        currentFrame = 0; // default to beginning of stream
        numBytesRead = 0; 
        targetBuffer = new byte[OUTPUT_BUFFER_SIZE];
        fftWindowSetting = MAX_FFT_BUFFER_SIZE;

        pitchShifterLeft = new PhaseVocoder(MAX_FFT_BUFFER_SIZE);
        pitchShifterLeft.setSampleRate(44100);
        pitchShifterLeft.setPitchShift(1);
        pitchShifterLeft.setFftFrameSize(MAX_FFT_BUFFER_SIZE);
        pitchShifterLeft.setOversampling(OVERSAMPLING);

        pitchShifterRight = new PhaseVocoder(MAX_FFT_BUFFER_SIZE);
        pitchShifterRight.setSampleRate(44100);
        pitchShifterRight.setPitchShift(1);
        pitchShifterRight.setFftFrameSize(MAX_FFT_BUFFER_SIZE);
        pitchShifterRight.setOversampling(OVERSAMPLING);

        floatBufferLeft = new float[MAX_FFT_BUFFER_SIZE];
        floatBufferRight = new float[MAX_FFT_BUFFER_SIZE];
        stretchedFloatBufferLeft = new float[MAX_FFT_BUFFER_SIZE * 2];
        stretchedFloatBufferRight = new float[MAX_FFT_BUFFER_SIZE * 2];
        
        // Initialise various playback settings
        pitchShift = 1;
        timeStretch = 1;
        isPlaying = false;
        isPaused = false;
        isBypassed = false;
        isMonoChannelRemoved = false;
        startBypass = false;
        endBypass = false;
        setTimeStretchRatio(1);
        setVolume(1); // 0 .. 1 

        transcriber = new DCTAnalysis();
        transcriber.setBufferSize(MAX_FFT_BUFFER_SIZE);
        transcriber.setSourceSamplingFrequency(44100);
    }
    
    public AudioInputStream getInput() {
        return input;
    }

    public synchronized void setInput(AudioInputStream input) throws IOException {
        AudioInputStream old = this.input;
        this.input = input;
        if (old != null) {
            old.close();
        }
        currentFrame = 0;
        sourceIndex = 0;
    }

    public void setPlayheadPosition(long value) {
        // jump to an arbitrary frame which the audio input stream knows nothing about
        currentFrame = value;
    }

    // Volume accepts a floating-point value between 0 and 1,
    // but ranges internally from 0 to Short.MAX_VALUE
    public void setVolume(float value) {
        volume = (Short.MAX_VALUE) * value;
    }

    public void setTranscribing(boolean value) {
        isTranscribing = value;
    }

    public boolean isTranscribing() {
        return isTranscribing;
    }

    public void play() {
        if (input != null) {
            if (!isPlaying) { // don't create a new thread if already playing

                if (!output.isOpen()) {
                    try {
                        open();
                    }
                    catch (LineUnavailableException ex) {
                        ex.printStackTrace();
                    }
                }
                isPlaying = true;
                isPaused = false;
                audioThread = new Thread(this);
                audioThread.setPriority(Thread.MAX_PRIORITY);
                audioThread.start();
            }
            for (PlayerListener pl : listenerList) {
                pl.playbackStateChanged();
            }
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPitchShiftRatio(float value) {
        // Store the new ratio; it is passed to the pitch shifters when processing
        pitchShift = value;

        // If the pitch shift ratio is (approx.) one,
        // and the time stretch ratio is (approx.) one,
        // then we can safely assume that the DJ wants to
        // bypass the pitch shifter.
        checkBypass();
    }

    public void setTimeStretchRatio(float value) {
        // Store the new ratio, inverted around 1
        timeStretch = 1 + (1 - value);

        // If the pitch shift ratio is (approx.) one,
        // and the time stretch ratio is (approx.) one,
        // then we can safely assume that the DJ wants to
        // bypass the pitch shifter.
        checkBypass();
    }

    private void checkBypass() {
        float tmp = 0.01f;
        if ((Math.abs(1 - pitchShift) < tmp) && (Math.abs(1 - timeStretch) < tmp) || bypassSetting) {
            isBypassed = true;
        } else if (!bypassSetting) {
            isBypassed = false;
        }
    }

    public void pause() {
        isPaused = true;
        for (PlayerListener pl : listenerList) {
            pl.playbackStateChanged();
        }
    }

    public void resume() {
        isPaused = false;
        for (PlayerListener pl : listenerList) {
            pl.playbackStateChanged();
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void stop() {
        isPaused = false;
        isPlaying = false;
        for (PlayerListener pl : listenerList) {
            pl.playbackStateChanged();
        }
    }

    public void seek(long frame) throws IOException, UnsupportedAudioFileException {
        if (input != null) {
            AudioInputStream ais = audioAdapter.getConvertedAudioInputStream();
            long pos = audioAdapter.getFramePositionInBytes(frame);
            ais.skip(pos);
            // the audio thread reads the stream and frame in getMoreData, so they change together
            synchronized (this) {
                setInput(ais);
                currentFrame = frame;
                prevFrame = frame;
            }

            play();
        }
    }

    public void setLoop(boolean value) {
        isLooped = value;
    }

    public void returnToMarker() throws IOException, UnsupportedAudioFileException {
        seek(loopStartFrame);
    }

    public void setLoopStart(long loopStartFrame) {
        this.loopStartFrame = loopStartFrame;
    }

    public void setLoopEnd(long loopEndFrame) {
        this.loopEndFrame = loopEndFrame;
    }

    public void wind(int value) throws IOException, UnsupportedAudioFileException {
        long target = currentFrame + (44100 * value);
        if (target < 0) {
            target = 0;
        }
        seek(target);
    }

    public boolean isBypassSetting() {
        return bypassSetting;
    }

    public void setBypassSetting(boolean value) {
        bypassSetting = value;
        checkBypass();
    }

    public boolean isMonoChannelRemoved() {
        return isMonoChannelRemoved;
    }

    public void setMonoChannelRemoved(boolean isMonoChannelRemoved) {
        this.isMonoChannelRemoved = isMonoChannelRemoved;
    }

    public void open() throws LineUnavailableException {
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0f, 16, 2, 4, 44100.0f, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        if (!AudioSystem.isLineSupported(info)) {
            throw new LineUnavailableException("No line for " + format);
        }
        // create a SourceDataLine for play back (throws LineUnavailableException)
        output = (SourceDataLine) AudioSystem.getLine(info);
        output.open(format, OUTPUT_BUFFER_SIZE);
    }

    public void close(){
        output.flush();
        output.close();
    }

    public long getCurrentFrame() {
	return currentFrame;
    }

    // Returns the number of frames read
    private synchronized int getMoreData() {
        int targetIndex = 0;
        prevFrame = currentFrame;

        readLoop:
        while (targetIndex < MAX_FFT_BUFFER_SIZE) {

            if (sourceIndex == 0) {
                try {
                    numBytesRead = input.read(sourceBuffer, 0, OUTPUT_BUFFER_SIZE);
                } catch (IOException ex) {
                }
                // exit when finished
                if (numBytesRead == -1) {
                    return -1; // finished
                }
            }
            frameLoop:
            while (sourceIndex < numBytesRead) {
               
                //every audio sample is made of two bytes, one is signed and the other isn't
                floatBufferLeft[targetIndex] = ((sourceBuffer[sourceIndex + 1] << 8) | (sourceBuffer[sourceIndex] & 0xFF)) / 32768.0f;
                floatBufferRight[targetIndex] = ((sourceBuffer[sourceIndex + 3] << 8) | (sourceBuffer[sourceIndex + 2] & 0xFF)) / 32768.0f;
                targetIndex++;
                sourceIndex += 4;
                if (targetIndex == MAX_FFT_BUFFER_SIZE) {
                    break readLoop;
                }
            }
            // the source buffer is used up, so read more on the next pass
            currentFrame += (numBytesRead / 4);
            sourceIndex = 0;
        }

        if (isTranscribing) {
            // Note detection
            boolean completed = transcriber.input(new float[][]{floatBufferLeft, floatBufferRight});
            if (completed) {
                for (PlayerListener pl : listenerList) {
                    pl.analysisDone();
                }
            }
        }

        // remove mono content
        if (isMonoChannelRemoved) {
            for (int i = 0; i < floatBufferLeft.length; i++) {
                float tmp = floatBufferLeft[i];
                floatBufferLeft[i] -= floatBufferRight[i];
                floatBufferRight[i] -= tmp;
            }
        }
        
        int outputFrames;
        if (!isBypassed) {
            // Pitch shifting
            pitchShifterLeft.setPitchShift(pitchShift);
            pitchShifterRight.setPitchShift(pitchShift);
            pitchShifterLeft.setTimeStretch(timeStretch);
            pitchShifterRight.setTimeStretch(timeStretch);

            // Catch changes in FFT window setting
            if (fftWindowSetting != pitchShifterLeft.getFftFrameSize()) {
                pitchShifterLeft.setFftFrameSize(fftWindowSetting);
                pitchShifterRight.setFftFrameSize(fftWindowSetting);
            }

            // Run through each of the channels and find the pitch-shifted signal level
            outputFrames = pitchShifterLeft.smbPitchShift(floatBufferLeft, stretchedFloatBufferLeft);
            outputFrames = pitchShifterRight.smbPitchShift(floatBufferRight, stretchedFloatBufferRight);
        } else {
            outputFrames = MAX_FFT_BUFFER_SIZE;
            System.arraycopy(floatBufferLeft, 0, stretchedFloatBufferLeft, 0, floatBufferLeft.length);
            System.arraycopy(floatBufferRight, 0, stretchedFloatBufferRight, 0, floatBufferRight.length);

            pitchShifterLeft.setPitchShift(1);
            pitchShifterRight.setPitchShift(1);
            pitchShifterLeft.setTimeStretch(1);
            pitchShifterRight.setTimeStretch(1);
            outputFrames = pitchShifterLeft.smbPitchShift(floatBufferLeft, floatBufferLeft);
            outputFrames = pitchShifterRight.smbPitchShift(floatBufferRight, floatBufferLeft);
        }
        return outputFrames;
    }

    // The main thread for audio processing intensive stuff
    public final void run() {
        // Mark the beginning of the input stream
        input.mark(Integer.MAX_VALUE);

        // Counter for the samples that are read from disc and fed to the audio output
        int i;
        int sample_left_int;
        int sample_right_int;
        int index = stretchedFloatBufferLeft.length;
        int numFramesRead = -1;

        // Commence audio output
        output.start();

        playLoop:
        while (isPlaying) {
            // wait while paused
            while (isPaused) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    isPaused = false;
                }
            }

            for (i = 0; i < targetBuffer.length; i += 4) {

                if (index >= numFramesRead) {

                    if (isLooped && (prevFrame < loopEndFrame) && (currentFrame + index >= loopEndFrame)) {
                        try {
                            seek(loopStartFrame);
                        } catch (Exception ex) {
                        }
                    }

                    index = 0;
                    numFramesRead = getMoreData(); //read the data that is needed to fill the fft framesize (see initialization above)

                    // exit when finished
                    if (numFramesRead == -1) {
                        System.out.println("EOF");
                        close();
                        isPlaying = false;
                        break playLoop;
                    }
                }

                sample_left_int = (int) (stretchedFloatBufferLeft[index] * volume);
                sample_right_int = (int) (stretchedFloatBufferRight[index] * volume);

                // Might be slightly faster to do this using Math.min, but it's less clear
                if (sample_left_int > Short.MAX_VALUE) {
                    sample_left_int = Short.MAX_VALUE;
                } else if (sample_left_int < -Short.MAX_VALUE) {
                    sample_left_int = -Short.MAX_VALUE;
                }

                // Might be slightly faster to do this using Math.min, but it's less clear
                if (sample_right_int > Short.MAX_VALUE) {
                    sample_right_int = Short.MAX_VALUE;
                } else if (sample_right_int < -Short.MAX_VALUE) {
                    sample_right_int = -Short.MAX_VALUE;
                }

                //list the left channel byte first
                targetBuffer[i] = (byte) (sample_left_int & 0xFF); //bitshift 1st packet
                targetBuffer[i + 1] = (byte) ((sample_left_int >> 8) & 0xFF); //now bitshift 2nd packet
                //list the right channel byte second
                targetBuffer[i + 2] = (byte) (sample_right_int & 0xFF); //bitshift 3rd packet
                targetBuffer[i + 3] = (byte) ((sample_right_int >> 8) & 0xFF); //bitshift 4th packet

                index++;
            }

            output.write(targetBuffer, 0, targetBuffer.length);
        }
    }

    public void addPlayerListener(PlayerListener pl) {
        listenerList.add(pl);
    }

    public void removePlayerListener(PlayerListener pl) {
        listenerList.remove(pl);
    }

    public void setTimeStretchMode(final int value) {
        if (value == MODE_SHARP) {
            fftWindowSetting = MAX_FFT_BUFFER_SIZE / 2;
        } else if (value == MODE_SMOOTH) {
            fftWindowSetting = MAX_FFT_BUFFER_SIZE;
        }
    }

    public float[] getNoteMagnitudes() {
        return transcriber.getNoteMagnitudes();
    }
}
