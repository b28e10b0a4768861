/*
 * Computes global, direct and diffuse illuminance and zenith luminance with Perez coefficients,
 * and writes the selected fields back into EPW records. The bulk apply walks the time axis and
 * turns each interval's Wh/m2 energy into mean W/m2. It then builds the solar geometry and dew
 * point, calls calculate, and lets assign turn the result state into per-field states stored
 * beside each value. calculate rejects missing or negative inputs, treats all-zero radiation as a
 * valid zero, and evaluates each output only when the irradiance driving it is positive.
 */
package fenravo.solarqc.illuminance;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.functions.solar.Perez1990Coefficients;
import fenravo.functions.solar.PerezInputSupport;
import fenravo.functions.solar.PerezSkyCalculator;
import fenravo.functions.solar.PerezSkyContext;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarIntervalGeometry;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarPhotometrySnapshot;

import java.util.EnumSet;

/**
 * Perez (1990) luminous-efficacy and zenith-luminance model.
 */
public final class Perez1990IlluminanceModel implements IlluminanceAlgorithm {

    /**
     * Default selection used when every output is to be written.
     */
    private static final EnumSet<PerezOutputField> ALL_FIELDS =
            EnumSet.allOf(PerezOutputField.class);

    @Override
    public IlluminanceModel model() {
        return IlluminanceModel.PEREZ_1990;
    }

    @Override
    public void apply(EPW epw, SolarPhotometrySnapshot source) {
        // The snapshot is not used here; every record and all four fields are processed.
        apply(epw, null, ALL_FIELDS);
    }

