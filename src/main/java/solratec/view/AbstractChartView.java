/*
 * Android view that passes drawing and hit testing to chartRenderer, which a subclass must set
 * through setChartRenderer before the first draw or touch. A touch-down asks the renderer to
 * select the value under the finger, then calls the subclass's callTouchListener and redraws. When
 * zoom is enabled, pinches go through a ScaleGestureDetector that feeds the renderer's zoom.
 */
package solratec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import solratec.model.ChartData;
import solratec.renderer.AbstractChartRenderer;

/**
 * Base of the chart views: the renderer draws the data and finds the touched value, the
 * subclass hands that value to its listener. With zoom enabled a pinch scales the viewport.
 */
public abstract class AbstractChartView extends View {

    protected AbstractChartRenderer chartRenderer;
    private boolean zoomEnabled = true;
    private final ScaleGestureDetector scaleDetector;

    public AbstractChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                chartRenderer.zoom(detector.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    public abstract ChartData getChartData();

    public abstract void callTouchListener();

    protected void setChartRenderer(AbstractChartRenderer renderer) {
        chartRenderer = renderer;
    }

    protected void onChartDataChange() {
        // The renderer drops the selection before the redraw, since its indexes may not fit the
        // new data.
        chartRenderer.onChartDataChanged();
        invalidate();
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chartRenderer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, which needs the whole gesture to measure a pinch.
        if (zoomEnabled)
            scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            chartRenderer.selectValue(event.getX(), event.getY());
            callTouchListener();
            invalidate();
        }
        // Returning true claims the gesture, so the move events that a pinch needs keep arriving.
        return true;
    }
}
