/*
 * Regenerates EPW field N10, the extraterrestrial horizontal radiation, for every interval of the
 * file's time axis. Each value is the shared SolarGeometryCalculator exposure for that interval
 * at the file's location and fixed UTC offset, rounded to a whole Wh/m², so the stored value is
 * exactly what ProtectedBaselineWriter.verifyReferences recomputes.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EpwInterval;
import fenravo.functions.solar.SolarGeometryCalculator;

public final class N10_Extraterrestrial_Horizontal_Radiation {

    private N10_Extraterrestrial_Horizontal_Radiation() {
    }

    public static void calculate(EPW epw) {
        double latitude = epw.getEpw_location().latitudeDegrees();
        double longitude = epw.getEpw_location().longitudeDegrees();
        double timeZone = epw.getEpw_location().fixedUtcOffsetHours();
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            double value = SolarGeometryCalculator.calculate(interval, latitude, longitude, timeZone)
                    .extraterrestrialHorizontalIrradiationWhM2();
            epw.getEpw_data_fields().get(interval.recordIndex())
                    .setN10_extraterrestrial_horizontal_radiation((float) Math.round(value));
        }
    }
}
