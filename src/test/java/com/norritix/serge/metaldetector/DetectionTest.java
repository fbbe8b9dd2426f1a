/*
 * Drives the detection path end to end in metal mode, with vibration, sound and BACKGROUND stored
 * before launch so the app reads them as it starts. A steady field must stay silent, while a
 * swinging magnet raises iAAM and the alarm notification, vibrates and plays a tone. The
 * notification's first action mutes tones until the field settles, and the second action removes
 * the notification.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToneGenerator;


import sensor.SensorSelector;
import service.HeavyService;
import system.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    /**
     * Id under which the alarm notification is looked up.
     */
    private static final int ALARM_ID = 34512;

    private AppHost host;
    private ShadowNotificationManager notifications;

    @Before
    public void launchInMetalMode() throws Exception {
        host = new AppHost(true);
        // Written before launch, because a fresh host otherwise starts from the defaults.
        for (String key : new String[]{"MODE", "VIBRATION", "SOUND", "BACKGROUND"})
            SettingsStore.putInt(host.app, key, 1);
        host.launch();
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void steadyFieldStaysQuietAndAMagnetRaisesTheAlarm() {
        host.feed(100, 30, 0, 40);
        // In metal mode, window 3 holds 40 samples.
        assertEquals(40, SensorSelector.windows[3].length);
        // After 2 s of an unchanging field, the level is exactly 0.
        assertEquals(0.0, SensorSelector.averager.level, 1e-9);
        assertEquals(0, HeavyService.iAAM);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertNull(notifications.getNotification(ALARM_ID));

        host.feedMagnet(100);
        assertTrue(SensorSelector.averager.level > SettingsStore.getInt(host.app, "THRESHOLD"));
        assertEquals(1, HeavyService.iAAM);
        assertEquals(1, SensorSelector.strongSignal);
        // Readings 20 ms apart give about 50 per second.
        assertEquals(50.0, dsp.AcquisitionConfig.sampleRate, 0.5);
        assertEquals(100, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(24, ShadowToneGenerator.getPlayedTones().get(0).type());
        Notification alarm = notifications.getNotification(ALARM_ID);
        assertNotNull(alarm);
        assertEquals(2, alarm.actions.length);
    }

    @Test
    public void muteLastsUntilTheAlarmClearsAndClearRemovesTheNotification() throws Exception {
        host.feedMagnet(100);
        Notification alarm = notifications.getNotification(ALARM_ID);
        // Sending the action's PendingIntent may start the service, and runServices delivers that
        // start; the reset that follows clears the recorded tones so that only new ones count.
        alarm.actions[0].actionIntent.send();
        host.runServices();
        ShadowToneGenerator.reset();
        host.feedMagnet(100);
        assertEquals(1, HeavyService.iAAM);
        // The alarm is still raised, but the muted service plays nothing.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

        // 150 steady readings, 3 s, clear the alarm and its notification. A magnet after that
        // sounds again, so the mute ended with the alarm.
        host.feed(150, 30, 0, 40);
        assertEquals(0, HeavyService.iAAM);
        assertNull(notifications.getNotification(ALARM_ID));
        host.feedMagnet(100);
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > 0);

        notifications.getNotification(ALARM_ID).actions[1].actionIntent.send();
        host.runServices();
        assertNull(notifications.getNotification(ALARM_ID));
    }
}
