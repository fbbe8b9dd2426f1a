/*
 * The value and colour of one bar are fixed at construction; only the label can change afterwards.
 */
package solratec.model;

/**
 * One bar of a Column: its value, colour and an optional label drawn instead of the value.
 */
public class SubcolumnValue {

    private final float value;
    private final int color;
    /**
     * When the label is null, ColumnChartRenderer prints the value with no decimals, so 12.7 shows
     * as 13.
     */
    private String label = null;

    public SubcolumnValue(float value, int color) {
        this.value = value;
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public SubcolumnValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
