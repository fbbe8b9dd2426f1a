/*
 * Column chart data: the position of a column in the list places it at x = position.
 */
package solratec.model;

import java.util.ArrayList;
import java.util.List;

public class ColumnChartData extends ChartData {

    private final List<Column> columns;

    public ColumnChartData(List<Column> columns) {
        this.columns = columns;
    }

    /**
     * Starts with an empty list that columns can be added to.
     */
    public static ColumnChartData createDefault() {
        return new ColumnChartData(new ArrayList<Column>());
    }

    public List<Column> getColumns() {
        return columns;
    }
}
