/*
 * Parses one comma-separated EPW record and throws IOException at the first failed check. It
 * checks the dry-bulb and pressure ranges first, then the RH range, then the dew-point bounds and
 * the RH bracket implied by the dew point and dry bulb, each widened by a small margin.
 */
package fenravo.morphing;

import java.io.IOException;

/**
 * Checks the moisture fields of a serialized EPW record for plausible bounds and psychrometric
 * consistency. A missing dew point is accepted when the finite RH is reachable with the lowest
 * admitted dew point at the record's temperature.
 */
public final class SerializedMoistureValidator {
    private SerializedMoistureValidator() {
    }

    public static void validate(String serialized_record) throws IOException {
        // A limit of -1 keeps trailing empty fields; columns 1 to 3 are used only to label the
        // error.
        String[] f = serialized_record.trim().split(",", -1);
        double dry = Double.parseDouble(f[6]);
        double dew = Double.parseDouble(f[7]);
        double rh = Double.parseDouble(f[8]);
        double pressure = Double.parseDouble(f[9]);
        if (!Double.isFinite(dry) || dry < -70.0
                || dry > 70.0 || !Double.isFinite(pressure)
                || pressure < 31000.0
                || pressure > 120000.0) {
            throw new IOException("Invalid serialized moisture primary state at "
                    + f[1] + "/" + f[2] + " hour " + f[3]);
        }
        // RH 999 together with dew point 99.9 passes with no further check; either value alone
        // falls through to the checks below.
        if (rh == 999.0
                && dew == 99.9) {
            return;
        }
        if (!Double.isFinite(rh) || rh < 0 || rh > 100) {
            throw new IOException("Serialized RH is outside 0–100%.");
        }
        if (dew == 99.9) {
            // The highest RH reachable at a dew point of -70 uses a dry bulb lowered by 0.05001,
            // which makes the ratio larger.
            double max_rh = 100 * MoistureState.saturationPressure(-70.0)
                    / MoistureState.saturationPressure(dry - 0.05001);
            if (rh > max_rh + 0.50001) {
                throw new IOException("Missing serialized dew point is inconsistent with finite RH.");
            }
            return;
        }
        if (!Double.isFinite(dew) || dew < -70.0 || dew > dry) {
            throw new IOException("Serialized dew point is outside its physical bounds.");
        }
        // The lowest RH pairs the lowest shifted dew point with the highest shifted dry bulb, and
        // the highest RH pairs the reverse; RH may then miss this bracket by up to 0.50001.
        double min_rh = 100 * MoistureState.saturationPressure(dew - 0.05001)
                / MoistureState.saturationPressure(dry + 0.05001);
        double max_rh = 100 * MoistureState.saturationPressure(dew + 0.05001)
                / MoistureState.saturationPressure(dry - 0.05001);
        if (rh + 0.50001 < min_rh || rh - 0.50001 > max_rh) {
            throw new IOException("Serialized temperature/RH/dew point are psychrometrically inconsistent.");
        }
    }
}
