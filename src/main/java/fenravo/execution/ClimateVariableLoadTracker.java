/*
 * Turns per-variable load callbacks for one climate model into overall preparation percentages and
 * forwards them to the shared execution context. One tracker serves one model out of a numbered
 * sequence. Each call to variableLoaded bumps an atomic counter, so callbacks may come from
 * several threads, and the count is mapped into that model's slice of the 0 to 100 range.
 */
package fenravo.execution;

import fenravo.ModelType;
import fenravo.climate.ClimateModelId;
import fenravo.models.ClimateVariable;
import fenravo.scenario.ClimateGenerationTarget;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Converts climate-variable completion callbacks for one model into
 * product-wide preparation progress.
 */
public final class ClimateVariableLoadTracker {

    /**
     * Variable loading fills a model's local scale from 40 to 100; this tracker never produces
     * values below 40.
     */
    private static final int MODEL_VARIABLE_START_PERCENT = 40;
    private static final int MODEL_VARIABLE_SHARE_PERCENT = 60;

    private final GenerationExecutionContext context;
    private final ClimateProductId product;
    private final int modelNumber;
    private final int totalModels;
    private final int totalVariables;
    private final AtomicInteger completedVariables = new AtomicInteger();

    public ClimateVariableLoadTracker(
            GenerationExecutionContext context,
            ClimateModelId product,
            int modelNumber,
            int totalModels,
            int totalVariables) {
        this.context = Objects.requireNonNull(context, "context");
        this.product = ClimateProductId.of(product);
        // Model numbers are 1-based and must lie within totalModels; totalVariables must be at
        // least one so the division below never divides by zero.
        if (modelNumber < 1 || totalModels < 1 || modelNumber > totalModels) {
            throw new IllegalArgumentException("Invalid climate-model loading counts");
        }
        if (totalVariables < 1) {
            throw new IllegalArgumentException("Total variables must be positive");
        }
        this.modelNumber = modelNumber;
        this.totalModels = totalModels;
        this.totalVariables = totalVariables;
    }

    /** Preset-model variant. */
    @Deprecated
    public ClimateVariableLoadTracker(
            GenerationExecutionContext context,
            ModelType product,
            int modelNumber,
            int totalModels,
            int totalVariables) {
        this(context, ClimateModelId.of(product), modelNumber, totalModels, totalVariables);
    }

    public void variableLoaded(ClimateGenerationTarget target, ClimateVariable variable) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(variable, "variable");
        int completed = completedVariables.incrementAndGet();
        // Each call counts one variable, so more calls than totalVariables means the plan was
        // exceeded, and the event is refused rather than reported above 100.
        if (completed > totalVariables) {
            throw new IllegalStateException("Loaded more climate variables than planned");
        }
        int localPercent = MODEL_VARIABLE_START_PERCENT +
                (completed * MODEL_VARIABLE_SHARE_PERCENT / totalVariables);
        // Worked example: for model 2 of 3 with 5 variables, after the first variable localPercent
        // is 40 + 60/5 = 52 and globalPercent is (100 + 52)/3 = 50; after the fifth it is (100 +
        // 100)/3 = 66, and the last model's final variable gives exactly 100. Integer division
        // truncates at each step.
        int globalPercent = ((modelNumber - 1) * 100 + localPercent) / totalModels;
        String message = "Loaded " + variable.abbreviation() + " for " + product.displayName() +
                " — " + target.scenario().trigger() + ", " + target.timeframe().trigger() +
                " (" + completed + " of " + totalVariables + " variables)";
        context.reportPreparation(GenerationPreparationProgress.climateVariable(
                globalPercent, modelNumber, totalModels, product, target, variable,
                completed, totalVariables, message));
    }

    /** Number of variables loaded so far. */
    public int completedVariables() {
        return completedVariables.get();
    }
}
