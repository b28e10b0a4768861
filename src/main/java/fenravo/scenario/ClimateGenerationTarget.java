/*
 * Pairs one scenario with one timeframe as a serializable value. The compact constructor rejects a
 * null component, so a built target always holds both.
 */
package fenravo.scenario;

import java.io.Serializable;

public record ClimateGenerationTarget(ClimateScenario scenario, ClimateTimeframe timeframe) implements Serializable {
    private static final long serialVersionUID = 1L;

    public ClimateGenerationTarget {
        if (scenario == null) {
            throw new IllegalArgumentException("Scenario is required");
        }
        if (timeframe == null) {
            throw new IllegalArgumentException("Timeframe is required");
        }
    }
}
