/*
 * Enumerates which temperature-change signal a spread multiplier scales, each with a short label
 * and a longer user-facing explanation. The three options are the spread among the selected
 * models' central changes, each model's own propagated monthly variability, or the variability of
 * a lone selected model. The enum only holds text and does not choose a basis itself.
 */
package fenravo.advanced;

/**
 * Identifies which temperature-spread signal a Spread control modifies.
 */
public enum TemperatureSpreadBasis {
    INTER_MODEL_DISPERSION(
            "Inter-model spread",
            "The multiplier is applied only to the monthly spread among the "
                    + "selected models' central projected temperature changes."),
    WITHIN_MODEL_PERIOD_VARIABILITY(
            "Within-model climate-change variability",
            "Each individual model uses the propagated monthly variability of "
                    + "its future-minus-baseline temperature change."),
    SINGLE_MODEL_PERIOD_VARIABILITY(
            "Single-model climate-change variability",
            "Only one model is selected, so the propagated variability of "
                    + "that model's monthly climate-change signal is used.");

    private final String displayName;
    private final String explanation;

    TemperatureSpreadBasis(String displayName, String explanation) {
        this.displayName = displayName;
        this.explanation = explanation;
    }

    /** @return concise user-facing label */
    public String displayName() {
        return displayName;
    }

    /** @return longer explanation of the spread basis */
    public String explanation() {
        return explanation;
    }
}
