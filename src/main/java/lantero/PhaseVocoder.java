package lantero;

import java.util.Arrays;

import odk.lang.DoubleWrapper;
import odk.lang.FastMath;

public class PhaseVocoder {

    private static final float M_PI = (float) Math.PI;
    private float[] gInFIFO;
    private float[] gFFTworksp;
    private float[] gLastPhase;
    private float[] gSumPhase;
    private float[] gAnaFreq;
    private float[] gAnaMagn;
    private float[] gSynFreq;
    private float[] gSynMagn;
    private float[] window;
    private float[] outBuffer;
    private float[] beatingCompensation;
    private int MAX_FRAME_LENGTH;
    private float sampleRate = 44100;
    private int fftFrameSize = 1024;
    private int oversampling = 32;
    private float pitchShift = 1;
    private float timeStretch = 1;
    private long fftLength = 0;
    private int gRover = 0;
    private final DoubleWrapper sin = new DoubleWrapper();
    private final DoubleWrapper cos = new DoubleWrapper();

    public PhaseVocoder(int maxFrameSize) {
        MAX_FRAME_LENGTH = maxFrameSize;
        gInFIFO = new float[MAX_FRAME_LENGTH];
        gFFTworksp = new float[2 * MAX_FRAME_LENGTH];
        gLastPhase = new float[MAX_FRAME_LENGTH / 2 + 1];
        gSumPhase = new float[MAX_FRAME_LENGTH / 2 + 1];
        gAnaFreq = new float[MAX_FRAME_LENGTH];
        gAnaMagn = new float[MAX_FRAME_LENGTH];
        gSynFreq = new float[MAX_FRAME_LENGTH];
        gSynMagn = new float[MAX_FRAME_LENGTH];

        outBuffer = new float[MAX_FRAME_LENGTH * 4];
    }

    public int getMaxFrameLength() {
        return MAX_FRAME_LENGTH;
    }

    public int getSampleRate() {
        return (int) sampleRate;
    }

    public synchronized void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getFftFrameSize() {
        return fftFrameSize;
    }

    public synchronized void setFftFrameSize(int fftFrameSize) {
        this.fftFrameSize = fftFrameSize;
        window = new float[fftFrameSize];
        Window.hann(window);
        fftLength = (long) ((Math.log(fftFrameSize) / Math.log(2)) + 0.5);
    }

    public int getOversampling() {
        return oversampling;
    }

    public synchronized void setOversampling(int oversampling) {
        this.oversampling = oversampling;
    }

    public double getPitchShift() {
        return pitchShift;
    }

    public void setPitchShift(double pitchShift) {
        this.pitchShift = (float) pitchShift;
    }

    public void setTimeStretch(float timeStretch) {
        this.timeStretch = timeStretch;
    }

    public float getTimeStretch() {
        return timeStretch;
    }

