/*
 * Rescales how many hours of each month carry liquid precipitation, using the scenario's monthly
 * precipitation factor, while keeping each month's total depth unchanged. apply walks the twelve
 * months and skips any month whose records are not one contiguous run or that holds an
 * out-of-range value. For the rest it either zeroes the lightest wet hours or seeds dry hours next
 * to existing events. After either edit, rescaleMonthlyTotal restores the month's original sum,
 * and invalidatePresentWeather overwrites the present-weather fields of every hour whose wet or
 * dry state was flipped.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.models.InterpolatedVariablesScenario;

import java.time.Month;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PrecipitationOccurrenceAdjuster {
    private PrecipitationOccurrenceAdjuster() {
    }

    static void apply(EPW target, InterpolatedVariablesScenario scenario) {
        for (int month = 1; month <= 12; month++) {
            List<Integer> ids = target.getEpwTimeAxis().recordIndicesForMonth(Month.of(month));
            // A month counts as contiguous only if each consecutive pair of records shares a data
            // period and one interval ends exactly where the next begins; any gap leaves the month
            // untouched.
            boolean contiguous = true;
            for (int i = 1; i < ids.size(); i++) {
                EpwInterval previous = target.getEpwTimeAxis().interval(ids.get(i - 1));
                EpwInterval current = target.getEpwTimeAxis().interval(ids.get(i));
                contiguous &= previous.dataPeriodIndex() == current.dataPeriodIndex()
                        && previous.endLST().equals(current.startLST());
            }
            // One bad record skips the whole month: a non-finite, negative or 999-or-more depth,
            // or a quantity outside 0 to 1.
            if (!contiguous || ids.stream().anyMatch(id -> {
                EPW_Data_Fields row = target.getEpw_data_fields().get(id);
                float depth = row.getN33_liquid_precipitation_depth();
                float quantity = row.getN34_liquid_precipitation_quantity();
                return !Float.isFinite(depth) || depth < 0 || depth >= 999
                       || !Float.isFinite(quantity) || quantity < 0 || quantity > 1;
            })) {
                continue;
            }
            List<Integer> wet = new ArrayList<>();
            double monthlyDepth = 0;
            for (int id : ids) {
                float depth = target.getEpw_data_fields().get(id).getN33_liquid_precipitation_depth();
                if (Float.isFinite(depth) && depth > 0) {
                    wet.add(id);
                    monthlyDepth += depth;
                }
            }
            // With fewer than two wet hours there is nothing to thin or densify.
            if (wet.size() < 2 || monthlyDepth <= 0) {
                continue;
            }

            // The seasonal relative precipitation anomaly changes event count sub-linearly.
            // Depth restoration below is linear and equal in aggregate; removing low-depth
            // events when the target count is smaller is an explicit deterministic compromise.
            double factor = Math.max(0, scenario.interpolated_precipitation[month - 1]);
            // Count scales with the square root of the factor, clamped to 1..ids.size(); e.g. 10
            // wet hours with factor 0.64 give round(10 × 0.8) = 8, and with factor 1.44 give 12. A
            // negative factor acts as 0 but still keeps one event.
            int target_count = Math.max(1, Math.min(ids.size(),
                    (int) Math.round(wet.size() * Math.sqrt(factor))));

            if (target_count < wet.size()) {
                // Ascending depth, so the first wet.size() - target_count entries are the lightest
                // hours; equal depths keep time order because the list sort is stable.
                wet.sort(Comparator.comparingDouble(id -> target.getEpw_data_fields().get(id)
                        .getN33_liquid_precipitation_depth()));
                for (int index = 0; index < wet.size() - target_count; index++) {
                    target.getEpw_data_fields().get(wet.get(index)).setN33_liquid_precipitation_depth(0.0F);
                    invalidatePresentWeather(target, wet.get(index));
                }
                // Redistributes the removed depth: removing 2 mm from a 50 mm month leaves 48 mm,
                // so every survivor is multiplied by 50/48.
                rescaleMonthlyTotal(target, ids, monthlyDepth);
            } else if (target_count > wet.size()) {
                // Dry hours are ordered by index distance to the nearest wet hour, nearest first,
                // so new events sit beside existing ones; equal distances are ordered by a fixed
                // bit-mixing of the index, giving a repeatable but scattered choice.
                List<Integer> dry = ids.stream()
                        .filter(id -> {
                            float depth = target.getEpw_data_fields().get(id)
                                    .getN33_liquid_precipitation_depth();
                            return Float.isFinite(depth) && depth == 0;
                        })
                        .sorted(Comparator
                                .comparingInt((Integer id) -> wet.stream()
                                        .mapToInt(wet_id -> Math.abs(wet_id - id))
                                        .min()
                                        .orElse(Integer.MAX_VALUE))
                                .thenComparingLong(id -> Integer.toUnsignedLong(Integer.rotateLeft(id * 0x9E3779B9, 13))))
                        .toList();
                int additions = Math.min(target_count - wet.size(), dry.size());
                if (additions > 0) {
                    // Seed depth for the added events: together at most 2% of the monthly total
                    // before the monthly total is restored by rescaling.
                    double event_depth = Math.min(monthlyDepth * 0.02 / additions,
                            monthlyDepth / (10.0 * target_count));
                    for (int index = 0; index < additions; index++) {
                        EPW_Data_Fields row = target.getEpw_data_fields().get(dry.get(index));
                        row.setN33_liquid_precipitation_depth((float) event_depth);
                        row.setN34_liquid_precipitation_quantity(1.0F);
                        invalidatePresentWeather(target, dry.get(index));
                    }
                    // The seeds raise the month's sum, so every wet hour, old and new, is scaled
                    // down by the same ratio to restore monthlyDepth.
                    rescaleMonthlyTotal(target, ids, monthlyDepth);
                }
            }
        }
    }

    private static void invalidatePresentWeather(EPW target, int id) {
        EPW_Data_Fields row = target.getEpw_data_fields().get(id);
        row.setN26_present_weather_observation(Float.NaN);
        row.setN27_present_weather_code("999999999");
    }

    private static void rescaleMonthlyTotal(EPW target, List<Integer> ids, double required_depth) {
        double generated_depth = 0;
        for (int id : ids) {
            float depth = target.getEpw_data_fields().get(id).getN33_liquid_precipitation_depth();
            if (Float.isFinite(depth) && depth > 0) {
                generated_depth += depth;
            }
        }
        // An all-dry month is left unchanged rather than dividing by zero.
        if (generated_depth <= 0) {
            return;
        }
        double multiplier = required_depth / generated_depth;
        for (int id : ids) {
            float depth = target.getEpw_data_fields().get(id).getN33_liquid_precipitation_depth();
            if (Float.isFinite(depth) && depth > 0) {
                target.getEpw_data_fields().get(id).setN33_liquid_precipitation_depth(
                        (float) (depth * multiplier));
            }
        }
    }
}
