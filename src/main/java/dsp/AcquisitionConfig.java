/*
 * Analysis state of one recording: static sampleRate and minHarmonic are shared by every instance,
 * while each instance keeps a spectrum average and the peak frequency, length, frame count and S/N
 * derived from it. Each frame's spectrum goes through average, then finishFrame analyses the kept
 * average and counts the frame. reset clears the result so the next average starts fresh.
 * computeLevel, differentiate and reduce are separate helpers over sample arrays.
 */
package dsp;

/**
 * Sample rate and first harmonic of the current recording, the level computed from it, and the
 * analysis of the averaged spectrum that debug mode shows (peak frequency, length, frame count,
 * S/N).
 */
public class AcquisitionConfig {

    /** Samples per second measured over the last full recording. */
    public static double sampleRate = 0;
    /** First bin (or sample) the level looks at; the Signal tab drops the bins below it. */
    public static int minHarmonic = 0;

    public double level = 0;

    public double frequency = 0;
    public int length = 0;
    public int count = 0;
    public double snr = 0;

    private boolean meanAveraging = false;
    private int averageMax = 1;
    private int averagedFrames = 0;
    private double[] averaged = null;

    /**
     * type 0 passes each spectrum through, 1 averages the last max spectra.
     */
    public void setAveraging(int type, int max) {
        meanAveraging = type > 0;
        // A max below 1 is raised to 1, so the divisor in average never reaches 0.
        averageMax = Math.max(max, 1);
    }

    public double[] average(double[] spectrum) {
        // The average restarts when averaging is off, after reset has set averaged to null, or
        // when the bin count changes.
        if (!meanAveraging || averaged == null || averaged.length != spectrum.length) {
            averaged = spectrum.clone();
            averagedFrames = 1;
        } else {
            // This is a running mean for the first averageMax frames, then a moving average with
            // weight 1/averageMax: with max 4, frame 5 moves each bin by a quarter of its
            // difference.
            averagedFrames = Math.min(averagedFrames + 1, averageMax);
            for (int i = 0; i < spectrum.length; i++)
                averaged[i] += (spectrum[i] - averaged[i]) / averagedFrames;
        }
        // Returns a copy, so callers cannot change the kept average.
        return averaged.clone();
    }

    /**
     * Counts the frame and analyses the averaged spectrum from minHarmonic on: the peak bin's
     * frequency and its ratio to the mean of the other bins.
     */
    public void finishFrame() {
        // Reads the average kept by average(), so average must run at least once after each reset
        // before this.
        count++;
        length = averaged.length;
        // Clamped so that at least the last bin is analysed, even when minHarmonic lies past the
        // end.
        int first = Math.min(minHarmonic, length - 1);
        int peak = first;
        double sum = 0;
        for (int i = first; i < length; i++) {
            // The strict comparison keeps the first of equal maxima.
            if (averaged[i] > averaged[peak])
                peak = i;
            sum += averaged[i];
        }
        // This is the mean of the analysed bins other than the peak; the divisor stays at least 1
        // when only one bin is analysed.
        double others = (sum - averaged[peak]) / Math.max(length - first - 1, 1);
        // The bins span 0 to sampleRate/2: with sampleRate 1000 and 256 bins, bin 64 gives 64 *
        // 1000 / 512 = 125 Hz.
        frequency = peak * sampleRate / (2.0 * length);
        // A peak of 10 over a mean of 1 gives 20 dB.
        snr = 20 * Math.log10(averaged[peak] / others);
    }

    /**
     * Starts the analysis anew: the result is cleared, the average restarts with the next frame
     * and length reports the given bin count until then.
     */
    public void reset(int length) {
        this.length = length;
        count = 0;
        frequency = 0;
        snr = 0;
        averaged = null;
    }

    /**
     * The level is the largest value from index from on; 0 when there is none.
     */
    public void computeLevel(double[] data, int from) {
        // Starts at 0, so all-negative data, or a from past the end, leaves the level at 0.
        level = 0;
        for (int i = from; i < data.length; i++)
            level = Math.max(level, data[i]);
    }

    /**
     * Difference of each sample to the one period samples before; the first period samples are
     * 0.
     */
    public static double[] differentiate(double[] data, int period, boolean abs) {
        double[] result = new double[data.length];
        // With period 2, [1, 3, 2, 6] gives [0, 0, 1, 3].
        for (int i = period; i < data.length; i++) {
            result[i] = data[i] - data[i - period];
            if (abs)
                result[i] = Math.abs(result[i]);
        }
        return result;
    }

    /**
     * Divides by coeff and caps at max: a larger coefficient gives a smaller level.
     */
    public static double[] reduce(double[] data, double max, double coeff) {
        double[] result = new double[data.length];
        // A value of 50 with coeff 10 and max 3 gives min(5, 3) = 3.
        for (int i = 0; i < data.length; i++)
            result[i] = Math.min(data[i] / coeff, max);
        return result;
    }
}
