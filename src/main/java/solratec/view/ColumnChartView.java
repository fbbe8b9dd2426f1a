/*
 * Column chart view that keeps a ColumnChartData model, draws it with a ColumnChartRenderer and
 * reports touched subcolumn values to a listener. The setter replaces null data with a default
 * model and then notifies the base view. callTouchListener turns the renderer's selection into a
 * column and subcolumn lookup.
 */
package solratec.view;

import android.content.Context;
import android.util.AttributeSet;

import solratec.listener.ColumnValueTouchListener;
import solratec.listener.DefaultColumnValueTouchListener;
import solratec.model.ColumnChartData;
import solratec.model.SelectedValue;
import solratec.model.SubcolumnValue;
import solratec.provider.ColumnChartDataProvider;
import solratec.renderer.ColumnChartRenderer;

public class ColumnChartView extends AbstractChartView implements ColumnChartDataProvider {

    private ColumnChartData chartData;
    /**
     * Starts as the default listener; the setter ignores null, so a listener is always present.
     */
    private ColumnValueTouchListener touchListener = new DefaultColumnValueTouchListener();


    public ColumnChartView(Context context) {
        this(context, null, 0);
    }

    public ColumnChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view passes itself to the renderer, and it serves as the renderer's
        // ColumnChartDataProvider.
        setChartRenderer(new ColumnChartRenderer(context, this, this));
        setColumnChartData(ColumnChartData.createDefault());
    }


    @Override
    public void callTouchListener() {
        SelectedValue selectedValue = chartRenderer.getSelectedValue();

        if (!selectedValue.isSet()) {
            touchListener.onValueDeselected();
        } else {
            // The first index picks the column and the second picks the subcolumn value within it;
            // both must be valid for the current chartData.
            SubcolumnValue touchedValue = chartData.getColumns().get(selectedValue.getFirstIndex())
                    .getValues().get(selectedValue.getSecondIndex());
            touchListener.onValueSelected(selectedValue.getFirstIndex(), selectedValue.getSecondIndex(), touchedValue);
        }
    }

    @Override
    public ColumnChartData getChartData() {
        return chartData;
    }

    @Override
    public ColumnChartData getColumnChartData() {
        return chartData;
    }

    public ColumnValueTouchListener getOnValueTouchListener() {
        return touchListener;
    }


    public void setColumnChartData(ColumnChartData data) {
        // Null falls back to a default model, so getChartData does not return null after
        // construction.
        if (null == data) {
            this.chartData = ColumnChartData.createDefault();
        } else {
            this.chartData = data;
        }
        super.onChartDataChange();
    }


    public void setOnValueTouchListener(ColumnValueTouchListener touchListener) {
        if (null != touchListener) {
            this.touchListener = touchListener;
        }
    }

    /**
     * Fixes the renderer's last two arguments at false and 1, while LineChartView's animated
     * variant takes them from the caller.
     */
    public void applyViewport(boolean autoAdjustContentSize, boolean autoAdjustContentPosition, float contentPaddingHor, float contentPaddingVer) {
        chartRenderer.applyViewport(autoAdjustContentSize, autoAdjustContentPosition, contentPaddingHor, contentPaddingVer, false, 1);
    }


}
