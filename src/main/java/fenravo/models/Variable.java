/*
 * The change values of one climate variable for one month of one scenario and timeframe, one
 * value per selected grid point in selected-point order. When the loader applies an interpolation
 * plan, the four values are the same interpolated number repeated. The month, scenario and
 * timeframe name the slot the loader fills; only the values are kept, since the Scenario that
 * holds the twelve months already knows its target.
 */
package fenravo.models;

import fenravo.Months;

import java.util.Objects;

public class Variable {
    private final float[] values;

    public Variable(Months.Abbreviation month, String scenario, String timeframe, float[] values) {
        this.values = Objects.requireNonNull(values, "values").clone();
    }

    /**
     * The unweighted mean of the point values; for interpolated values it is the interpolated
     * number itself.
     */
    public float getMeanValue() {
        double sum = 0;
        for (float value : values) sum += value;
        return values.length == 0 ? Float.NaN : (float) (sum / values.length);
    }
}
