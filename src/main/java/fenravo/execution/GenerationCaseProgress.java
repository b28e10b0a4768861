/*
 * Immutable progress event for one final-output case, carrying its stage, 1-based case number, how
 * many cases have completed out of the total, the product, scenario and timeframe, and retry
 * attempt counts with a message. Convenience constructors accept a product as a ClimateProductId,
 * String or ModelType and default to attempt 1 of 1 with an empty message. All paths end in the
 * canonical constructor, which validates the counts.
 */
package fenravo.execution;

import fenravo.ModelType;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.Objects;

public record GenerationCaseProgress(GenerationCaseStage stage, int caseNumber, int completedCases, int totalCases,
        ClimateProductId climateProduct, ClimateScenario scenario, ClimateTimeframe timeframe,
        int attemptNumber, int maxAttempts, String message) {

    /** Single-attempt case event without a message. */
    public GenerationCaseProgress(
            GenerationCaseStage stage,
            int caseNumber,
            int completedCases,
            int totalCases,
            ClimateProductId climateProduct,
            ClimateScenario scenario,
            ClimateTimeframe timeframe) {
        this(stage, caseNumber, completedCases, totalCases, climateProduct, scenario, timeframe, 1, 1, "");
    }

    public GenerationCaseProgress(
            GenerationCaseStage stage,
            int caseNumber,
            int completedCases,
            int totalCases,
            String climateProduct,
            ClimateScenario scenario,
            ClimateTimeframe timeframe) {
        this(stage, caseNumber, completedCases, totalCases,
                ClimateProductId.parse(climateProduct), scenario, timeframe);
    }

    /** Preset-model variant. */
    public GenerationCaseProgress(
            GenerationCaseStage stage,
            int caseNumber,
            int completedCases,
            int totalCases,
            ModelType climateProduct,
            ClimateScenario scenario,
            ClimateTimeframe timeframe) {
        this(stage, caseNumber, completedCases, totalCases,
                ClimateProductId.of(climateProduct), scenario, timeframe);
    }

    public GenerationCaseProgress {
        stage = Objects.requireNonNull(stage, "stage");
        // Valid ranges are 1 <= caseNumber <= totalCases and 0 <= completedCases <= totalCases;
        // the two are checked independently, so case 3 of 5 may report any completed count from 0
        // to 5.
        if (caseNumber < 1 || totalCases < 1 || caseNumber > totalCases) {
            throw new IllegalArgumentException("Invalid case number and total");
        }
        if (completedCases < 0 || completedCases > totalCases) {
            throw new IllegalArgumentException("Invalid completed case count");
        }
        climateProduct = Objects.requireNonNull(climateProduct, "climateProduct");
        scenario = Objects.requireNonNull(scenario, "scenario");
        timeframe = Objects.requireNonNull(timeframe, "timeframe");
        // attemptNumber runs from 1 up to maxAttempts, so a RETRYING event for attempt 3 needs
        // maxAttempts of at least 3.
        if (attemptNumber < 1 || maxAttempts < 1 || attemptNumber > maxAttempts) {
            throw new IllegalArgumentException("Invalid retry attempt counts");
        }
        // A null message is stored as empty text so listeners never see null.
        message = message == null ? "" : message;
    }
}
