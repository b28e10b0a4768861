/*
 * Stores independent winter and summer temperature spread multipliers and expands them into twelve
 * monthly values. The constructor rejects NaN and infinite values.
 */
package fenravo.advanced;

/**
 * Independent winter and summer temperature spread multipliers.
 */
public record SeasonalTemperatureAdjustment(
        double winterSigma,
        double summerSigma) {

    public SeasonalTemperatureAdjustment {
        if (!Double.isFinite(winterSigma) || !Double.isFinite(summerSigma)) {
            throw new IllegalArgumentException(
                    "Temperature spread multipliers must be finite");
        }
    }

    public boolean active() {
        // The 1e-9 tolerance treats tiny floating-point residues as zero, so the adjustment is
        // inactive only when both multipliers are effectively zero.
        return Math.abs(winterSigma) > 1.0e-9
                || Math.abs(summerSigma) > 1.0e-9;
    }

    /**
     * Interpolates linearly by month between the winter and summer
     * multipliers, with the seasons mirrored for southern latitudes.
     */
    public double[] monthlyMultipliers(double latitudeDegrees) {
        // Builds seven equal steps from the winter value at index 0 to the summer value at index
        // 6. For example, winter 0 and summer 1.2 give a step of 0.2, so index 3 adds 0.6.
        double step = (summerSigma - winterSigma) / 6.0;
        double[] monthIncrement = {
            0.0, step, 2.0 * step, 3.0 * step, 4.0 * step, 5.0 * step,
            6.0 * step
        };
        // Entry i chooses the step used for result[i]. The northern table reaches the winter value
        // at position 1 and the summer value at position 7. The southern table is the same pattern
        // shifted six places, which swaps those extremes.
        int[] northernSeasonIncrement = {1, 0, 1, 2, 3, 4, 5, 6,
            5, 4, 3, 2};
        int[] southernSeasonIncrement = {5, 6, 5, 4, 3, 2, 1, 0,
            1, 2, 3, 4};
        // A latitude of exactly 0 uses the northern table.
        int[] increments = latitudeDegrees >= 0.0
                ? northernSeasonIncrement : southernSeasonIncrement;
        double[] result = new double[12];
        for (int index = 0; index < result.length; index++) {
            result[index] = winterSigma + monthIncrement[increments[index]];
        }
        return result;
    }
}
