/*
 * An immutable x, y pair in data units, which LineChartRenderer maps to pixels through the current
 * viewport.
 */
package solratec.model;

/**
 * One point of a Line, in data units.
 */
public class PointValue {

    private final float x;
    private final float y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
