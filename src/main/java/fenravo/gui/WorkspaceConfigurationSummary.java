/*
 * Checks a run plan against the selected climate models and reports how many future EPW + STAT
 * pairs they can produce, which combinations or models are incompatible, and a four-line settings
 * description. describe is the only entry point; it reads only the plan and the selected list and
 * returns an immutable Summary.
 */
package fenravo.gui;

import fenravo.advanced.AdvancedRunPlan;
import fenravo.advanced.ClimateModelOutputMode;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Converts a run plan into user-facing compatibility and readiness text. */
final class WorkspaceConfigurationSummary {
    /**
     * supportedOutputs and requestedOutputs carry the raw counts behind the count text; they are
     * equal exactly when count reads "N future EPW + STAT pairs".
     */
    record Summary(
            String settings,
            String count,
            List<String> issues,
            int supportedOutputs,
            int requestedOutputs
    ) { }

    /**
     * Ensemble counting applies only to ensemble-mean mode with more than one selected model. In
     * that case a scenario/period combination counts once, and only if every selected model
     * supports it; in any other case each supporting model counts once. For example, three models
     * with two supporting a combination add 0 in ensemble counting and 2 otherwise.
     */
    static Summary describe(AdvancedRunPlan plan, List<ClimateModelDescriptor> selected) {
        List<String> issues = new ArrayList<>();
        boolean ensemble =
                plan.modelOutputMode()
                        == ClimateModelOutputMode.ENSEMBLE_MEAN
                        && selected.size() > 1;
        int supported = 0;
        for (ClimateScenario scenario : plan.scenarios()) {
            for (ClimateTimeframe period : plan.timeframes()) {
                int available = (int) selected.stream()
                        .filter(model -> model.supports(scenario, period))
                        .count();
                // The available > 0 guard matters for an empty selection: there available equals
                // selected.size() at zero, yet nothing is counted.
                supported += ensemble
                        ? (available == selected.size() && available > 0 ? 1 : 0)
                        : available;
                // Adds one issue per combination that any selected model lacks, naming the missing
                // models. With an empty selection no such issue arises.
                if (available < selected.size()) {
                    String missing = selected.stream()
                            .filter(model -> !model.supports(scenario, period))
                            .map(ClimateModelDescriptor::displayName)
                            .collect(Collectors.joining(", "));
                    issues.add("Unavailable " + scenario.displayName() + " / "
                            + period.trigger() + ": " + missing
                            + ". Adjust model or pathway/period selections; "
                            + "ensemble membership is not changed automatically.");
                }
            }
        }
        // These per-model checks can give one model two issues: one for grid interpolation and one
        // for ensemble eligibility.
        for (ClimateModelDescriptor model : selected) {
            if (!model.supports(plan.gridInterpolation())) {
                issues.add(model.displayName() + " does not support the selected "
                        + "grid interpolation method.");
            }
            if (ensemble && !model.ensembleEligible()) {
                issues.add(model.displayName() + " is not eligible for ensemble output; "
                        + "use individual outputs or deselect it.");
            }
        }
        // The per-combination total is multiplied by the number of baseline EPWs after both loops;
        // for example, 2 supported combinations with 3 EPWs give 6.
        supported *= plan.baselineEpws().size();
        int requested = plan.plannedFutureEpwCount();
        String count = supported == requested
                ? requested + " future EPW + STAT pairs"
                : supported + " of " + requested
                        + " requested pairs supported";
        // Locale.ROOT keeps a decimal point whatever the user's locale. %+.1f always prints a
        // sign, so 1 becomes "+1.0σ" and -0.5 becomes "-0.5σ". The soil preset and its diffusivity
        // are appended only when a preset is set.
        String settings = plan.climateModels().size() + " climate model(s) · "
                + plan.modelOutputMode().displayName() + " · "
                + "Infrared: " + plan.infraredModel().displayName() + " · "
                + RoundingSettingsPanel.summary(
                        plan.cloudCoverRounding(),
                        plan.opaqueSkyCoverRounding(),
                        plan.windSpeedRounding()
                ) + " · "
                + "Ground: " + plan.groundOptions().method().displayName()
                + (plan.groundOptions().soilPreset() == null
                ? ""
                : " (" + plan.groundOptions().soilPreset().displayName() + ", "
                        + plan.groundOptions().soilPreset().diffusivityM2S()
                        + " m²/s)")
                + "\n"
                + plan.morphingMethod().displayName() + " · "
                + plan.decompositionModel().displayName() + " · "
                + plan.illuminanceModel().displayName() + "\n"
                + plan.uncertaintyVariant().displayName()
                + String.format(Locale.ROOT, " · winter %+.1fσ / summer %+.1fσ · "
                        + "smoothing %d h",
                        plan.temperatureAdjustment().winterSigma(),
                        plan.temperatureAdjustment().summerSigma(),
                        plan.smoothingHours())
                + " · SolarQC: " + plan.solarQcPolicy().mode().cliToken() + "\n"
                + plan.outputOptions().layout() + " · "
                + plan.outputOptions().profile() + " · EPW + STAT together";
        // List.copyOf makes the returned issues list unmodifiable and independent of the local
        // list.
        return new Summary(settings, count, List.copyOf(issues), supported, requested);
    }
}
