/*
 * Both callbacks are empty, so a column chart view can call its listener unconditionally, even
 * before a real one is given.
 */
package solratec.listener;

import solratec.model.SubcolumnValue;

/**
 * Ignores touches; a view uses it until a listener is set.
 */
public class DefaultColumnValueTouchListener implements ColumnValueTouchListener {

    @Override
    public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
    }

    @Override
    public void onValueDeselected() {
    }
}
