/*
 * Draws a ColumnChartData as bars and reads the columns from the provider on every call, so it
 * shows the provider's current data. barRect is the one geometry behind both drawing and hit
 * testing, so a touch finds exactly what is drawn. dataBounds always includes 0, so with an
 * automatic y range the bars grow from a visible baseline.
 */
package solratec.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;
import java.util.Locale;

import solratec.model.Column;
import solratec.model.SubcolumnValue;
import solratec.provider.ColumnChartDataProvider;
import solratec.view.AbstractChartView;

/**
 * Column i stands at x = i; its bars share 0.8 of a unit and grow from 0.
 */
public class ColumnChartRenderer extends AbstractChartRenderer {

    private final ColumnChartDataProvider dataProvider;

    public ColumnChartRenderer(Context context, AbstractChartView chart, ColumnChartDataProvider dataProvider) {
        super(context, chart);
        this.dataProvider = dataProvider;
    }

    private List<Column> columns() {
        return dataProvider.getColumnChartData().getColumns();
    }

    private RectF barRect(int column, int bar, int barCount, float value) {
        // A column takes 0.8 units centred on its index, split evenly among its bars: with 2 bars,
        // each bar is 0.4 units wide.
        float x0 = computeX(column - 0.4f);
        float width = (computeX(column + 0.4f) - x0) / barCount;
        // Top and bottom are the larger and the smaller of value and 0, so a value of -3 spans
        // from the zero line down to -3.
        return new RectF(x0 + bar * width, computeY(Math.max(value, 0)),
                x0 + (bar + 1) * width, computeY(Math.min(value, 0)));
    }

    @Override
    protected float[] dataBounds() {
        // Starting at 0 keeps the zero baseline in range even when every value is positive.
        float min = 0;
        float max = 0;
        for (Column column : columns()) {
            for (SubcolumnValue value : column.getValues()) {
                min = Math.min(min, value.getValue());
                max = Math.max(max, value.getValue());
            }
        }
        // Half a unit on each side keeps the outer bars inside the viewport; with no columns this
        // gives -0.5..-0.5, which layout widens to a range of 1.
        return new float[]{-0.5f, columns().size() - 0.5f, min, max};
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<Column> columns = columns();
        for (int i = 0; i < columns.size(); i++) {
            List<SubcolumnValue> values = columns.get(i).getValues();
            for (int j = 0; j < values.size(); j++) {
                SubcolumnValue value = values.get(j);
                RectF rect = barRect(i, j, values.size(), value.getValue());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(value.getColor());
                canvas.drawRect(rect, paint);
                if (selectedValue.getFirstIndex() == i && selectedValue.getSecondIndex() == j) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * density);
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(rect, paint);
                    // Back to fill before the label, which would otherwise be drawn as outlined
                    // text.
                    paint.setStyle(Paint.Style.FILL);
                }
                if (columns.get(i).hasLabels()) {
                    String label = value.getLabel() != null ? value.getLabel()
                            : String.format(Locale.US, "%.0f", value.getValue());
                    paint.setColor(Color.BLACK);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // The label sits above rect.top, which for a negative value is the zero line.
                    canvas.drawText(label, rect.centerX(), rect.top - paint.getTextSize() / 3, paint);
                }
            }
        }
    }

    @Override
    protected void findValue(float x, float y) {
        List<Column> columns = columns();
        for (int i = 0; i < columns.size(); i++) {
            List<SubcolumnValue> values = columns.get(i).getValues();
            for (int j = 0; j < values.size(); j++) {
                // There is no break, but bars of different positions never overlap, so at most one
                // bar matches.
                if (barRect(i, j, values.size(), values.get(j).getValue()).contains(x, y))
                    selectedValue.set(i, j);
            }
        }
    }
}
