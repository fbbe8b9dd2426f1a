/*
 * One column's bars and its label flag; the given list itself is kept, not copied, so later
 * changes to that list show in the chart.
 */
package solratec.model;

import java.util.List;

/**
 * The bars drawn side by side at one position of a ColumnChartData.
 */
public class Column {

    private final List<SubcolumnValue> values;
    /**
     * When true, ColumnChartRenderer writes each bar's label, or its value, above the bar.
     */
    private boolean hasLabels = false;

    public Column(List<SubcolumnValue> values) {
        this.values = values;
    }

    public List<SubcolumnValue> getValues() {
        return values;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    public Column setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }
}
