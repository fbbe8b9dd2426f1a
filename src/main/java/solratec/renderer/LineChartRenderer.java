/*
 * Draws a LineChartData as paths and reads the lines from the provider on every call. dataBounds
 * spans every point of every line. drawData strokes each line, shades the filled ones and marks
 * the selected point. findValue picks the closest point in pixels, using the same viewport as
 * drawing.
 */
package solratec.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import solratec.model.Line;
import solratec.model.PointValue;
import solratec.provider.LineChartDataProvider;
import solratec.view.AbstractChartView;

/**
 * Draws each line through its points; a filled line is shaded down to the viewport's bottom.
 * A touch selects the nearest point within TOUCH_RADIUS dp.
 */
public class LineChartRenderer extends AbstractChartRenderer {

    /**
     * In dp; findValue multiplies it by density.
     */
    private static final float TOUCH_RADIUS = 24;

    private final LineChartDataProvider dataProvider;

    public LineChartRenderer(Context context, AbstractChartView chart, LineChartDataProvider dataProvider) {
        super(context, chart);
        this.dataProvider = dataProvider;
    }

    private List<Line> lines() {
        return dataProvider.getLineChartData().getLines();
    }

    @Override
    protected float[] dataBounds() {
        float[] bounds = null;
        for (Line line : lines()) {
            for (PointValue point : line.getValues()) {
                // The first point found sets all four bounds.
                if (bounds == null)
                    bounds = new float[]{point.getX(), point.getX(), point.getY(), point.getY()};
                bounds[0] = Math.min(bounds[0], point.getX());
                bounds[1] = Math.max(bounds[1], point.getX());
                bounds[2] = Math.min(bounds[2], point.getY());
                bounds[3] = Math.max(bounds[3], point.getY());
            }
        }
        // With no points at all, the viewport falls back to 0..1 on both axes.
        return bounds != null ? bounds : new float[]{0, 1, 0, 1};
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStrokeWidth(2 * density);
        for (Line line : lines()) {
            List<PointValue> points = line.getValues();
            // Empty lines are skipped; the fill below needs a first and a last point.
            if (points.isEmpty())
                continue;
            Path path = new Path();
            for (PointValue point : points) {
                // The first point starts the path, and each later point adds a segment.
                if (path.isEmpty())
                    path.moveTo(computeX(point.getX()), computeY(point.getY()));
                else
                    path.lineTo(computeX(point.getX()), computeY(point.getY()));
            }
            paint.setColor(line.getColor());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            if (line.isFilled()) {
                // The shading goes down to the viewport's bottom, not to y = 0, so it always
                // reaches the lower edge of the content.
                float base = computeY(getViewportBottom());
                path.lineTo(computeX(points.get(points.size() - 1).getX()), base);
                path.lineTo(computeX(points.get(0).getX()), base);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                // setColor sets the full ARGB colour for every line, so this lower alpha affects
                // only the fill.
                paint.setAlpha(0x60);
                canvas.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        if (selectedValue.isSet()) {
            // The selection must still match the current lines; onChartDataChanged clears it when
            // the data changes.
            Line line = lines().get(selectedValue.getFirstIndex());
            PointValue point = line.getValues().get(selectedValue.getSecondIndex());
            paint.setColor(line.getColor());
            canvas.drawCircle(computeX(point.getX()), computeY(point.getY()), 4 * density, paint);
        }
    }

    @Override
    protected void findValue(float x, float y) {
        // Only points within the radius count; each match lowers the limit, so the nearest point
        // wins and, because of <=, the later of two equally near points.
        float best = TOUCH_RADIUS * density;
        List<Line> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            List<PointValue> points = lines.get(i).getValues();
            for (int j = 0; j < points.size(); j++) {
                float distance = (float) Math.hypot(computeX(points.get(j).getX()) - x, computeY(points.get(j).getY()) - y);
                if (distance <= best) {
                    best = distance;
                    selectedValue.set(i, j);
                }
            }
        }
    }
}
