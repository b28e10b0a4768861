/*
 * Immutable progress event for the preparation phase of a generation run: SolarQC of the baseline,
 * then loading each climate product and each of its variables. It carries the stage, an overall
 * percentage (0 to 100), the 1-based product step out of the total, the product, and for variable
 * loading the target, the variable and how many variables of the product are loaded. The SolarQC
 * constructor takes a product label (the EPW file name) and fills the rest with neutral values.
 * The canonical constructor validates the counts and turns a null message into empty text.
 */
package fenravo.execution;

import fenravo.models.ClimateVariable;
import fenravo.scenario.ClimateGenerationTarget;

import java.util.Objects;

public record GenerationPreparationProgress(GenerationPreparationStage stage, int percent, int productNumber,
        int totalProducts, ClimateProductId climateProduct, ClimateGenerationTarget target,
        ClimateVariable climateVariable, int completedVariables, int totalVariables, String message) {

    /** Event without a variable, for SolarQC and other whole-step progress. */
    public GenerationPreparationProgress(
            GenerationPreparationStage stage,
            int percent,
            int step,
            int totalSteps,
            String productLabel,
            String message) {
        this(stage, percent, step, totalSteps, ClimateProductId.parse(productLabel), null, null, 0, 0, message);
    }

    public GenerationPreparationProgress {
        stage = Objects.requireNonNull(stage, "stage");
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException("Preparation percent must be between 0 and 100");
        }
        if (productNumber < 1 || totalProducts < 1 || productNumber > totalProducts) {
            throw new IllegalArgumentException("Invalid preparation step and total");
        }
        climateProduct = Objects.requireNonNull(climateProduct, "climateProduct");
        // Zero of zero means the event concerns no variable.
        if (completedVariables < 0 || totalVariables < 0 || completedVariables > totalVariables) {
            throw new IllegalArgumentException("Invalid climate variable counts");
        }
        message = message == null ? "" : message;
    }

    /** Whole-product progress while a climate model is prepared and loaded. */
    public static GenerationPreparationProgress climateProduct(
            int percent,
            int modelNumber,
            int modelCount,
            ClimateProductId product,
            String message) {
        return new GenerationPreparationProgress(GenerationPreparationStage.CLIMATE_PRODUCT, percent,
                modelNumber, modelCount, product, null, null, 0, 0, message);
    }

    /** Progress after one variable of one target has been loaded for a climate model. */
    public static GenerationPreparationProgress climateVariable(
            int percent,
            int modelNumber,
            int totalModels,
            ClimateProductId product,
            ClimateGenerationTarget target,
            ClimateVariable variable,
            int completedVariables,
            int totalVariables,
            String message) {
        return new GenerationPreparationProgress(GenerationPreparationStage.CLIMATE_VARIABLE, percent,
                modelNumber, totalModels, product, Objects.requireNonNull(target, "target"),
                Objects.requireNonNull(variable, "variable"), completedVariables, totalVariables, message);
    }
}
