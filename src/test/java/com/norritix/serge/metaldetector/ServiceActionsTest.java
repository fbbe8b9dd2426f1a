/*
 * Drives HeavyService through its intent actions under Robolectric and checks what each action
 * visibly does: the foreground notification and its Exit action, ticks on the simulated main
 * looper, the wake lock, the log file and the timer interval read from settings. Each test builds
 * a fresh AppHost. send starts the service with one action and then has the host run pending
 * services, so anything read afterwards reflects the handled command. Tick counts are always
 * compared against a value read first, so no test depends on where the static iCntTick counter
 * starts.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import sensor.SensorSelector;
import service.HeavyService;
import system.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class ServiceActionsTest {

    private AppHost host;

    /**
     * Starts the service with the action, then runs pending service work so the command has been
     * handled before the caller asserts.
     */
    private void send(String action) {
        host.app.startService(new Intent(host.app, HeavyService.class).setAction(action));
        host.runServices();
    }

    /**
     * Advances the simulated main looper clock by ms and runs every task that falls due in that
     * span; idle(0) runs only what is already due.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void foregroundNotificationExitStopsTheServiceAndFinishesTheApp() throws Exception {
        host = new AppHost(true);
        MainActivity activity = host.launch();
        send("ACTION_BACKGROUND_ON");
        Notification foreground = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("Metal Detector", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Exit", foreground.actions[0].title.toString());

        send("ACTION_BACKGROUND_OFF");
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        // Read after the foreground is dropped: 3000 ms of looper time must add exactly three
        // ticks, so the timer keeps running without the notification.
        int ticks = HeavyService.iCntTick;
        idle(3000);
        assertEquals(ticks + 3, HeavyService.iCntTick);

        send("ACTION_BACKGROUND_ON");
        // Fires the Exit action's PendingIntent as a tap would, then runs services and the looper
        // so both the stop and the finish have landed before the asserts.
        shadowOf(host.service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        host.runServices();
        idle(0);
        assertNull(host.service);
        assertTrue(activity.isFinishing());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void backgroundStartHoldsTheWakeLockAndALongIntervalEndsAfterOneTick() throws Exception {
        host = new AppHost(true);
        SettingsStore.putInt(host.app, "DEBUG_MODE", 1);
        send("ACTION_START_SERVICE_BACKGROUND");
        // With BACKGROUND_SPEED unset, the background start uses 10000 ms, the same default that
        // SettingsStoreTest passes to getIntervalSetting.
        assertEquals(10000, HeavyService.iTimerInterval);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Position 3 of the background speed list is 600000 ms; over three such intervals only one
        // tick is counted.
        SettingsStore.putInt(host.app, "BACKGROUND_SPEED", 3);
        send("ACTION_RESTART_TIMER_BACKGROUND");
        assertEquals(600000, HeavyService.iTimerInterval);
        int ticks = HeavyService.iCntTick;
        idle(3 * 600000);
        assertEquals(ticks + 1, HeavyService.iCntTick);

        // The log is read whole from the app's files directory under SettingsStore.LOG_FILE and
        // searched for the entries from the start, the tick and the stop.
        String log = new String(Files.readAllBytes(new File(host.app.getFilesDir(), SettingsStore.LOG_FILE).toPath()));
        assertTrue(log.contains("Wake lock acquired"));
        assertTrue(log.contains("Background tick"));
        assertTrue(log.contains("Monitoring stopped"));
    }

    @Test
    public void restartsPickUpChangedSettings() throws Exception {
        host = new AppHost(true);
        host.launch();
        // Position 0 of the second foreground speed list gives 500 ms once
        // ACTION_RESTART_TIMER_FOREGROUND re-reads the setting.
        SettingsStore.putInt(host.app, "FOREGROUND2_SPEED", 0);
        send("ACTION_RESTART_TIMER_FOREGROUND");
        assertEquals(500, HeavyService.iTimerInterval);

        // FFT_SIZE_SP 8 gives 128-sample windows after a full ACTION_RESTART, so that action
        // rebuilds the sensor windows from settings, not only the timer.
        SettingsStore.putInt(host.app, "FFT_SIZE_SP", 8);
        send("ACTION_RESTART");
        assertEquals(128, SensorSelector.windows[0].length);
    }

    @Test
    public void anyActionButTheBackgroundStartStopsAStoppedService() {
        host = new AppHost(true);
        // With no launch or background start before it, ACTION_BACKGROUND_ON leaves no service
        // reference on the host.
        send("ACTION_BACKGROUND_ON");
        assertNull(host.service);
    }
}
