/*
 * Keeps the app's settings as ints in the default shared preferences and gathers the small UI and
 * device helpers that the screens and the service call. Every read and write goes through prefs(),
 * so all callers share one store, and putInt reports whether a value really changed. Defaults live
 * in two arrays matched by index: loadSettings fills only the gaps, resetAllSettings wipes
 * everything and refills it, and resetBasicSettings rewrites just the leading BASIC_COUNT entries.
 * The other helpers show dialogs, vibrate, play short tones through one shared ToneGenerator,
 * toggle keep-screen-on on a window and append lines to a log file.
 */
package system;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.norritix.serge.metaldetector.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Settings in the default SharedPreferences, stored as ints (flags as 1 or 0, spinner choices
 * as positions), and the small helpers the screens and the service share.
 */
public class SettingsStore {

    public static final String LOG_FILE = "debug.log";
    public static final String[] DEBUG_MESSAGES = {"Monitoring started", "Monitoring restarted",
            "Monitoring stopped", "Background tick", "Wake lock acquired"};

    /**
     * Written by loadSettings when missing and by the resets. The first BASIC_COUNT keys are the
     * basic settings: alarm and sensitivity.
     */
    private static final String[] DEFAULT_KEYS = {"VIBRATION", "SOUND", "SOUND_TYPE", "KEEP_AWAKE",
            "METAL_SENSITIVITY", "WIRE_SENSITIVITY", "DELTA", "THRESHOLD",
            "MODE", "SENSOR_TYPE", "FFT_SIZE_SP", "FFT_WINDOW", "CHECK_RESULT3",
            "OSC_AUTO_SCALE", "SA_AUTO_SCALE", "AVER_MAX"};
    /**
     * Must stay the same length as DEFAULT_KEYS and in the same order, because entry i is the
     * default for key i; so THRESHOLD defaults to 50 and AVER_MAX to 8.
     */
    private static final int[] DEFAULT_VALUES = {0, 0, 0, 0,
            0, 0, 1, 50,
            0, 0, 5, 6, 1,
            1, 1, 8};
    /**
     * Counts from the start of DEFAULT_KEYS, so it covers VIBRATION through THRESHOLD; keys after
     * it keep their values on a basic reset.
     */
    private static final int BASIC_COUNT = 8;

    public static int layoutWidth = 0;
    public static int layoutHeight = 0;

