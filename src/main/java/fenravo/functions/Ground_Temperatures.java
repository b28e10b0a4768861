/*
 * Rebuilds the GROUND TEMPERATURES header of a generated EPW with the Lawrie (2003) method of the
 * EnergyPlus weather converter. Monthly means of the file's own dry bulb (grouped by the record
 * month, missing readings skipped) give the annual mean, the amplitude (half the spread between
 * the warmest and coldest monthly means) and the phase, taken at the middle of the coldest month.
 * That surface wave is carried to the fixed depths 0.5, 2 and 4 m with the assumed soil
 * diffusivity through the damped, delayed wave of KusudaAchenbach, and read at the middle of each
 * month of a 365-day year. Unlike the Kusuda branch, a complete annual cycle is not required; a
 * file without any valid dry bulb keeps its header.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EPW_Ground_Temperatures;
import fenravo.epw.EPW_Ground_Temperatures_Depth;
import fenravo.epw.EpwFieldDefinition;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.ground.KusudaAchenbach;

import java.time.LocalDate;

public final class Ground_Temperatures {

    /**
     * The method counts a 365-day year whatever the file's calendar, so a non-leap year fixes the
     * period and the month boundaries.
     */
    private static final int LEGACY_YEAR = 2001;

    private Ground_Temperatures() {
    }

    public static void morph(EPW target) {
        double[] sums = new double[12];
        int[] counts = new int[12];
        for (EPW_Data_Fields row : target.getEpw_data_fields()) {
            float temperature = row.getN6_dry_bulb_temperature();
            if (row.getN2_month() < 1 || row.getN2_month() > 12
                    || EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE.isMissing(temperature)
                    || !Float.isFinite(temperature)) continue;
            sums[row.getN2_month() - 1] += temperature;
            counts[row.getN2_month() - 1]++;
        }
        double total = 0.0, warmest = Double.NEGATIVE_INFINITY, coldest = Double.POSITIVE_INFINITY;
        int months = 0, coldestMonth = 1;
        for (int m = 0; m < 12; m++) {
            if (counts[m] == 0) continue;
            double mean = sums[m] / counts[m];
            total += mean;
            months++;
            warmest = Math.max(warmest, mean);
            // The first of equally cold months wins.
            if (mean < coldest) {
                coldest = mean;
                coldestMonth = m + 1;
            }
        }
        if (months == 0) return;
        double amplitude = (warmest - coldest) / 2.0;
        // The surface wave mean − A·cos(ω(t − t0)) written in the cosine/sine form of the harmonic;
        // for example, a coldest month of January puts t0 at 15.5 days.
        double omega = 2.0 * Math.PI / (LocalDate.of(LEGACY_YEAR, 1, 1).lengthOfYear() * 86_400.0);
        double phase = omega * middleOfMonthSeconds(coldestMonth);
        KusudaAchenbach.Harmonic surface = new KusudaAchenbach.Harmonic(LEGACY_YEAR, total / months,
                -amplitude * Math.cos(phase), -amplitude * Math.sin(phase), 0.0);
        EPW_Ground_Temperatures_Depth[] rows = new EPW_Ground_Temperatures_Depth[GroundOptions.DEFAULT_DEPTHS.size()];
        for (int i = 0; i < rows.length; i++) {
            double depth = GroundOptions.DEFAULT_DEPTHS.get(i);
            float[] t = new float[12];
            for (int month = 1; month <= 12; month++)
                t[month - 1] = (float) KusudaAchenbach.temperature(surface, depth,
                        GroundOptions.ASSUMED_DIFFUSIVITY_M2_S, middleOfMonthSeconds(month));
            // Soil properties are not part of this method and are left empty.
            rows[i] = new EPW_Ground_Temperatures_Depth((float) depth, "", "", "",
                    t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9], t[10], t[11]);
        }
        target.setEpw_ground_temperatures(new EPW_Ground_Temperatures(rows.length, rows));
    }

    /**
     * Seconds from 1 January to the middle of the month; February gives (31 + 14) days.
     */
    private static double middleOfMonthSeconds(int month) {
        LocalDate first = LocalDate.of(LEGACY_YEAR, month, 1);
        return (first.getDayOfYear() - 1 + first.lengthOfMonth() / 2.0) * 86_400.0;
    }
}
