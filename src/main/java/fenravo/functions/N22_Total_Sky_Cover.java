/*
 * Morphs total sky cover (N22) by the monthly cloud-cover change. Each hour's continuous target is
 * the baseline cover plus the month-transition blend of the percentage-point change, in tenths,
 * held within the clear and overcast limits of 0 and 10 tenths. calculate rounds each month's
 * targets to integer tenths with the selected rounding mode and writes them into the target;
 * hours without a baseline cover stay missing. RoundingAudit recomputes the same bounded targets
 * to judge the rounding.
 */
package fenravo.functions;

import fenravo.Months;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwField;
import fenravo.epw.EpwFieldDefinition;
import fenravo.models.InterpolatedVariablesScenario;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.CoverResidualAllocation;
import fenravo.morphing.MonthlyTransition;

import java.util.List;

public final class N22_Total_Sky_Cover {
    private static final EpwFieldDefinition TOTAL = EpwFieldDefinition.N22_TOTAL_SKY_COVER;

    private N22_Total_Sky_Cover() {}

    /**
     * Unrounded target in tenths; for example 4 tenths with a +5 % change gives 4.5, and 9.8
     * tenths with +5 % is held at 10. A missing baseline gives NaN.
     */
    public static double boundedTarget(float baselineTotalTenths, float[] monthlyDeltaPct, int monthIndex0,
                                       int recordIndex, int monthFirstRow, int monthLastRow,
                                       float transitionHours) {
        if (TOTAL.isMissing(baselineTotalTenths) || !Float.isFinite(baselineTotalTenths)) return Double.NaN;
        double delta = MonthlyTransition.at(monthIndex0, recordIndex, monthFirstRow, monthLastRow,
                transitionHours).blend(monthlyDeltaPct) / 10.0;
        return Math.max(0.0, Math.min(10.0, baselineTotalTenths + delta));
    }

    public static void calculate(EPW baseline, InterpolatedVariablesScenario signal, EPW target,
                                 float transitionHours, CloudCoverRounding rounding) {
        List<EPW_Data_Fields> source = baseline.getEpw_data_fields();
        CoverResidualAllocation.roundMonths(baseline, target, rounding, EpwField.TOTAL_SKY_COVER, month -> {
            int monthIndex = month.getValue() - 1;
            int[] range = Months.getMonthRowIds(target.getEpwTimeAxis(), Months.Abbreviation.values()[monthIndex]);
            return id -> boundedTarget(TOTAL.canonical(source.get(id).getN22_total_sky_cover()),
                    signal.interpolated_total_cloud_cover_percentage, monthIndex, id, range[1], range[2],
                    transitionHours);
        });
    }
}
