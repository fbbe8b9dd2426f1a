/*
 * Supplies the column data that ColumnChartRenderer reads on every draw and hit test.
 */
package solratec.provider;

import solratec.model.ColumnChartData;

public interface ColumnChartDataProvider {

    ColumnChartData getColumnChartData();
}
