/*
 * A fragment tab shows the current detector level as a single bar, and a line chart of recent
 * levels plotted against a flat threshold line. It redraws each time a local broadcast with the
 * sensor-data-ready action arrives while the fragment is resumed. onCreateView binds the views,
 * reads the stored mode and applies it, and wires the two radio buttons and the threshold seek bar
 * to stored settings. refreshDisplay reads the averaged level and static values on SensorSelector
 * and HeavyService, updates the charts and status labels, and reapplies the mode when the stored
 * MODE differs from the one last applied. applyMode writes a fixed set of settings and restarts
 * HeavyService when the FFT size setting reports a change.
 */
package options;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import solratec.model.Axis;
import solratec.model.Column;
import solratec.model.ColumnChartData;
import solratec.model.Line;
import solratec.model.LineChartData;
import solratec.model.PointValue;
import solratec.model.SubcolumnValue;
import solratec.util.ChartColors;
import solratec.view.ColumnChartView;
import solratec.view.LineChartView;

import com.norritix.serge.metaldetector.R;

import java.util.ArrayList;
import java.util.List;

import sensor.SensorSelector;
import service.HeavyService;
import system.SettingsStore;

public class DetectMetalTab extends Fragment {

    /**
     * Used only as the log tag in onCreateView.
     */
    private final String tabTag = "TAB_DETECT_METAL";

    private ColumnChartView levelChart;
    private LineChartView timeChart;

    private RadioButton modeRadio0;
    private RadioButton modeRadio1;
    private TextView cycleText;
    private TextView detectionText;
    private TextView overloadText;
    private TextView alarmText;

    private Context context = null;
    /**
     * Flipped on every refresh, so the cycle label alternates green and white and shows that
     * broadcasts are arriving.
     */
    private boolean cycleToggle = false;

    /**
     * Also the number of points on the threshold line, so both lines share the same time span.
     */
    private final int SAMPLE_COUNT = 180;
    /**
     * Ring buffer of clamped levels, written at historyIndex, which wraps to 0 after the last
     * slot.
     */
    private int[] levelHistory = new int[SAMPLE_COUNT];
    private int historyIndex = 0;
    private boolean historyWrapped = false;
    /**
     * Mode last applied by this tab, compared in refreshDisplay against the stored MODE.
     */
    private int mode = 0;

