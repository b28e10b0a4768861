/*
 * Regenerates EPW field N11, the extraterrestrial direct normal radiation, for every interval of
 * the file's time axis. The value is the normal extraterrestrial irradiance integrated over the
 * sunlit part of the interval only, so it is 0 at night and partial at sunrise and sunset, and it
 * is rounded to a whole Wh/m² like N10. N11 also serves as the upper limit for regenerated DNI.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EpwField;
import fenravo.functions.solar.SolarIntervalGeometry;

public final class N11_Extraterrestrial_Direct_Normal_Radiation {

    private N11_Extraterrestrial_Direct_Normal_Radiation() {
    }

    public static void calculate(EPW epw) {
        N10_Extraterrestrial_Horizontal_Radiation.write(epw, EpwField.EXTRATERRESTRIAL_DIRECT_NORMAL_RADIATION,
                SolarIntervalGeometry::extraterrestrialDirectNormalIrradiationWhM2);
    }
}
