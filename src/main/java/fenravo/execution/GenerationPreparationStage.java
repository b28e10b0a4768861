/*
 * The phases reported while a generation prepares its inputs: SolarQC of the baseline EPW, then
 * loading each climate product and each of its variables.
 */
package fenravo.execution;

public enum GenerationPreparationStage {
    SOLAR_QC,
    CLIMATE_PRODUCT,
    CLIMATE_VARIABLE
}