    private final BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @SuppressLint("RestrictedApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless isAdded() returns true.
            if (DetectMetalTab.this.isAdded()) {
                String action = intent.getAction();
                if (action != null && action.equals("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY"))
                    refreshDisplay();
            }
        }
    };

    private void refreshDisplay() {
        String strval;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The cast truncates, so an average below 1 counts as zero and gets the no-signal label.
        int detLevel = (int)SensorSelector.averager.level;
        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values = new ArrayList<>();
        if (detLevel == 0) {
            strval = context.getString(R.string.text_no_signal);
            values.add(new SubcolumnValue(detLevel, ChartColors.COLOR_COLUMN).setLabel(strval));
        } else
            values.add(new SubcolumnValue(detLevel, ChartColors.COLOR_COLUMN));
        Column column = new Column(values);
        column.setHasLabels(true);
        columns.add(column);
        ColumnChartData columnData = new ColumnChartData(columns);
        levelChart.setColumnChartData(columnData);

        List<Line> lines = new ArrayList<>();
        // For example, a stored 500 ms gives 0.5 s per sample, so the 180 threshold points run
        // from 0 to 89.5 s; the default of 1000 gives 1 s.
        float secondsPerSample = sp.getInt("FOREGROUND_SPEED_MSEC", 1000) / 1000f;
        List<PointValue> valuesT = new ArrayList<>();
        // Every point uses the same THRESHOLD value (default 50), which gives a horizontal line.
        for (int t = 0; t < SAMPLE_COUNT; t++)
            valuesT.add(new PointValue(t * secondsPerSample, sp.getInt("THRESHOLD", 50)));
        Line line = new Line(valuesT);
        line.setColor(ChartColors.COLOR_THRESHOLD);
        lines.add(line);

        // ring buffer of the last levels; once wrapped, the second half is drawn first
        levelHistory[historyIndex] = detLevel > 100 ? 100 : detLevel;
        historyIndex++;
        // Trace: the first pass shows slots 0..index-1; at 180 the index resets to 0 with wrapped
        // set, so 90..179 are drawn first and then the new slots. Once the index reaches 90 again,
        // wrapped is cleared and only 0..89 are shown. After the first wrap, the visible history
        // therefore varies between 90 and 179 points, with the newest on the right.
        if (historyIndex == SAMPLE_COUNT / 2)
            historyWrapped = false;
        else if (historyIndex == SAMPLE_COUNT) {
            historyIndex = 0;
            historyWrapped = true;
        }
        int n = 0;
        List<PointValue> valuesH = new ArrayList<>();
        if (historyWrapped)
            for (int i = SAMPLE_COUNT / 2; i < SAMPLE_COUNT; i++) {
                valuesH.add(new PointValue(n++ * secondsPerSample, levelHistory[i]));
            }
        for (int i = 0; i < historyIndex; i++)
            valuesH.add(new PointValue(n++ * secondsPerSample, levelHistory[i]));
        // A line needs at least two points; the first refresh after creation has only one, so no
        // history line is drawn.
        if (n > 1) {
            line = new Line(valuesH);
            line.setColor(ChartColors.COLOR_HISTORY);
            lines.add(line);
        }

        LineChartData timeData = new LineChartData(lines);
        Axis axisX = new Axis();
        axisX.setHasLines(true);
        axisX.setName(context.getString(R.string.text_detector_sec));
        axisX.setTextColor(ChartColors.COLOR_AXIS_X);
        Axis axisY = new Axis();
        axisY.setHasLines(true);
        axisY.setName(context.getString(R.string.text_detector_level));
        axisY.setTextColor(ChartColors.COLOR_THRESHOLD);
        timeData.setAxisYLeft(axisY);
        timeData.setAxisXBottom(axisX);
        timeChart.setLineChartData(timeData);

        // This local variable shadows the field; it holds the value just read from preferences,
        // while this.mode is the value last applied.
        int mode = sp.getInt("MODE", 0);
        int alarmRes;
        int alarmCol;
        // The alarm turns red while HeavyService.iAAM is positive. The wording depends on mode:
        // metal for modes above 0, power wire for mode 0.
        if (HeavyService.iAAM > 0) {
            alarmRes = mode > 0 ? R.string.text_metal : R.string.text_power_wire;
            alarmCol = Color.RED;
        } else {
            alarmRes = mode > 0 ? R.string.text_no_metal : R.string.text_no_wire;
            alarmCol = Color.GREEN;
        }
        alarmText.setBackgroundColor(alarmCol);
        alarmText.setText(alarmRes);
        detectionText.setText(mode > 0 ? R.string.text_metal_disc : R.string.text_wire_disc);

        // Overload is shown while SensorSelector.strongSignal is positive; otherwise the label is
        // cleared to white.
        if (SensorSelector.strongSignal > 0) {
            alarmRes = R.string.text_overload;
            alarmCol = Color.RED;
        } else {
            alarmRes = R.string.text_empty;
            alarmCol = Color.WHITE;
        }
        overloadText.setBackgroundColor(alarmCol);
        overloadText.setText(alarmRes);

        cycleText.setBackgroundColor(cycleToggle ? Color.GREEN : Color.WHITE);
        cycleToggle = !cycleToggle;

        // The click handlers store MODE and apply it but do not update this.mode, so this block
        // can run again on the next refresh. A stored mode above 1 leaves both radios unchecked
        // but is applied as a mode above 0.
        if (this.mode != mode) {
            this.mode = mode;
            modeRadio0.setChecked(this.mode == 0);
            modeRadio1.setChecked(this.mode == 1);
            applyMode(this.mode);
        }
    }

    /**
     * Writes the fixed check results and FFT window for both modes. Mode above 0 uses size 6 with
     * DIFF and ABS set, and mode 0 uses size 5 with both cleared.
     */
    private void applyMode(int mode) {
        SettingsStore.putInt(context, "CHECK_RESULT0", 0);
        SettingsStore.putInt(context, "CHECK_RESULT1", 0);
        SettingsStore.putInt(context, "CHECK_RESULT2", 0);
        SettingsStore.putInt(context, "CHECK_RESULT3", 1);

        int fftSizeSp = 5;
        int fftWindow = 6;
        SettingsStore.putInt(context, "FFT_WINDOW", fftWindow);
        SettingsStore.putInt(context, "SA_AUTO_SCALE", 0);
        if(mode>0) {
            SettingsStore.putInt(context, "DIFF", 1);
            SettingsStore.putInt(context, "ABS", 1);
            fftSizeSp++;
            SettingsStore.putInt(context, "OSC_AUTO_SCALE", 0);
        } else {
            SettingsStore.putInt(context, "DIFF", 0);
            SettingsStore.putInt(context, "ABS", 0);
            SettingsStore.putInt(context, "OSC_AUTO_SCALE", 1);
        }
        // The service is restarted only when putInt returns a positive value, so reapplying an
        // unchanged FFT size does not restart it.
        int changed = SettingsStore.putInt(context, "FFT_SIZE_SP", fftSizeSp);
        if(changed>0)
            context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tabTag, "onCreateView");
        // Cached for the receiver, the listeners and onResume/onPause; onResume runs after this,
        // so registration sees a non-null context.
        context = getActivity();
        final View view = inflater.inflate(R.layout.tab_detect_metal, container, false);

        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed on its first call, so the layout size is
                        // recorded once. Below API 16, the older removal method name is used.
                        if(Build.VERSION.SDK_INT>=16)
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        SettingsStore.layoutWidth = view.getWidth();
                        SettingsStore.layoutHeight = view.getHeight();
                    }
                });

        modeRadio0 = (RadioButton) view.findViewById(R.id.radio0);
        // This looks up the same radio0 view again, so its listener lands on modeRadio0.
        view.findViewById(R.id.radio0).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsStore.putInt(context, "MODE", 0);
                        applyMode(0);
                    }
                });
        modeRadio1 = (RadioButton) view.findViewById(R.id.radio1);
        modeRadio1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsStore.putInt(context, "MODE", 1);
                        applyMode(1);
                    }
                });
        // Seeding the field from the store lets the first refresh skip applyMode unless MODE
        // changes later.
        mode = SettingsStore.getInt(context, "MODE");
        modeRadio0.setChecked(mode == 0);
        modeRadio1.setChecked(mode == 1);
        // Runs on every view creation, so a stored FFT size that differs from the mode's value
        // triggers a service restart here.
        applyMode(mode);

        cycleText = (TextView) view.findViewById(R.id.textCycle);

        levelChart = (ColumnChartView) view.findViewById(R.id.chartLevel);
        levelChart.applyViewport(false, true, 100f, 0.0f);

        timeChart = (LineChartView) view.findViewById(R.id.chartTime);
        timeChart.setZoomEnabled(false);
        timeChart.applyViewport(false, false, 100f, 0.0f);

        SeekBar seekThreshold = (SeekBar) view.findViewById(R.id.seekThreshold);
        seekThreshold.setMax(100);
        // The default of 50 matches the default refreshDisplay uses when drawing the threshold
        // line.
        seekThreshold.setProgress(SettingsStore.getInt(context, "THRESHOLD", 50));
        seekThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when the drag ends; the threshold line moves on the next
                // refresh, not while dragging.
                SettingsStore.putInt(context, "THRESHOLD", seekBar.getProgress());
            }
        });

        detectionText = (TextView) view.findViewById(R.id.textDetection);
        overloadText = (TextView) view.findViewById(R.id.textOverload);
        alarmText = (TextView) view.findViewById(R.id.textAlarm);
        SettingsStore.initHelpButton(context, view, "help_info_detector_button");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the same action string that onReceive checks, and removed again in onPause().
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .registerReceiver(sensorReceiver, new IntentFilter("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the charts update only while the fragment
        // is resumed.
        android.support.v4.content.LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(sensorReceiver);
    }
}
