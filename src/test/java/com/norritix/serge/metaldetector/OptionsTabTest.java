/*
 * Tests the options tab: checkboxes and spinners that are saved when the tab is left and restored
 * after a relaunch, sensitivity and delta buttons held within bounds, the Default dialog whose
 * answers pick a full or a basic reset, and the debug section shown when DEBUG_MODE is 1. Some
 * tests store settings before launch so the tab opens with them. All views are found inside
 * MetalOptionsTab because the tabs share ids.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import options.MetalOptionsTab;

import sensor.SensorSelector;
import system.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class OptionsTabTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host with cleared static
     * state.
     */
    private AppHost host = new AppHost(true);
    private MainActivity activity;

    private View view(int id) {
        return host.tabView(MetalOptionsTab.class, id);
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++)
            view(id).performClick();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The idle lets the click's handling, and anything it posts, finish before the test reads.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSaveOnLeavingTheTabAndSurviveARelaunch() throws Exception {
        activity = host.launch();
        host.showTab(1);
        click(R.id.checkVibration, 1);
        click(R.id.checkKeepAwake, 1);
        // Keep-awake takes effect on the window at once, before the tab is left.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Choosing a sound plays it straight away.
        select(R.id.spinnerSound, 2);
        assertEquals(21, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Leaving the tab is what saves the choices.
        host.showTab(0);
        assertEquals(1, SettingsStore.getInt(activity, "VIBRATION"));
        assertEquals(2, SettingsStore.getInt(activity, "SOUND_TYPE"));

        // The whole activity is torn down, but the host keeps the same application and settings,
        // so the relaunch reads what was saved.
        host.activity.pause().stop().destroy();
        activity = host.launch();
        host.showTab(1);
        assertTrue(((CheckBox) view(R.id.checkVibration)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkKeepAwake)).isChecked());
        // DEBUG_MODE was never set, so the debug section stays hidden.
        assertEquals(View.GONE, view(R.id.layoutDebug).getVisibility());

        click(R.id.buttonHelp, 1);
        assertEquals(activity.getString(R.string.help_info_options_button), AppHost.dialogMessage());
    }

    @Test
    public void sensitivityAndDeltaStepWithinTheirBounds() throws Exception {
        activity = host.launch();
        host.showTab(1);
        // Each step is 6 dB: two steps up from 0 give +12dB, then three steps down give -6dB.
        assertEquals("0dB", text(R.id.textSensitivity));
        click(R.id.buttonInc0, 2);
        assertEquals("+12dB", text(R.id.textSensitivity));
        click(R.id.buttonDec0, 3);
        assertEquals("-6dB", text(R.id.textSensitivity));
        // The stored value stops at -10, so further presses change nothing; 30 presses up then
        // stop at 10, shown as 10 × 6 = +60dB.
        click(R.id.buttonDec0, 20);
        assertEquals(-10, SettingsStore.getInt(activity, "WIRE_SENSITIVITY"));
        click(R.id.buttonInc0, 30);
        assertEquals("+60dB", text(R.id.textSensitivity));
        // Only WIRE_SENSITIVITY moved, and METAL_SENSITIVITY kept its default.
        assertEquals(0, SettingsStore.getInt(activity, "METAL_SENSITIVITY"));

        // Delta starts at 1 and cannot go lower, and 12 presses up stop at 10.
        click(R.id.buttonDec1, 1);
        assertEquals("1", text(R.id.textDelta));
        click(R.id.buttonInc1, 12);
        assertEquals("10", text(R.id.textDelta));
    }

    @Test
    public void defaultYesResetsAllAndNoOnlyTheBasicSettings() throws Exception {
        activity = host.launch();
        host.showTab(1);
        click(R.id.buttonInc0, 2);
        SettingsStore.putInt(activity, "DEBUG_MODE", 1);
        click(R.id.buttonDefault, 1);
        // No resets only the basic settings. Sensitivity returns to 0dB, but DEBUG_MODE, which is
        // not among them, keeps its 1, and the tab now shows the debug section.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0dB", text(R.id.textSensitivity));
        assertEquals(1, SettingsStore.getInt(activity, "DEBUG_MODE"));
        assertEquals(View.VISIBLE, view(R.id.layoutDebug).getVisibility());

        click(R.id.buttonInc0, 2);
        // Clearing one flag and adding two sensors shows below whether the full reset scans the
        // sensors again.
        SensorSelector.sensorFound[12] = false;
        shadowOf(host.sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED));
        shadowOf(host.sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT));
        click(R.id.buttonDefault, 1);
        // Yes clears everything: DEBUG_MODE is gone, THRESHOLD is back to 50, the cleared flag is
        // set again and both new sensors are found.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0dB", text(R.id.textSensitivity));
        assertEquals(0, SettingsStore.getInt(activity, "DEBUG_MODE"));
        assertEquals(50, SettingsStore.getInt(activity, "THRESHOLD"));
        assertTrue(SensorSelector.sensorFound[12]);
        assertTrue(SensorSelector.sensorFound[19] && SensorSelector.sensorFound[22]);
        assertEquals(View.GONE, view(R.id.layoutDebug).getVisibility());
    }

    @Test
    public void debugSectionSavesItsFieldsAndAChangedSizeRestartsTheService() throws Exception {
        // Stored before launch, so the tab opens with the debug section and source 1 selected.
        SettingsStore.putInt(host.app, "DEBUG_MODE", 1);
        SettingsStore.putInt(host.app, "SENSOR_TYPE", 1);
        activity = host.launch();
        host.showTab(1);
        assertEquals(View.VISIBLE, view(R.id.layoutDebug).getVisibility());
        assertEquals(1, ((Spinner) view(R.id.spinnerSource)).getSelectedItemPosition());
        select(R.id.spinnerSource, 0);
        select(R.id.spinnerSource, 1);
        // Choosing source 1 again, with only a magnetometer present, shows the sensor error.
        assertEquals(activity.getString(R.string.text_sensor_error), AppHost.dialogMessage());
        select(R.id.spinnerSource, 0);
        ((EditText) view(R.id.editAverMax)).setText("");
        select(R.id.spinnerFftSize, 8);
        host.showTab(0);
        // runServices handles whatever service intents leaving the tab sent; afterwards the saved
        // size 8 gives windows[0] 128 entries.
        host.runServices();
        assertEquals(0, SettingsStore.getInt(activity, "AVER_MAX"));
        assertEquals(8, SettingsStore.getInt(activity, "FFT_SIZE_SP"));
        assertEquals(128, SensorSelector.windows[0].length);
    }
}
