/*
 * Both callbacks are empty, so a line chart view can call its listener unconditionally, even
 * before a real one is given.
 */
package solratec.listener;

import solratec.model.PointValue;

/**
 * Ignores touches; a view uses it until a listener is set.
 */
public class DefaultLineValueTouchListener implements LineValueTouchListener {

    @Override
    public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
    }

    @Override
    public void onValueDeselected() {
    }
}
