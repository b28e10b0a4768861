/*
 * Carries the Perez sky parameters computed for one interval, or an invalid marker.
 */
package fenravo.functions.solar;

public record PerezSkyContext(boolean valid, double solarAltitudeDegrees,
                              double solarZenithRadians, double precipitableWaterContent,
                              double skyBrightness, double skyClearness,
                              int skyClearnessCategory) {

    /**
     * Category 0 lies outside 1–8, and the coefficient accessors reject it.
     */
    public static PerezSkyContext invalid() {
        return new PerezSkyContext(false, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
    }
}
