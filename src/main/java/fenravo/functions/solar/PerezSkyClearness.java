/*
 * Bins a continuous sky clearness value into the eight Perez categories.
 */
package fenravo.functions.solar;

public final class PerezSkyClearness {

    private static final float[] THRESHOLDS = {1.065f, 1.230f, 1.500f, 1.950f,
            2.800f, 4.500f, 6.200f};

    private PerezSkyClearness() {
    }

    /**
     * Maps a sky clearness value to its discrete category 1-8 by binary search over the bin thresholds.
     */
    public static int category(final float skyClearness) {
        if (skyClearness < THRESHOLDS[0]) {
            return 1;
        }
        int left = 0;
        int right = THRESHOLDS.length;
        // Finds the first threshold above the value, so each bin is [lower, upper); e.g. 1.5 stops
        // at index 3 and returns category 4.
        while (left < right) {
            final int middle = (left + right) / 2;
            if (skyClearness < THRESHOLDS[middle]) {
                right = middle;
            } else {
                left = middle + 1;
            }
        }
        return left + 1;
    }
}
