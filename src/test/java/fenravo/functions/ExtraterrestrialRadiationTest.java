package fenravo.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.solarqc.validation.SolarGeometryValidationMetrics;
import fenravo.solarqc.validation.SolarGeometryValidationService;
import fenravo.solarqc.validation.SolarQcConfidence;
import fenravo.testsupport.TestEpw;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtraterrestrialRadiationTest {

    static EPW load(Path file) {
        StringBuffer errors = new StringBuffer();
        EPW epw = new EPW(errors, file.toString(), SolarHourAdjustment.None, null, null, true, false);
        assertTrue(epw.isEPW_READ(), errors.toString());
        return epw;
    }

    /*
     * Hand calculation (Duffie & Beckman, 4th ed., Spencer's series) for 1 January 2001 at 40° N,
     * 105° W, UTC-7, the series taken at the instant: B = 360·(days since 1 Jan 00:00 UT)/365.
     * Record hour 13 (12:00-13:00, midpoint 19:30 UT, 0.81 d): B = 0.80°.
     *   δ = (180/π)(0.006918 - 0.399912 cos B + 0.070257 sin B - ...) = -22.99°
     *   E0 = 1.000110 + 0.034221 cos B + 0.001280 sin B + ... = 1.03507, G = 1367·E0 = 1414.9 W/m²
     *   E = 229.2(0.000075 + 0.001868 cos B - 0.032077 sin B - ...) = -3.27 min; the UTC-7
     *   meridian is 105° W, so solar time = clock time - 3.27 min: ω1 = -0.82°, ω2 = 14.18°.
     *   Eq. 1.10.4: I0 = (12·3600/π)·G·[cos φ cos δ (sin ω2 - sin ω1) + π(ω2 - ω1)/180 sin φ sin δ]
     *   = 13751·1414.9·(0.18284 - 0.06574) J/m² = 632.9 Wh/m²; fully sunlit, so N11 = 1414.9.
     * Record hour 8 (07:00-08:00, near 14:30 UT): δ = -23.01°, E = -3.18 min,
     *   ωs = acos(-tan φ tan δ) = 69.12°, sunrise = 12 - 69.12/15 + 3.18/60 = 7.445 h, so the hour
     *   is sunlit for 0.555 h: N11 = 0.555·1414.9 = 786 (Spencer's E is good to about ±0.5 min,
     *   ±12 Wh/m² here).
     * Record hour 1 is night: both 0.
     */
    @Test
    void n10AndN11MatchTheHandCalculationAtNoonSunriseAndNight(@TempDir Path dir) throws Exception {
        EPW epw = load(TestEpw.days(dir.resolve("boulder.epw"), 40.0, -105.0, -7.0, 1));
        for (EPW_Data_Fields row : epw.getEpw_data_fields()) {
            row.setN10_extraterrestrial_horizontal_radiation(Float.NaN);
            row.setN11_extraterrestrial_direct_normal_radiation(Float.NaN);
        }
        N10_Extraterrestrial_Horizontal_Radiation.calculate(epw);
        N11_Extraterrestrial_Direct_Normal_Radiation.calculate(epw);
        EPW_Data_Fields noon = epw.getEpw_data_fields().get(12);
        EPW_Data_Fields sunrise = epw.getEpw_data_fields().get(7);
        EPW_Data_Fields night = epw.getEpw_data_fields().get(0);
        assertEquals(632.9, noon.getN10_extraterrestrial_horizontal_radiation(), 3.0);
        assertEquals(1414.9, noon.getN11_extraterrestrial_direct_normal_radiation(), 2.0);
        assertEquals(786, sunrise.getN11_extraterrestrial_direct_normal_radiation(), 12.0);
        // Stored values are whole numbers, as the protected baseline check requires.
        double n10 = noon.getN10_extraterrestrial_horizontal_radiation();
        assertEquals(Math.rint(n10), n10);
        assertEquals(0f, night.getN10_extraterrestrial_horizontal_radiation());
        assertEquals(0f, night.getN11_extraterrestrial_direct_normal_radiation());
    }

    @Test
    void productionZenithAgreesWithTheIndependentReferenceOverAYear(@TempDir Path dir) throws Exception {
        EPW epw = load(TestEpw.fullYear(dir.resolve("sydney.epw"), -33.87, 151.21, 10.0));
        SolarGeometryValidationMetrics metrics = SolarGeometryValidationService.validate(epw.getEpwTimeAxis(),
                -33.87, 151.21, 10.0);
        assertEquals(8760, metrics.comparedRecords());
        assertEquals(SolarQcConfidence.HIGH, metrics.confidence(), metrics.toString());
        assertTrue(metrics.maximumAbsoluteZenithDifferenceDegrees() < 0.1, metrics.toString());
    }
}
