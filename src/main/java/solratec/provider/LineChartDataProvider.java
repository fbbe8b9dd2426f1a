/*
 * Supplies the line data that LineChartRenderer reads on every draw and hit test.
 */
package solratec.provider;

import solratec.model.LineChartData;

public interface LineChartDataProvider {

    LineChartData getLineChartData();
}
