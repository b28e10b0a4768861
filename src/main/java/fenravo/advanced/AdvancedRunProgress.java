/*
 * Carries one immutable snapshot of an Advanced run's position at nested levels: the run, then the
 * baseline, then the scenario-period case, then the climate variable. Each level has its own
 * completed and total counters, and there is also a whole-run percent. The compact constructor is
 * the only validation point. Both convenience constructors and withPerformance go through it, so
 * every instance obeys the same count rules. Listeners receive these snapshots, and
 * withPerformance attaches throughput diagnostics afterwards without touching any counter.
 */
package fenravo.advanced;

import fenravo.execution.ClimateProductId;
import fenravo.models.ClimateVariable;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Immutable state emitted by the Advanced execution engine, with nested
 * baseline, case and climate-variable counters.
 *
 * @param stage current operation stage
 * @param percent whole-run percentage from 0 to 100
 * @param completedBaselines baselines that have already completed
 * @param totalBaselines baselines selected for the current run
 * @param baselineNumber 1-based active baseline number, or {@code 0}
 * @param baselineEpw active baseline, or {@code null}
 * @param completedCases completed scenario-period cases in the active baseline
 * @param totalCases planned scenario-period cases in the active baseline
 * @param caseNumber 1-based active scenario-period case number
 * @param climateProduct active climate product, when relevant
 * @param scenario active scenario, when relevant
 * @param timeframe active timeframe, when relevant
 * @param climateVariable active climate variable, when relevant
 * @param completedVariables completed climate variables for the active product
 * @param totalVariables climate-variable target count, or zero when unavailable
 * @param message human-readable diagnostic detail
 * @param performance throughput and ETA diagnostics
 */
public record AdvancedRunProgress(AdvancedRunStage stage,
                                  int percent,
                                  int completedBaselines,
                                  int totalBaselines,
                                  int baselineNumber,
                                  Path baselineEpw,
                                  int completedCases,
                                  int totalCases,
                                  int caseNumber,
                                  ClimateProductId climateProduct,
                                  ClimateScenario scenario,
                                  ClimateTimeframe timeframe,
                                  ClimateVariable climateVariable,
                                  int completedVariables,
                                  int totalVariables,
                                  String message,
                                  AdvancedRunPerformance performance) {

    /**
     * Constructor that uses unavailable performance diagnostics.
     */
    public AdvancedRunProgress(AdvancedRunStage stage,
                               int percent,
                               int completedBaselines,
                               int totalBaselines,
                               int baselineNumber,
                               Path baselineEpw,
                               int completedCases,
                               int totalCases,
                               int caseNumber,
                               ClimateProductId climateProduct,
                               ClimateScenario scenario,
                               ClimateTimeframe timeframe,
                               ClimateVariable climateVariable,
                               int completedVariables,
                               int totalVariables,
                               String message) {
        // Fills in unavailable performance diagnostics, so callers that track no throughput still
        // end up with a non-null performance value.
        this(stage,
             percent,
             completedBaselines,
             totalBaselines,
             baselineNumber,
             baselineEpw,
             completedCases,
             totalCases,
             caseNumber,
             climateProduct,
             scenario,
             timeframe,
             climateVariable,
             completedVariables,
             totalVariables,
             message,
             AdvancedRunPerformance.unavailable());
    }

    /**
     * Convenience constructor for baseline-level status messages.
     */
    public AdvancedRunProgress(AdvancedRunStage stage,
                               int percent,
                               int completedBaselines,
                               int totalBaselines,
                               int baselineNumber,
                               Path baselineEpw,
                               String message) {
        // Zero case and variable counts pass every check because zero totals disable the upper
        // bounds. Because climateVariable is null, the rule requiring a product and a variable
        // total does not apply.
        this(stage, percent, completedBaselines, totalBaselines, baselineNumber,
                baselineEpw, 0, 0, 0, null, null, null, null, 0, 0, message,
                AdvancedRunPerformance.unavailable());
    }

    /**
     * Returns a copy enriched with performance diagnostics.
     */
    public AdvancedRunProgress withPerformance(AdvancedRunPerformance performanceSnapshot) {
        // Copies every field unchanged except performance, and the copy is validated again. A null
        // snapshot is stored as unavailable, not as null.
        return new AdvancedRunProgress(stage, percent, completedBaselines, totalBaselines,
                baselineNumber, baselineEpw, completedCases, totalCases, caseNumber,
                climateProduct, scenario, timeframe, climateVariable, completedVariables,
                totalVariables, message, performanceSnapshot);
    }

    /**
     * Rejects inconsistent counters with IllegalArgumentException and then normalizes the optional
     * path, message and performance values.
     */
    public AdvancedRunProgress {
        stage = Objects.requireNonNull(stage, "stage");
        // Percent is checked only against 0 to 100 and is not cross-checked against any of the
        // nested counters.
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException(
                    "Progress percentage must range from 0 to 100");
        }
        if (completedBaselines < 0 || totalBaselines < 0
                || completedBaselines > totalBaselines) {
            throw new IllegalArgumentException(
                    "Invalid completed and total baseline counts");
        }
        // Zero means no active baseline. Otherwise the 1-based number may equal the total, so
        // baseline 3 of 3 passes but 4 of 3 throws. With totalBaselines 0, only 0 is accepted.
        if (baselineNumber < 0 || baselineNumber > totalBaselines) {
            throw new IllegalArgumentException("Invalid baseline number");
        }
        if (completedCases < 0 || totalCases < 0 || completedCases > totalCases) {
            throw new IllegalArgumentException(
                    "Invalid completed and total case counts");
        }
        // caseNumber is bounded above only when totalCases is positive, so a case number is
        // accepted before the case plan is known. For example, case 5 with totalCases 0 passes.
        if (caseNumber < 0 || (totalCases > 0 && caseNumber > totalCases)) {
            throw new IllegalArgumentException("Invalid case number");
        }
        // When totalVariables is zero because the target is unavailable, completedVariables must
        // also be zero.
        if (completedVariables < 0 || totalVariables < 0
                || completedVariables > totalVariables) {
            throw new IllegalArgumentException("Invalid climate-variable counts");
        }
        // A named variable needs a product to belong to and a known total of at least one.
        // Scenario and timeframe are not required here.
        if (climateVariable != null && (climateProduct == null || totalVariables < 1)) {
            throw new IllegalArgumentException(
                    "Variable-level progress requires a product and total variable count");
        }
        // Stores the path with redundant name elements such as "." removed.
        baselineEpw = baselineEpw == null ? null : baselineEpw.normalize();
        // Null becomes the empty string, so listeners can display message without a null check.
        message = message == null ? "" : message;
        // Guarantees that performance is non-null whichever constructor was used.
        performance = performance == null
                ? AdvancedRunPerformance.unavailable() : performance;
    }
}
