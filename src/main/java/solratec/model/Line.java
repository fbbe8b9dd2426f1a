/*
 * A line's points, its colour and its fill flag; the point list is kept as given, and the setters
 * return this so calls can be chained.
 */
package solratec.model;

import java.util.List;

import solratec.util.ChartColors;

/**
 * A polyline through its points; filled, the area below it is shaded in its colour.
 */
public class Line {

    private final List<PointValue> values;
    /**
     * COLOR_1 is the colour a line gets when none is set.
     */
    private int color = ChartColors.COLOR_1;
    /**
     * LineChartRenderer shades a filled line with alpha 0x60 beneath its stroke.
     */
    private boolean filled = false;

    public Line(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isFilled() {
        return filled;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }
}
