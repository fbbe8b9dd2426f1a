/*
 * Colour constants as ARGB ints, each with a leading FF, so all are fully opaque. COLOR_1 is also
 * the default colour of a Line.
 */
package solratec.util;

/**
 * Colours of the app's charts.
 */
public class ChartColors {

    public static final int COLOR_COLUMN = 0xFF1565C0;
    public static final int COLOR_THRESHOLD = 0xFFD32F2F;
    public static final int COLOR_HISTORY = 0xFF1565C0;
    public static final int COLOR_AXIS_X = 0xFF424242;

    public static final int COLOR_1 = 0xFF1E88E5;
    public static final int COLOR_2 = 0xFF43A047;
    public static final int COLOR_3 = 0xFFE53935;
    public static final int COLOR_4 = 0xFF5E35B1;
}
