/*
 * Keeps the viewport (left, right, bottom, top) and the content rectangle. layout recomputes both
 * at the start of every draw and every selection, so they match the current data and view size.
 * Subclasses supply the data bounds, the drawing and the hit test, and map data to pixels through
 * computeX and computeY. selectValue fills selectedValue, drawData reads it, and
 * onChartDataChanged clears it so old indexes do not outlive their data.
 */
package solratec.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Locale;

import solratec.model.Axis;
import solratec.model.ChartData;
import solratec.model.SelectedValue;
import solratec.view.AbstractChartView;

/**
 * Viewport, axes and selection shared by the chart renderers. The viewport's x range is the
 * data's; its y range is the data's (auto) or the given bottom..top, moved to hold the data
 * when autoPosition is set.
 */
public abstract class AbstractChartRenderer {

    /**
     * Four intervals per axis, so five labels run from one end to the other.
     */
    private static final int LABEL_COUNT = 4;

    protected final AbstractChartView chart;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final SelectedValue selectedValue = new SelectedValue();
    /** Where the data is drawn, in pixels. */
    protected final RectF content = new RectF();

    private float left;
    private float right;
    private float bottom;
    private float top;
    private boolean autoSize = true;
    private boolean autoPosition = false;
    private float givenTop = 100f;
    private float givenBottom = 0f;
    /**
     * Zoom accumulated over all pinches; layout divides the viewport's half-height by it.
     */
    private float zoom = 1f;

