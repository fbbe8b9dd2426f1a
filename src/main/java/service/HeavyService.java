/*
 * Runs the detector's timed sensor loop as an Android service and turns alarm flags into
 * notifications, vibration and sound. onStartCommand chooses foreground or background mode from
 * the intent action, sets iTimerInterval from settings and calls startMonitoring, which builds a
 * new SensorSelector and restarts the tick timer. Each tick goes through onTimerTick, which
 * restarts or stops the sensor and then calls handleAlarms to read the iAAM bit flags. The public
 * static fields are visible to other classes and hold the timing and alarm state that each tick
 * reads. stopMonitoring undoes startMonitoring and is reached from onDestroy, so stopSelf or
 * stopService ends the loop.
 */
package service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import sensor.SensorSelector;

import com.norritix.serge.metaldetector.R;

import system.CountDownTimer;
import system.SettingsStore;

public class HeavyService extends Service {

    // system identifiers
    final private String LOG_TAG = "HEAVY_SERVICE";
    final int NOTIFICATION_ID    = 34512;
    final int FOREGROUND_ID      = 65123;

    final private int ALARM_TICK_LIMIT = 10;
    final private int WINDOW_COUNT = 4;

    final int DEFAULT_TIMER_INTERVAL = 1000;
    final byte CONTROL_BYTE_A = (byte) 0x43;
    final byte CONTROL_BYTE_B = (byte) 0xD0;
    final byte CONTROL_BYTE_C = (byte) 0xC2;
    final byte CONTROL_BYTE_D = (byte) 's';

    // service variables
    public static int iAlarmType = 0;
    /**
     * Counts ticks and is only incremented in this class. Because the field is static, a new
     * service instance keeps counting from the old value.
     */
    public static int iCntTick = 0;
    /**
     * Read only when the CountDownTimer is built, so a new value takes effect only after
     * setTimerEnabled(false) followed by setTimerEnabled(true).
     */
    public static int iTimerInterval = 1000;
    /**
     * When true, each tick restarts the sensor; when false, a tick only resets a nonzero averager
     * level and then handles alarms.
     */
    public static boolean bStartStopMode = true;

    /**
     * Bit set read by handleAlarms: the masks 0x0F, 0x10, 0x20 and 0x1C0 each add an alarm text,
     * and any nonzero value counts as an alarm.
     */
    public static int iAAM = 0; // alarm flags
    public static int iAAMX = 0;
    public static int iAAML = 0;
    public static int iAAMM = 0;
    /**
     * Consumed on the next tick with bStartStopMode: the sensor is stopped once and the flag cleared.
     */
    public static int iAAMC = 0; // pending stop request

    private CountDownTimer tickTime = null;
    /**
     * Guards the receiver registration in startMonitoring and makes stopMonitoring do its work
     * once per start.
     */
    private boolean bRunning = false;
    private int iMaxAverageIntensity = 0;
    private int iAverageIntensity = 0;
    private int iMaxAlarmZone = 0;

    private boolean bTaskStarted = false;
    /**
     * Cleared by ACTION_VIBRATION_OFF to mute vibration and sound. The first tick with no alarm
     * sets it again and removes the alarm notification.
     */
    private boolean mbFlagVibrate = true;
    /**
     * In background mode each tick takes the lapsed wake lock again, and an interval of 540000 or
     * more ends monitoring after one tick.
     */
    private boolean mbBackground = false;
    private Context context;
    private SensorSelector appSSMagneticFieldSensor;
    /**
     * Created on first use in acquireWakeLock and reused after that; onDestroy releases it if it
     * is still held.
     */
    private PowerManager.WakeLock wakeLock = null;
    private byte[] audioData = new byte[1000];

