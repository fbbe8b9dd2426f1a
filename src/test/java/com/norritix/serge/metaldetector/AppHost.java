/*
 * Plays Android's part for the tests under Robolectric. Each test builds one AppHost, which clears
 * the app's static state and, if asked, registers a magnetometer before launch so the app finds
 * it. launch() starts the manifest's launcher activity, then calls runServices, which turns the
 * service intents the app has sent into create, start and destroy calls on a single HeavyService
 * controller. feed() advances simulated time by READING_MS, handles the service intents sent
 * meanwhile, then delivers one reading, so timers, the service and the listeners move in step.
 */
package com.norritix.serge.metaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import dsp.AcquisitionConfig;
import sensor.SensorSelector;
import service.HeavyService;

/**
 * The host's part, played by Robolectric: launches the app through its launcher intent, runs
 * the service as the app starts and stops it, and feeds magnetometer readings (uT), one every
 * READING_MS of simulated time.
 */
public class AppHost {

    /**
     * 20 ms between readings gives 50 readings a second, the sample rate DetectionTest expects.
     */
    public static final long READING_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    public final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    public Sensor magnetometer = null;
    public ActivityController<? extends Activity> activity;
    /**
     * Null whenever no service runs; only runServices and destroyService change it.
     */
    public ServiceController<HeavyService> service = null;
    /**
     * Grows across all starts for this host, so each start gets a new id: 1, 2, 3 and so on.
     */
    private int startId = 0;

    public AppHost(boolean withMagnetometer) {
        // The app keeps its state in statics, which outlive one test in Robolectric's sandbox.
        HeavyService.iAAM = 0;
        HeavyService.iAAMC = 0;
        SensorSelector.averager = new AcquisitionConfig();
        SensorSelector.strongSignal = 0;
        if (withMagnetometer) {
            magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
            shadowOf(sensorManager).addSensor(magnetometer);
        }
    }

    public MainActivity launch() throws Exception {
        // The activity comes from the manifest's launcher entry rather than from a fixed class;
        // the cast on return assumes it is MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(launcher, intent).setup();
        runServices();
        return (MainActivity) activity.get();
    }

    /**
     * Does what Android does with the intents the app sent: stops the service, creates it and
     * hands it each start, and ends it once it stopped itself.
     */
    public void runServices() {
        // Stops are handled before starts, so a stop followed by a start, as in a restart, ends
        // with a freshly created service.
        while (shadowOf(app).getNextStoppedService() != null)
            destroyService();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(HeavyService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // True when the service called stopSelf while handling this start.
            if (shadowOf(service.get()).isStoppedBySelf())
                destroyService();
        }
    }

    private void destroyService() {
        if (service != null)
            service.destroy();
        // Cleared even when no service ran, so the next start creates a new one.
        service = null;
    }

    /** Lets READING_MS pass, then the magnetometer reads x y z. */
    public void feed(float[] xyz) {
        // Runs the main-looper work due within those 20 ms and moves the simulated clock, which
        // the event timestamp reads, so readings arrive 20,000,000 ns apart.
        shadowOf(Looper.getMainLooper()).idleFor(READING_MS, TimeUnit.MILLISECONDS);
        runServices();
        // Without a magnetometer, time still passes and services still run, but no event is sent.
        // clone gives each event its own array, so the caller may pass the same array again.
        if (magnetometer != null)
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(xyz.clone())
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), magnetometer);
    }

    public void feed(int count, float x, float y, float z) {
        for (int i = 0; i < count; i++)
            feed(new float[]{x, y, z});
    }

    /** A magnet swinging past: the field swings by hundreds of uT, 6.25 times a second. */
    public void feedMagnet(int count) {
        for (int i = 0; i < count; i++) {
            // Eight readings make one cycle: 8 × 20 ms = 160 ms, hence 6.25 per second. At i = 0
            // the sine is 0 and the reading equals the steady field {30, 0, 40}; at i = 2 it peaks
            // at {430, 200, 190}.
            float s = (float) Math.sin(2 * Math.PI * i / 8);
            feed(new float[]{30 + 400 * s, 200 * s, 40 + 150 * s});
        }
    }

    public void showTab(int position) {
        ((TabLayout) activity.get().findViewById(R.id.tablayout)).getTabAt(position).select();
        // Idling lets the pager and fragment changes that the selection started finish before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the tab of class tab: the tabs share some ids. */
    public View tabView(Class<? extends Fragment> tab, int id) {
        // Returns the view from the first fragment of that class, or null when none has been
        // created yet.
        for (Fragment fragment : ((MainActivity) activity.get()).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment))
                return fragment.getView().findViewById(id);
        }
        return null;
    }

    public static String dialogMessage() {
        // Reads the most recently shown dialog, which must be an AlertDialog with a message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
