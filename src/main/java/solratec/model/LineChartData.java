/*
 * Line chart data: the lines are drawn in list order, so later lines are painted over earlier
 * ones.
 */
package solratec.model;

import java.util.ArrayList;
import java.util.List;

public class LineChartData extends ChartData {

    private final List<Line> lines;

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    /**
     * Starts with an empty list that lines can be added to.
     */
    public static LineChartData createDefault() {
        return new LineChartData(new ArrayList<Line>());
    }

    public List<Line> getLines() {
        return lines;
    }
}
