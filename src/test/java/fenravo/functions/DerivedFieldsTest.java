/*
 * Checks the calculators that derive EPW fields, run on synthetic files: infrared sky radiation,
 * the diffuse and direct split regenerated from global radiation, monthly ground temperatures at
 * three depths, typical and extreme weeks in each hemisphere, and updates to the A1 source and
 * uncertainty flags. Each test loads a file through ExtraterrestrialRadiationTest.load, which
 * fails the test unless the file reads cleanly. It then edits records in place and calls a
 * processor, which writes its results back into the same EPW for the assertions to read.
 */
package fenravo.functions;

import static fenravo.functions.ExtraterrestrialRadiationTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EPW_Ground_Temperatures_Depth;
import fenravo.epw.EPW_Typical_Extreme_Period;
import fenravo.functions.ground.GroundTemperatureProcessor;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.longwave.InfraredProcessor;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.testsupport.TestEpw;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DerivedFieldsTest {

    /*
     * 20 °C, 50 %: e = 0.5·2339 Pa = 11.7 hPa; Brutsaert ε = 1.24·(11.7/293.15)^(1/7) = 0.782;
     * σT⁴ = 5.6697e-8·293.15⁴ = 418.7 W/m². Clear sky 0.782·418.7 = 327.6; ten tenths of total
     * cover make ε = 1, so 418.7; missing total cover leaves the record missing.
     */
    @Test
    void infraredIsBrutsaertWithALinearTotalCloudCorrection(@TempDir Path dir) throws Exception {
        // One day gives 24 records; only the first three get the cover values below, and the rest
        // keep their generated weather.
        EPW epw = load(TestEpw.days(dir.resolve("ir.epw"), 38.72, -9.15, 0, 1));
        float[] cover = {0f, 10f, Float.NaN};
        for (int i = 0; i < cover.length; i++) {
            EPW_Data_Fields row = epw.getEpw_data_fields().get(i);
            row.setN6_dry_bulb_temperature(20f);
            row.setN8_relative_humidity(50f);
            row.setN9_atmospheric_station_pressure(101325f);
            row.setN22_total_sky_cover(cover[i]);
        }
        // The null last argument is passed as it stands.
        InfraredProcessor.apply(epw, InfraredModel.FWG_CURRENT, null);
        assertEquals(327.6, epw.getEpw_data_fields().get(0).getN12_horizontal_infrared_radiation_intensity(), 1.0);
        assertEquals(418.7, epw.getEpw_data_fields().get(1).getN12_horizontal_infrared_radiation_intensity(), 0.5);
        assertTrue(epw.getEpw_data_fields().get(2).getN12_horizontal_infrared_radiation_intensity().isNaN());
        assertEquals("PARTIAL_COVERAGE", epw.getInfraredAudit().outcome());
        // 24 - 1 = 23: every record is calculated except the one with missing total cover, and
        // that single gap makes the outcome partial.
        assertEquals(23, epw.getInfraredAudit().calculatedRecords());
    }

    @Test
    void diffuseAndDirectAreRegeneratedFromGlobalAndCloseOnIt(@TempDir Path dir) throws Exception {
        EPW epw = load(TestEpw.days(dir.resolve("dhi.epw"), 38.72, -9.15, 0, 2));
        // Record 12 is midday of day one. Record 36 is midday of day two and record 25 is an early
        // night hour of day two.
        epw.getEpw_data_fields().get(12).setN13_global_horizontal_radiation(Float.NaN);
        N15_Diffuse_Horizontal_Radiation.calculate(epw);
        EPW_Data_Fields missing = epw.getEpw_data_fields().get(12), noon = epw.getEpw_data_fields().get(36);
        assertTrue(missing.getN14_direct_normal_radiation().isNaN() && missing.getN15_diffuse_horizontal_radiation().isNaN());
        // Uses the mean positive cosine of the zenith over the record's hour, so the closure GHI =
        // DHI + DNI·cos z is checked to 2 % of GHI.
        double cosine = SolarGeometryCalculator.calculate(epw.getEpwTimeAxis().interval(36), 38.72, -9.15, 0)
                .meanPositiveCosZenith();
        double ghi = noon.getN13_global_horizontal_radiation();
        assertEquals(ghi, noon.getN15_diffuse_horizontal_radiation() + noon.getN14_direct_normal_radiation() * cosine,
                0.02 * ghi);
        assertTrue(noon.getN14_direct_normal_radiation() > 0
                && noon.getN14_direct_normal_radiation() <= noon.getN11_extraterrestrial_direct_normal_radiation());
        // A night record gets direct radiation of exactly 0, not NaN.
        assertEquals(0f, epw.getEpw_data_fields().get(25).getN14_direct_normal_radiation());
    }

    /*
     * Lawrie (2003): the air wave is damped by exp(-z·sqrt(π/(αP))) with α = 6.4516e-7 m²/s and
     * P = 365 d, i.e. exp(-0.392·z): 0.822 at 0.5 m, 0.457 at 2 m, 0.209 at 4 m, and delayed by
     * the same number of radians (0.392·4 rad ≈ 3 months at 4 m). The annual mean is kept.
     */
    @Test
    void lawrieGroundTemperaturesDampAndDelayTheAirWaveWithDepth(@TempDir Path dir) throws Exception {
        EPW epw = load(TestEpw.fullYear(dir.resolve("year.epw"), 38.72, -9.15, 0));
        // Monthly sums and counts become monthly means. The annual mean, maximum and minimum are
        // then taken over those twelve means, with ±99 as starting bounds.
        double[] air = new double[12];
        int[] count = new int[12];
        for (EPW_Data_Fields row : epw.getEpw_data_fields()) {
            air[row.getN2_month() - 1] += row.getN6_dry_bulb_temperature();
            count[row.getN2_month() - 1]++;
        }
        double mean = 0, max = -99, min = 99;
        for (int m = 0; m < 12; m++) {
            air[m] /= count[m];
            mean += air[m] / 12;
            max = Math.max(max, air[m]);
            min = Math.min(min, air[m]);
        }
        // Runs with the file's own ground configuration, which is expected to give three depths in
        // the damping order listed below.
        GroundTemperatureProcessor.apply(epw, epw.getGroundConfiguration());
        EPW_Ground_Temperatures_Depth[] depths = epw.getEpw_ground_temperatures().getNn_ground_temperatures_depth();
        assertEquals(3, depths.length);
        double[] expectedDamping = {0.822, 0.457, 0.209};
        int[] coldest = new int[3];
        for (int d = 0; d < 3; d++) {
            double sum = 0, high = -99, low = 99;
            for (int m = 1; m <= 12; m++) {
                float t = depths[d].getMonthlyTemperature(m);
                sum += t;
                high = Math.max(high, t);
                // The strict comparison keeps the earliest month when two months tie for the
                // lowest value.
                if (t < low) {
                    low = t;
                    coldest[d] = m;
                }
            }
            // Damping only scales the wave around its mean, so the twelve monthly values must
            // average to the air mean within 0.05.
            assertEquals(mean, sum / 12, 0.05);
            // Twelve mid-month samples catch the wave's extremes to within cos(15°).
            assertEquals(expectedDamping[d], (high - low) / (max - min), 0.02);
        }
        // The coldest month must come later at each greater depth, showing the delay as well as
        // the damping.
        assertTrue(coldest[0] < coldest[1] && coldest[1] < coldest[2], java.util.Arrays.toString(coldest));

        // A 40-day file still yields all three depths.
        EPW part = load(TestEpw.days(dir.resolve("part.epw"), 38.72, -9.15, 0, 40));
        GroundTemperatureProcessor.apply(part, part.getGroundConfiguration());
        assertEquals(3, part.getEpw_ground_temperatures().getNn_ground_temperatures_depth().length);
    }

    @Test
    void typicalAndExtremeWeeksFollowTheWarmSeasonOfEachHemisphere(@TempDir Path dir) throws Exception {
        // One northern and one southern latitude at longitude 0 and UTC offset 0, so only the
        // season flips.
        for (double latitude : new double[] {38.72, -33.87}) {
            EPW epw = load(TestEpw.fullYear(dir.resolve("p" + latitude + ".epw"), latitude, 0, 0));
            Typical_Extreme_Periods.calculate(epw);
            EPW_Typical_Extreme_Period[] periods = epw.getEpw_typical_extreme_periods().getAn_typical_extreme_periods();
            assertEquals(6, periods.length);
            assertEquals("Summer - Week Nearest Max Temperature For Period", periods[0].getA1_Name());
            assertEquals("Extreme", periods[0].getA2_Type());
            Set<Integer> summer = latitude > 0 ? Set.of(6, 7, 8) : Set.of(12, 1, 2);
            Set<Integer> winter = latitude > 0 ? Set.of(12, 1, 2) : Set.of(6, 7, 8);
            // Periods 0 and 1 must start in the local summer months, and periods 2 and 3 must end
            // in the local winter months.
            for (int p : new int[] {0, 1}) assertTrue(summer.contains(month(periods[p].getA3_start_day())));
            for (int p : new int[] {2, 3}) assertTrue(winter.contains(month(periods[p].getA4_end_day())));
        }
    }

    /**
     * Reads the month before the slash of a "M/ D" day, for example "12/ 1" gives 12.
     */
    private static int month(String day) {
        return Integer.parseInt(day.substring(0, day.indexOf('/')).trim());
    }

    @Test
    void solarQcFlagsChangeOnlyTheRegeneratedPairs(@TempDir Path dir) throws Exception {
        EPW epw = load(TestEpw.days(dir.resolve("flags.epw"), 38.72, -9.15, 0, 1));
        // 22 two-character pairs of "B5" (44 characters) followed by a tail. The assertions show
        // which pairs change and that the tail is never touched.
        String original = "B5".repeat(22) + "*tail";
        EPW_Data_Fields row = epw.getEpw_data_fields().get(12);
        row.setA1_data_source_and_uncertainty_flag(original);
        row.setN16_global_horizontal_illuminance(Float.NaN);
        // With both switches false the flags are left as they were.
        A1_Data_Source_And_Uncertainty_Flag.updateSolarQcBaseline(epw, false, false);
        assertEquals(original, row.getA1_data_source_and_uncertainty_flag());
        A1_Data_Source_And_Uncertainty_Flag.updateSolarQcBaseline(epw, true, false);
        // With the first switch on, the pairs at index 6 and 7 become "E5".
        assertEquals("B5".repeat(6) + "E5E5" + "B5".repeat(14) + "*tail", row.getA1_data_source_and_uncertainty_flag());
        A1_Data_Source_And_Uncertainty_Flag.updateSolarQcBaseline(epw, false, true);
        // With the second switch on, the earlier "E5" pairs stay. The pair at index 8 becomes "?5"
        // and pairs 9 to 11 become "I5"; the other pairs and the tail are kept.
        assertEquals("B5".repeat(6) + "E5E5?5I5I5I5" + "B5".repeat(10) + "*tail",
                row.getA1_data_source_and_uncertainty_flag());
    }

    @Test
    void presentDayControlMarksChangedFieldsAndTakesItsHeaderNotes(@TempDir Path dir) throws Exception {
        Path file = TestEpw.days(dir.resolve("control.epw"), 38.72, -9.15, 0, 1);
        EPW baseline = load(file);
        EPW control = load(file);
        EPW_Data_Fields row = control.getEpw_data_fields().get(3);
        // Lowers the dew point by 0.5 and removes the visibility in one record only, so that
        // record's flags must differ and its neighbour's must not.
        row.setN7_dew_point_temperature(row.getN7_dew_point_temperature() - 0.5f);
        row.setN24_visibility(Float.NaN);
        A1_Data_Source_And_Uncertainty_Flag.updatePresentDayControl(baseline, control);
        String flags = TestEpw.FLAGS;
        // The first two pairs become "A7E7", the pair at characters 32 to 33 becomes "?7", and
        // every other character of TestEpw.FLAGS is kept.
        assertEquals("A7E7" + flags.substring(4, 32) + "?7" + flags.substring(34),
                row.getA1_data_source_and_uncertainty_flag());
        assertEquals(flags, control.getEpw_data_fields().get(4).getA1_data_source_and_uncertainty_flag());

        // The reset leaves an empty design-conditions line. The first header comment is kept as
        // is, and the second gets a present-day note appended after one space.
        Design_Conditions.reset(control);
        Comments.updatePresentDay(control);
        assertEquals("DESIGN CONDITIONS,0", control.getEpw_design_conditions().getString().trim());
        List<String> before = baseline.getEpw_comments().stream().map(c -> c.getA1_comment()).toList();
        assertEquals(before.get(0), control.getEpw_comments().get(0).getA1_comment());
        assertTrue(control.getEpw_comments().get(1).getA1_comment().startsWith(before.get(1) + " Present-day"));
    }
}