    /**
     * Computes selected illuminance fields for all EPW records or one calendar month.
     */
    public void apply(EPW epw, Integer monthFilter, EnumSet<PerezOutputField> fields) {
        // A null EPW or a null or empty field set leaves every record unchanged.
        if (epw == null || fields == null || fields.isEmpty()) {
            return;
        }
        double latitude = epw.getEpw_location().latitudeDegrees();
        double longitude = epw.getEpw_location().longitudeDegrees();
        double timeZone = epw.getEpw_location().fixedUtcOffsetHours();
        // Dew point per record, used as the atmospheric moisture input.
        double[] resolvedDewPoints = PerezInputSupport.resolvedDewPoints(epw);
        // Dew points are indexed by recordIndex, so that array must line up with the record list.
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            // The month is taken from the interval start in local standard time, so an interval
            // crossing into a new month counts under its starting month.
            if (monthFilter != null && interval.startLST().getMonthValue() != monthFilter) {
                continue;
            }
            int index = interval.recordIndex();
            EPW_Data_Fields record = epw.getEpw_data_fields().get(index);
            double hours = interval.durationHours();
            // For example, 300 Wh/m2 over 0.5 h gives 600 W/m2. A non-positive duration gives NaN,
            // which calculate reports as MISSING_RADIATION.
            double ghi = averageIrradiance(record.getN13_global_horizontal_radiation(), hours);
            double dni = averageIrradiance(record.getN14_direct_normal_radiation(), hours);
            double dhi = averageIrradiance(record.getN15_diffuse_horizontal_radiation(), hours);
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(
                    interval, latitude, longitude, timeZone);
            IlluminanceResult result = calculate(new IlluminanceInput(
                    ghi, dni, dhi, resolvedDewPoints[index], geometry));
            assign(record, result, fields);
        }
    }

    public IlluminanceResult calculate(IlluminanceInput input) {
        if (input == null || input.geometry() == null) {
            return IlluminanceResult.unavailable("MISSING_GEOMETRY");
        }
        if (!Double.isFinite(input.ghiWm2()) || !Double.isFinite(input.dniWm2())
                || !Double.isFinite(input.dhiWm2())) {
            return IlluminanceResult.unavailable("MISSING_RADIATION");
        }
        if (input.ghiWm2() < 0.0 || input.dniWm2() < 0.0 || input.dhiWm2() < 0.0) {
            return IlluminanceResult.unavailable("INVALID_RADIATION");
        }
        // The all-zero check runs before the sunlit check. Zeros in the dark are VALID_NIGHT and
        // zeros in daylight are VALID_ZERO, while nonzero radiation at night is rejected below.
        if (input.ghiWm2() == 0.0 && input.dniWm2() == 0.0 && input.dhiWm2() == 0.0) {
            return new IlluminanceResult(0.0, 0.0, 0.0, 0.0,
                    input.geometry().isSunlit() ? "VALID_ZERO" : "VALID_NIGHT");
        }
        if (!input.geometry().isSunlit()) {
            return IlluminanceResult.unavailable("RADIATION_AT_NIGHT");
        }
        // Dew point is needed only from here on, so a missing value does not affect the zero and
        // night cases.
        if (!Double.isFinite(input.dewPointCelsius())) {
            return IlluminanceResult.unavailable("MISSING_ATMOSPHERIC_INPUT");
        }
        PerezSkyContext context = PerezSkyCalculator.calculate(
                input.geometry(), input.dewPointCelsius(), input.dniWm2(), input.dhiWm2());
        if (!context.valid()) {
            return IlluminanceResult.unavailable("MODEL_DOMAIN_FAILURE");
        }
        int category = context.skyClearnessCategory();
        double global = 0.0;
        // Each output is left at exactly zero when its driving irradiance is zero. For example,
        // DNI 0 with DHI 120 gives direct 0, while diffuse and zenith are still evaluated.
        if (input.ghiWm2() > 0.0) {
            float[] c = Perez1990Coefficients.global(category);
            global = input.ghiWm2() * (c[0]
                    + c[1] * context.precipitableWaterContent()
                    + c[2] * Math.cos(context.solarZenithRadians())
                    + c[3] * Math.log(context.skyBrightness()));
        }
        double direct = 0.0;
        if (input.dniWm2() > 0.0) {
            float[] c = Perez1990Coefficients.direct(category);
            direct = input.dniWm2() * (c[0]
                    + c[1] * context.precipitableWaterContent()
                    + c[2] * Math.exp(5.73 * context.solarZenithRadians() - 5.0)
                    + c[3] * context.skyBrightness());
        }
        double diffuse = 0.0;
        if (input.dhiWm2() > 0.0) {
            float[] c = Perez1990Coefficients.diffuse(category);
            diffuse = input.dhiWm2() * (c[0]
                    + c[1] * context.precipitableWaterContent()
                    + c[2] * Math.cos(context.solarZenithRadians())
                    + c[3] * Math.log(context.skyBrightness()));
        }
        double zenith = 0.0;
        // Zenith luminance is predicted from diffuse horizontal irradiance.
        if (input.dhiWm2() > 0.0) {
            float[] c = Perez1990Coefficients.zenith(category);
            zenith = input.dhiWm2() * (c[0]
                    + c[1] * Math.cos(context.solarZenithRadians())
                    + c[2] * Math.exp(-3.0 * context.solarZenithRadians())
                    + c[3] * context.skyBrightness());
        }
        // A negative or non-finite prediction, such as the log of a non-positive sky brightness,
        // becomes NaN here. The constructor then marks the whole result
        // PARTIAL_MODEL_DOMAIN_FAILURE, and the other fields keep their values.
        return new IlluminanceResult(nonnegativeFinite(global), nonnegativeFinite(direct),
                nonnegativeFinite(diffuse), nonnegativeFinite(zenith));
    }

    private static void assign(EPW_Data_Fields record, IlluminanceResult result,
                               EnumSet<PerezOutputField> fields) {
        if (fields.contains(PerezOutputField.GLOBAL_HORIZONTAL)) {
            // The state slot numbers 16–19 pair with the N16–N19 setters used next. The float cast
            // keeps NaN as NaN.
            record.setPhotometryCalculationState(16,
                    fieldState(result, result.globalHorizontalIlluminanceLux()));
            record.setN16_global_horizontal_illuminance(
                    (float) result.globalHorizontalIlluminanceLux());
        }
        if (fields.contains(PerezOutputField.DIRECT_NORMAL)) {
            record.setPhotometryCalculationState(17,
                    fieldState(result, result.directNormalIlluminanceLux()));
            record.setN17_direct_normal_illuminance(
                    (float) result.directNormalIlluminanceLux());
        }
        if (fields.contains(PerezOutputField.DIFFUSE_HORIZONTAL)) {
            record.setPhotometryCalculationState(18,
                    fieldState(result, result.diffuseHorizontalIlluminanceLux()));
            record.setN18_diffuse_horizontal_illuminance(
                    (float) result.diffuseHorizontalIlluminanceLux());
        }
        if (fields.contains(PerezOutputField.ZENITH_LUMINANCE)) {
            record.setPhotometryCalculationState(19,
                    fieldState(result, result.zenithLuminanceCdM2()));
            record.setN19_zenith_luminance((float) result.zenithLuminanceCdM2());
        }
    }

    private static String fieldState(IlluminanceResult result, double value) {
        // States for results that were never computed, such as VALID_NIGHT or MISSING_RADIATION,
        // are copied to every field. Computed results are judged field by field, by finiteness.
        if (!"VALID".equals(result.calculationState())
                && !"PARTIAL_MODEL_DOMAIN_FAILURE".equals(result.calculationState())) {
            return result.calculationState();
        }
        return Double.isFinite(value) ? "VALID" : "MODEL_DOMAIN_FAILURE";
    }

    private static double averageIrradiance(Number energyWhM2, double hours) {
        double energy = finite(energyWhM2);
        // A null or non-finite energy passes through finite() as NaN, so the average is NaN as
        // well.
        return hours > 0.0 ? energy / hours : Double.NaN;
    }

    private static double finite(Number value) {
        // Null and infinite inputs both collapse to NaN, so callers only have to test for one
        // marker.
        double result = value == null ? Double.NaN : value.doubleValue();
        return Double.isFinite(result) ? result : Double.NaN;
    }

    private static double nonnegativeFinite(double value) {
        // Negative predictions are treated as failures, not clipped to zero.
        return Double.isFinite(value) && value >= 0.0 ? value : Double.NaN;
    }
}
