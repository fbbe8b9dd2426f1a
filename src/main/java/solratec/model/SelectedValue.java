/*
 * Holds the renderer's current selection as two indexes, where -1 in either index means no
 * selection.
 */
package solratec.model;

/**
 * The touched value: first index (line or column) and second index (point or bar), or nothing.
 */
public class SelectedValue {

    private int firstIndex = -1;
    private int secondIndex = -1;

    public void set(int firstIndex, int secondIndex) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    public void clear() {
        set(-1, -1);
    }

    public boolean isSet() {
        // A selection needs both indexes to be non-negative; clear sets both back to -1.
        return firstIndex >= 0 && secondIndex >= 0;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getSecondIndex() {
        return secondIndex;
    }
}
