/*
 * Clamps a value: with 0..10, 15 gives 10 and -3 gives 0; if min exceeds max, min wins.
 */
package unnamed;

public final class RangeUtils {
    /** The value held within min..max. */
    public static int coerceIn(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
