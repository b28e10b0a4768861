/*
 * The monthly climate signal of one model for one scenario and timeframe at the site: for every
 * ClimateVariable, twelve Variable objects (January to December) holding the selected grid-point
 * values. ClimateModel builds one per generation target after loading the variable files, and the
 * ensemble builds one from the member models; InterpolatedVariablesScenario reduces it to one
 * value per month.
 */
package fenravo.models;

import fenravo.scenario.ClimateGenerationTarget;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Scenario {
    private final ClimateGenerationTarget target;
    private final Map<ClimateVariable, Variable[]> variables;

    public Scenario(ClimateGenerationTarget target, Map<ClimateVariable, Variable[]> variables) {
        this.target = Objects.requireNonNull(target, "target");
        LinkedHashMap<ClimateVariable, Variable[]> copy = new LinkedHashMap<>();
        for (Map.Entry<ClimateVariable, Variable[]> entry : variables.entrySet()) {
            Variable[] months = entry.getValue();
            if (months == null || months.length != 12) {
                throw new IllegalArgumentException("Scenario variable " + entry.getKey().abbreviation()
                        + " must hold twelve months");
            }
            copy.put(entry.getKey(), months.clone());
        }
        this.variables = copy;
    }

    /** The scenario trigger, e.g. "ssp245". */
    public String getScenario() {
        return target.scenario().trigger();
    }

    /** The timeframe trigger, e.g. "2050". */
    public String getTimeframe() {
        return target.timeframe().trigger();
    }

    /**
     * One value per month: the interpolated value when a plan was applied, otherwise the
     * unweighted mean of the selected points.
     */
    public float[] getMonthlyValues(ClimateVariable variable) {
        Variable[] months = variables.get(variable);
        if (months == null) {
            throw new IllegalStateException("No " + variable.abbreviation() + " values loaded for "
                    + getScenario() + " " + getTimeframe());
        }
        float[] values = new float[12];
        for (int month = 0; month < 12; month++) {
            values[month] = months[month].getMeanValue();
        }
        return values;
    }
}
