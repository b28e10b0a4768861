/*
 * Carries a case's identity from beforeCase to afterCase and reportRetry; reported tells whether
 * that case was counted and announced to listeners.
 */
package fenravo.execution;

import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.Objects;

/** Handle returned by {@link GenerationExecutionContext#beforeCase}. */
public record GenerationCaseToken(
        boolean reported,
        int caseNumber,
        ClimateProductId climateProduct,
        ClimateScenario scenario,
        ClimateTimeframe timeframe) {

    public GenerationCaseToken {
        climateProduct = Objects.requireNonNull(climateProduct, "climateProduct");
        scenario = Objects.requireNonNull(scenario, "scenario");
        timeframe = Objects.requireNonNull(timeframe, "timeframe");
    }

    /**
     * Unreported token with case number 0, used when progress is off or the case is not a final
     * output, so afterCase and reportRetry skip events.
     */
    static GenerationCaseToken internal(
            ClimateProductId product,
            ClimateScenario scenario,
            ClimateTimeframe timeframe) {
        return new GenerationCaseToken(false, 0, product, scenario, timeframe);
    }
}
