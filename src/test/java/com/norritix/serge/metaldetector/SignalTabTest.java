/*
 * Checks MainActivity's signal tab against a synthetic magnetometer stream: the spectrum chart,
 * the time trace chart, the debug text, the reset and restart buttons, and the layout change
 * driven by MODE. Readings go in through AppHost.feed, and the tests treat each one as a sample at
 * the 50 Hz rate that the debug text reports. Every assertion reads views or static state after
 * the feed returns. JUnit makes a new instance per test, so each test gets its own AppHost from
 * the field, and settings written before launchOnSignalTab apply from the first frame.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import options.SignalTabFragment;
import sensor.SensorSelector;
import service.HeavyService;
import solratec.model.PointValue;
import solratec.view.LineChartView;
import system.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SignalTabTest {

    private final AppHost host = new AppHost(true);
    private MainActivity activity;

    /**
     * Launches the activity, then switches to tab index 2, the one holding the charts and buttons
     * used below.
     */
    private void launchOnSignalTab() throws Exception {
        activity = host.launch();
        host.showTab(2);
    }

    /** A field of 200 uT along z that swings by 20 uT 12.5 times a second. */
    private void feedSwing(int count) {
        // At 50 samples a second, a period of 4 samples (i / 4 in the sine) is 12.5 Hz; the field
        // swings by ±20 uT around 200 uT, on z only.
        for (int i = 0; i < count; i++)
            host.feed(new float[]{0, 0, 200 + 20 * (float) Math.sin(2 * Math.PI * i / 4)});
    }

    private double debugValue(String name) {
        String text = ((TextView) activity.findViewById(R.id.textDebug)).getText().toString();
        // Takes the first token without whitespace after "name= "; on a miss, the assert prints
        // the whole debug text.
        Matcher matcher = Pattern.compile(name + "= (\\S+)").matcher(text);
        assertTrue(text, matcher.find());
        return Double.parseDouble(matcher.group(1));
    }

    private List<PointValue> points(int chartId) {
        // Reads the first line's points from the chart's data model, not from pixels.
        return ((LineChartView) activity.findViewById(chartId)).getLineChartData().getLines().get(0).getValues();
    }

    @Test
    public void spectrumAndTimeTraceFollowEachRecording() throws Exception {
        launchOnSignalTab();
        feedSwing(100);
        // 32 samples at 50 Hz: 16 bins of 1.5625 Hz, those below the first harmonic 6 dropped
        List<PointValue> spectrum = points(R.id.chartSA);
        // Bins 6 through 15 remain, which makes ten points, the first at 6 × 1.5625 = 9.375 Hz.
        assertEquals(10, spectrum.size());
        assertEquals(6 * 1.5625f, spectrum.get(0).getX(), 1e-4f);
        PointValue peak = spectrum.get(0);
        for (PointValue point : spectrum)
            if (point.getY() > peak.getY())
                peak = point;
        // 12.5 Hz is bin 8 (8 × 1.5625), the frequency of the swing.
        assertEquals(12.5f, peak.getX(), 1e-3f);
        // amplitude 20 uT over the wire coefficient 0.4
        assertEquals(50f, peak.getY(), 2f);
        List<PointValue> trace = points(R.id.chartOSC);
        // The trace keeps 32 samples, and the point at index 31 sits at -0.02 s, one 20 ms sample
        // step from zero.
        assertEquals(32, trace.size());
        assertEquals(-0.02f, trace.get(31).getX(), 1e-4f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout0).getVisibility());
        int height = activity.findViewById(R.id.chartOSC).getLayoutParams().height;
        assertTrue(height > 0);

        // MODE 1 takes effect on the frames fed after it: layout0 is hidden and the time chart
        // doubles its height to fill the space.
        SettingsStore.putInt(activity, "MODE", 1);
        feedSwing(50);
        assertEquals(View.GONE, activity.findViewById(R.id.layout0).getVisibility());
        assertEquals(2 * height, activity.findViewById(R.id.chartOSC).getLayoutParams().height);

        // The help button opens a dialog whose message must be the signal tab's help string.
        host.tabView(SignalTabFragment.class, R.id.buttonHelp).performClick();
        assertEquals(activity.getString(R.string.help_info_signal_button), AppHost.dialogMessage());
    }

    @Test
    public void debugModeShowsEveryBinAndTheMeasuredRateAndResetZeroesTheCount() throws Exception {
        SettingsStore.putInt(host.app, "DEBUG_MODE", 1);
        // With debug mode and BYPASS_GARM_MIN 3, all 16 bins are shown, but bins 0 to 3 must come
        // out as exactly zero.
        SettingsStore.putInt(host.app, "BYPASS_GARM_MIN", 3);
        launchOnSignalTab();
        feedSwing(150);
        List<PointValue> spectrum = points(R.id.chartSA);
        assertEquals(16, spectrum.size());
        for (int i = 0; i <= 3; i++)
            assertEquals(0f, spectrum.get(i).getY(), 0f);
        assertEquals(50.0, debugValue("Sample Rate"), 1e-6);
        // F must match the 12.5 Hz swing fed in.
        assertEquals(12.5, debugValue("F"), 1e-6);
        assertEquals(2, debugValue("N"), 0);

        activity.findViewById(R.id.buttonReset).performClick();
        // Reset empties the averager, so its frame count returns to zero.
        assertEquals(0, SensorSelector.averager.count);
    }

    @Test
    public void restartStopsTheRecordingOnceOnTheNextTick() throws Exception {
        launchOnSignalTab();
        host.feed(155, 30, 0, 40);
        // A registered listener shows the magnetometer is being read while recording.
        assertTrue(shadowOf(host.sensorManager).getListeners().size() > 0);
        // Restart acts on the next tick: the feed after the click finds the listeners gone and
        // HeavyService.iAAMC at zero, and the following feed registers them again, so the stop
        // happens once and recording resumes.
        activity.findViewById(R.id.buttonRestart).performClick();
        host.feed(50, 30, 0, 40);
        assertEquals(0, HeavyService.iAAMC);
        assertEquals(0, shadowOf(host.sensorManager).getListeners().size());
        host.feed(50, 30, 0, 40);
        assertTrue(shadowOf(host.sensorManager).getListeners().size() > 0);
    }
}
