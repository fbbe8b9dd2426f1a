/*
 * Renders chart views into a 300 by 400 bitmap with native graphics and judges them by the pixels
 * of one known colour: where data is drawn for a given range and for the data's own range, and
 * which values a touch selects. draw lays the view out at that fixed size before drawing. extent
 * finds the first and last rows and the leftmost column of the colour. touch sends one ACTION_DOWN
 * at a point worked out from an extent. The assertions compare extents between renderings rather
 * than fixed coordinates.
 */
package solratec.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solratec.listener.ColumnValueTouchListener;
import solratec.listener.LineValueTouchListener;
import solratec.model.Axis;
import solratec.model.Column;
import solratec.model.ColumnChartData;
import solratec.model.Line;
import solratec.model.LineChartData;
import solratec.model.PointValue;
import solratec.model.SubcolumnValue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewsTest {

    /**
     * Opaque colour given only to the data, so the data's pixels can be found by exact match.
     */
    private static final int COLOR = 0xFF1565C0;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Without a measure and layout pass the view would have no size; EXACTLY specs fix it at 300 ×
     * 400 whatever its layout params say.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 400);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** {first row, last row, first column} of the pixels of the colour. */
    private static int[] extent(Bitmap bitmap, int color) {
        // -1 means no match, and all three stay -1 when no pixel has the colour.
        int[] extent = {-1, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    if (extent[0] < 0)
                        extent[0] = y;
                    extent[1] = y;
                    // The first match sets the column, and later matches can only move it left.
                    extent[2] = extent[2] < 0 ? x : Math.min(extent[2], x);
                }
            }
        }
        return extent;
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; the expected listener calls show that a down alone selects or
        // deselects.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private ColumnChartView columnChart(float value) {
        ColumnChartView chart = new ColumnChartView(activity);
        // The lists are copied into ArrayLists, so the model gets resizable lists rather than the
        // fixed-size Arrays.asList views.
        List<SubcolumnValue> values = new ArrayList<>(Arrays.asList(new SubcolumnValue(value, COLOR)));
        ColumnChartData data = new ColumnChartData(new ArrayList<>(Arrays.asList(new Column(values))));
        data.setAxisYLeft(new Axis().setName("Level"));
        chart.setColumnChartData(data);
        return chart;
    }

    @Test
    public void columnsAndLinesAreDrawnInTheGivenOrTheDataViewport() {
        ColumnChartView column = columnChart(50);
        // First argument true follows the data and false uses the given 100 to 0 range. The bar
        // keeps its bottom row in both, and against 0 to 100 a value of 50 is half as tall as in
        // the data's own range.
        column.applyViewport(true, false, 100f, 0f);
        int[] auto = extent(draw(column), COLOR);
        column.applyViewport(false, false, 100f, 0f);
        int[] given = extent(draw(column), COLOR);
        assertEquals(auto[1], given[1]);
        assertEquals(0.5, (given[1] - given[0]) / (double) (auto[1] - auto[0]), 0.02);

        LineChartView lines = new LineChartView(activity);
        List<PointValue> points = new ArrayList<>(Arrays.asList(new PointValue(0, 50), new PointValue(10, 50)));
        LineChartData data = new LineChartData(new ArrayList<>(Arrays.asList(new Line(points).setColor(COLOR))));
        data.setAxisXBottom(new Axis().setName("sec").setHasLines(true));
        lines.setLineChartData(data);
        // A line at y = 50 sits halfway up for a top of 100 and a quarter up for 200, so its first
        // row moves down the bitmap.
        lines.applyViewport(false, false, 100f, 0f);
        int[] half = extent(draw(lines), COLOR);
        lines.applyViewport(false, false, 200f, 0f);
        int[] quarter = extent(draw(lines), COLOR);
        assertTrue(half[0] > 0 && quarter[0] > half[0]);
    }

    @Test
    public void aTouchOnAValueReachesTheListenerAndElsewhereDeselects() {
        final List<String> touched = new ArrayList<>();
        ColumnChartView column = columnChart(80);
        column.applyViewport(false, false, 100f, 0f);
        column.setOnValueTouchListener(new ColumnValueTouchListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                touched.add("column " + columnIndex + " " + subcolumnIndex + " " + value.getValue());
            }

            @Override
            public void onValueDeselected() {
                touched.add("none");
            }
        });
        int[] bar = extent(draw(column), COLOR);
        // Touches two pixels inside the bar's left edge at mid height, then the top-left corner,
        // away from any value, which must deselect.
        touch(column, bar[2] + 2, (bar[0] + bar[1]) / 2f);
        touch(column, 1, 1);

        LineChartView lines = new LineChartView(activity);
        List<PointValue> points = new ArrayList<>(Arrays.asList(new PointValue(0, 0), new PointValue(10, 100), new PointValue(20, 0)));
        lines.setLineChartData(new LineChartData(new ArrayList<>(Arrays.asList(new Line(points).setColor(COLOR)))));
        lines.setOnValueTouchListener(new LineValueTouchListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
                touched.add("line " + lineIndex + " " + pointIndex);
            }

            @Override
            public void onValueDeselected() {
                touched.add("none");
            }
        });
        int[] line = extent(draw(lines), COLOR);
        // x 150 is half the width, where the middle point (10, 100) lies, and line[0] is the
        // topmost row the line reaches, so the touch selects point 1.
        touch(lines, 150, line[0]);
        // One list records both listeners, so the order of selection and deselection is checked
        // too.
        assertEquals(Arrays.asList("column 0 0 80.0", "none", "line 0 1"), touched);
    }
}
