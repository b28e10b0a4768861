/*
 * The change values of one climate variable for one month of one scenario and timeframe, one
 * value per selected grid point in selected-point order. When the loader applies an interpolation
 * plan, the four values are the same interpolated number repeated.
 */
package fenravo.models;

import fenravo.Months;

import java.util.Objects;

public class Variable {
    private final Months.Abbreviation month;
    private final String scenario;
    private final String timeframe;
    private final float[] values;

    public Variable(Months.Abbreviation month, String scenario, String timeframe, float[] values) {
        this.month = Objects.requireNonNull(month, "month");
        this.scenario = scenario;
        this.timeframe = timeframe;
        this.values = Objects.requireNonNull(values, "values").clone();
    }

    public Months.Abbreviation getMonth() {
        return month;
    }

    public String getScenario() {
        return scenario;
    }

    public String getTimeframe() {
        return timeframe;
    }

    public float[] getValues() {
        return values.clone();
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
