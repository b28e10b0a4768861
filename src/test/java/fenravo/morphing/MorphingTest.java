/*
 * Checks the morphing stage against a synthetic full-year baseline EPW that is written once into a
 * temporary directory and shared by every test. Each test reads fresh base and target copies,
 * builds a climate signal that has the same value in every month unless a test overrides it, runs
 * one morphing algorithm, processor or the whole pipeline on the target, and compares target rows
 * with base rows. The comparisons use the mean, sum and daily-range helpers over the record
 * indices of a month. Monthly signal arrays are indexed from zero, so index 6 is July.
 */
package fenravo.morphing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.SerializedWeatherValidator;
import fenravo.functions.N22_Total_Sky_Cover;
import fenravo.functions.N23_Opaque_Sky_Cover;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.ground.ResolvedGroundConfiguration;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.models.InterpolatedVariablesScenario;
import fenravo.solarqc.SolarPhotometrySnapshot;
import fenravo.testsupport.TestEpw;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Month;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MorphingTest {
    @TempDir
    static Path dir;
    static Path baseline;

    @BeforeAll
    static void writeBaseline() throws Exception {
        // A full year of 8760 hourly records at latitude 38.7, longitude -9.1 and UTC offset 0.
        baseline = TestEpw.fullYear(dir.resolve("baseline.epw"), 38.7, -9.1, 0.0);
    }

    static EPW load() {
        // Each call parses the file again, so base and target are separate objects and changes to
        // one never show in the other.
        return new EPW(new StringBuffer(), baseline.toString(), SolarHourAdjustment.None, null, null, false, false);
    }

    /** The same signal in every month, so month transitions leave monthly results exact. */
    static InterpolatedVariablesScenario signal(float tas, float tasmax, float tasmin, float huss) {
        InterpolatedVariablesScenario s = new InterpolatedVariablesScenario("2050", "test");
        Arrays.fill(s.interpolated_near_surface_air_temperature, tas);
        Arrays.fill(s.interpolated_daily_maximum_near_surface_air_temperature, tasmax);
        Arrays.fill(s.interpolated_daily_minimum_near_surface_air_temperature, tasmin);
        Arrays.fill(s.interpolated_near_surface_specific_humidity, huss);
        // These fixed values come back as expected numbers in the pipeline test: radiation +12,
        // pressure -1.5 giving -150 Pa, cloud +3.7 % giving +0.37 tenths, and wind and rain scaled
        // by 1.07 and 1.44.
        Arrays.fill(s.interpolated_surface_downwelling_shortwave_radiation, 12f);
        Arrays.fill(s.interpolated_air_pressure_at_mean_sea_level, -1.5f);
        Arrays.fill(s.interpolated_total_cloud_cover_percentage, 3.7f);
        Arrays.fill(s.interpolated_near_surface_wind_speed, 1.07f);
        Arrays.fill(s.interpolated_precipitation, 1.44f);
        Arrays.fill(s.interpolated_snow_depth, 1f);
        return s;
    }

    static double mean(List<EPW_Data_Fields> rows, List<Integer> ids, ToDoubleFunction<EPW_Data_Fields> value) {
        // orElseThrow fails the test if the index list is empty instead of returning a silent NaN.
        return ids.stream().mapToDouble(id -> value.applyAsDouble(rows.get(id))).average().orElseThrow();
    }

    static double sum(List<EPW_Data_Fields> rows, List<Integer> ids, ToDoubleFunction<EPW_Data_Fields> value) {
        // An empty index list gives 0.
        return ids.stream().mapToDouble(id -> value.applyAsDouble(rows.get(id))).sum();
    }

    /** The rows as the EPW file holds them once written. */
    static List<EPW_Data_Fields> written(List<EPW_Data_Fields> rows) {
        // The limit of -1 keeps trailing empty fields, so every parsed row has the same number of
        // columns as the serialized one.
        return rows.stream().map(row -> new EPW_Data_Fields(row.getString().trim().split(",", -1))).toList();
    }

    /** Mean daily range of dry bulb over the given records. */
    static double dailyRange(EPW epw, List<Integer> ids) {
        // Keyed by local standard date; d[0] holds the day's maximum and d[1] its minimum,
        // starting from sentinels any real temperature replaces.
        Map<LocalDate, double[]> days = new HashMap<>();
        for (int id : ids) {
            double t = epw.getEpw_data_fields().get(id).getN6_dry_bulb_temperature();
            double[] d = days.computeIfAbsent(epw.getEpwTimeAxis().interval(id).startLST().toLocalDate(),
                    k -> new double[] {-1e9, 1e9});
            d[0] = Math.max(d[0], t);
            d[1] = Math.min(d[1], t);
        }
        // For example, a day from 12 to 20 and a day from 14 to 18 average to a range of (8 + 4) /
        // 2 = 6.
        return days.values().stream().mapToDouble(d -> d[0] - d[1]).average().orElseThrow();
    }

    @Test
    void classicMonthGetsItsShiftAndStretch() {
        EPW base = load();
        EPW target = load();
        // The signal is zero or neutral everywhere, and the wind and rain factors are 1, so only
        // July carries a change.
        InterpolatedVariablesScenario s = signal(0f, 0f, 0f, 0f);
        Arrays.fill(s.interpolated_surface_downwelling_shortwave_radiation, 0f);
        Arrays.fill(s.interpolated_air_pressure_at_mean_sea_level, 0f);
        Arrays.fill(s.interpolated_total_cloud_cover_percentage, 0f);
        Arrays.fill(s.interpolated_near_surface_wind_speed, 1f);
        Arrays.fill(s.interpolated_precipitation, 1f);
        // ΔT = 2 shifts July's mean; ΔTmax − ΔTmin = 3 − 1 = 2 is the amount its mean daily range
        // should grow.
        s.interpolated_near_surface_air_temperature[6] = 2f;
        s.interpolated_daily_maximum_near_surface_air_temperature[6] = 3f;
        s.interpolated_daily_minimum_near_surface_air_temperature[6] = 1f;
        s.interpolated_surface_downwelling_shortwave_radiation[6] = 20f;
        s.interpolated_air_pressure_at_mean_sea_level[6] = -2f;
        s.interpolated_total_cloud_cover_percentage[6] = -10f;
        s.interpolated_near_surface_wind_speed[6] = 1.1f;
        s.interpolated_precipitation[6] = 1.3f;
        new ClassicMonthlyMorphingAlgorithm().apply(base, s, target,
                new MorphingConfiguration(MorphingMethod.CLASSIC_MONTHLY, 0f, 0f, 0f, true));

        List<EPW_Data_Fields> b = base.getEpw_data_fields();
        List<EPW_Data_Fields> t = target.getEpw_data_fields();
        List<Integer> july = base.getEpwTimeAxis().recordIndicesForMonth(Month.JULY);
        // Shift: the monthly mean moves by ΔT; stretch: the mean daily range grows by ΔTmax − ΔTmin.
        double meanBefore = mean(b, july, EPW_Data_Fields::getN6_dry_bulb_temperature);
        assertEquals(meanBefore + 2, mean(t, july, EPW_Data_Fields::getN6_dry_bulb_temperature), 1e-3);
        assertEquals(dailyRange(base, july) + 2, dailyRange(target, july), 1e-3);
        // Stretch factor: the range change over the base range, so a July range of 8 gives alpha =
        // 2 / 8 = 0.25.
        double alpha = 2 / dailyRange(base, july);
        int hour = july.get(300);
        // Expected hourly value T + ΔT + alpha(T − monthly mean); with T = 25, mean 22 and alpha
        // 0.25 it is 25 + 2 + 0.75 = 27.75.
        assertEquals(b.get(hour).getN6_dry_bulb_temperature() + 2
                        + alpha * (b.get(hour).getN6_dry_bulb_temperature() - meanBefore),
                t.get(hour).getN6_dry_bulb_temperature(), 1e-3);
        // Pressure is shifted, radiation stretched to the flux change, wind and rain stretched,
        // total cover shifted by −1 tenth within 0..10.
        assertEquals(b.get(hour).getN9_atmospheric_station_pressure() - 200,
                t.get(hour).getN9_atmospheric_station_pressure(), 1e-2);
        // The +20 flux change raises the July mean of global horizontal radiation by 20.
        assertEquals(mean(b, july, EPW_Data_Fields::getN13_global_horizontal_radiation) + 20,
                mean(t, july, EPW_Data_Fields::getN13_global_horizontal_radiation), 1e-2);
        // Each hour is multiplied by 1.1, so the July total scales by the same factor.
        assertEquals(1.1 * sum(b, july, EPW_Data_Fields::getN21_wind_speed),
                sum(t, july, EPW_Data_Fields::getN21_wind_speed), 1e-2);
        assertEquals(1.3 * sum(b, july, EPW_Data_Fields::getN33_liquid_precipitation_depth),
                sum(t, july, EPW_Data_Fields::getN33_liquid_precipitation_depth), 1e-2);
        for (int id : july) {
            // A cloud signal of -10 % is -1 tenth; cover is floored at 0 and compared exactly as a
            // float.
            assertEquals(Math.max(0f, b.get(id).getN22_total_sky_cover() - 1), t.get(id).getN22_total_sky_cover().floatValue());
        }
        // With no transition hours a month without signal keeps its values.
        int june = base.getEpwTimeAxis().recordIndicesForMonth(Month.JUNE).get(719);
        assertEquals(b.get(june).getN6_dry_bulb_temperature(), t.get(june).getN6_dry_bulb_temperature());
    }

    @Test
    void moistureStaysPhysical() throws Exception {
        // 0.05 kg/kg at 10 °C and 101325 Pa is above saturation, so it is clipped to 100 % RH and
        // a dew point equal to the dry bulb.
        MoistureState.Result wet = MoistureState.reconcile(10, 101325, 0.05);
        assertTrue(wet.saturationLimited());
        assertEquals(100, wet.relativeHumidity(), 1e-9);
        assertEquals(10, wet.dewPoint(), 1e-9);
        // Negative specific humidity is clipped to zero, giving 0 % RH and no representable dew
        // point (NaN).
        MoistureState.Result dry = MoistureState.reconcile(10, 101325, -0.001);
        assertTrue(dry.negativeLimited() && dry.dewUnrepresentable());
        assertEquals(0, dry.relativeHumidity());
        assertTrue(Double.isNaN(dry.dewPoint()));

        // Strong cooling with added moisture drives many hours into saturation.
        EPW base = load();
        EPW target = load();
        // Cooling by 6 K while adding 0.004 kg/kg pushes many hours past saturation.
        InterpolatedVariablesScenario s = signal(-6f, -6f, -6f, 0.004f);
        new ClassicMonthlyMorphingAlgorithm().apply(base, s, target, MorphingConfiguration.classic(0f, 0f, 72f));
        // Temperature is morphed first, so the moisture processor reconciles humidity against the
        // new dry bulb.
        CoupledMoistureProcessor.apply(base, s, target, 72f);
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            assertTrue(Float.isNaN(row.getN7_dew_point_temperature())
                    || row.getN7_dew_point_temperature() <= row.getN6_dry_bulb_temperature());
            assertTrue(row.getN8_relative_humidity() >= 0 && row.getN8_relative_humidity() <= 100);
            // Each serialized row must also pass the moisture validator, not just the in-memory
            // values.
            SerializedMoistureValidator.validate(row.getString());
        }
        // The audit must record at least one saturation-limited hour.
        assertFalse(target.getMoistureAudit().contains("saturation_limited=0;"));

        EPW broken = load();
        // An RH of 130 in the baseline has to be rejected before any morphing.
        broken.getEpw_data_fields().get(5).setN8_relative_humidity(130f);
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> CoupledMoistureProcessor.validateBaseline(broken)).getMessage().contains("moisture input invalid"));
    }

    @Test
    void roundingModesKeepTheirMonthlyBalance() {
        EPW base = load();
        EPW target = load();
        InterpolatedVariablesScenario s = signal(1f, 1f, 1f, 0f);
        // All three cloud and wind rounding settings are MONTHLY_BALANCED so the monthly sums
        // below can be checked.
        MorphingConfiguration balanced = new MorphingConfiguration(MorphingMethod.CLASSIC_MONTHLY, 0f, 0f, 72f,
                true, InfraredModel.FWG_CURRENT, ResolvedGroundConfiguration.resolve(GroundOptions.legacy(), null),
                CloudCoverRounding.MONTHLY_BALANCED, CloudCoverRounding.MONTHLY_BALANCED,
                CloudCoverRounding.MONTHLY_BALANCED);
        new ClassicMonthlyMorphingAlgorithm().apply(base, s, target, balanced);
        List<EPW_Data_Fields> b = base.getEpw_data_fields();
        List<EPW_Data_Fields> t = target.getEpw_data_fields();
        // Wind as it stands before the rounding audit runs, used as the continuous reference for
        // the monthly tick totals.
        Map<Integer, Double> continuousWind = new HashMap<>();
        for (int i = 0; i < t.size(); i++) continuousWind.put(i, (double) t.get(i).getN21_wind_speed());
        RoundingAudit audit = RoundingAudit.apply(base, target, s, balanced, null);
        // Opaque cover is recomputed from the morphed total cover with the same balanced rounding.
        N23_Opaque_Sky_Cover.calculate(base, target, CloudCoverRounding.MONTHLY_BALANCED);
        for (Month month : Month.values()) {
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(month);
            int m = month.getValue() - 1;
            double total = 0, opaque = 0, wind = 0;
            long cover = 0, opaqueWritten = 0, ticks = 0;
            for (int id : ids) {
                // The continuous cover target for this hour, given the month's signal, its first
                // and last records, and the value 72 that the configuration also carries.
                double bounded = N22_Total_Sky_Cover.boundedTarget(b.get(id).getN22_total_sky_cover(),
                        s.interpolated_total_cloud_cover_percentage, m, id, ids.get(0), ids.get(ids.size() - 1), 72f);
                // Every written hourly cover stays within one tenth of its continuous target.
                assertTrue(Math.abs(t.get(id).getN22_total_sky_cover() - bounded) < 1);
                total += bounded;
                cover += t.get(id).getN22_total_sky_cover().longValue();
                opaque += N23_Opaque_Sky_Cover.boundedTarget(b.get(id).getN22_total_sky_cover(),
                        b.get(id).getN23_opaque_sky_cover(), t.get(id).getN22_total_sky_cover());
                opaqueWritten += t.get(id).getN23_opaque_sky_cover().longValue();
                wind += continuousWind.get(id);
                ticks += Math.round(10 * t.get(id).getN21_wind_speed());
            }
            // Balanced rounding keeps the month's integer sum equal to its rounded continuous sum:
            // 720 hours at 0.4 total 288, where rounding each hour alone would write 0.
            assertEquals(Math.round(total), cover, month.toString());
            assertEquals(Math.round(opaque), opaqueWritten, month.toString());
            // Wind is counted in tenths of m/s; floor(x + 0.5) rounds halves up.
            assertEquals((long) Math.floor(10 * wind + 0.5), ticks, month.toString());
        }
        // The audit checks the rows as written and names the first one that differs.
        assertTrue(audit.verify(written(t)).contains("closest monthly sum"));
        // Toggling one January hour between 0 and another value breaks that month's sum, so verify
        // must throw.
        t.get(40).setN22_total_sky_cover(t.get(40).getN22_total_sky_cover() == 0 ? 1f : 0f);
        assertThrows(IllegalStateException.class, () -> audit.verify(written(t)));

        // The experimental residual reaches the requested sum within the floor/ceiling of each hour,
        // and reports the closest sum when the request lies outside the attainable range.
        double[] bounded = {0.4, 0.4, 0.4, 0.4, 10};
        // A request of 12 is reached by lifting two of the 0.4 hours to 1 while the fixed hour
        // stays at 10.
        int[] moved = CoverResidualAllocation.allocate(bounded, 12.0, new int[] {0, 0, 0, 0, 10},
                new int[] {0, 1, 2, 3, 4}, 1);
        assertEquals(12, Arrays.stream(moved).sum());
        assertTrue(Arrays.stream(moved).allMatch(v -> v <= 10) && moved[4] == 10);
        // A request of 20 lies above the attainable maximum of 14, so the closest total is
        // returned.
        assertEquals(14, CoverResidualAllocation.bestTotal(bounded, 20.0, 10));
    }

    @Test
    void pipelineMorphsEveryFieldAsItsMethodSays() {
        // Every morphing method runs on its own fresh base and target.
        for (MorphingMethod method : MorphingMethod.values()) {
            EPW base = load();
            EPW target = load();
            InterpolatedVariablesScenario s = signal(2f, 3f, 1f, 0.001f);
            Arrays.fill(s.sd_interpolated_near_surface_air_temperature, 0.4f);
            // The classic run takes the other infrared model, Kusuda ground temperatures and
            // balanced rounding.
            boolean classic = method == MorphingMethod.CLASSIC_MONTHLY;
            // The classic run also takes the other infrared, ground and rounding branches.
            MorphingConfiguration config = new MorphingConfiguration(method, 0.5f, 1f, 72f, true,
                    classic ? InfraredModel.CLARK_ALLEN_WALTON : InfraredModel.FWG_CURRENT,
                    ResolvedGroundConfiguration.resolve(classic ? GroundOptions.kusuda() : GroundOptions.legacy(), null),
                    classic ? CloudCoverRounding.MONTHLY_BALANCED : CloudCoverRounding.HOURLY_NEAREST,
                    classic ? CloudCoverRounding.MONTHLY_BALANCED : CloudCoverRounding.HOURLY_NEAREST,
                    classic ? CloudCoverRounding.MONTHLY_BALANCED : CloudCoverRounding.HOURLY_NEAREST, classic);
            // The base's solar photometry is captured before the pipeline changes any field.
            new MorphingPipeline().apply(base, s, target, config, SolarPhotometrySnapshot.capture(base));
            assertTrue(target.isGeneratedWeather());

            List<EPW_Data_Fields> b = base.getEpw_data_fields();
            List<EPW_Data_Fields> t = target.getEpw_data_fields();
            // Monthly temperature shifts as the algorithm computes them for this config; index 6
            // is July, and the tolerance is wider for the classic run.
            double[] shift = ClassicMonthlyMorphingAlgorithm.temperatureShift(base, s, config);
            List<Integer> july = base.getEpwTimeAxis().recordIndicesForMonth(Month.JULY);
            assertEquals(mean(b, july, EPW_Data_Fields::getN6_dry_bulb_temperature) + shift[6],
                    mean(t, july, EPW_Data_Fields::getN6_dry_bulb_temperature), classic ? 0.05 : 1e-3);
            // With a signal of 2 in every month, the shift ends up above 2 and larger in July than
            // in January.
            assertTrue(shift[6] > shift[0] && shift[0] > 2, "seasonal spread multipliers");
            // The daily range still grows by ΔTmax − ΔTmin = 2.
            assertEquals(dailyRange(base, july) + 2, dailyRange(target, july), 0.1);
            assertEquals(mean(b, july, EPW_Data_Fields::getN13_global_horizontal_radiation) + 12,
                    mean(t, july, EPW_Data_Fields::getN13_global_horizontal_radiation), 0.05);
            double rainBefore = sum(b, july, EPW_Data_Fields::getN33_liquid_precipitation_depth);
            // Rain is scaled by 1.44, so the July total scales the same way.
            assertEquals(1.44 * rainBefore, sum(t, july, EPW_Data_Fields::getN33_liquid_precipitation_depth), 0.01);
            long wetBefore = july.stream().filter(id -> b.get(id).getN33_liquid_precipitation_depth() > 0).count();
            long wetAfter = july.stream().filter(id -> t.get(id).getN33_liquid_precipitation_depth() > 0).count();
            // The classic method keeps the count of wet hours; the other methods are expected to
            // have 1.2 times as many, rounded.
            assertEquals(classic ? wetBefore : Math.round(wetBefore * 1.2), wetAfter);
            // Noon on 13 July: 12 full days of 24 hours plus 12 hours.
            int noon = july.get(12 * 24 + 12);
            EPW_Data_Fields before = b.get(noon);
            EPW_Data_Fields after = t.get(noon);
            // -1.5 hPa is -150 Pa on station pressure.
            assertEquals(before.getN9_atmospheric_station_pressure() - 150, after.getN9_atmospheric_station_pressure(), 1e-2);
            assertEquals(1.07 * before.getN21_wind_speed(), after.getN21_wind_speed(), 0.1);
            assertEquals(before.getN20_wind_direction(), after.getN20_wind_direction());
            // +3.7 % of cover is +0.37 tenths, capped at 10; the written integer stays within one
            // of that.
            assertTrue(Math.abs(after.getN22_total_sky_cover() - Math.min(10, before.getN22_total_sky_cover() + 0.37)) < 1);
            assertTrue(after.getN23_opaque_sky_cover() <= after.getN22_total_sky_cover());
            // Derived daylight fields are regenerated from the morphed radiation and weather.
            assertTrue(after.getN10_extraterrestrial_horizontal_radiation() > after.getN13_global_horizontal_radiation());
            assertTrue(after.getN15_diffuse_horizontal_radiation() <= after.getN13_global_horizontal_radiation());
            assertTrue(after.getN14_direct_normal_radiation() >= 0 && after.getN16_global_horizontal_illuminance() > 0);
            // Sky infrared is recomputed, so it has to differ from the baseline at this hour.
            assertNotEquals(before.getN12_horizontal_infrared_radiation_intensity(),
                    after.getN12_horizontal_infrared_radiation_intensity());
            // Visibility is written as NaN after morphing.
            assertTrue(Float.isNaN(after.getN24_visibility()));
            for (EPW_Data_Fields row : t) {
                assertTrue(Float.isNaN(row.getN7_dew_point_temperature())
                        || row.getN7_dew_point_temperature() <= row.getN6_dry_bulb_temperature());
            }
            // The ground-temperature header is regenerated and so must differ from the base.
            assertNotEquals(base.getEpw_ground_temperatures().getString(), target.getEpw_ground_temperatures().getString());
            assertTrue(target.getMoistureAudit().contains("max_abs_q_adjustment_kg_kg="));
            // Validation hands the exported rows to the deferred audit, which then checks the rounding.
            SerializedWeatherValidator.validateAll(target);
            String audit = target.getClimateSignalAudit();
            // The signal audit must contain the cover-target row and a cover_stage line.
            assertTrue(audit.contains("TOTAL_SKY_COVER_BOUNDED_TARGET\t7\t") && audit.contains("\ncover_stage\t"));
        }
    }
}
