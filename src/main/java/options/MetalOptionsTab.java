/*
 * Displays and edits the metal-detector options stored in the default SharedPreferences, inside a
 * Fragment tab. onCreateView binds every widget, wires the listeners and then calls loadSettings,
 * which copies the stored values into the widgets and shows or hides the wire and debug sections
 * from MODE and DEBUG_MODE. saveSettings writes the widget state back through SettingsStore and
 * runs on pause and whenever the tab is hidden. Sensitivity and delta change at once through their
 * buttons, while the debug fields are read and written only when DEBUG_MODE is above zero. A
 * stored change to FFT size or sensor type sends a restart action to HeavyService.
 */
package options;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norritix.serge.metaldetector.R;

import sensor.SensorSelector;
import service.HeavyService;
import system.SettingsStore;

public class MetalOptionsTab  extends Fragment {
    private final String tabTag = "TAB_OPTIONS_METAL";
    /**
     * Set in onCreateView and null until then, so loadSettings and saveSettings return early if
     * the tab's visibility changes before its view exists.
     */
    private Context context = null;
    /**
     * Filled by loadSettings from MODE. It picks which sensitivity key the display and the
     * sensitivity buttons use.
     */
    private boolean metalMode;
    private CheckBox checkVibration;
    private CheckBox checkSound;
    private Spinner spinnerSound;
    private CheckBox checkKeepAwake;
    private TextView textSensitivity;
    private TextView textDelta;
    private LinearLayout layoutWire;
    private LinearLayout layoutDebug;

    /**
     * Four boxes, looked up by the names checkResult0 to checkResult3 and persisted as
     * CHECK_RESULT0 to CHECK_RESULT3.
     */
    private CheckBox[] checkResults;
    private CheckBox checkLogY;
    private CheckBox checkSaAutoScale;
    private CheckBox checkOscAutoScale;
    private EditText editOscTop;
    private EditText editOscBottom;
    private EditText editSaTop;
    private Spinner spinnerAverType;
    private EditText editAverMax;
    private CheckBox checkDiff;
    private CheckBox checkAbs;
    private EditText editBypassGarmMin;
    private EditText editShift;
    private Spinner spinnerFftSize;
    private Spinner spinnerFftWindow;
    private Spinner spinnerCalcType;
    private Spinner spinnerSource;

    public MetalOptionsTab() {
    }

