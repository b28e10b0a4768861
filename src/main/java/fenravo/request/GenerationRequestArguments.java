/*
 * Flattens a GenerationRequest into the flag list the command-line entry point parses. -g comes
 * first, then one -name=value token per setting, read from the request and its morphing, solar QC,
 * execution and output options. Booleans and numbers are rendered by string concatenation, and
 * enums by name(), except grid interpolation and solar QC mode, which use cliToken. Ground options
 * contribute their own argument list, and the model data folder is added only when set.
 */
package fenravo.request;

import fenravo.output.OutputOptions;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.ArrayList;
import java.util.List;

/** Adapter from the typed request to command-line arguments. */
public final class GenerationRequestArguments {

    private GenerationRequestArguments() {
    }

    public static String[] toArguments(GenerationRequest request) {
        OutputOptions output = request.outputOptions();
        List<String> arguments = new ArrayList<>();
        // -g is the only argument without a value.
        arguments.add("-g");
        // GenerationRequest has already made these paths absolute and normalised, so the emitted
        // folders do not depend on the consumer's working directory.
        arguments.add("-epw=" + request.baselineEpw());
        arguments.add("-output_type=" + request.outputType().name());
        // An empty model list yields -models= with nothing after it.
        arguments.add("-models=" + request.modelNames());
        arguments.add("-ensemble=" + request.ensemble());
        // Each set becomes a single argument value through triggers, not one flag per element.
        arguments.add("-scenarios="
                + ClimateScenario.triggers(request.scenarios()));
        arguments.add("-timeframes="
                + ClimateTimeframe.triggers(request.timeframes()));
        // Morphing numbers use Java's default double formatting, so 0.0 is emitted as 0.0, not 0.
        arguments.add("-temp_shift_winter="
                + request.morphing().winterTemperatureSigma());
        arguments.add("-temp_shift_summer="
                + request.morphing().summerTemperatureSigma());
        arguments.add("-smooth_hours="
                + request.morphing().smoothingHours());
        arguments.add("-output_folder=" + request.outputRoot());
        arguments.add("-multithread="
                + request.execution().multithreaded());
        arguments.add("-threads="
                + request.execution().cpuThreads());
        arguments.add("-io_threads="
                + request.execution().ioThreads());
        arguments.add("-executor_queue_capacity="
                + request.execution().queueCapacity());
        arguments.add("-grid_interpolation_method="
                + request.gridInterpolation().cliToken());
        arguments.add("-epw_dictionary_limits="
                + request.enforceEpwLimits());
        // QuickGenerationRequest builds SolarQcOptions from two models only, so the solar
        // correction, solarqc mode and baseline infrared values come from whatever that record
        // derives.
        arguments.add("-solar_correction="
                + request.solarQc().legacyHourAdjustment().name());
        arguments.add("-solarqc_mode="
                + request.solarQc().policy().mode().cliToken());
        arguments.add("-decomposition_method="
                + request.solarQc().decompositionModel().name());
        arguments.add("-illuminance_method="
                + request.solarQc().illuminanceModel().name());
        arguments.add("-baseline_infrared_method="
                + request.solarQc().baselineInfrared().name());
        arguments.add("-infrared_method="
                + request.morphing().infraredModel().name());
        // The ground options' own list is inserted in place, so its flags sit between the infrared
        // and rounding arguments.
        arguments.addAll(request.morphing().groundOptions().arguments());
        // The three rounding settings are read from MorphingOptions, though the eight-argument
        // MorphingOptions built by QuickGenerationRequest passes none of them.
        arguments.add("-cloud_cover_rounding="
                + request.morphing().cloudCoverRounding().name());
        arguments.add("-wind_speed_rounding="
                + request.morphing().windSpeedRounding().name());
        arguments.add("-opaque_sky_cover_rounding="
                + request.morphing().opaqueSkyCoverRounding().name());
        arguments.add("-morphing_method="
                + request.morphing().method().name());
        arguments.add("-uncertainty_variant="
                + request.morphing().uncertaintyVariant().name());
        arguments.add("-uncertainty_sigma="
                + request.morphing().uncertaintySigma());
        arguments.add("-save_present_day="
                + output.savePresentDayControl());
        arguments.add("-save_epw_comparison="
                + output.saveEpwComparisons());
        arguments.add("-save_model_variables="
                + output.saveModelVariables());
        arguments.add("-output_layout=" + output.layout().name());
        arguments.add("-output_profile="
                + output.profile().name());
        arguments.add("-save_scenario_comparison_report="
                + output.saveScenarioComparisonReport());
        arguments.add("-save_audit_html="
                + output.saveAuditHtml());
        arguments.add("-save_run_manifest="
                + output.saveRunManifest());
        arguments.add("-save_scenario_manifests="
                + output.saveScenarioManifests());
        arguments.add("-save_solarqc_report="
                + output.saveSolarQcReport());
        arguments.add("-save_solarqc_flags="
                + output.saveSolarQcFlags());
        arguments.add("-save_solarqc_scientific_assessment="
                + output.saveSolarQcScientificAssessment());
        arguments.add("-save_processing_transcripts="
                + output.saveProcessingTranscripts());
        arguments.add("-save_morphing_warnings="
                + output.saveMorphingWarnings());
        arguments.add("-save_technical_log="
                + output.saveTechnicalLog());
        // Without a model data root no flag is emitted. The effectiveModelDataRoot fallback to the
        // output root is not applied here.
        if (request.modelDataRoot() != null) {
            arguments.add("-model_unzipped_folder="
                    + request.modelDataRoot());
        }
        // The returned array is built fresh from the local list, so changing it does not affect
        // the request.
        return arguments.toArray(String[]::new);
    }
}
