/*
 * Expands scenario and timeframe selections into every scenario-timeframe pairing to generate,
 * treating a null or empty selection as everything the active distribution profile offers.
 */
package fenravo.scenario;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ClimateGenerationPlan {

    private ClimateGenerationPlan() {
    }

    public static List<ClimateGenerationTarget> targets(Set<ClimateScenario> selectedScenarios,
                                                        Set<ClimateTimeframe> selectedTimeframes) {
        Set<ClimateScenario> scenarios = selectedScenarios == null || selectedScenarios.isEmpty()
                ? ClimateScenario.all()
                : new LinkedHashSet<>(selectedScenarios);
        Set<ClimateTimeframe> timeframes = selectedTimeframes == null || selectedTimeframes.isEmpty()
                ? ClimateTimeframe.all()
                : new LinkedHashSet<>(selectedTimeframes);
        List<ClimateGenerationTarget> targets = new ArrayList<>(scenarios.size() * timeframes.size());
        // Looping over the profile's values rather than over the selections fixes the output
        // order: profile timeframe order first, then profile scenario order. Selected items the
        // profile lacks are silently dropped, so {SSP5_8_5, SSP1_2_6} with one timeframe gives two
        // targets in profile order.
        for (ClimateTimeframe timeframe : ClimateTimeframe.values()) {
            if (!timeframes.contains(timeframe)) {
                continue;
            }
            for (ClimateScenario scenario : ClimateScenario.values()) {
                if (scenarios.contains(scenario)) {
                    targets.add(new ClimateGenerationTarget(scenario, timeframe));
                }
            }
        }
        return List.copyOf(targets);
    }
}
