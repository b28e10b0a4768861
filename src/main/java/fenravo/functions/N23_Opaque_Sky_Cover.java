/*
 * Derives opaque sky cover (N23) of a morphed EPW from the baseline cover and the total cover
 * already written. The opaque part follows the change of the emitted total: baseline opaque plus
 * emitted total minus baseline total, held between 0 and the emitted total. calculate rounds each
 * month's targets with the selected rounding mode and writes only N23; an hour lacking any of the
 * three inputs becomes missing.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;
import fenravo.epw.EpwFieldDefinition;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.CoverResidualAllocation;

import java.util.List;

public final class N23_Opaque_Sky_Cover {
    private static final EpwFieldDefinition TOTAL = EpwFieldDefinition.N22_TOTAL_SKY_COVER;
    private static final EpwFieldDefinition OPAQUE = EpwFieldDefinition.N23_OPAQUE_SKY_COVER;

    private N23_Opaque_Sky_Cover() {}

    /**
     * Unrounded opaque target in tenths; for example a baseline of 6 total and 3 opaque with an
     * emitted total of 8 gives 5, and with an emitted total of 2 gives 0. NaN when not derivable.
     */
    public static double boundedTarget(Float baselineTotal, Float baselineOpaque, Float emittedTotal) {
        if (TOTAL.isMissing(baselineTotal) || OPAQUE.isMissing(baselineOpaque) || TOTAL.isMissing(emittedTotal)
                || !Float.isFinite(baselineTotal) || !Float.isFinite(baselineOpaque)
                || !Float.isFinite(emittedTotal)) {
            return Double.NaN;
        }
        double opaque = (double) baselineOpaque + emittedTotal - baselineTotal;
        return Math.max(0.0, Math.min(emittedTotal, opaque));
    }

    public static void calculate(EPW baseline, EPW target, CloudCoverRounding rounding) {
        List<EPW_Data_Fields> source = baseline.getEpw_data_fields();
        List<EPW_Data_Fields> rows = target.getEpw_data_fields();
        CoverResidualAllocation.roundMonths(baseline, target, rounding, EpwField.OPAQUE_SKY_COVER,
                month -> id -> boundedTarget(source.get(id).getN22_total_sky_cover(),
                        source.get(id).getN23_opaque_sky_cover(), rows.get(id).getN22_total_sky_cover()));
    }
}
