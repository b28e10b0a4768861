/*
 * Experimental distribution-aware morphing. It first runs classic monthly morphing, then refits
 * each month's dry bulb to the projected distribution: every hour keeps its standardized score
 * within the month, and the month takes the baseline mean plus the requested change and the
 * baseline standard deviation widened by the classic daily-range stretch. Last, the
 * PrecipitationOccurrenceAdjuster changes how many hours of each month are wet while keeping the
 * month's precipitation total.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.Month;
import java.util.List;

final class DistributionAwareMorphingAlgorithm implements ClimateMorphingAlgorithm {
    private static final EpwFieldDefinition DRY = EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE;

    private final ClassicMonthlyMorphingAlgorithm classic = new ClassicMonthlyMorphingAlgorithm();

    @Override
    public MorphingMethod method() {
        return MorphingMethod.DISTRIBUTION_AWARE;
    }

    @Override
    public void apply(EPW baseline, InterpolatedVariablesScenario signal, EPW target, MorphingConfiguration config) {
        classic.apply(baseline, signal, target, config);
        ClassicMonthlyMorphingAlgorithm.MonthlyBaseline statistics =
                ClassicMonthlyMorphingAlgorithm.MonthlyBaseline.of(baseline);
        double[] shift = ClassicMonthlyMorphingAlgorithm.temperatureShift(baseline, signal, config);
        double[] alpha = statistics.stretch(signal);
        List<EPW_Data_Fields> rows = target.getEpw_data_fields();
        for (Month month : Month.values()) {
            int m = month.getValue() - 1;
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(month);
            double sum = 0, squares = 0;
            int count = 0;
            for (int id : ids) {
                float t = DRY.canonical(rows.get(id).getN6_dry_bulb_temperature());
                if (!Float.isNaN(t)) {
                    sum += t;
                    squares += (double) t * t;
                    count++;
                }
            }
            if (count == 0 || !Double.isFinite(statistics.meanTemperature()[m])) continue;
            double mean = sum / count;
            double deviation = Math.sqrt(Math.max(0.0, squares / count - mean * mean));
            double targetMean = statistics.meanTemperature()[m] + shift[m];
            double targetDeviation = statistics.temperatureDeviation()[m] * Math.max(0.0, 1.0 + alpha[m]);
            for (int id : ids) {
                float t = DRY.canonical(rows.get(id).getN6_dry_bulb_temperature());
                if (Float.isNaN(t)) continue;
                double score = deviation > 0.0 ? (t - mean) / deviation : 0.0;
                rows.get(id).setN6_dry_bulb_temperature((float) (targetMean + score * targetDeviation));
            }
        }
        PrecipitationOccurrenceAdjuster.apply(target, signal);
    }
}
