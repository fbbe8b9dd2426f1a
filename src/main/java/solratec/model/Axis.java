/*
 * Settings for one chart axis, with each setter returning this so calls can be chained.
 * AbstractChartRenderer reads these settings on every layout and draw to size margins and to draw
 * labels, grid lines and the name.
 */
package solratec.model;

import android.graphics.Color;

/**
 * Labels, grid lines and name of one chart axis. maxLabelChars sets how many characters of
 * label room the axis keeps.
 */
public class Axis {

    private String name = null;
    /**
     * When true, a light grey grid line is drawn across the content at every label position.
     */
    private boolean hasLines = false;
    private int textColor = Color.DKGRAY;
    /**
     * AbstractChartRenderer widens the left margin by 0.6 text sizes per character, so the default
     * of 4 adds 2.4 text sizes.
     */
    private int maxLabelChars = 4;

    public String getName() {
        return name;
    }

    public Axis setName(String name) {
        this.name = name;
        return this;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public Axis setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }
}
