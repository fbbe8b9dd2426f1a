/*
 * Base of the chart data models. Holds the optional bottom and left axes that
 * AbstractChartRenderer reads to size its margins and to draw labels, grid lines and axis names.
 */
package solratec.model;

/**
 * What every chart's data has: the bottom and left axes. An axis left null is not drawn.
 */
public abstract class ChartData {

    private Axis axisXBottom = null;
    private Axis axisYLeft = null;

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public void setAxisXBottom(Axis axis) {
        axisXBottom = axis;
    }

    public Axis getAxisYLeft() {
        return axisYLeft;
    }

    public void setAxisYLeft(Axis axis) {
        axisYLeft = axis;
    }
}
