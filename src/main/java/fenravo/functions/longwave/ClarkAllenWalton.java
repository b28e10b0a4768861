/*
 * Computes downward sky infrared flux from dry-bulb and dew-point temperatures and opaque cloud
 * cover: a clear-sky emissivity from the dew point is scaled by a cubic cloud factor and
 * multiplied by σT⁴ of the dry-bulb.
 */
package fenravo.functions.longwave;

/** Clark & Allen sky emissivity with Walton opaque-cloud correction, as in the EnergyPlus reference. */
public final class ClarkAllenWalton
{
    public static final String REFERENCE_VERSION = "26.1.0";
    private static final double STEFAN_BOLTZMANN = 5.6697e-8;

    private ClarkAllenWalton() {}

    /** @param opaqueTenths opaque sky cover in tenths (0 to 10). */
    public static double calculate(final double drybulbCelsius, final double dewPointCelsius,
                                   final double opaqueTenths)
    {
        if (!Double.isFinite(drybulbCelsius) || !Double.isFinite(dewPointCelsius)
                || !Double.isFinite(opaqueTenths) || opaqueTenths < 0.0 || opaqueTenths > 10.0
                || drybulbCelsius <= -273.15 || dewPointCelsius <= -273.15)
            throw new IllegalArgumentException("Invalid Clark & Allen temperatures or opaque cover");
        final double drybulbK = drybulbCelsius + 273.15;
        // The dew point is capped at the dry-bulb, so a supersaturated input counts as saturated;
        // a 0 °C dew point makes the log term zero and the clear-sky emissivity 0.787.
        final double dewPointK = Math.min(drybulbCelsius, dewPointCelsius) + 273.15;
        final double cloud = opaqueTenths;
        // The cloud factor is 1 at zero cover and 1.154 at ten tenths.
        final double emissivity = (0.787 + 0.764 * Math.log(dewPointK / 273.15))
                * (1 + 0.0224 * cloud - 0.0035 * cloud * cloud + 0.00028 * cloud * cloud * cloud);
        final double flux = emissivity * STEFAN_BOLTZMANN * Math.pow(drybulbK, 4);
        if (!Double.isFinite(flux) || flux < 0.0)
            throw new IllegalArgumentException("Invalid Clark & Allen infrared result: " + flux);
        return flux;
    }
}
