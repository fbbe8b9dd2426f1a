/*
 * Redraws the signal tab's three line charts each time a local broadcast says new sensor data is
 * ready, reading the arrays that SensorSelector holds in static fields. onCreateView looks up the
 * views and stores the context, and a one-shot layout listener sets chartHeight once the root has
 * a size. onResume and onPause register and unregister the receiver, and the receiver calls
 * refreshCharts. refreshCharts reads preferences for debug flag, mode, per-channel checkboxes and
 * scale limits, then updates the spectrum chart, the second chart, the time chart and the
 * indicator labels. onCreateView must have run before any refresh, since refreshCharts uses the
 * stored context and views.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import solratec.model.Axis;
import solratec.model.Line;
import solratec.model.LineChartData;
import solratec.model.PointValue;
import solratec.util.ChartColors;
import solratec.view.LineChartView;

import com.norritix.serge.metaldetector.R;

import java.util.ArrayList;
import java.util.List;

import dsp.AcquisitionConfig;
import sensor.SensorSelector;
import service.HeavyService;
import system.SettingsStore;

public class SignalTabFragment extends Fragment {

    private final String logTag = "TAB_SIGNAL_METAL";

    private Context context = null;

    /**
     * Flipped at the end of every refresh, so the two cycle labels alternate between green and
     * white with each data update.
     */
    private boolean flashOn = false;
    private TextView debugText;
    private TextView cycleSaText;
    private TextView cycleOscText;
    private TextView overloadText;
    private LineChartView[] lineCharts;
    private LinearLayout saContainer;

    private LinearLayout normalLayout;
    private LinearLayout debugLayout;
    /**
     * Stays 0 until the layout listener runs, so a refresh before first layout gives the time
     * chart a height of 0.
     */
    private int chartHeight = 0;
    private int chartWidth = 0;
    /**
     * Reloaded from preferences at the start of every refreshCharts, and toFrequencyPoints reads
     * it, so it must be set before any conversion.
     */
    private boolean debugMode = false;

    // Time axis runs from -length/sampleRate up to 0 seconds.
    private List<PointValue> toTimePoints(double data[]) {
        // With a zero sample rate the period falls back to one second, so x becomes the sample
        // index minus the length. At 1000 Hz and four samples, x is -0.004, -0.003, -0.002 and
        // -0.001, so the newest sample sits one period before 0.
        double periodSec = 1.;
        if (AcquisitionConfig.sampleRate != 0.) {
            periodSec = 1 / AcquisitionConfig.sampleRate;
        }
        List<PointValue> points = new ArrayList<PointValue>();
        for (int i = 0; i < data.length; i++) {
            points.add(new PointValue((float)((i - data.length) * periodSec),
                    (float)data[i]));
        }
        return points;
    }

    private List<PointValue> toFrequencyPoints(double data[]) {
        int nPoints = data.length;
        double deltaFreq = 1.;
        if (AcquisitionConfig.sampleRate != 0.) {
            // Treats the n bins as half of a 2n-point transform. For example, 8000 Hz and 512 bins
            // give 7.8125 Hz per bin, so bin 10 is drawn at 78.125 Hz.
            deltaFreq = AcquisitionConfig.sampleRate / (nPoints * 2.);
        }
        List<PointValue> points = new ArrayList<PointValue>();
        if (debugMode) {
            for (int i = 0; i < nPoints; i++) {
                double val = 0.;
                // Debug mode keeps every bin so the x positions stay fixed, but it zeroes bins up
                // to and including minHarmonic. Normal mode drops the bins below minHarmonic and
                // keeps minHarmonic itself.
                if (i > AcquisitionConfig.minHarmonic) {
                    val = data[i];
                }
                points.add(
                        new PointValue((float)(i * deltaFreq), (float)val));
            }
        } else {
            // If minHarmonic is not below the array length, this loop adds nothing and the chart
            // gets an empty line.
            for (int i = AcquisitionConfig.minHarmonic; i < nPoints; i++) {
                points.add(
                        new PointValue((float)(i * deltaFreq), (float)data[i]));
            }
        }
        return points;
    }

    /**
     * Time traces collect in lines for lineCharts[2] and spectra in lines1 for lineCharts[0]. A
     * MODE preference above 0 means non-normal mode, which hides the spectrum chart.
     */
    public void refreshCharts() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        debugMode = (sharedPref.getInt("DEBUG_MODE", 0) > 0);
        boolean normalMode = (sharedPref.getInt("MODE", 0) <= 0);
        List<Line> lines = new ArrayList<>();
        List<Line> lines1 = new ArrayList<>();
        // Each enabled channel adds its spectrum and its time window in the same colour, so traces
        // on the two charts can be matched by colour. Channels 0 to 2 are off unless their
        // preference is set.
        if (sharedPref.getInt("CHECK_RESULT0", 0) > 0) {
            double fdata0[] = SensorSelector.spectra[0];
            lines1.add(new Line(toFrequencyPoints(fdata0)).setColor(ChartColors.COLOR_1));
            double hdata0[] = SensorSelector.windows[0];
            lines.add(new Line(toTimePoints(hdata0)).setColor(ChartColors.COLOR_1));
        }
        if (sharedPref.getInt("CHECK_RESULT1", 0) > 0) {
            double fdata1[] = SensorSelector.spectra[1];
            lines1.add(new Line(toFrequencyPoints(fdata1)).setColor(ChartColors.COLOR_2));
            double hdata1[] = SensorSelector.windows[1];
            lines.add(new Line(toTimePoints(hdata1)).setColor(ChartColors.COLOR_2));
        }
        if (sharedPref.getInt("CHECK_RESULT2", 0) > 0) {
            double fdata2[] = SensorSelector.spectra[2];
            lines1.add(new Line(toFrequencyPoints(fdata2)).setColor(ChartColors.COLOR_3));
            double hdata2[] = SensorSelector.windows[2];
            lines.add(new Line(toTimePoints(hdata2)).setColor(ChartColors.COLOR_3));
        }
        // Channel 3 is on by default. Outside debug mode its spectrum is filled in COLOR_1 while
        // its time trace uses COLOR_2. In debug mode both are black.
        if (sharedPref.getInt("CHECK_RESULT3", 1) > 0) {
            double fdata3[] = SensorSelector.spectra[3];
            lines1.add(debugMode ? (new Line(toFrequencyPoints(fdata3))).setColor(Color.BLACK) : (new Line(toFrequencyPoints(fdata3))).setColor(ChartColors.COLOR_1).setFilled(true));

            double hdata3[] = SensorSelector.windows[3];
            lines.add(debugMode ? (new Line(toTimePoints(hdata3))).setColor(Color.BLACK) : (new Line(toTimePoints(hdata3))).setColor(ChartColors.COLOR_2));
        }

        // In non-normal mode the time chart takes double height to fill the space of the hidden
        // spectrum container. The params are changed in place and applied once after the branch.
        ViewGroup.LayoutParams params = lineCharts[2].getLayoutParams();
        if (!normalMode) {
            params.height = chartHeight * 2;
            saContainer.setVisibility(View.GONE);
        } else {
            params.height = chartHeight;
            saContainer.setVisibility(View.VISIBLE);
            float topVal = 100f;
            if (debugMode) {
                // The preference holds thousandths, so SA_TOP = 2500 gives a top of 2.5. Outside
                // debug mode the top stays at 100.
                topVal = (float)sharedPref.getInt("SA_TOP", 0) / 1000;
            }
            boolean autoScale = (sharedPref.getInt("SA_AUTO_SCALE", 1) > 0);
            LineChartData data = new LineChartData(lines1);
            String vAxisName = context.getString(R.string.text_level);
            Axis vAxis = new Axis().setHasLines(true).setName(vAxisName).setMaxLabelChars(debugMode ? 7 : 2).setTextColor(ChartColors.COLOR_3);
            Axis hAxis = new Axis().setHasLines(true).setName("Hz").setTextColor(ChartColors.COLOR_4);
            data.setAxisXBottom(hAxis);
            data.setAxisYLeft(vAxis);
            lineCharts[0].setLineChartData(data);
            lineCharts[0].applyViewport(autoScale, false, topVal, 0f);
        }
        lineCharts[2].setLayoutParams(params);

        float topVal = 100f;
        float bottomVal = 0f;

        if (debugMode) {
            normalLayout.setVisibility(View.GONE);
            debugLayout.setVisibility(View.VISIBLE);
            // The per-bin frequency shown here uses the same formula as toFrequencyPoints, with
            // the length of spectra[0].
            String text1 =
                    "F= " + SensorSelector.averager.frequency + " Hz\n" +
                            "L= " + SensorSelector.averager.length + "\n" +
                            "N= " + SensorSelector.averager.count + "\n" +
                            "SN= " + SensorSelector.averager.snr + " dB\n" +
                            "Sample Rate= " + AcquisitionConfig.sampleRate + " Hz\n" +
                            "Freq per garm= " + AcquisitionConfig.sampleRate / (SensorSelector.spectra[0].length*2)+ " Hz\n";
            debugText.setText(text1);
            // Both limits are stored in thousandths and default to 0. Outside debug mode the time
            // chart keeps 100 and 0.
            topVal = (float)sharedPref.getInt("OSC_TOP", 0) / 1000;
            bottomVal = (float)sharedPref.getInt("OSC_BOTTOM", 0) / 1000;
        } else {
            normalLayout.setVisibility(View.VISIBLE);
            debugLayout.setVisibility(View.GONE);
            // Outside debug mode lineCharts[1] always gets channel 3's spectrum with default line
            // styling, even when CHECK_RESULT3 is off.
            List<Line> lines2 = new ArrayList<>();
            double fdata3[] = SensorSelector.spectra[3];
            lines2.add(new Line(toFrequencyPoints(fdata3)));
            LineChartData fData3 = new LineChartData(lines2);
            lineCharts[1].setLineChartData(fData3);
        }
        boolean autoScale = (sharedPref.getInt("OSC_AUTO_SCALE", 1) > 0);
        LineChartData data = new LineChartData(lines);
        String vAxisName;
        int digCount;
        // Both modes use four label characters and differ only in the axis name. Debug mode widens
        // the labels to five.
        if (normalMode) {
            vAxisName = "uT";
            digCount = 4;
        } else {
            vAxisName = "Level";
            digCount = 4;
        }
        Axis vAxis = new Axis().setHasLines(true).setName(vAxisName).setMaxLabelChars(debugMode ? 5 : digCount).setTextColor(ChartColors.COLOR_3);
        Axis hAxis = new Axis().setHasLines(true).setName("sec").setTextColor(ChartColors.COLOR_4);
        data.setAxisXBottom(hAxis);
        data.setAxisYLeft(vAxis);
        lineCharts[2].setLineChartData(data);
        lineCharts[2].applyViewport(autoScale, false, topVal, bottomVal);

        int cycleSAColor = (flashOn) ? Color.GREEN : Color.WHITE;
        cycleSaText.setBackgroundColor(cycleSAColor);
        int cycleOscColor = (flashOn) ? Color.GREEN : Color.WHITE;
        cycleOscText.setBackgroundColor(cycleOscColor);

        int overLoadColor;
        int overloadLabel;
        // A positive strongSignal shows the overload text on red. Otherwise the label is emptied
        // and turned white.
        if (SensorSelector.strongSignal > 0) {
            overLoadColor = Color.RED;
            overloadLabel = R.string.text_overload;
        } else {
            overLoadColor = Color.WHITE;
            overloadLabel = R.string.text_empty;
        }
        overloadText.setBackgroundColor(overLoadColor);
        overloadText.setText(overloadLabel);

        // Toggled after painting, so the first refresh after creation shows white.
        flashOn = !flashOn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(logTag, "onCreateView");
        // The stored context is used later by refreshCharts and by receiver registration in
        // onResume and onPause.
        context = getActivity();
        final View root = inflater.inflate(R.layout.tab_signal_metal, container, false);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call so the sizing runs once. Below API
                // 16 only the older method name exists.
                if (Build.VERSION.SDK_INT >= 16)
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Share four fifths of the view height among the three charts
                chartHeight = root.getHeight();
                chartWidth = root.getWidth();
                // Example: a root 900 px high becomes 900 - 180 = 720, then 240 per chart.
                chartHeight -= chartHeight / 5 ;
                chartHeight /= 3;
                int i;
                for (i = 0; i < 3; i++) {
                    ViewGroup.LayoutParams params = lineCharts[i].getLayoutParams();
                     // Charts are only made taller here, never shorter, so a layout height above
                     // the computed share is kept.
                     if (params.height < chartHeight) {
                        params.height = chartHeight;
                        lineCharts[i].setLayoutParams(params);
                    }
                }
            }
        });

        // The array is filled after the listener is attached, but the listener only fires at
        // layout, after onCreateView has returned, so the charts are set by then.
        lineCharts = new LineChartView[3];
        lineCharts[0] = (LineChartView)root.findViewById(R.id.chartSA);
        lineCharts[1] = (LineChartView)root.findViewById(R.id.chartWATERFALL);
        lineCharts[2] = (LineChartView)root.findViewById(R.id.chartOSC);
        for (int i = 0; i < 3; i++) {
            lineCharts[i].setZoomEnabled(false);
        }
        lineCharts[0].applyViewport(false, false, 30f, 0f);
        lineCharts[1].applyViewportAnimated(false, false, 30f, 0f, true, 4);

        debugText = (TextView) root.findViewById(R.id.textDebug);

        cycleSaText = (TextView) root.findViewById(R.id.textCycleSA);
        cycleOscText = (TextView) root.findViewById(R.id.textCycleOSC);
        overloadText = (TextView) root.findViewById(R.id.textOverload);

        final View restartButton = root.findViewById(R.id.buttonRestart);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static field HeavyService.iAAMC to 1. Nothing in this fragment clears
                // it again.
                HeavyService.iAAMC = 1;
            }
        });

        final View resetButton = root.findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SensorSelector.averager.reset(4);
            }
        });
        saContainer = (LinearLayout)root.findViewById(R.id.layout0);
        normalLayout = (LinearLayout)root.findViewById(R.id.layout1);
        debugLayout = (LinearLayout)root.findViewById(R.id.layoutDebug);

        SettingsStore.initHelpButton(context, root, "help_info_signal_button");
        return root;
    }

    private final BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("RestrictedApi")
        public void onReceive(Context context, Intent intent) {
            // isAdded guards against a broadcast arriving after the fragment is detached. Without
            // it refreshCharts could touch views and context the fragment no longer owns.
            if (isAdded()) {
                String action = intent.getAction();
                if (action != null && action.equals("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY")) {
                    refreshCharts();
                }
            }

        }
    };


    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
        // Registering here and unregistering in onPause means charts update only while the
        // fragment is resumed. LocalBroadcastManager delivers on the main thread, so refreshCharts
        // can change views directly.
        LocalBroadcastManager.getInstance(context).registerReceiver(sensorReceiver, new IntentFilter("CTabDetectMetal.CTabSignalMetal.SENSOR_DATA_READY"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTag, "onPause");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sensorReceiver);
    }
}
