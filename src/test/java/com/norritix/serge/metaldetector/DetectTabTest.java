/*
 * Checks the detect tab against what it shows: the level column, the alarm text and colour, the
 * lines of the time chart, the mode radio buttons, the threshold seek bar and the help button.
 * Readings reach the tab through AppHost and the running service. refresh() instead redraws the
 * tab straight from SensorSelector's static state with no reading at all, which lets a test set
 * the level by hand.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import options.DetectMetalTab;
import sensor.SensorSelector;
import solratec.model.Line;
import solratec.model.SubcolumnValue;
import solratec.view.ColumnChartView;
import solratec.view.LineChartView;
import system.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class DetectTabTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        host = new AppHost(true);
        activity = host.launch();
    }

    private TextView alarm() {
        return (TextView) activity.findViewById(R.id.textAlarm);
    }

    private int alarmColor() {
        // Assumes the alarm view's background is a plain ColorDrawable.
        return ((ColorDrawable) alarm().getBackground()).getColor();
    }

    private SubcolumnValue column() {
        return ((ColumnChartView) activity.findViewById(R.id.chartLevel)).getColumnChartData()
                .getColumns().get(0).getValues().get(0);
    }

    private List<Line> timeLines() {
        return ((LineChartView) activity.findViewById(R.id.chartTime)).getLineChartData().getLines();
    }

    private void refresh() {
        // Local broadcasts are delivered through the main looper, so the idle that follows is what
        // runs the tab's receiver.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void levelAlarmModeAndThresholdFollowTheReadings() {
        // 100 steady readings span 2 s of simulated time, and a field that does not change gives a
        // level of 0.
        host.feed(100, 30, 0, 40);
        assertEquals(0f, column().getValue(), 0f);
        assertEquals("No signal", column().getLabel());
        assertEquals("No power wire", alarm().getText().toString());
        assertEquals(Color.GREEN, alarmColor());
        assertEquals(1, timeLines().size());
        // The time chart holds one line after the first 100 readings and gains a second after 50
        // more.
        host.feed(50, 30, 0, 40);
        assertEquals(2, timeLines().size());

        host.feedMagnet(100);
        // The column shows the level cut to a whole number, so a level of 87.6 is drawn as 87.
        assertEquals((float) (int) SensorSelector.averager.level, column().getValue(), 0f);
        assertEquals("POWER WIRE", alarm().getText().toString());
        assertEquals(Color.RED, alarmColor());

        // Choosing the second mode also writes DIFF, ABS and an FFT_SIZE_SP of 6 over the default
        // 5; runServices handles any service intents that change sent before the checks.
        activity.findViewById(R.id.radio1).performClick();
        host.runServices();
        assertEquals(1, SettingsStore.getInt(activity, "MODE"));
        assertEquals(1, SettingsStore.getInt(activity, "DIFF"));
        assertEquals(1, SettingsStore.getInt(activity, "ABS"));
        assertEquals(6, SettingsStore.getInt(activity, "FFT_SIZE_SP"));
        assertEquals(40, SensorSelector.windows[3].length);
        host.feedMagnet(100);
        assertEquals("METAL", alarm().getText().toString());
        host.feed(100, 30, 0, 40);
        assertEquals("No metal", alarm().getText().toString());
        assertEquals(Color.GREEN, alarmColor());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekThreshold);
        // setProgress alone does not end a drag. Calling the listener's stop-tracking method, as a
        // released thumb would, is what stores THRESHOLD.
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(100, SettingsStore.getInt(activity, "THRESHOLD"));
        host.feedMagnet(100);
        // A level above 50 no longer raises the alarm, so the alarm follows the stored THRESHOLD
        // rather than a fixed 50.
        assertTrue(column().getValue() > 50);
        assertEquals("No metal", alarm().getText().toString());
        activity.findViewById(R.id.radio0).performClick();
        host.runServices();
        assertEquals(0, SettingsStore.getInt(activity, "ABS"));

        // Every tab has a buttonHelp, so the search is limited to DetectMetalTab's view.
        host.tabView(DetectMetalTab.class, R.id.buttonHelp).performClick();
        assertEquals(activity.getString(R.string.help_info_detector_button), AppHost.dialogMessage());
    }

    @Test
    public void historyRingKeepsTheLastHalfOnceWrappedAndCapsLevels() {
        // The level is set directly, with no readings, and each refresh redraws from it.
        SensorSelector.averager.level = 250;
        for (int i = 0; i < 180; i++)
            refresh();
        // The column shows the full 250 while the time line's points stop at 100.
        assertEquals(250f, column().getValue(), 0f);
        List<Line> lines = timeLines();
        // 180 refreshes leave 90 points on the second line, one more makes 91, and 89 more, 270 in
        // all, bring it back to 90.
        assertEquals(90, lines.get(1).getValues().size());
        assertEquals(100f, lines.get(1).getValues().get(0).getY(), 0f);
        refresh();
        assertEquals(91, timeLines().get(1).getValues().size());
        for (int i = 0; i < 89; i++)
            refresh();
        assertEquals(90, timeLines().get(1).getValues().size());
    }

    @Test
    public void aModeChangedElsewhereIsAppliedOnTheNextRefresh() {
        // MODE is written straight to the settings, and the tab picks it up only when refresh
        // redraws it.
        SettingsStore.putInt(activity, "MODE", 1);
        refresh();
        assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
        assertEquals(1, SettingsStore.getInt(activity, "DIFF"));
        assertEquals(activity.getString(R.string.text_metal_disc),
                ((TextView) activity.findViewById(R.id.textDetection)).getText().toString());
    }
}