    public final int smbPitchShift(float[] indata, float[] outdata) {
        int i, k, qpd, inFifoLatency, stepSize, fftFrameSize2;
        float real, imag, tmp, magn, phase;

        int numSampsToProcess = indata.length;

        float outIndex = 0;

        fftFrameSize2 = fftFrameSize / 2;
        stepSize = fftFrameSize / oversampling;
        float freqPerBin = sampleRate / fftFrameSize;
        float expct = 2.f * M_PI * stepSize / fftFrameSize;
        inFifoLatency = fftFrameSize - stepSize;
        if (gRover == 0) {
            gRover = inFifoLatency;
        }

        for (i = 0; i < numSampsToProcess; i++) {
            gInFIFO[gRover] = indata[i];
            gRover++;
            if (gRover >= fftFrameSize) {
                gRover = inFifoLatency;
                for (k = 0; k < fftFrameSize; k++) {
                    gFFTworksp[2 * k] = gInFIFO[k] * window[k];
                    gFFTworksp[2 * k + 1] = 0;
                }
                smbFft(gFFTworksp, fftFrameSize, -1);
                for (k = 0; k <= fftFrameSize2; k++) {
                    real = gFFTworksp[2 * k];
                    imag = gFFTworksp[2 * k + 1];
                    magn = 2 * (float) Math.sqrt(real * real + imag * imag);
                    phase = (float) Math.atan2(imag, real);
                    tmp = phase - gLastPhase[k];
                    gLastPhase[k] = phase;

                    tmp -= k * expct;
                    qpd = (int) (tmp / M_PI);
                    if (qpd >= 0) {
                        qpd += qpd & 1;
                    } else {
                        qpd -= qpd & 1;
                    }
                    tmp -= M_PI * qpd;
                    tmp = oversampling * tmp / (2 * M_PI);
                    tmp = k * freqPerBin + tmp * freqPerBin;
                    gAnaMagn[k] = magn;
                    gAnaFreq[k] = tmp;
                }
                Arrays.fill(gSynMagn, 0);
                for (k = 0; k <= fftFrameSize2; k++) {
                    int index = (int) (k * pitchShift);
                    if (index <= fftFrameSize2) {
                        gSynMagn[index] += gAnaMagn[k];
                        gSynFreq[index] = gAnaFreq[k] * pitchShift;
                    }
                }
                for (k = 0; k <= fftFrameSize2; k++) {
                    magn = gSynMagn[k];
                    tmp = gSynFreq[k];
                    tmp = (float) (tmp - (double) k * freqPerBin);
                    tmp /= freqPerBin;
                    tmp = 2.f * M_PI * tmp / oversampling;
                    tmp = (float) (tmp + (double) k * expct);
                    tmp *= timeStretch;
                    gSumPhase[k] += tmp;
                    phase = gSumPhase[k];
                    FastMath.sinAndCos(phase, sin, cos);
                    gFFTworksp[2 * k] = magn * (float) cos.value;
                    gFFTworksp[2 * k + 1] = magn * (float) sin.value;
                }
                Arrays.fill(gFFTworksp, fftFrameSize + 2, fftFrameSize * 2, 0);
                smbFft(gFFTworksp, fftFrameSize, 1);
                for (k = 0; k < (int) (fftFrameSize * timeStretch); k++) {
                    outBuffer[(int) outIndex + k] += 2 * window[(int) (k / timeStretch)] * gFFTworksp[2 * k % (fftFrameSize * 2)] / (fftFrameSize2 * oversampling);
                }
                outIndex += stepSize * timeStretch;
                System.arraycopy(gInFIFO, stepSize, gInFIFO, 0, inFifoLatency);
            }
        }
        outputLength = (int) outIndex;
        System.arraycopy(outBuffer, 0, outdata, 0, outdata.length);
        System.arraycopy(outBuffer, (int) outIndex, outBuffer, 0, outBuffer.length - (int) outIndex);
        Arrays.fill(outBuffer, outBuffer.length - (int) outIndex, outBuffer.length, 0);
        return (int) outIndex;
    }
    int outputLength;

    public int getOutputLength() {
        return outputLength;
    }

    private final void smbFft(float[] fftBuffer, int fftFrameSize, int sign) {
        int p1, p1r, p1i, p2;
        int p2r, p2i;

        int i = 2;
        while (i < 2 * fftFrameSize - 2) {
            int j = 0;
            int bitm = 2;
            while (bitm < 2 * fftFrameSize) {
                if ((i & bitm) != 0) {
                    j++;
                }
                j <<= 1;
                bitm <<= 1;
            }
            if (i < j) {
                p1 = i;
                p2 = j;
                float temp = fftBuffer[p1];
                fftBuffer[p1++] = fftBuffer[p2];
                fftBuffer[p2++] = temp;
                temp = fftBuffer[p1];
                fftBuffer[p1] = fftBuffer[p2];
                fftBuffer[p2] = temp;
            }
            i += 2;
        }

        int le = 2;
        for (int k = 0; k < fftLength; k++) {
            le <<= 1;
            int le2 = le >> 1;
            float ur = 1.0f;
            float ui = 0.0f;
            float arg = M_PI / (le2 >> 1);

            FastMath.sinAndCos(arg, sin, cos);

            float wr = (float) cos.value;
            float wi = sign * (float) sin.value;
            for (int j = 0; j < le2; j += 2) {
                p1r = j;
                p1i = p1r + 1;
                p2r = p1r + le2;
                p2i = p2r + 1;
                for (i = j; i < 2 * fftFrameSize; i += le) {
                    float tr = fftBuffer[p2r] * ur - fftBuffer[p2i] * ui;
                    float ti = fftBuffer[p2r] * ui + fftBuffer[p2i] * ur;
                    fftBuffer[p2r] = fftBuffer[p1r] - tr;
                    fftBuffer[p2i] = fftBuffer[p1i] - ti;
                    fftBuffer[p1r] += tr;
                    fftBuffer[p1i] += ti;
                    p1r += le;
                    p1i += le;
                    p2r += le;
                    p2i += le;
                }
                float tr = ur * wr - ui * wi;
                ui = ur * wi + ui * wr;
                ur = tr;
            }
        }
    }
}
