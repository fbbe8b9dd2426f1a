/*
 * Runs the whole app for a set span of simulated time, replaying recorded magnetometer readings
 * and printing what the detector reports. Readings are fed one at a time in file order and wrap to
 * the start when the file runs out. A local receiver on the sensor-data broadcast prints the
 * averaged level and the alarm text each time the broadcast arrives.
 */
package com.norritix.serge.metaldetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import sensor.SensorSelector;

/**
 * The start command (see README): runs the app for -Dseconds of simulated time while the
 * magnetometer reads the lines of the -Dreadings file, "x y z" in uT, 50 a second (the file
 * repeats when it runs out). Prints the level and the alarm text after each Detect refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The readings property is required: without it System.getProperty returns null and
        // Paths.get throws before the app starts.
        List<String> readings = Files.readAllLines(Paths.get(System.getProperty("readings")));
        int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
        AppHost host = new AppHost(true);
        final MainActivity activity = host.launch();
        // Registered after the Detect tab's receiver, so it runs once the tab has refreshed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TextView alarm = (TextView) activity.findViewById(R.id.textAlarm);
                // The level is cast to int, so its fraction is dropped from the printout.
                System.out.println("level " + (int) SensorSelector.averager.level + "  " + alarm.getText());
            }
        }, new IntentFilter("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY"));
        // The number of readings is seconds × 1000 / READING_MS; at 50 readings a second, the
        // default 10 seconds gives 500.
        for (int i = 0; i < seconds * 1000 / AppHost.READING_MS; i++) {
            // Trimming and splitting on runs of whitespace lets the spacing vary; a line with
            // fewer than three numbers throws.
            String[] xyz = readings.get(i % readings.size()).trim().split("\\s+");
            host.feed(new float[]{Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])});
        }
    }
}
