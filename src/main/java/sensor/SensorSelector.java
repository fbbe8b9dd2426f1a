/*
 * Collects readings from the device sensors into per-sensor sample buffers and turns the readings
 * of one sensor into spectra and a detection flag. startSensors registers the chosen sensors, and
 * onSensorChanged writes each event into the buffer at that sensor's write index. In single-shot
 * mode each sensor stops once its buffer is full, and processData runs after every registered
 * sensor has stopped. In ring mode the write index wraps to zero. processData copies up to three
 * channels into the static windows and reads its tuning from SettingsStore. It writes spectra,
 * strongSignal and HeavyService.iAAM, then sends a local broadcast.
 */
package sensor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dsp.AcquisitionConfig;
import dsp.FftTransform;
import solratec.config.ChartDefaults;

import com.norritix.serge.metaldetector.R;

import java.util.Arrays;
import java.util.List;

import service.HeavyService;
import system.SettingsStore;

/**
 * Fills the buffers of the selected sensors with samples.
 * In single-shot mode (useLatest) a sensor is unregistered once its buffer holds
 * sampleCount samples; otherwise the buffer is filled as a ring.
 * processData() turns the buffered samples into spectra and a detection level
 * and announces the result with a local broadcast.
 */

public class SensorSelector implements SensorEventListener {
    /**
     * Parallel tables indexed by position: sensorTypes holds the SensorManager type code,
     * sensorValueCounts the number of event values kept, and sensorNames the label.
     * indexOfSensorType maps a type code back to a position by taking its first match.
     */
    private static final int[] sensorTypes = {13, 6, 12, 5, 4, 1, 10, 11, 8, 19, 18, 9, 2, 20, 21, 15, 16, 14, 17, 35, 29, 31, 34, 30, 28, 0, 0, 0, 28};
    private static final int[] sensorValueCounts = {1, 1, 1, 1, 3, 3, 3, 5, 1, 1, 1, 3, 3, 1, 1, 4, 6, 6, 1, 6, 1, 1, 1, 1, 15, 1, 1, 1, 1};
    public static final String[] sensorNames = {"TEMPERATURE", "PRESSURE", "HUMIDITY", "LIGHT", "GYROSCOPE", "ACCELEROMETER", "LINEAR ACCELERATION", "ROTATION VECTOR", "PROXIMITY", "STEP COUNTER", "STEP DETECTOR", "GRAVITY", "MAGNETIC FIELD", "GEOMAGNETIC ROTATION", "HEART RATE", "GAME ROTATION VECTOR", "GYROSCOPE UNCALIBRATED", "MAGNETIC FIELD UNCALIBRATED", "SIGNIFICANT MOTION", "ACCELEROMETER UNCALIBRATED", "STATIONARY_DETECT", "HEART_BEAT", "LOW_LATENCY_OFFBODY_DETECT", "MOTION_DETECT", "POSE_6DOF", "TYPE_HRM_LED_IR", "TYPE_HRM_LED_RED", "TYPE_ULTRA_VIOLET", "LOCATION"};
    static final int[] channelModes = {3, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each flag is the default for the CHECK_SENSOR preference at the same position.
     */
    public static final boolean[] defaultChecked = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true};
    static final boolean[] defaultAvailable = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Shared by all instances and cleared on every checkSensorAvailable call, so it reflects only
     * the latest scan of the device sensor list.
     */
    public static boolean[] sensorFound = new boolean[sensorNames.length];
    /**
     * One averager shared across instances, so averaging in debug mode carries over from one
     * processData call to the next.
     */
    public static AcquisitionConfig averager = new AcquisitionConfig();

    public final int bufferLimit = 100;

    /**
     * Set to 3 by initState and stopAll, 0 once a recording starts, 2 when no sensor could be
     * started, and 1 when every registered sensor has filled its buffer.
     */
    public int state;
    public int sensorIndex;
    /**
     * Length of each sensor buffer; onSensorChanged wraps or stops when a write index reaches it.
     */
    public int sampleCount;
    /**
     * While above zero, each event overwrites the current slot without advancing, so that many
     * leading events are discarded.
     */
    public int skipCount;
    /**
     * Next write position per sensor position, reset to zero for every position when a recording
     * starts.
     */
    public int[] sampleIndexes;
    public int activeCount;
    public int[] sensorChannels;
    public int windowCount;

