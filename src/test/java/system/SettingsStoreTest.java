/*
 * Checks SettingsStore's static integer settings against the Robolectric application context:
 * putInt's report of a change, bounded increase and decrease, lenient parsing, interval lookup
 * through resource arrays, filling of defaults on load, and the basic and full resets.
 */
package system;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norritix.serge.metaldetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void intWritesReportAChangeAndStepsKeepTheirBounds() {
        // putInt returns 1 when the stored value changes and 0 when it already held it; the first
        // write of 0 reports 1, so an absent key does not count as 0.
        assertEquals(1, SettingsStore.putInt(context, "DELTA", 0));
        assertEquals(0, SettingsStore.putInt(context, "DELTA", 0));
        assertEquals(1, SettingsStore.putInt(context, "DELTA", 9));
        // From 9, two increases with bound 10 reach 10 and stop there; from 2, two decreases with
        // bound 1 stop at 1.
        SettingsStore.increase(context, "DELTA", 10);
        SettingsStore.increase(context, "DELTA", 10);
        assertEquals(10, SettingsStore.getInt(context, "DELTA"));
        SettingsStore.putInt(context, "DELTA", 2);
        SettingsStore.decrease(context, "DELTA", 1);
        SettingsStore.decrease(context, "DELTA", 1);
        assertEquals(1, SettingsStore.getInt(context, "DELTA"));

        // Surrounding spaces are trimmed, and empty or non-numeric text gives 0 instead of an
        // exception.
        assertEquals(-12, SettingsStore.parseInt(" -12 "));
        assertEquals(0, SettingsStore.parseInt(""));
        assertEquals(0, SettingsStore.parseInt("12a"));
    }

    @Test
    public void intervalsAreStoredPositionsOrMilliseconds() {
        // With nothing stored, the default 1 is read as position 1 of the array and gives 1000 ms,
        // while the default 10000 comes back unchanged in milliseconds; a stored position 3 gives
        // 600000.
        assertEquals(1000, SettingsStore.getIntervalSetting(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1));
        assertEquals(10000, SettingsStore.getIntervalSetting(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000));
        SettingsStore.putInt(context, "BACKGROUND_SPEED", 3);
        assertEquals(600000, SettingsStore.getIntervalSetting(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000));
    }

    @Test
    public void loadFillsDefaultsAndTheResetsRestoreTheirSets() {
        SettingsStore.putInt(context, "THRESHOLD", 70);
        // Loading keeps the stored THRESHOLD of 70 and fills unset keys such as FFT_SIZE_SP (5)
        // and CHECK_RESULT3 (1).
        SettingsStore.loadSettings(context);
        assertEquals(70, SettingsStore.getInt(context, "THRESHOLD"));
        assertEquals(5, SettingsStore.getInt(context, "FFT_SIZE_SP"));
        assertEquals(1, SettingsStore.getInt(context, "CHECK_RESULT3"));

        SettingsStore.putInt(context, "MODE", 1);
        SettingsStore.putInt(context, "SHIFT", 3);
        // The basic reset sets THRESHOLD back to 50 but leaves MODE at 1. The full reset also
        // returns MODE to 0 and clears SHIFT, so the -1 default is read back.
        SettingsStore.resetBasicSettings(context);
        assertEquals(50, SettingsStore.getInt(context, "THRESHOLD"));
        assertEquals(1, SettingsStore.getInt(context, "MODE"));

        SettingsStore.putInt(context, "THRESHOLD", 70);
        SettingsStore.resetAllSettings(context);
        assertEquals(50, SettingsStore.getInt(context, "THRESHOLD"));
        assertEquals(0, SettingsStore.getInt(context, "MODE"));
        assertEquals(-1, SettingsStore.getInt(context, "SHIFT", -1));
    }
}
