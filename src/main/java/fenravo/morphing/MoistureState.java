/*
 * Psychrometric state shared by moisture coupling, infrared eligibility and serialized moisture
 * checks. Saturation vapour pressure follows the Magnus form with the Sonntag (1990) constants, over
 * water at and above 0 °C and over ice below it, so the derived dew point is a frost point below
 * freezing. reconcile turns a specific humidity, a dry bulb and a station pressure into relative
 * humidity and dew/frost point, limiting supersaturated and negative humidity and reporting a dew
 * point below -70 °C as missing.
 */
package fenravo.morphing;

/** Specific-humidity based moisture state with saturation and representability limits. */
public final class MoistureState {
    private static final double E0 = 611.2;
    private static final double WATER_A = 17.62;
    private static final double WATER_B = 243.12;
    private static final double ICE_A = 22.46;
    private static final double ICE_B = 272.62;
    /** Ratio of the molar masses of water vapour and dry air. */
    private static final double EPSILON = 0.622;
    private static final double LOWEST_DEW_POINT = -70.0;

    private MoistureState() {}

    /**
     * dewPoint is NaN when the state has no representable dew point (no vapour, or a frost point
     * below -70 °C); relativeHumidity is in percent and never above 100.
     */
    public record Result(double specificHumidity, double relativeHumidity, double dewPoint,
                         boolean saturationLimited, boolean negativeLimited,
                         boolean dewUnrepresentable) {}

    /** Saturation vapour pressure in Pa; 0 °C gives 611.2 Pa from both branches. */
    public static double saturationPressure(double tC) {
        return tC >= 0.0 ? E0 * Math.exp(WATER_A * tC / (WATER_B + tC))
                : E0 * Math.exp(ICE_A * tC / (ICE_B + tC));
    }

    /** Specific humidity in kg/kg of air holding the given vapour pressure at the given pressure. */
    public static double specificHumidity(double vapourPa, double pressurePa) {
        return EPSILON * vapourPa / (pressurePa - (1.0 - EPSILON) * vapourPa);
    }

    /** Inverse of specificHumidity at the same pressure. */
    static double vapourPressure(double specificHumidity, double pressurePa) {
        return specificHumidity * pressurePa / (EPSILON + (1.0 - EPSILON) * specificHumidity);
    }

    /** Inverse of saturationPressure: the temperature at which the vapour pressure saturates. */
    static double dewPoint(double vapourPa) {
        double ln = Math.log(vapourPa / E0);
        return vapourPa >= E0 ? WATER_B * ln / (WATER_A - ln) : ICE_B * ln / (ICE_A - ln);
    }

    /**
     * A negative q is raised to 0, and vapour above saturation at the dry bulb is lowered to
     * saturation, which also lowers q. The dew point never exceeds the dry bulb.
     */
    public static Result reconcile(double dryBulbC, double pressurePa, double q) {
        boolean negative = q < 0.0;
        double humidity = negative ? 0.0 : q;
        double vapour = vapourPressure(humidity, pressurePa);
        double saturation = saturationPressure(dryBulbC);
        boolean saturated = vapour > saturation;
        if (saturated) {
            vapour = saturation;
            humidity = specificHumidity(vapour, pressurePa);
        }
        double relative = Math.min(100.0, 100.0 * vapour / saturation);
        double dew = vapour > 0.0 ? Math.min(dewPoint(vapour), dryBulbC) : Double.NaN;
        boolean unrepresentable = !(dew >= LOWEST_DEW_POINT);
        return new Result(humidity, relative, unrepresentable ? Double.NaN : dew,
                saturated, negative, unrepresentable);
    }
}