    public boolean running;
    public boolean wrapped;

    /**
     * True selects single-shot recording; false keeps overwriting the buffer as a ring.
     */
    public boolean useLatest;
    /**
     * Indexed [sensor position][sample][field], where field 0 is the timestamp in seconds and
     * fields 1 onward are the event values.
     */
    public double[][][] samples;

    /**
     * Counts sensors that filled their buffer in single-shot mode; processData runs once it
     * reaches registeredCount.
     */
    private int finishedCount;
    private int registeredCount;
    private int windowSize;

    private boolean selectedSensors[] = new boolean[sensorNames.length];
    private boolean paused = false;

    private Context context;
    private SensorManager sensorManager;

    /**
     * Static, so a new SensorSelector replaces the arrays that any earlier instance and its
     * readers used.
     */
    public static double[][] windows;
    public static double[][] spectra;

    /**
     * Seconds between the first and last sample of the most recently filled buffer.
     */
    public static double duration;
    /**
     * Set to 1 by the RMS calculation when any magnitude in the window exceeds 400, otherwise 0.
     */
    public static int strongSignal;

    /**
     * Windows 0 to 2 hold the raw channels and the last window holds the combined signal, so
     * window_count must be at least 3. Each spectrum is allocated with half the window length,
     * e.g. 128 bins for 256 samples.
     */
    public SensorSelector(Context _context, int sensor_index_, int window_count, int window_length) {
        sensorIndex = sensor_index_;
        windowCount = window_count;
        windowSize = window_length;

        sensorChannels = new int[windowCount];
        windows = new double[windowCount][];
        spectra = new double[windowCount][];
        for (int i = 0; i < windowCount; i++) {
            windows[i] = new double[windowSize];
            spectra[i] = new double[windowSize / 2];
            sensorChannels[i] = ChartDefaults.defaultChannel;
        }

        // Only this sensor is marked, and startSensors uses this selection whenever bufLimit is
        // positive.
        selectSensors(new int[]{sensorIndex});
        initState(_context);
    }

    private static int indexOfSensorType(int sensor_type) {
        int k = 0;
        for (int st : sensorTypes) {
            if (st == sensor_type)
                return k;
            k++;
        }
        return -1;
    }

    /**
     * Starts in single-shot mode with state 3 and no buffers; startSensors allocates a buffer for
     * each sensor it registers.
     */
    private void initState(Context _context) {
        context = _context;
        useLatest = true;
        running = false;
        sampleIndexes = new int[sensorNames.length];
        state = 3;
        sampleCount = 0;
        registeredCount = 0;
        finishedCount = 0;
        samples = new double[28][][];
    }

    /**
     * Sets/cancels the sensors that should be recorded
     */
    private void selectSensors(int[] indices) {
        // Clears every flag first, so only the given indices stay selected.
        for (int i = 0; i < SensorSelector.sensorNames.length; i++) {
            selectedSensors[i] = false;
        }
        for (int i : indices) {
            selectedSensors[i] = true;
        }
    }

