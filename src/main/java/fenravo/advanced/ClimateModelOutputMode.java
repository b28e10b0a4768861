/*
 * Chooses between writing one multi-model mean and writing separate per-model EPWs. toString
 * returns the display name, so lists show it directly.
 */
package fenravo.advanced;

/**
 * Defines how one or more selected climate models are materialized.
 */
public enum ClimateModelOutputMode {

    ENSEMBLE_MEAN("Multi-model mean only"),
    INDIVIDUAL_MODELS("Individual model EPWs");

    private final String displayName;

    ClimateModelOutputMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * {@code true} only for a mean of two or more selected models.
     */
    public boolean usesInterModelSpread(int selectedModelCount) {
        // A single model has no inter-model spread. For example, ENSEMBLE_MEAN with 3 models gives
        // true, with 1 model gives false, and INDIVIDUAL_MODELS always gives false.
        return this == ENSEMBLE_MEAN && selectedModelCount > 1;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
