/*
 * Regenerates EPW field N10, the extraterrestrial horizontal radiation, for every interval of the
 * file's time axis. Each value is the shared SolarGeometryCalculator exposure for that interval
 * at the file's location and fixed UTC offset, rounded to a whole Wh/m², so the stored value is
 * exactly what ProtectedBaselineWriter.verifyReferences recomputes.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EpwField;
import fenravo.epw.EpwInterval;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarIntervalGeometry;

import java.util.function.ToDoubleFunction;

public final class N10_Extraterrestrial_Horizontal_Radiation {

    private N10_Extraterrestrial_Horizontal_Radiation() {
    }

    public static void calculate(EPW epw) {
        write(epw, EpwField.EXTRATERRESTRIAL_HORIZONTAL_RADIATION,
                SolarIntervalGeometry::extraterrestrialHorizontalIrradiationWhM2);
    }

    /**
     * Writes one geometry value of every interval, rounded to a whole Wh/m², into the field of the
     * interval's record; N11 uses it too.
     */
    static void write(EPW epw, EpwField field, ToDoubleFunction<SolarIntervalGeometry> value) {
        double latitude = epw.getEpw_location().latitudeDegrees();
        double longitude = epw.getEpw_location().longitudeDegrees();
        double timeZone = epw.getEpw_location().fixedUtcOffsetHours();
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            field.set(epw.getEpw_data_fields().get(interval.recordIndex()), Math.round(value.applyAsDouble(
                    SolarGeometryCalculator.calculate(interval, latitude, longitude, timeZone))));
        }
    }
}