    /**
     * Starts recording selected sensors
     * With bufLimit > 0 the sensors chosen in the constructor are used, otherwise
     * the sensors checked in the preferences; each gets a buffer of sampleCount samples
     */
    private boolean startSensors(int sampleCount, int bufLimit, int delay) {
        // Caps the buffer at 9999 samples only for preference-driven starts; a positive bufLimit
        // leaves sampleCount unchanged.
        if (bufLimit <= 0 && sampleCount >= 9999)
            sampleCount = 9999;
        activeCount = 0;
        registeredCount = 0;

        boolean started = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Stops before the last position, so the final entry is never registered.
        for (int i = 0; i < SensorSelector.sensorNames.length - 1; i++) {
            boolean selected = bufLimit > 0 ? selectedSensors[i] : prefs.getBoolean("CHECK_SENSOR" + String.valueOf(i), false);
            // A sensor is registered only if checkSensorAvailable has stored true for its
            // position, so that check must run before starting.
            boolean available = prefs.getBoolean("AVAILABLE_SENSOR" + String.valueOf(i), false);
            if (!selected || !available)
                continue;
            Sensor sen = sensorManager.getDefaultSensor(SensorSelector.sensorTypes[i]);
            if (sen != null) {
                // Each row holds one timestamp slot plus one slot per kept value, e.g. 4 doubles
                // for a three-value sensor.
                samples[i] = new double[sampleCount][];
                for (int k = 0; k < sampleCount; k++) {
                    samples[i][k] = new double[1 + SensorSelector.sensorValueCounts[i]];
                }
                registeredCount++;
                // Registers every qualifying sensor to this same listener; onSensorChanged tells
                // them apart by sensor type.
                sensorManager.registerListener(this, sen, delay);
                running = true;
                wrapped = false;
                duration = 0;
                started = true;
            }
        }

        // Resets counters and indexes only when at least one sensor was registered, so a failed
        // start keeps the previous sampleCount.
        if (started) {
            state = 0;
            finishedCount = 0;
            this.sampleCount = sampleCount;
            skipCount = 0;
            int k = 0;
            // Zeros every write index by position; the loop variable itself is unused.
            for (int i : sampleIndexes) {
                sampleIndexes[k] = 0;
                k++;
            }
        }
        else {
            state = 2;
        }

        return started;
    }