    protected AbstractChartRenderer(Context context, AbstractChartView chart) {
        this.chart = chart;
        // density turns dp into pixels; scaledDensity also follows the user's font size setting,
        // which suits the label text.
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** The data's range as {minX, maxX, minY, maxY}. */
    protected abstract float[] dataBounds();

    protected abstract void drawData(Canvas canvas);

    /** Sets selectedValue to the value drawn at x, y (pixels), if any. */
    protected abstract void findValue(float x, float y);

    public SelectedValue getSelectedValue() {
        return selectedValue;
    }

    public void onChartDataChanged() {
        // Old indexes may point past the new data, so the selection is dropped.
        selectedValue.clear();
    }

    /**
     * immediate redraws at once, otherwise after duration ms.
     */
    public void applyViewport(boolean autoSize, boolean autoPosition, float top, float bottom, boolean immediate, int duration) {
        this.autoSize = autoSize;
        this.autoPosition = autoPosition;
        givenTop = top;
        givenBottom = bottom;
        if (immediate)
            chart.invalidate();
        else
            chart.postInvalidateDelayed(duration);
    }

    /** A pinch: factor above 1 shows a smaller y range around its middle. */
    public void zoom(float factor) {
        // Takes effect in the next layout; only the y range is zoomed.
        zoom *= factor;
    }

    public void selectValue(float x, float y) {
        // layout runs first so findValue's computeX and computeY use the current viewport;
        // clearing first means a touch on nothing deselects.
        layout();
        selectedValue.clear();
        findValue(x, y);
    }

    public void draw(Canvas canvas) {
        layout();
        drawAxes(canvas);
        canvas.save();
        // Clipping keeps data outside the viewport, as after a zoom or with a given y range, off
        // the axis margins.
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
    }

    protected float computeX(float x) {
        // left maps to content.left and right maps to content.right.
        return content.left + (x - left) / (right - left) * content.width();
    }

    protected float computeY(float y) {
        // Screen y grows downward, so bottom maps to content.bottom and top maps to content.top.
        return content.bottom - (y - bottom) / (top - bottom) * content.height();
    }

    protected float getViewportBottom() {
        return bottom;
    }

    private void layout() {
        float[] b = dataBounds();
        left = b[0];
        // A single x value or no data gives a width of 1, so computeX never divides by zero.
        right = b[1] > b[0] ? b[1] : b[0] + 1;
        if (autoSize) {
            bottom = b[2];
            top = b[3];
        } else {
            float shift = 0;
            // autoPosition slides the given range without resizing it: with top 100 and bottom 0,
            // a data maximum of 130 gives 30..130, and a data minimum of -20 gives -20..80.
            if (autoPosition && b[3] > givenTop)
                shift = b[3] - givenTop;
            else if (autoPosition && b[2] < givenBottom)
                shift = b[2] - givenBottom;
            bottom = givenBottom + shift;
            top = givenTop + shift;
        }
        // Flat data would make top equal bottom, so a range of 1 keeps computeY from dividing by
        // zero.
        if (top <= bottom)
            top = bottom + 1;
        float middle = (top + bottom) / 2;
        // With bottom 0, top 100 and zoom 2, the middle is 50 and the half-height 25, which gives
        // 25..75.
        float half = (top - bottom) / 2 / zoom;
        top = middle + half;
        bottom = middle - half;

        ChartData data = chart.getChartData();
        float text = paint.getTextSize();
        float margin = 4 * density;
        // Leaves room for maxLabelChars characters at about 0.6 text sizes each plus the rotated
        // axis name; 4 characters need 3.9 text sizes.
        float leftMargin = data.getAxisYLeft() == null ? margin
                : margin + text * (0.6f * data.getAxisYLeft().getMaxLabelChars() + 1.5f);
        // The bottom leaves room for the x labels and the axis name; the right side leaves room
        // for the last x label, which is centred on content.right.
        float bottomMargin = data.getAxisXBottom() == null ? margin : margin + text * 2.5f;
        float rightMargin = data.getAxisXBottom() == null ? margin : margin + text;
        // Half a text size on top keeps the top y label, which sits level with content.top, inside
        // the view.
        content.set(leftMargin, margin + text / 2, chart.getWidth() - rightMargin, chart.getHeight() - bottomMargin);
    }

    private static String label(float value, float step) {
        // Gives just enough decimals to tell neighbouring labels apart: a step of 0.25 needs
        // ceil(0.6) = 1 decimal, a step of 0.05 needs 2, and steps of 1 or more need none.
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        // Locale.US keeps the decimal separator a dot on any device language.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    private void drawAxes(Canvas canvas) {
        ChartData data = chart.getChartData();
        Axis axisX = data.getAxisXBottom();
        Axis axisY = data.getAxisYLeft();
        float text = paint.getTextSize();
        for (int i = 0; i <= LABEL_COUNT; i++) {
            if (axisX != null) {
                // Labels are spaced evenly across the viewport, not placed at round numbers.
                float value = left + (right - left) * i / LABEL_COUNT;
                float x = computeX(value);
                if (axisX.hasLines())
                    drawGridLine(canvas, x, content.top, x, content.bottom);
                drawText(canvas, axisX, label(value, (right - left) / LABEL_COUNT), x, content.bottom + text * 1.2f, Paint.Align.CENTER);
            }
            if (axisY != null) {
                float value = bottom + (top - bottom) * i / LABEL_COUNT;
                float y = computeY(value);
                if (axisY.hasLines())
                    drawGridLine(canvas, content.left, y, content.right, y);
                drawText(canvas, axisY, label(value, (top - bottom) / LABEL_COUNT), content.left - text / 3, y + text / 3, Paint.Align.RIGHT);
            }
        }
        if (axisX != null && axisX.getName() != null)
            drawText(canvas, axisX, axisX.getName(), content.centerX(), content.bottom + text * 2.3f, Paint.Align.CENTER);
        if (axisY != null && axisY.getName() != null) {
            canvas.save();
            // Rotating by -90 degrees around the drawing point makes the name read from bottom to
            // top along the left edge.
            canvas.rotate(-90, text, content.centerY());
            drawText(canvas, axisY, axisY.getName(), text, content.centerY(), Paint.Align.CENTER);
            canvas.restore();
        }
    }

    private void drawGridLine(Canvas canvas, float x0, float y0, float x1, float y1) {
        // The colour is set on every call because paint is shared with the data drawing.
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    private void drawText(Canvas canvas, Axis axis, String text, float x, float y, Paint.Align align) {
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }
}
