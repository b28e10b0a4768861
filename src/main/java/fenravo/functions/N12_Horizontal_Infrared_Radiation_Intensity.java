/*
 * Computes EPW field N12, horizontal infrared radiation from the sky, for every record. The
 * clear-sky emissivity follows Brutsaert (1975), 1.24·(e/T)^(1/7) with vapour pressure e in hPa
 * from dry bulb and relative humidity and T the dry bulb in kelvin. Total sky cover N22 then
 * raises it linearly towards a black-body sky: ε = ε_clear + (1 − ε_clear)·N/10. The flux is
 * ε·σ·T⁴. Each record stands alone and uses the in-memory values as they are. A record whose dry
 * bulb, station pressure, humidity or total cover is missing or out of range gets the missing
 * value instead, so coverage matches InfraredCapabilityAssessment's projection for this model.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.morphing.MoistureState;

public final class N12_Horizontal_Infrared_Radiation_Intensity {

    private static final double STEFAN_BOLTZMANN = 5.6697e-8;

    private N12_Horizontal_Infrared_Radiation_Intensity() {
    }

    public static void calculate(EPW target) {
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            row.setN12_horizontal_infrared_radiation_intensity((float) intensity(
                    row.getN6_dry_bulb_temperature().floatValue(),
                    row.getN8_relative_humidity().floatValue(),
                    row.getN9_atmospheric_station_pressure().floatValue(),
                    row.getN22_total_sky_cover().floatValue()));
        }
    }

    /**
     * Example: 20 °C at 50 % (e ≈ 11.7 hPa) gives ε_clear ≈ 0.78 and about 328 W/m² under a clear
     * sky; ten tenths of cover gives ε = 1 and about 419 W/m².
     */
    static double intensity(double dryBulb, double humidity, double pressure, double totalCover) {
        if (!Double.isFinite(dryBulb) || dryBulb < -70.0 || dryBulb > 70.0
                || !Double.isFinite(pressure) || pressure < 31_000.0 || pressure > 120_000.0
                || EpwFieldDefinition.N8_RELATIVE_HUMIDITY.isMissing(humidity)
                || !Double.isFinite(humidity) || humidity < 0.0 || humidity > 110.0
                || EpwFieldDefinition.N22_TOTAL_SKY_COVER.isMissing(totalCover)
                || !Double.isFinite(totalCover) || totalCover < 0.0 || totalCover > 10.0) {
            return Double.NaN;
        }
        double kelvin = dryBulb + 273.15;
        // Humidity above 100 % is read as saturated air.
        double vapourHpa = Math.min(humidity, 100.0) / 100.0 * MoistureState.saturationPressure(dryBulb) / 100.0;
        double clear = 1.24 * Math.pow(vapourHpa / kelvin, 1.0 / 7.0);
        double emissivity = clear + (1.0 - clear) * totalCover / 10.0;
        return emissivity * STEFAN_BOLTZMANN * Math.pow(kelvin, 4);
    }
}
