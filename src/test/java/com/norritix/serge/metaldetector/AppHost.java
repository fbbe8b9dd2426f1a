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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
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

    public static final long READING_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    public final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    public Sensor magnetometer = null;
    public ActivityController<? extends Activity> activity;
    public ServiceController<HeavyService> service = null;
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
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(launcher, intent).setup();
        runServices();
        return (MainActivity) activity.get();
    }

    /**
     * Does what Android does with the intents the app sent: stops the service, creates it and
     * hands it each start, and ends it once it stopped itself.
     */
    public void runServices() {
        while (shadowOf(app).getNextStoppedService() != null)
            destroyService();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(HeavyService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf())
                destroyService();
        }
    }

    private void destroyService() {
        if (service != null)
            service.destroy();
        service = null;
    }

    /** Lets READING_MS pass, then the magnetometer reads x y z. */
    public void feed(float[] xyz) {
        shadowOf(Looper.getMainLooper()).idleFor(READING_MS, TimeUnit.MILLISECONDS);
        runServices();
        if (magnetometer != null)
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(xyz.clone())
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), magnetometer);
    }

    public void feed(int count, float x, float y, float z) {
        for (int i = 0; i < count; i++)
            feed(new float[]{x, y, z});
    }
}
