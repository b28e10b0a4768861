/*
 * Regenerates EPW field N11, the extraterrestrial direct normal radiation, for every interval of
 * the file's time axis. The value is the normal extraterrestrial irradiance integrated over the
 * sunlit part of the interval only, so it is 0 at night and partial at sunrise and sunset, and it
 * is rounded to a whole Wh/m² like N10. N11 also serves as the upper limit for regenerated DNI.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EpwInterval;
import fenravo.functions.solar.SolarGeometryCalculator;

public final class N11_Extraterrestrial_Direct_Normal_Radiation {

    private N11_Extraterrestrial_Direct_Normal_Radiation() {
    }

    public static void calculate(EPW epw) {
        double latitude = epw.getEpw_location().latitudeDegrees();
        double longitude = epw.getEpw_location().longitudeDegrees();
        double timeZone = epw.getEpw_location().fixedUtcOffsetHours();
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            double value = SolarGeometryCalculator.calculate(interval, latitude, longitude, timeZone)
                    .extraterrestrialDirectNormalIrradiationWhM2();
            epw.getEpw_data_fields().get(interval.recordIndex())
                    .setN11_extraterrestrial_direct_normal_radiation((float) Math.round(value));
        }
    }
}
