/*
 * Per-variable coefficients, in model-spread standard deviations, that turn an uncertainty variant
 * into shifts of the climate signal: the service multiplies each by the configured sigma
 * multiplier and by the month's spread. The signs follow the variants' descriptions, e.g. the
 * warm-dry case raises temperatures and solar and lowers precipitation, cloud, snow and humidity.
 */
package fenravo.uncertainty;

record ScenarioVariantRecipe(double tas, double tasMax, double tasMin, double precipitation,
                             double shortwave, double cloud, double snow, double humidity,
                             double pressure, double wind) {

    static ScenarioVariantRecipe forVariant(UncertaintyVariant variant) {
        return switch (variant) {
            case CENTRAL -> new ScenarioVariantRecipe(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            case PLUS_ONE_SIGMA -> new ScenarioVariantRecipe(1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
            case MINUS_ONE_SIGMA -> new ScenarioVariantRecipe(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
            case WARM_DRY -> new ScenarioVariantRecipe(1, 1, 1, -1, 1, -1, -1, -1, 0, 0);
            case WARM_HUMID -> new ScenarioVariantRecipe(1, 1, 1, 1, -1, 1, -1, 1, 0, 0);
            case HIGH_SOLAR -> new ScenarioVariantRecipe(0, 0, 0, -1, 1, -1, -1, -1, 0, 0);
            case LOW_SOLAR -> new ScenarioVariantRecipe(0, 0, 0, 1, -1, 1, 1, 1, 0, 0);
        };
    }
}
