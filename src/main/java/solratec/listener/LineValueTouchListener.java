/*
 * Callback a line chart reports to: the touched point by line and point index, or a deselection.
 */
package solratec.listener;

import solratec.model.PointValue;

public interface LineValueTouchListener {

    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
