/*
 * Line chart view that holds a LineChartData model, draws it through a LineChartRenderer and hands
 * touched points to a listener. Setting data, even null, ends in onChartDataChange on the base
 * view. The touch callback maps the renderer's selection to a line index and a point index. The
 * two viewport methods differ only in whether callers choose the renderer's immediate flag and
 * duration.
 */
package solratec.view;

import android.content.Context;
import android.util.AttributeSet;

import solratec.listener.DefaultLineValueTouchListener;
import solratec.listener.LineValueTouchListener;
import solratec.model.ChartData;
import solratec.model.LineChartData;
import solratec.model.PointValue;
import solratec.model.SelectedValue;
import solratec.provider.LineChartDataProvider;
import solratec.renderer.LineChartRenderer;

public class LineChartView extends AbstractChartView implements LineChartDataProvider {

    /**
     * Replaced by setLineChartData, which substitutes a default model for null.
     */
    protected LineChartData lineData;
    /**
     * The setter rejects null and keeps the current listener.
     */
    protected LineValueTouchListener touchListener = new DefaultLineValueTouchListener();

    public LineChartView(Context context) {
        this(context, null, 0);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view passes itself to its renderer, and it serves as the LineChartDataProvider.
        setChartRenderer(new LineChartRenderer(context, this, this));
        setLineChartData(LineChartData.createDefault());
    }

    @Override
    public void callTouchListener() {
        SelectedValue selectedValue = chartRenderer.getSelectedValue();

        if (!selectedValue.isSet()) {
            touchListener.onValueDeselected();
        } else {
            // The first index selects the line and the second selects the point on it; for
            // example, (1, 3) is the fourth point of the second line.
            PointValue touchedValue = lineData.getLines().get(selectedValue.getFirstIndex())
                    .getValues().get(selectedValue.getSecondIndex());
            touchListener.onValueSelected(selectedValue.getFirstIndex(), selectedValue.getSecondIndex(), touchedValue);
        }
    }

    @Override
    public ChartData getChartData() {
        return lineData;
    }

    @Override
    public LineChartData getLineChartData() {
        return lineData;
    }

    public LineValueTouchListener getOnValueTouchListener() {
        return touchListener;
    }

    public void setLineChartData(LineChartData data) {
        if (null == data) {
            this.lineData = LineChartData.createDefault();
        } else {
            this.lineData = data;
        }
        super.onChartDataChange();
    }

    public void setOnValueTouchListener(LineValueTouchListener touchListener) {
        if (null != touchListener) {
            this.touchListener = touchListener;
        }
    }

    /**
     * Same as applyViewportAnimated with immediate set to false and a duration of 1.
     */
    public void applyViewport(boolean autoAdjustContentSize, boolean autoAdjustContentPosition, float contentPaddingHor, float contentPaddingVer) {
        chartRenderer.applyViewport(autoAdjustContentSize, autoAdjustContentPosition, contentPaddingHor, contentPaddingVer, false, 1);
    }


    /**
     * Passes immediate and duration straight to the renderer's applyViewport.
     */
    public void applyViewportAnimated(boolean autoAdjustContentSize, boolean autoAdjustContentPosition, float contentPaddingHor, float contentPaddingVer, boolean immediate, int duration) {
        chartRenderer.applyViewport(autoAdjustContentSize, autoAdjustContentPosition, contentPaddingHor, contentPaddingVer, immediate, duration);
    }

}