    /**
     * Reads preferences directly and treats each int flag above zero as on. The sound and sensor
     * spinners are not refreshed here, because onCreateView sets them once.
     */
    private void loadSettings() {
        if (context == null) return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        metalMode = settings.getInt("MODE", 0) > 0;
        checkVibration.setChecked((settings.getInt("VIBRATION", 0) > 0));
        checkSound.setChecked((settings.getInt("SOUND", 0) > 0));

        boolean keepAwakeChecked = settings.getInt("KEEP_AWAKE", 0) > 0;
        checkKeepAwake.setChecked(keepAwakeChecked);
        // Applied on every load so the activity window matches the stored flag, not only the
        // checkbox.
        SettingsStore.applyKeepAwake(getActivity(), keepAwakeChecked);

        // The stored step is shown in 6 dB units. A step of 2 gives "+12dB", -1 gives "-6dB" with
        // the sign from the number, and 0 gives "0dB" with no plus.
        int mSensitivity = settings.getInt((metalMode ? "METAL_SENSITIVITY" : "WIRE_SENSITIVITY"), 0) * 6;
        String textSens = (mSensitivity > 0 ? "+" : "");
        textSens += mSensitivity + "dB";
        textSensitivity.setText(textSens);
        textDelta.setText(String.valueOf(settings.getInt("DELTA", 1)));

        // The wire section is hidden in metal mode and shown otherwise.
        if (metalMode) layoutWire.setVisibility(View.GONE);
        else layoutWire.setVisibility(View.VISIBLE);

        // Outside debug mode the debug widgets are hidden and not refreshed, and saveSettings
        // likewise leaves their stored values alone.
        if (settings.getInt("DEBUG_MODE", 0) > 0) {
            layoutDebug.setVisibility(View.VISIBLE);
            for(int i = 0; i < checkResults.length; i++)
                checkResults[i].setChecked(settings.getInt("CHECK_RESULT" + i, 0) > 0);
            checkOscAutoScale.setChecked(settings.getInt("OSC_AUTO_SCALE", 1) > 0);
            checkSaAutoScale.setChecked(settings.getInt("SA_AUTO_SCALE", 1) > 0);
            checkLogY.setChecked(settings.getInt("LOG_Y", 0) > 0);
            checkDiff.setChecked(settings.getInt("DIFF", 0) > 0);
            checkAbs.setChecked(settings.getInt("ABS", 0) > 0);
            editBypassGarmMin.setText(String.valueOf(settings.getInt("BYPASS_GARM_MIN", 0)));
            editShift.setText(String.valueOf(settings.getInt("SHIFT", 0)));
            editOscTop.setText(String.valueOf(settings.getInt("OSC_TOP", 8)));
            editOscBottom.setText(String.valueOf(settings.getInt("OSC_BOTTOM", 8)));
            editSaTop.setText(String.valueOf(settings.getInt("SA_TOP", 8)));
            // Spinner choices are stored as item positions, so a stored value must be a valid
            // index for the spinner's entries.
            spinnerAverType.setSelection(settings.getInt("AVER_TYPE", 0));
            editAverMax.setText(String.valueOf(settings.getInt("AVER_MAX", 8)));
            spinnerFftSize.setSelection(settings.getInt("FFT_SIZE_SP", 0));
            spinnerFftWindow.setSelection(settings.getInt("FFT_WINDOW", 0));
            spinnerCalcType.setSelection(settings.getInt("CALC_TYPE", 0));
        } else {
            layoutDebug.setVisibility(View.GONE);
        }
    }

    /**
     * Writes flags as 1 or 0 to match what loadSettings reads back. SOUND_TYPE is saved here as
     * well as in the sound spinner's listener.
     */
    private void saveSettings() {
        if (context == null) return;

        SettingsStore.putInt(context, "VIBRATION", checkVibration.isChecked() ? 1 : 0);
        SettingsStore.putInt(context, "SOUND", checkSound.isChecked() ? 1 : 0);
        SettingsStore.putInt(context, "SOUND_TYPE", spinnerSound.getSelectedItemPosition());
        SettingsStore.putInt(context, "KEEP_AWAKE", checkKeepAwake.isChecked() ? 1 : 0);

        // Uses the same debug gate as loadSettings, so widgets that were never loaded cannot
        // overwrite stored debug values.
        int debug = SettingsStore.getInt(context, "DEBUG_MODE", 0);
        if (debug > 0) {
            for(int i = 0; i < checkResults.length; i++)
                SettingsStore.putInt(context, "CHECK_RESULT" + i, checkResults[i].isChecked() ? 1 : 0);
            SettingsStore.putInt(context, "OSC_AUTO_SCALE", checkOscAutoScale.isChecked() ? 1 : 0);
            SettingsStore.putInt(context, "SA_AUTO_SCALE", checkSaAutoScale.isChecked() ? 1 : 0);
            SettingsStore.putInt(context, "LOG_Y", checkLogY.isChecked() ? 1 : 0);
            SettingsStore.putInt(context, "DIFF", checkDiff.isChecked() ? 1 : 0);
            SettingsStore.putInt(context, "ABS", checkAbs.isChecked() ? 1 : 0);
            // Text fields are turned into ints through SettingsStore.parseInt before they are
            // stored.
            SettingsStore.putInt(context, "BYPASS_GARM_MIN",
                    SettingsStore.parseInt(editBypassGarmMin.getText().toString()));
            SettingsStore.putInt(context, "SHIFT",
                    SettingsStore.parseInt(editShift.getText().toString()));
            SettingsStore.putInt(context, "OSC_TOP",
                    SettingsStore.parseInt(editOscTop.getText().toString()));
            SettingsStore.putInt(context, "OSC_BOTTOM",
                    SettingsStore.parseInt(editOscBottom.getText().toString()));
            SettingsStore.putInt(context, "SA_TOP",
                    SettingsStore.parseInt(editSaTop.getText().toString()));
            SettingsStore.putInt(context, "AVER_TYPE", spinnerAverType.getSelectedItemPosition());
            SettingsStore.putInt(context, "AVER_MAX",
                    SettingsStore.parseInt(editAverMax.getText().toString()));
            SettingsStore.putInt(context, "FFT_WINDOW",
                    spinnerFftWindow.getSelectedItemPosition());
            SettingsStore.putInt(context, "CALC_TYPE",
                    spinnerCalcType.getSelectedItemPosition());

            // a changed FFT size or sensor needs the service restarted
            boolean recreate = SettingsStore.putInt(context, "FFT_SIZE_SP",
                    spinnerFftSize.getSelectedItemPosition()) > 0;
            // The non-short-circuit |= makes sure SENSOR_TYPE is always written, even when the FFT
            // size already asked for a restart. SENSOR_TYPE is saved only in debug mode.
            recreate |= SettingsStore.putInt(context, "SENSOR_TYPE",
                    spinnerSource.getSelectedItemPosition()) > 0;
            // A single restart covers both changes. The service reads the action string
            // "ACTION_RESTART".
            if (recreate)
                context.startService(new Intent(context, HeavyService.class)
                        .setAction("ACTION_RESTART"));
        }

    }