    /**
     * Created on the first playSound and reused after that, so every tone goes through this one
     * generator.
     */
    private static ToneGenerator toneGenerator = null;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    /**
     * Returns 1 when the stored value changed (or was missing), else 0.
     */
    public static int putInt(Context context, String key, int value) {
        SharedPreferences sp = prefs(context);
        // The contains check makes a first write count as a change even when the value is 0, which
        // getInt would have returned anyway. apply() updates the in-memory values at once and
        // writes to disk later, so a following getInt already sees the new value.
        int changed = (!sp.contains(key) || sp.getInt(key, 0) != value) ? 1 : 0;
        sp.edit().putInt(key, value).apply();
        return changed;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void increase(Context context, String key, int max) {
        // A missing key reads as 0, so the first increase of an unset key with max 10 stores 1; at
        // the bound nothing is written.
        int value = getInt(context, key);
        if (value < max)
            putInt(context, key, value + 1);
    }

    public static void decrease(Context context, String key, int min) {
        int value = getInt(context, key);
        if (value > min)
            putInt(context, key, value - 1);
    }

    /**
     * A bad or empty field gives 0.
     */
    public static int parseInt(String text) {
        try {
            // Leading and trailing spaces are dropped, so " 12 " gives 12. A number past the int
            // range, such as "2147483648", also fails to parse and gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The stored value is a position in the array; a value past its end is taken as
     * milliseconds, so a default of 10000 gives 10000 ms.
     */
    public static int getIntervalSetting(Context context, String key, int arrayId, int defaultValue) {
        int[] intervals = context.getResources().getIntArray(arrayId);
        int value = getInt(context, key, defaultValue);
        // Example: with an array of 4 entries, a stored 2 returns the third entry, while a stored
        // 10000 or any negative value is returned as it stands. defaultValue applies only when the
        // key was never stored.
        return (value >= 0 && value < intervals.length) ? intervals[value] : value;
    }

    public static void initSettings(Context context, String[] keys, String[] values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // keys and values are paired by index, so values needs at least keys.length entries; these
        // are stored as strings, unlike the int settings above.
        for (int i = 0; i < keys.length; i++)
            editor.putString(keys[i], values[i]);
        editor.apply();
    }

    /**
     * Stores the default of every setting that has no value yet.
     */
    public static void loadSettings(Context context) {
        SharedPreferences sp = prefs(context);
        for (int i = 0; i < DEFAULT_KEYS.length; i++) {
            // Existing values are left alone, so the user's choices survive; only absent keys get
            // their default.
            if (!sp.contains(DEFAULT_KEYS[i]))
                putInt(context, DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
        }
    }

    public static void resetAllSettings(Context context) {
        // clear() also removes keys that have no default, such as debug flags. Because apply()
        // empties the in-memory map at once, loadSettings then finds every key missing and writes
        // all the defaults again.
        prefs(context).edit().clear().apply();
        loadSettings(context);
    }

    public static void resetBasicSettings(Context context) {
        // Writes whatever the current values are; keys after BASIC_COUNT are not touched.
        for (int i = 0; i < BASIC_COUNT; i++)
            putInt(context, DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version string stands for a package lookup that failed.
            return "";
        }
    }

    public static String getNotificationTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * OK only dismisses, since its listener is null; a null title and an icon of 0 leave those
     * parts out. The context must be able to show a window, such as an Activity.
     */
    private static void showDialog(Context context, String title, String message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null)
            builder.setTitle(title);
        if (icon != 0)
            builder.setIcon(icon);
        builder.show();
    }

    public static void showMessage(Context context, int messageId) {
        showDialog(context, null, context.getString(messageId), 0);
    }

    public static void showMessage(Context context, int titleId, int messageId) {
        showDialog(context, context.getString(titleId), context.getString(messageId), 0);
    }

    public static void showAlert(Context context, int titleId, int messageId) {
        showDialog(context, context.getString(titleId), context.getString(messageId),
                android.R.drawable.ic_dialog_alert);
    }

    public static void showFormattedMessage(Context context, int formatId, String arg) {
        showDialog(context, null, context.getString(formatId, arg), 0);
    }

    /**
     * The help button of a tab shows the string resource named textName.
     */
    public static void initHelpButton(final Context context, View root, final String textName) {
        root.findViewById(R.id.buttonHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is looked up on each click, not when the button is set up. It must name
                // an existing string resource, because getIdentifier returns 0 for an unknown
                // name.
                showMessage(context, context.getResources().getIdentifier(textName, "string", context.getPackageName()));
            }
        });
    }

    public static void vibrate(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator service get no vibration and no error.
        if (vibrator != null)
            vibrator.vibrate(milliseconds);
    }

    /**
     * Plays the sound chosen by SOUND_TYPE.
     */
    public static void playSound(Context context) {
        int[] sounds = context.getResources().getIntArray(R.array.integer_sound);
        // SOUND_TYPE is a position in integer_sound and must lie within its bounds.
        playSound(context, sounds[getInt(context, "SOUND_TYPE")]);
    }

    /**
     * sound is a ToneGenerator tone, a value of integer_sound.
     */
    public static void playSound(Context context, int sound) {
        if (toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        // Each tone lasts 300 ms; starting a new one replaces a tone that is still playing.
        toneGenerator.startTone(sound, 300);
    }

    public static void applyKeepAwake(Activity activity, boolean keepAwake) {
        // The flag keeps the screen on only while this activity's window is showing; clearing it
        // brings back the usual timeout.
        if (keepAwake)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Appends a timed line to LOG_FILE in the app's files folder.
     */
    public static void writeLog(Context context, String text) {
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true);
            // Opened in append mode and closed after each line, so earlier lines are kept. Each
            // line is the date and time to the second, a space, then the text.
            writer.write(DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()) + " " + text + "\n");
            writer.close();
        } catch (IOException e) {
            // Write failures are only logged and never reach the caller.
            Log.e("SETTINGS", "writeLog failed", e);
        }
    }
}
