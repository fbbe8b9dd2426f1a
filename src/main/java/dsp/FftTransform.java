/*
 * Builds a window table of size values, and its sum, once in the constructor, then reuses both for
 * every transform of the size samples starting at offset. transform removes the mean if asked and
 * multiplies by the window. It then runs a direct DFT over the first size / 2 frequencies, scales
 * each magnitude by 2 / windowSum, and converts to dB if asked.
 */
package dsp;

/**
 * Magnitude spectrum of one recording: the window function at position windowType of the
 * FFT_WINDOW list (0 rectangular, 1 Bartlett, 2 Welch, 3 Hann, 4 Hamming, 5 Blackman,
 * 6 Blackman-Harris), then a discrete Fourier transform of size samples giving size / 2 bins.
 * A bin holds the amplitude of its frequency: a sine of amplitude A shows about A.
 */
public class FftTransform {

    // a0 - a1 cos(p) + a2 cos(2p) - a3 cos(3p) for the cosine-sum windows; 1 and 2 are not sums
    private static final double[][] COSINE_SUMS = {{1, 0, 0, 0}, null, null, {0.5, 0.5, 0, 0},
            {0.54, 0.46, 0, 0}, {0.42, 0.5, 0.08, 0}, {0.35875, 0.48829, 0.14128, 0.01168}};

    private final int size;
    private final int offset;
    private final double[] window;
    /**
     * Sum of the window values: the gain that transform divides out so bins keep input amplitude.
     */
    private double windowSum = 0;

    /**
     * offset is the first sample of the data that is transformed.
     */
    public FftTransform(int size, int windowType, int offset) {
        this.size = size;
        this.offset = offset;
        window = new double[size];
        for (int n = 0; n < size; n++) {
            // x runs from -1 to 1 across the window
            double x = size > 1 ? 2.0 * n / (size - 1) - 1 : 0;
            if (windowType == 1) {
                window[n] = 1 - Math.abs(x);
            } else if (windowType == 2) {
                window[n] = 1 - x * x;
            } else {
                double[] a = COSINE_SUMS[windowType];
                // p runs from 0 to 2π across the window; row 0 of COSINE_SUMS gives 1 everywhere,
                // the rectangular window.
                double p = Math.PI * (x + 1);
                window[n] = a[0] - a[1] * Math.cos(p) + a[2] * Math.cos(2 * p) - a[3] * Math.cos(3 * p);
            }
            windowSum += window[n];
        }
    }

    /**
     * With logY the bins are in dB (20 log10). offsetY is added to every bin. removeMean drops
     * the steady part of the data (the earth's field) before the window is applied.
     */
    public double[] transform(double[] data, boolean logY, int offsetY, boolean removeMean) {
        double mean = 0;
        if (removeMean) {
            // The mean is taken over the same size samples that are transformed, so subtracting it
            // takes the steady part out of bin 0.
            for (int n = 0; n < size; n++)
                mean += data[offset + n];
            mean /= size;
        }
        double[] x = new double[size];
        // Reads data[offset] through data[offset + size - 1], so data needs at least offset + size
        // values.
        for (int n = 0; n < size; n++)
            x[n] = (data[offset + n] - mean) * window[n];

        double[] spectrum = new double[size / 2];
        for (int k = 0; k < spectrum.length; k++) {
            double re = 0;
            double im = 0;
            // A direct sum over all samples for every bin, so the cost grows with size squared.
            for (int n = 0; n < size; n++) {
                // k·n is reduced modulo size in long, which keeps the phase in [0, 2π); for size
                // 131072, k·n reaches about 8.6e9, past the range of int.
                double phase = 2 * Math.PI * ((long) k * n % size) / size;
                re += x[n] * Math.cos(phase);
                im -= x[n] * Math.sin(phase);
            }
            // A sine of amplitude A centred on a bin sums to about A·windowSum/2, so multiplying
            // by 2/windowSum returns A.
            double magnitude = Math.sqrt(re * re + im * im) * 2 / windowSum;
            // The 1e-6 floor puts silent bins at -120 dB instead of negative infinity.
            if (logY)
                magnitude = 20 * Math.log10(Math.max(magnitude, 1e-6));
            spectrum[k] = magnitude + offsetY;
        }
        return spectrum;
    }
}
