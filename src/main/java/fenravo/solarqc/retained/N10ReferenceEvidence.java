/*
 * Finds the time offset, in minutes from the numbered hour, that best aligns raw field 10 with the
 * n10 value of integrated reference geometry. Offsets from −90 to 90 are scored in 15-minute steps
 * on a row sample, refined in one-minute steps around the two best, and the winner is rescored on
 * every row. The gap to a rival at least 10 minutes away sets the separation and decides whether
 * the result counts as resolved.
 */
package fenravo.solarqc.retained;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class N10ReferenceEvidence {
    private N10ReferenceEvidence() {}

    /**
     * Confidence tiers need both a low error and a clear separation. For example, normalizedRmse
     * 0.12 with separation 0.05 is moderate.
     */
    public record Result(double offset, double normalizedRmse, double separation, boolean resolved) {
        public String confidence() {
            return !resolved ? "undetermined"
                    : normalizedRmse <= 0.10 && separation >= 0.08 ? "high"
                    : normalizedRmse <= 0.18 && separation >= 0.04 ? "moderate" : "low";
        }

        public Map<String, Object> toMap() {
            return Evidence.map("offsetFromNumberedHourMinutes", offset,
                    "normalizedRmse", normalizedRmse, "confidence", confidence(),
                    "scoreSeparation", separation, "resolved", resolved,
                    "method", "fwg-independent-n10-reference-screen-v1");
        }
    }

    private record Score(double offset, double value, int count) {}

    /**
     * The value is a relative RMSE: the root of summed squared residuals over summed squared
     * expectations. Invalid observations and expectations below 20 are skipped, and fewer than 20
     * usable rows gives infinity, so that offset sorts last.
     */
    private static Score score(RetainedData data, int[] indexes, double offset, boolean screening) {
        double square = 0.0;
        double expectedSquare = 0.0;
        int count = 0;
        for (int index : indexes) {
            RetainedData.Row row = data.rows.get(index);
            double observed = RetainedData.number(row.fields()[10]);
            if (!RetainedData.valid(observed)) continue;
            double expected = data.geometry.integrate(row.start() + offset * 60.0, screening).n10();
            if (expected < 20.0) continue;
            double residual = observed - expected;
            square += residual * residual;
            expectedSquare += expected * expected;
            count++;
        }
        return new Score(offset, count >= 20 && expectedSquare > 0
                ? Math.sqrt(square / expectedSquare) : Double.POSITIVE_INFINITY, count);
    }

    public static Result assess(RetainedData data) {
        // Evenly spaced sample of up to 180 rows for the offset screen
        int[] indexes = new int[Math.min(180, data.rows.size())];
        // Rounded, evenly spaced indexes run from 0 to the last row. With 1000 rows the step is
        // about 5.58, and Math.max keeps a single row from dividing by zero.
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = (int) Math.floor(i * (data.rows.size() - 1.0)
                    / Math.max(1, indexes.length - 1) + 0.5);
        List<Score> scores = new ArrayList<>();
        for (int o = -90; o <= 90; o += 15) {
            RetainedData.checkCancelled();
            scores.add(score(data, indexes, o, true));
        }
        scores.sort(Comparator.comparingDouble(Score::value));
        // Refine at one-minute steps around the two best coarse offsets
        TreeSet<Double> fine = new TreeSet<>();
        // The TreeSet removes overlap and orders the fine offsets. Best coarse offsets of 0 and 15
        // give every minute from −15 to 30.
        for (Score coarse : scores.subList(0, 2))
            for (double o = Math.max(-90.0, coarse.offset - 15.0);
                 o <= Math.min(90.0, coarse.offset + 15.0); o += 1.0) fine.add(o);
        List<Score> refined = new ArrayList<>();
        for (double o : fine) {
            refined.add(score(data, indexes, o, true));
        }
        refined.sort(Comparator.comparingDouble(Score::value));
        // The winner is rescored on all rows without screening, while separation below still uses
        // its sampled screening score.
        Score best = score(data, N13Search.all(data.rows.size()), refined.get(0).offset, false);
        // The rival is the best refined offset at least 10 minutes away, or the worst refined one
        // if none is that far.
        Score alt = refined.stream().filter(s -> Math.abs(s.offset - best.offset) >= 10.0)
                .findFirst().orElse(refined.get(refined.size() - 1));
        double separation = Double.isFinite(alt.value) && alt.value > 0
                ? (alt.value - refined.get(0).value) / alt.value : Double.NaN;
        // An offset at the ±90 edge is never resolved, since the true optimum may lie beyond the
        // searched range.
        return new Result(best.offset, best.value, separation,
                best.count >= 100 && best.value <= 0.30 && separation >= 0.015
                        && Math.abs(best.offset) < 90.0);
    }
}
