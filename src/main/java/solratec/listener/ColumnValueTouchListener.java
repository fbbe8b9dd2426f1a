/*
 * Callback a column chart reports to: the touched bar by column and bar index, or a deselection.
 */
package solratec.listener;

import solratec.model.SubcolumnValue;

public interface ColumnValueTouchListener {

    void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value);

    void onValueDeselected();
}
