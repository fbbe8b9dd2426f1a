/*
 * Holds, as a shared static default, the channel that a new recording window opens on.
 */
package solratec.config;

public class ChartDefaults {

    /** Channel a new recording window is shown on. */
    public static int defaultChannel = 0;
}
