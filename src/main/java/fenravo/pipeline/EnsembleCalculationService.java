/*
 * Builds the multi-model ensemble from climate models whose data is already loaded. For every
 * selected scenario and timeframe, each central change variable of the ensemble is the
 * equal-weight arithmetic mean of the members' monthly values, and each standard-deviation twin
 * ("<central>-sd") is the spread of the members' central values around that mean, as a population
 * standard deviation (divisor N). Each month is stored as one Variable holding the value four
 * times, the form an interpolated member value takes. The resulting ClimateModel carries the
 * ensemble interpolation plan, which records how many members were interpolated per model, and
 * only generates.
 */
package fenravo.pipeline;

import fenravo.Months;
import fenravo.epw.EPW;
import fenravo.execution.ExecutorProvider;
import fenravo.io.ClimateModelRepository;
import fenravo.logging.ThreadSafeOutput;
import fenravo.models.ClimateModel;
import fenravo.models.ClimateVariable;
import fenravo.models.Scenario;
import fenravo.models.SpatialInterpolationPlan;
import fenravo.models.Variable;
import fenravo.output.OutputRuntime;
import fenravo.scenario.ClimateGenerationTarget;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Averages loaded climate models into one equal-weight ensemble model. */
public final class EnsembleCalculationService {

    private static final String SD_SUFFIX = "-sd";

    /**
     * Creates the ensemble of the given members. The members must hold data for every selected
     * scenario and timeframe. The thread count, model-data folder and repository are not needed,
     * because the ensemble reads no climate data of its own.
     */
    public ClimateModel create(List<ClimateModel> models, EPW epw, int cpuThreads, String pathOutputFolder,
                               String pathModelDataFolder, boolean preserveModelData, boolean saveEpwComparison,
                               boolean saveErrorsWarnings, boolean saveModelVariables, ExecutorProvider executors,
                               ClimateModelRepository repository, OutputRuntime.State outputState,
                               Set<ClimateScenario> selectedScenarios, Set<ClimateTimeframe> selectedTimeframes) {
        if (models == null || models.isEmpty()) {
            throw new IllegalArgumentException("An ensemble needs at least one loaded climate model");
        }
        Map<ClimateGenerationTarget, Scenario> scenarios = new LinkedHashMap<>();
        for (ClimateScenario scenario : selectedScenarios) {
            for (ClimateTimeframe timeframe : selectedTimeframes) {
                ClimateGenerationTarget target = new ClimateGenerationTarget(scenario, timeframe);
                scenarios.put(target, average(models, target));
            }
        }
        ClimateModel first = models.get(0);
        SpatialInterpolationPlan plan = SpatialInterpolationPlan.ensemble(
                first.getSpatialInterpolationPlan().method(), models.size());
        ThreadSafeOutput.info("Ensemble: equal-weight mean of %d climate models (%s)",
                models.size(), first.getModels_string());
        return new ClimateModel(first.getModels_string(), epw, pathOutputFolder, saveEpwComparison,
                saveErrorsWarnings, saveModelVariables, executors, outputState, plan, scenarios);
    }

    /** The ensemble signal of one target: member means and their spread, month by month. */
    private static Scenario average(List<ClimateModel> models, ClimateGenerationTarget target) {
        int count = models.size();
        Map<ClimateVariable, float[][]> memberValues = new LinkedHashMap<>();
        for (ClimateVariable variable : ClimateVariable.values()) {
            if (variable.standardDeviation()) continue;
            float[][] values = new float[count][];
            for (int member = 0; member < count; member++) {
                values[member] = models.get(member).getScenario(target).getMonthlyValues(variable);
            }
            memberValues.put(variable, values);
        }
        String scenarioTrigger = target.scenario().trigger();
        String timeframeTrigger = target.timeframe().trigger();
        Map<ClimateVariable, Variable[]> variables = new LinkedHashMap<>();
        for (ClimateVariable variable : ClimateVariable.values()) {
            float[][] values = memberValues.get(variable.standardDeviation() ? central(variable) : variable);
            Variable[] months = new Variable[12];
            for (int month = 0; month < 12; month++) {
                double mean = 0;
                for (float[] member : values) mean += member[month];
                mean /= count;
                double value = mean;
                if (variable.standardDeviation()) {
                    double squares = 0;
                    for (float[] member : values) {
                        double deviation = member[month] - mean;
                        squares += deviation * deviation;
                    }
                    value = Math.sqrt(squares / count);
                }
                float v = (float) value;
                months[month] = new Variable(Months.Abbreviation.values()[month], scenarioTrigger,
                        timeframeTrigger, new float[]{v, v, v, v});
            }
            variables.put(variable, months);
        }
        return new Scenario(target, variables);
    }

    /** The central variable of a standard-deviation twin, "tas-sd" giving "tas". */
    private static ClimateVariable central(ClimateVariable standardDeviation) {
        String abbreviation = standardDeviation.abbreviation();
        return ClimateVariable.parse(abbreviation.substring(0, abbreviation.length() - SD_SUFFIX.length()));
    }
}