    /**
     * Loads when the tab becomes visible and saves when it is hidden, so moving between tabs keeps
     * edits. Both calls do nothing while context is still null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) loadSettings();
        else saveSettings();
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set first, because the lookups, SettingsStore calls and the listeners below all
        // use it.
        context = getActivity();

        View rootView = inflater.inflate(R.layout.tab_options_metal, container, false);

        checkVibration = (CheckBox)rootView.findViewById(R.id.checkVibration);

        checkSound = (CheckBox)rootView.findViewById(R.id.checkSound);

        spinnerSound = (Spinner)rootView.findViewById(R.id.spinnerSound);
        // The saved sound is selected before the listener is attached.
        spinnerSound.setSelection(SettingsStore.getInt(context, "SOUND_TYPE"));
        spinnerSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                int res = SettingsStore.putInt(context, "SOUND_TYPE", position);
                // The preview sound plays only when putInt reports a change. A selection callback
                // that repeats the stored position stays silent.
                if (res > 0) {
                    // The spinner position indexes the integer_sound array, so that array needs at
                    // least as many entries as the spinner has items.
                    int sound = getResources().getIntArray(R.array.integer_sound)[position];
                    SettingsStore.playSound(context, sound);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        checkKeepAwake = (CheckBox)rootView.findViewById(R.id.checkKeepAwake);
        // Keep-awake takes effect on the window as soon as the box is clicked. The flag is
        // persisted only later by saveSettings.
        checkKeepAwake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.applyKeepAwake(getActivity(), checkKeepAwake.isChecked());
            }
        });

        textSensitivity = (TextView)rootView.findViewById(R.id.textSensitivity);

        textDelta = (TextView)rootView.findViewById(R.id.textDelta);

        // The count of four must match both the checkResultN ids in the layout and the
        // CHECK_RESULTN keys that are loaded and saved.
        checkResults = new CheckBox[4];
        for(int i = 0; i < checkResults.length; i ++) {
            int resID = context.getResources().
                    getIdentifier("checkResult" + String.valueOf(i), "id", context.getPackageName());
            checkResults[i] = (CheckBox) rootView.findViewById(resID);
        }

        checkOscAutoScale = (CheckBox)rootView.findViewById(R.id.checkOSC_AutoScale);
        checkSaAutoScale = (CheckBox)rootView.findViewById(R.id.checkSA_AutoScale);
        checkLogY = (CheckBox)rootView.findViewById(R.id.checkLogY);
        checkDiff = (CheckBox)rootView.findViewById(R.id.checkDiff);
        checkAbs = (CheckBox)rootView.findViewById(R.id.checkAbs);
        editBypassGarmMin = (EditText)rootView.findViewById(R.id.editBypassGarmMin);
        editShift = (EditText)rootView.findViewById(R.id.editShift);
        editOscTop = (EditText)rootView.findViewById(R.id.editOSC_top);
        editOscBottom = (EditText)rootView.findViewById(R.id.editOSC_bottom);
        editSaTop = (EditText)rootView.findViewById(R.id.editSA_top);
        spinnerAverType = (Spinner)rootView.findViewById(R.id.spinnerAverType);
        editAverMax = (EditText)rootView.findViewById(R.id.editAverMax);

        spinnerFftSize = (Spinner)rootView.findViewById(R.id.spinnerFftSize);
        spinnerFftWindow = (Spinner)rootView.findViewById(R.id.spinnerFftWindow);
        spinnerCalcType = (Spinner)rootView.findViewById(R.id.spinnerCalcType);

        spinnerSource = (Spinner)rootView.findViewById(R.id.spinnerSource);
        // The saved sensor is selected with no animation before the listener is attached.
        spinnerSource.setSelection(SettingsStore.getInt(context, "SENSOR_TYPE"), false);
        spinnerSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // The position maps through integer_sensor_list to a sensor value, which is only
                // checked for availability here. The choice itself is stored by saveSettings.
                int selection = getResources().getIntArray(R.array.integer_sensor_list)[position];
                SensorSelector.checkSensorAvailable(context, selection, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        layoutWire = (LinearLayout)rootView.findViewById(R.id.layoutWire);
        layoutDebug = (LinearLayout)rootView.findViewById(R.id.layoutDebug);

        // Each sensitivity and delta button changes the stored value at once through SettingsStore
        // and then reloads, so the displayed text follows. metalMode is already set by the
        // loadSettings call at the end of onCreateView.
        Button button = (Button)rootView.findViewById(R.id.buttonDec0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Targets METAL_SENSITIVITY or WIRE_SENSITIVITY depending on the mode that was
                // last loaded.
                SettingsStore.decrease(context, (metalMode ? "METAL_SENSITIVITY" : "WIRE_SENSITIVITY"), -10);
                loadSettings();
            }
        });
        button = (Button)rootView.findViewById(R.id.buttonInc0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.increase(context, (metalMode ? "METAL_SENSITIVITY" : "WIRE_SENSITIVITY"), 10);
                loadSettings();
            }
        });
        button = (Button)rootView.findViewById(R.id.buttonDec1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delta goes down with an argument of 1 and up with an argument of 10.
                SettingsStore.decrease(context, "DELTA", 1);
                loadSettings();
            }
        });
        button = (Button)rootView.findViewById(R.id.buttonInc1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.increase(context, "DELTA", 10);
                loadSettings();
            }
        });
        // Opens a confirmation dialog. Yes resets every setting, and No resets only the basic
        // ones, and both then reload the widgets.
        button = (Button)rootView.findViewById(R.id.buttonDefault);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.text_warning))
                        .setMessage(context.getString(R.string.text_default_dialog_body))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    SettingsStore.resetAllSettings(context);
                                    // After the full reset, the new SENSOR_TYPE indexes
                                    // integer_sensor_list, and availability is checked with false
                                    // rather than the true passed by the spinner listener.
                                    int selection = getResources().getIntArray(R.array.integer_sensor_list)[
                                            SettingsStore.getInt(context, "SENSOR_TYPE")];
                                    SensorSelector.checkSensorAvailable(context, selection, false);

                                    // Reloading after the reset shows the default values and the
                                    // mode-dependent sections that follow from them.
                                    loadSettings();
                                }
                            })
                        .setNegativeButton(R.string.text_button_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    SettingsStore.resetBasicSettings(context);
                                    loadSettings();
                                }
                            }).show();
            }
        });



        // Wires the help button found in this tab's view under the key help_info_options_button.
        SettingsStore.initHelpButton(context, rootView, "help_info_options_button");

        // Runs last because loadSettings touches every widget field, and any field not yet bound
        // would still be null.
        loadSettings();

        return rootView;
    }

    /**
     * Saving on pause keeps edits when the activity leaves the foreground while this tab is still
     * visible, a case setUserVisibleHint does not cover.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveSettings();
    }
}
