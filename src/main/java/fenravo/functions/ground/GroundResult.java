/*
 * Holds the outcome of a KUSUDA_ACHENBACH_1965 calculation and flattens it into an audit map. The
 * outcome is the resolved configuration, the fitted surface harmonic, the twelve monthly air means
 * and the monthly ground temperatures per depth. Both records copy their lists with List.copyOf,
 * so callers cannot alter the contents after construction.
 */
package fenravo.functions.ground;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record GroundResult(
        ResolvedGroundConfiguration configuration,
        KusudaAchenbach.Harmonic harmonic,
        List<Double> monthlyAirMeansC,
        List<GroundResult.Depth> temperatures) {

    public record Depth(double depthM, List<Double> monthlyC) {
        public Depth {
            monthlyC = List.copyOf(monthlyC);
        }
    }

    public GroundResult {
        monthlyAirMeansC = List.copyOf(monthlyAirMeansC);
        temperatures = List.copyOf(temperatures);
    }

    public Map<String, Object> toMap() {
        // The configuration's keys come first; the later puts add fixed descriptors and fitted
        // values, and would overwrite any configuration key with the same name.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(configuration.toMap());
        result.put("schema", "fwg-ground-temperature-v1");
        result.put("methodRevision", "kusuda-achenbach-1965-month-integral-v1");
        result.put("forcing",
                "Scenario final monthly dry-bulb means used as a soil-surface proxy; "
                        + "annual periodic climatology, not transient warming.");
        result.put("limitations",
                "Homogeneous undisturbed soil; snow, changing moisture, layered soil and "
                        + "building-ground interaction are not modeled.");
        result.put("normalizedCalendarYear", harmonic.year());
        result.put("periodSeconds", harmonic.periodSeconds());
        result.put("monthlyAirMeansC", monthlyAirMeansC);
        result.put("fittedSurfaceMeanC", harmonic.meanC());
        result.put("fittedSurfaceAmplitudeC", harmonic.amplitudeC());
        result.put("minimumSecondsFromJan1", harmonic.minimumTimeSeconds());
        result.put("fitResidualRmsC", harmonic.residualRmsC());
        // Map.of builds an immutable two-key map for each depth, but it fixes no key order within
        // those entries; depths keep their configured order.
        result.put("monthlyGround", temperatures.stream().map(depth -> Map.of(
                "depthM", depth.depthM(), "temperaturesC", depth.monthlyC())).toList());
        return result;
    }
}