    /**
     * Registered for the AUDIO_DATA_READY local broadcast only from the first startMonitoring
     * until stopMonitoring.
     */
    private final BroadcastReceiver appAudioMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String signal = intent.getAction();
            if (signal != null && signal.equals("HeavyService.AUDIO_DATA_READY")) {
                // audio data is not processed here
            }
        }
    };

    public HeavyService() {
    }

    /**
     * Does nothing unless bRunning is set, so several calls after one start tear the loop down
     * only once.
     */
    private void stopMonitoring() {
        if (bRunning) {
            bRunning = false;

            LocalBroadcastManager.getInstance(context).unregisterReceiver(appAudioMessageReceiver);

            // Nulling tickTime makes onTimerTick return early, so a tick that still arrives cannot
            // restart the sensor.
            if ( null != tickTime ) {
                tickTime.cancel();
                tickTime = null;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);

            if ( null != appSSMagneticFieldSensor )
                appSSMagneticFieldSensor.stopAll();

            if (sharedPref.getInt("DEBUG_MODE", 0) > 0)
                SettingsStore.writeLog(this.context, SettingsStore.DEBUG_MESSAGES[2]);
        }
    }

    /**
     * An id of 0 or less skips that notification; for example, (NOTIFICATION_ID, 0) removes the
     * alarm notice but keeps the foreground one.
     */
    private void cancelNotifications(int idBg, int idFg) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if ( null != mNotificationManager) {
            if (idBg > 0) mNotificationManager.cancel(idBg);
            if (idFg > 0) mNotificationManager.cancel(idFg);
        }
    }

    /**
     * When fgnd is above 0, it posts the foreground notice through startForeground with a stop
     * action. Otherwise it posts the alarm notice under NOTIFICATION_ID with vibration-off and
     * clear actions. Tapping either notice opens the app's launch activity.
     */
    private void showNotification(int fgnd, String strText) {

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        PendingIntent startActivityPendingIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0);

        int id = NOTIFICATION_ID;
        String strIcon = "ic_alarm";
        PendingIntent pendingIntent;
        PendingIntent backgroundIntent = null;

        if (fgnd > 0) {
            id = FOREGROUND_ID;
            strIcon = "ic_launcher";

            // Every getService call here uses request code 0, but the intents differ by action, so
            // each gets its own PendingIntent.
            pendingIntent = PendingIntent.getService(
                    this, 0, new Intent(this, HeavyService.class)
                            .setAction("ACTION_STOP_SERVICE"), 0);
        }
        else {
            pendingIntent = PendingIntent.getService(
                    this, 0, new Intent(this, HeavyService.class)
                            .setAction("ACTION_VIBRATION_OFF"), 0);
            backgroundIntent = PendingIntent.getService(
                    this, 0, new Intent(this, HeavyService.class)
                            .setAction("ACTION_NOTIFICATION_CLEAR"), 0);
        }

        // The icon is found by its mipmap name and must exist for the decode and the scaling to
        // 128 by 128 to work.
        int resId = this.context.getResources().getIdentifier(strIcon, "mipmap", this.context.getPackageName() );
        Bitmap bt = BitmapFactory.decodeResource(getResources(), resId);
        bt = Bitmap.createScaledBitmap(bt, 128, 128, false);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(resId)
                .setLargeIcon(bt)
                .setAutoCancel(true).setContentText(strText)
                .setContentIntent(startActivityPendingIntent);

        if (fgnd > 0) {
            mBuilder.setContentTitle(SettingsStore.getNotificationTitle(this));
            if (null != pendingIntent) {
                NotificationCompat.Action action = new NotificationCompat.Action(
                        android.R.drawable.ic_dialog_alert, context.getString(R.string.text_jammer_exit), pendingIntent);
                mBuilder.addAction(action);
            }

            // startForeground both shows this notice and moves the service to the foreground;
            // shutdown and ACTION_BACKGROUND_OFF undo that with stopForeground.
            startForeground(id, mBuilder.build());
        }
        else {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if ( null != mNotificationManager) {
                if (null != pendingIntent) {
                    NotificationCompat.Action action = new NotificationCompat.Action(
                            android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_vibration_off), pendingIntent);
                    mBuilder.addAction(action);
                }
                if (null != backgroundIntent) {
                    NotificationCompat.Action action = new NotificationCompat.Action(
                            android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_notification_clear), backgroundIntent);
                    mBuilder.addAction(action);
                }

                mNotificationManager.notify(id, mBuilder.build());
            }
        }
    }

    /**
     * Callers pass iTimerInterval, a value in milliseconds, which is compared with the 540000 ms
     * delay.
     */
    private void acquireWakeLock(long secondsToHold) {
        long duration = 10 * 1000;
        long delay = 9 * 60 * 1000;

        // Any value below the 540000 ms delay gets a 540000 ms lock. For example, 10000 gives
        // 540000, while 600000 keeps the 10000 ms default. acquire(duration) releases the lock on
        // its own when time runs out, and onDestroy releases it sooner.
        if (secondsToHold < delay) duration = delay;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null != powerManager) {
            if (null == wakeLock)
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            // A lock that is still held is neither extended nor acquired twice; only a new or
            // lapsed lock is acquired.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(duration);
                if (SettingsStore.getInt(this.context, "DEBUG_MODE") > 0)
                    SettingsStore.writeLog(this.context, SettingsStore.DEBUG_MESSAGES[4]);
            }
        }
    }

    /**
     * Enabling reuses an existing timer and only calls start on it, while disabling cancels the
     * timer and drops it. Calling false and then true forces a new timer built with the current
     * iTimerInterval.
     */
    private void setTimerEnabled(boolean enabled) {
        if (enabled) {
            if (tickTime == null) {
                // The interval and the second argument are read once here; later changes to
                // iTimerInterval do not reach this timer.
                tickTime = new CountDownTimer(iTimerInterval, 1000) {

                    @Override
                    public void onTick() {
                        iCntTick++;

                        Log.i(LOG_TAG, "iCntTick: "+ iCntTick + " bStartStopMode: " + bStartStopMode);

                        onTimerTick();
                        if (SettingsStore.getInt(context, "DEBUG_MODE") > 0) {
                            if (mbBackground)
                                SettingsStore.writeLog(context, SettingsStore.DEBUG_MESSAGES[3]);
                        }

                        // In background each tick takes the wake lock again once it has lapsed,
                        // keeping the CPU up until the next tick.
                        if (mbBackground) acquireWakeLock(iTimerInterval);

                    }

                    @Override
                    public void onFinish() {

                    }
                };
            }

            tickTime.start();
        }
        else {
            if (tickTime != null) {
                tickTime.cancel();
                tickTime = null;
            }
        }
    }

    /**
     * The receiver is registered only on the first start, but every call rebuilds the sensor and
     * the timer. That is why ACTION_RESTART picks up changed sensor and FFT settings.
     */
    private void startMonitoring() {
        Log.i(LOG_TAG, "START_SERVICE: bRunning - "+bRunning);
        if (!bRunning) {
            bRunning = true;
            // action filter
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(appAudioMessageReceiver, new IntentFilter("HeavyService.AUDIO_DATA_READY"));
            restartAudio();
        }

        // The old sensor is stopped before it is replaced, so the old and new sensors do not run
        // together.
        if ( null != appSSMagneticFieldSensor)
            appSSMagneticFieldSensor.stopAll();

        int[] sensorList = getResources().getIntArray(R.array.integer_sensor_list);
        int iSelectedSensor = sensorList[SettingsStore.getInt(this, "SENSOR_TYPE")];
        String[] fftSizes = getResources().getStringArray(R.array.sensor_fft_size);
        // FFT_SIZE_SP indexes the sensor_fft_size string array, and the chosen entry is parsed to
        // an int; for example, an index of 2 takes the third size string.
        int iFFTSize = SettingsStore.parseInt(fftSizes[SettingsStore.getInt(this, "FFT_SIZE_SP")]);

        appSSMagneticFieldSensor = new SensorSelector(context, iSelectedSensor, WINDOW_COUNT, iFFTSize);
        // The sensor is left stopped here; in start-stop mode the first tick calls start.
        appSSMagneticFieldSensor.running = false;

        setTimerEnabled(false);
        setTimerEnabled(true);

    }

    private void restartAudio() {

    }

    private void onTimerTick() {
        if (null != tickTime) {
            if (null != appSSMagneticFieldSensor) {
                // While bStartStopMode, each tick restarts the sensor unless a stop request is pending,
                // which is consumed here. When the alarm is off, a nonzero level is reset.
                if (bStartStopMode) {
                    if (iAAMC > 0) {
                        iAAMC = 0;
                        appSSMagneticFieldSensor.stopAll();
                    }else
                        appSSMagneticFieldSensor.start(appSSMagneticFieldSensor.sampleCount, appSSMagneticFieldSensor.bufferLimit);
                }else if (SensorSelector.averager.level != 0) {
                    SensorSelector.averager.level = 0;
                }

                handleAlarms();
            }
        }
    }


    private void shutdown() {

        stopForeground(true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));

        cancelNotifications(NOTIFICATION_ID, FOREGROUND_ID);
        stopSelf();

    }

    /**
     * Later matches overwrite iAlarmType while their texts are appended. For example, iAAM 0x11
     * gives the rf detector text followed by the us detector text, with type 6. The type is reset
     * to 0 on each call, so it reflects only the current flags.
     */
    private void handleAlarms() {

        iAlarmType = 0;

        String strAlarm;
        strAlarm = "";
        if ((iAAM & 0xF) > 0) {
            strAlarm = context.getString(R.string.text_jammer_rf_detector) + " - " + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 1;
        }

        if ((iAAM & 0x10) > 0) {
            strAlarm += context.getString(R.string.text_jammer_us_detector) + " - " + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 6;
        }

        if ((iAAM & 0x20) > 0) {
            strAlarm += context.getString(R.string.text_jammer_lost_connection) + " - " + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 2;
        }

        // 0x1C0 covers the three bits 0x40, 0x80 and 0x100; any of them adds only the generic
        // alarm text.
        if ((iAAM & 0x1C0) > 0) {
            strAlarm += context.getString(R.string.text_jammer_alarm);
            iAlarmType = 3;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);


        if (iAAM > 0) {
            Log.i(LOG_TAG, "iAlarm: " + iAAM);
            // The alarm notification appears only when the BACKGROUND preference is above 0.
            if (sharedPref.getInt("BACKGROUND", 0) > 0)
                showNotification(0, strAlarm);

            if (sharedPref.getInt("VIBRATION", 0) != 0
                    && mbFlagVibrate) {

                // vibrate three times
                SettingsStore.vibrate(context, 100);
                // The two sleeps block the thread running the tick for about 200 ms in total.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SettingsStore.vibrate(context, 100);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SettingsStore.vibrate(context, 100);

            }

            if (sharedPref.getInt("SOUND", 0) != 0
                    && mbFlagVibrate) {
                SettingsStore.playSound(context);
            }

        } else {
            // Reaching here with the flag cleared means the alarm ended after the user muted it,
            // so its notification is removed and alerts are re-armed.
            if (!mbFlagVibrate) {
                cancelNotifications(NOTIFICATION_ID, 0);
            }
            mbFlagVibrate = true;
        }

        if (sharedPref.getInt("EVENT_LOG", 0) > 0) {

        }

        // At these intervals acquireWakeLock takes only its 10000 ms lock, and stopMonitoring
        // cancels the timer.
        if (mbBackground)
            if (iTimerInterval >= 540000)
                stopMonitoring();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "The new HeavyService was Created");
        // context is set here before any onStartCommand runs, and the other methods rely on it.
        this.context = getApplicationContext();
        super.onCreate();

    }



    @Override
    public void onDestroy() {

        Log.i(LOG_TAG, "HeavyService Destroyed: bRunning - "+bRunning);
        // The timer and sensor are stopped before the wake lock is released.
        stopMonitoring();
        if (null != wakeLock && wakeLock.isHeld())
            wakeLock.release();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is what START_STICKY delivers when the system restarts the service, so a
        // restart resumes in foreground mode. MainActivity's plain startService intent also lands
        // here.
        if (intent == null || intent.getAction() == null) {
            mbBackground = false;
            iTimerInterval = SettingsStore.getIntervalSetting(this.context,
                    "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);

            Log.i(LOG_TAG, "START_FOREGROUND: "+iTimerInterval);
            startMonitoring();

        }else {
            String action = intent.getAction();
            // A background start works whether or not monitoring is already running, and it takes
            // the wake lock before the first tick.
            if (action.equals("ACTION_START_SERVICE_BACKGROUND")) {
                Log.i(LOG_TAG, "ACTION_START_SERVICE_BACKGROUND");
                mbBackground = true;
                iTimerInterval = SettingsStore.getIntervalSetting(this.context,
                        "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                acquireWakeLock(iTimerInterval);
                startMonitoring();

            } else if (bRunning) {

                // Actions other than the background start act only while bRunning is set; an
                // unknown action while running is ignored.
                switch (action) {
                    case "ACTION_BACKGROUND_ON":
                        Log.i(LOG_TAG, "ACTION_BACKGROUND_ON");
                        showNotification(1, context.getString(R.string.text_jammer_foreground));
                        break;

                    case "ACTION_BACKGROUND_OFF":
                        Log.i(LOG_TAG, "ACTION_BACKGROUND_OFF");
                        mbBackground = false;
                        // Only the foreground notice goes away; the timer keeps its current
                        // interval until a restart-timer action.
                        stopForeground(true);
                        break;

                    case "ACTION_VIBRATION_OFF":
                        Log.i(LOG_TAG, "ACTION_VIBRATION_OFF");
                        mbFlagVibrate = false;
                        break;

                    case "ACTION_NOTIFICATION_CLEAR":
                        Log.i(LOG_TAG, "ACTION_NOTOFICATION_CLEAR");
                        cancelNotifications(NOTIFICATION_ID, 0);
                        break;

                    case "ACTION_RESTART_AUDIO":
                        Log.i(LOG_TAG, "ACTION_RESTART_AUDIO");

                        Log.i(LOG_TAG, "ACTION_RESTART_AUDIO: ");
                        restartAudio();
                        break;

                    case "ACTION_RESTART":
                        Log.i(LOG_TAG, "ACTION_RESTART");
                        startMonitoring();
                        break;

                    case "ACTION_RESTART_TIMER_FOREGROUND":
                        mbBackground = false; // switch to foreground
                        iTimerInterval = SettingsStore.getIntervalSetting(this.context,
                                "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);

                        setTimerEnabled(false);
                        setTimerEnabled(true);
                        Log.i(LOG_TAG, "ACTION_RESTART_TIMER_FOREGROUND: " + iTimerInterval);
                        break;

                    case "ACTION_RESTART_TIMER_BACKGROUND":
                        mbBackground = true;
                        iTimerInterval = SettingsStore.getIntervalSetting(this.context,
                                "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                        // The wake lock is taken before the timer restarts, so the CPU stays up
                        // for the first background tick.
                        acquireWakeLock(iTimerInterval);
                        setTimerEnabled(false);
                        setTimerEnabled(true);
                        Log.i(LOG_TAG, "ACTION_RESTART_TIMER_BACKGROUND: " + iTimerInterval);
                        break;

                    case "ACTION_STOP_SERVICE":
                        Log.i(LOG_TAG, "ACTION_STOP_SERVICE");
                        // Sent by the foreground notice's exit action; shutdown also closes
                        // MainActivity through the finish broadcast.
                        shutdown();
                        break;
                }
            }else {
                Log.i(LOG_TAG, "stopSelf ACTION: " + action);
                // Reached when a command arrives while monitoring is stopped, for example a
                // notification action after the loop has ended.
                stopSelf();
            }

        }

        // START_STICKY asks the system to restart the service with a null intent after it is
        // killed, and the first branch above handles that case.
        return START_STICKY;

    }
}
