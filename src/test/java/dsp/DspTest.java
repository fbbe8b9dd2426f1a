/*
 * Checks the dsp routines on exact inputs: FftTransform spectra for each window, its log scale and
 * its start offset into the data, AcquisitionConfig's differentiate, reduce and level, and its
 * averaging of spectra across frames. The sine helper always builds a whole number of periods, so
 * the energy falls in one bin and the expected values can be given exactly or within a small
 * tolerance.
 */
package dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DspTest {

    /**
     * Fits exactly bin periods into size samples, so the sine lands on FFT bin bin; offset adds a
     * steady part that shows in bin 0.
     */
    private static double[] sine(int size, int bin, double amplitude, double offset) {
        double[] data = new double[size];
        for (int n = 0; n < size; n++)
            data[n] = offset + amplitude * Math.sin(2 * Math.PI * bin * n / size);
        return data;
    }

    @Test
    public void spectrumShowsTheAmplitudeOfEachWindowedSine() {
        // Every window from 0 to 6 must keep the amplitude of 3 at bin 8 within 0.15, and with the
        // last argument true the offset of 50 is gone from bin 0.
        for (int window = 0; window <= 6; window++) {
            double[] spectrum = new FftTransform(32, window, 0).transform(sine(32, 8, 3, 50), false, 0, true);
            assertEquals(16, spectrum.length);
            assertEquals("window " + window, 3, spectrum[8], 0.15);
            assertEquals(0, spectrum[0], 0.15);
        }
        // rectangular: no leakage into the other bins; the steady part stays without removeMean
        double[] spectrum = new FftTransform(32, 0, 0).transform(sine(32, 8, 3, 50), false, 0, false);
        assertEquals(0, spectrum[7], 1e-9);
        // Without mean removal, bin 0 reads 100 for an offset of 50.
        assertEquals(100, spectrum[0], 1e-9);
        // log scale in dB, then the offset
        double[] db = new FftTransform(32, 0, 0).transform(sine(32, 4, 10, 0), true, -5, true);
        // An amplitude of 10 is 20 × log10(10) = 20 dB, and the -5 offset brings it to 15.
        assertEquals(20 - 5, db[4], 1e-9);
        // offset into the data
        double[] data = new double[40];
        System.arraycopy(sine(32, 2, 1, 0), 0, data, 8, 32);
        // The third constructor argument starts the transform at index 8, where the copied sine
        // begins, so the zeros before it are skipped.
        assertEquals(1, new FftTransform(32, 0, 8).transform(data, false, 0, true)[2], 1e-9);
    }

    @Test
    public void differentiateReduceAndLevel() {
        double[] data = {1, 4, 2, 8};
        // Step 1 takes neighbour differences after a leading 0 (4-1=3, 2-4=-2, 8-2=6); step 2
        // compares samples two apart (2-1=1, 8-4=4).
        assertArrayEquals(new double[]{0, 3, -2, 6}, AcquisitionConfig.differentiate(data, 1, false), 0);
        assertArrayEquals(new double[]{0, 0, 1, 4}, AcquisitionConfig.differentiate(data, 2, true), 0);
        // a coefficient twice as large halves the level; the cap holds
        assertArrayEquals(new double[]{0.5, 2, 1, 3}, AcquisitionConfig.reduce(data, 3, 2), 0);
        assertArrayEquals(new double[]{0.25, 1, 0.5, 2}, AcquisitionConfig.reduce(data, 3, 4), 0);

        AcquisitionConfig config = new AcquisitionConfig();
        config.computeLevel(new double[]{9, 1, 5, 3}, 1);
        assertEquals(5, config.level, 0);
        config.computeLevel(new double[]{9, 1}, 2);
        assertEquals(0, config.level, 0);
    }

    @Test
    public void averagingResultAndReset() {
        AcquisitionConfig config = new AcquisitionConfig();
        // sampleRate and minHarmonic are static and are set before setAveraging, so they apply to
        // the frames averaged here.
        AcquisitionConfig.sampleRate = 50;
        AcquisitionConfig.minHarmonic = 1;
        config.setAveraging(1, 2);
        config.average(new double[]{9, 0, 2, 0});
        config.finishFrame();
        double[] averaged = config.average(new double[]{9, 0, 6, 2});
        config.finishFrame();
        assertArrayEquals(new double[]{9, 0, 4, 1}, averaged, 0);
        // the third frame weighs as much as the mean of the last two
        assertArrayEquals(new double[]{9, 0, 2, 0.5}, config.average(new double[]{9, 0, 0, 0}), 0);
        config.finishFrame();
        // peak at bin 2 of 4, 6.25 Hz each; the bin below minHarmonic is left out
        assertEquals(12.5, config.frequency, 1e-9);
        assertEquals(3, config.count);
        // The peak of 2 is set against 0.25, here the mean of the other bins' 0 and 0.5.
        assertEquals(20 * Math.log10(2 / 0.25), config.snr, 1e-9);

        // Mode 0 returns the input unchanged.
        config.setAveraging(0, 2);
        assertArrayEquals(new double[]{1, 2}, config.average(new double[]{1, 2}), 0);
        config.reset(4);
        assertEquals(0, config.count);
        assertEquals(0, config.frequency, 0);
    }
}