    /**
     * Rescans all device sensors, stores whether the requested position is present under
     * AVAILABLE_SENSOR plus the index, and shows a warning when popup is set and the sensor is
     * missing.
     */
    public static boolean checkSensorAvailable(Context context, int sensorIndex, boolean popup) {
        boolean present = false;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            List<Sensor> sl = sensorManager.getSensorList(Sensor.TYPE_ALL);
            Arrays.fill(sensorFound, false);
            for (Sensor s : sl) {
                markAvailable(s.getType());
            }
            present = sensorFound[sensorIndex];
        }
        if (popup && !present) {
            SettingsStore.showMessage(context, R.string.text_warning, R.string.text_sensor_error);
        }
        SettingsStore.putBoolean(context, "AVAILABLE_SENSOR" + sensorIndex, present);
        return present;
    }

    /**
     * Marks every position whose type code matches, not only the first.
     */
    private static void markAvailable(int sensorType) {
        int k = 0;
        for (int st : sensorTypes) {
            if (st == sensorType)
                sensorFound[k] = true;
            k++;
        }
    }

    /**
     * Stops recording sensors
     */
    public void stopAll() {
        // Unregisters this listener from all sensors at once and returns to state 3.
        Log.i("SENSOR", "STOP ALL SENSORS");
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        running = false;
        state = 3;
    }

    /**
     * The buffer length is always the window size; the first argument is not used. Delay 0 is
     * SensorManager.SENSOR_DELAY_FASTEST.
     */
    public boolean start(int sampleCount, int bufLimit) {
        return startSensors(windowSize, bufLimit, 0);
    }

    /**
     * Copies the buffered samples of the current sensor into the windows, computes
     * the spectra and the detection level and broadcasts SENSOR_DATA_READY
     */
    public void processData() {
        // In ring mode this index points at the oldest sample once the buffer has wrapped.
        int s0 = sampleIndexes[sensorIndex];
        boolean availData = false;
        // Needs the current sensor's buffer to hold at least sampleCount rows, else nothing is
        // processed and no broadcast is sent.
        if (samples[sensorIndex] != null && samples[sensorIndex].length >= sampleCount) {
            int chn = 0;
            // Ring read order starting at s0. Example with sampleCount 4, s0 2 and no wrap yet:
            // rows 0 and 1 read slots 2 and 3, which are not yet written, so they take the latest
            // sample in slot 1. Rows 2 and 3 read slots 0 and 1.
            int s1 = s0;
            for (int row = 0; row < sampleCount; row++) {
                if (samples[sensorIndex][row] != null) {
                    chn = 0;
                    for (int col = 1; col < samples[sensorIndex][row].length; col++) {
                        // At most three channels are copied into windows 0 to 2.
                        if (chn >= 3)
                            break;
                        // Single-shot mode copies rows in order, since a full buffer is already
                        // chronological.
                        if (useLatest)
                            windows[chn][row] = samples[sensorIndex][row][col];
                        else if (!wrapped && s1 >= s0 && s0 > 0)
                            windows[chn][row] = samples[sensorIndex][s0 - 1][col];
                        else
                            windows[chn][row] = samples[sensorIndex][s1][col];
                        availData = true;
                        chn++;
                    }
                }
                if (!useLatest) {
                    s1++;
                    if (s1 >= sampleCount)
                        s1 = 0;
                }
            }
        }

        if (availData) {
            // All tuning is read from SettingsStore on each call, so setting changes take effect
            // on the next window.
            int fftWindows = SettingsStore.getInt(context, "FFT_WINDOW");
            int calcType = SettingsStore.getInt(context, "CALC_TYPE");
            boolean logy = (SettingsStore.getInt(context, "LOG_Y") > 0);
            averager.setAveraging(SettingsStore.getInt(context, "AVER_TYPE"), SettingsStore.getInt(context, "AVER_MAX"));
            boolean differentiate = (SettingsStore.getInt(context, "DIFF") > 0);
            int diffPeriod = SettingsStore.getInt(context, "DELTA", 1);
            boolean diffAbs = (SettingsStore.getInt(context, "ABS") > 0);
            int offsetY = - SettingsStore.getInt(context, "SHIFT");
            boolean metalMode = SettingsStore.getInt(context, "MODE", 0) > 0;
            boolean debugMode = SettingsStore.getInt(context, "DEBUG_MODE", 0) > 0;

            // Outside debug mode the first harmonic used is three sixteenths of the window, e.g.
            // 48 for 256 samples.
            if (debugMode)
                AcquisitionConfig.minHarmonic = SettingsStore.getInt(context, "BYPASS_GARM_MIN");
            else
                AcquisitionConfig.minHarmonic = windowSize * 3 / 16;

            // If CALC_TYPE matches neither case, the last spectrum is left as the previous call
            // produced it.
            int spectrumIndex = windowCount - 1;

            switch (calcType) {
                case 0: // geometric RMS
                    if (debugMode) {
                        for (int i = 0; i < 3; i++)
                            spectra[i] = new FftTransform(sampleCount, fftWindows, 0).transform(windows[i], logy, offsetY, true);
                    }
                    spectrumIndex = windowCount - 1;
                    double peak = 0;
                    for (int p = 0; p < sampleCount; p++) {
                        // Combines the three channels into one magnitude per sample, e.g. (3, 4,
                        // 0) gives 5.
                        windows[spectrumIndex][p] = Math.sqrt(windows[0][p] * windows[0][p] + windows[1][p] * windows[1][p] + windows[2][p] * windows[2][p]);
                        if (windows[spectrumIndex][p] > peak)
                            peak = windows[spectrumIndex][p];
                    }
                    if (peak > 400)
                        strongSignal = 1;
                    else
                        strongSignal = 0;
                    if (differentiate) {
                        windows[spectrumIndex] = AcquisitionConfig.differentiate(windows[spectrumIndex], diffPeriod, diffAbs);
                    }
                    // Only the combined window is transformed here, after the optional
                    // differentiation.
                    spectra[spectrumIndex] = new FftTransform(sampleCount, fftWindows, 0).transform(windows[spectrumIndex], logy, offsetY, true);
                    break;
                case 1: // MAX
                    for (int c = 0; c < 3; c++) {
                        if (differentiate)
                            windows[c] = AcquisitionConfig.differentiate(windows[c], diffPeriod, diffAbs);
                        spectra[c] = new FftTransform(sampleCount, fftWindows, 0).transform(windows[c], logy, offsetY, true);
                    }
                    spectrumIndex = windowCount - 1;
                    // Takes the largest value of the three channel spectra at each bin, e.g. 2, 7
                    // and 5 give 7.
                    int spectrumLength = spectra[0].length;
                    spectra[spectrumIndex] = new double[spectrumLength];
                    for (int p = 0; p < spectrumLength; p++) {
                        double mx = spectra[0][p];
                        for (int c = 1; c < 3; c++) {
                            if (spectra[c][p] > mx)
                                mx = spectra[c][p];
                        }
                        spectra[spectrumIndex][p] = mx;
                    }
                    break;
            }
            // Debug mode averages the spectrum across calls and skips the detection threshold, so
            // HeavyService.iAAM keeps its previous value.
            if (debugMode) {
                spectra[spectrumIndex] = averager.average(spectra[spectrumIndex]);
                averager.finishFrame();
            }
            else {
                if (metalMode) {
                    // Each sensitivity step halves the coefficient, e.g. step 2 gives 4 / 4 = 1.0.
                    // The level is computed on the time-domain window starting at three quarters
                    // of the window length.
                    double reduceCoeff = 4.0 / Math.pow(2.0, SettingsStore.getInt(context, "METAL_SENSITIVITY"));
                    windows[spectrumIndex] = AcquisitionConfig.reduce(windows[spectrumIndex], 100.0, reduceCoeff);
                    averager.computeLevel(windows[spectrumIndex], windowSize * 3 / 4);
                }
                else {
                    // Wire mode works on the spectrum instead, e.g. step 1 gives 0.4 / 2 = 0.2,
                    // and the level starts at minHarmonic.
                    double reduceCoeff = 0.4f / Math.pow(2.0, SettingsStore.getInt(context, "WIRE_SENSITIVITY"));
                    spectra[spectrumIndex] = AcquisitionConfig.reduce(spectra[spectrumIndex], 100.0, reduceCoeff);
                    averager.computeLevel(spectra[spectrumIndex], AcquisitionConfig.minHarmonic);
                }

                // HeavyService.iAAM becomes 1 only when the level is strictly above the threshold,
                // which defaults to 50.
                int threshold = SettingsStore.getInt(context, "THRESHOLD", 50);
                HeavyService.iAAM = 0;
                if (averager.level > threshold)
                    HeavyService.iAAM = 1;
            }
            // Announces that windows and spectra hold a fresh result.
            Intent intent_signal = new Intent("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent_signal);
            Log.i("SENSOR", "SENSOR_DATA_READY");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i("SENSOR", "onAccuracyChanged");
    }

    /**
     * Writes the event into the current slot, then advances, wraps or stops the sensor depending
     * on useLatest.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        // Uses the event's own sensor position, not the sensorIndex field, so each registered
        // sensor fills its own buffer.
        int sensorIndex = indexOfSensorType(sensor.getType());
        int n = event.values.length;
        // Keeps at most the table's value count; values beyond it are dropped, and unused slots
        // keep their earlier contents.
        if (n > sensorValueCounts[sensorIndex])
            n = sensorValueCounts[sensorIndex];
        // Event timestamps are in nanoseconds, so dividing by 1e9 stores seconds.
        samples[sensorIndex][sampleIndexes[sensorIndex]][0] = event.timestamp / 1000000000.0;

        for (int i = 0; i < n; i++) {
            samples[sensorIndex][sampleIndexes[sensorIndex]][i + 1] = event.values[i];
        }
        // With sampleCount zero the index never moves and each event overwrites slot 0.
        if (sampleCount > 0) {
            if (skipCount > 0)
                skipCount--;
            else {
                sampleIndexes[sensorIndex]++;
                if (sampleIndexes[sensorIndex] >= sampleCount) {
                    wrapped = true;
                    // Example: 256 samples spanning 2.55 s give a sample rate of 255 / 2.55 = 100
                    // Hz, since n samples span n - 1 intervals.
                    duration = samples[sensorIndex][sampleCount - 1][0] - samples[sensorIndex][0][0];
                    AcquisitionConfig.sampleRate = (sampleCount - 1) / duration;
                    if (useLatest) {
                        sensorManager.unregisterListener(this, sensor);
                        running = false;
                        finishedCount++;
                        // processData runs only after the last registered sensor finishes, and it
                        // processes the sensorIndex buffer.
                        if (finishedCount >= registeredCount) {
                            state = 1;
                            Log.i("SENSOR", "ALL DONE");
                            processData();
                        }
                    }
                    else {
                        // Ring mode restarts at slot 0, so the oldest sample is overwritten next.
                        sampleIndexes[sensorIndex] = 0;
                    }
                }
            }
        }
    }

}
