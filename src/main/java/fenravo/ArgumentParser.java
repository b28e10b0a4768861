/*
 * Turns command-line tokens of the form -key=value, the bare -c and -g action switches and a
 * --solarqc-mode alias into a key-to-value map, recording every malformed, unknown, empty or
 * conflicting token as an issue string instead of failing. Two layers read that map: lenient
 * public getters that fall back to a default on missing or unparseable values, and private strict
 * parsers that add an issue for each bad value. parseRequest joins the stored tokenising issues
 * with the strict results, builds an EpwComparisonRequest for -c or a GenerationRequest for -g,
 * runs the matching validator and throws RequestValidationException with the de-duplicated issues
 * if any exist. The map is filled once in the constructor and only read afterwards, so getters and
 * parse calls may be repeated in any order. printUsage and toLegacyFormat are separate outputs:
 * help text on standard output and a positional array built from the lenient getters.
 */
package fenravo;

import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;
import fenravo.config.FWGConfig;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionRuntime;
import fenravo.epw.otherfiles.FileType;
import fenravo.functions.ground.GroundModel;
import fenravo.functions.ground.GroundOptions;
import fenravo.functions.ground.GroundSoilPreset;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.solar.DiffuseIrradiationModel;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.models.GridInterpolationMethod;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputLayout;
import fenravo.output.OutputOptions;
import fenravo.output.OutputProfile;
import fenravo.request.ApplicationRequest;
import fenravo.request.EpwComparisonRequest;
import fenravo.request.EpwComparisonRequestValidator;
import fenravo.request.ExecutionOptions;
import fenravo.request.GenerationRequest;
import fenravo.request.GenerationRequestValidator;
import fenravo.request.MorphingOptions;
import fenravo.request.RequestValidationException;
import fenravo.request.SolarQcOptions;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.solarqc.BaselineInfraredModel;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarQcMode;
import fenravo.solarqc.SolarQcPolicy;
import fenravo.uncertainty.UncertaintyVariant;
import fenravo.util.PathArgument;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles dynamic command-line argument parsing for FenraVo.
 * 
 * This parser supports any command-line argument in the format: -key=value
 * If an argument is not provided, sensible defaults are used.
 * 
 * Convention: -argument_format=value_in_allowed_formats
 * Example: -models=<product-id-1>,<product-id-2> -ensemble=true -multithread=false
 * 
 */
public class ArgumentParser {
    
    /**
     * Action used when neither -c nor -g appears; getAction returns it, so an empty argument list
     * means generation.
     */
    private static final String DEFAULT_ACTION = "-g";
    /**
     * Whitelist of dynamic keys; a -key=value whose key is not here is reported as unknown and
     * never stored. The internal key "action" is absent, so the action can only be set by the bare
     * -c or -g tokens, and aliases such as output, gcm and epw_limits must be listed to be
     * accepted.
     */
    private static final Set<String> KNOWN_ARGUMENTS = Set.of(
            "epw", "epw2", "output_type", "output", "models", "gcm", "ensemble",
            "temp_shift_winter", "temp_shift_summer", "smooth_hours", "output_folder", "output_layout",
            "output_profile", "model_unzipped_folder", "multithread", "threads", "io_threads",
            "executor_queue_capacity", "grid_interpolation_method", "grid_method", "epw_dictionary_limits", "epw_limits",
            "solarqc_mode",
            "solar_correction", "solar_adjustment", "decomposition_method", "diffuse_method", "diffuse_model",
            "illuminance_method", "morphing_method", "infrared_method", "baseline_infrared_method",
            "cloud_cover_rounding", "opaque_sky_cover_rounding", "wind_speed_rounding",
            "ground_method", "ground_soil_preset", "ground_diffusivity_m2_s",
            "ground_conductivity_w_m_k", "ground_density_kg_m3", "ground_specific_heat_j_kg_k", "ground_depths_m", "ground_surface_offset_c",
            "uncertainty_variant", "uncertainty_sigma", "scenarios", "timeframes", "save_epw_comparison",
            "save_errors_warnings", "save_model_variables", "save_present_day", "save_scenario_comparison_report",
            "save_audit_html", "save_run_manifest", "save_scenario_manifests", "save_solarqc_report",
            "save_solarqc_flags", "save_solarqc_scientific_assessment",
            "save_processing_transcripts", "save_morphing_warnings", "save_technical_log", "save_audit_report");

    /**
     * Parsed store, written only during construction. Keys carry no leading dash, values are
     * trimmed and never empty, a repeated key keeps its last value, and the action lives under the
     * internal key "action".
     */
    private final Map<String, String> arguments = new HashMap<>();
    /**
     * Problems found while tokenising, kept in input order. Nothing is thrown for them here;
     * parseRequest copies them into its issue list so they are reported together with semantic
     * errors.
     */
    private final List<String> parsingIssues = new ArrayList<>();
    
    /**
     * Constructs a new ArgumentParser and parses the provided command-line arguments.
     * 
     * @param args Command-line arguments to parse
     */
    public ArgumentParser(String[] args) {
        // A null array is treated as no arguments, which leaves the action at -g and later yields
        // a missing-EPW issue rather than a NullPointerException.
        parseArguments(args == null ? new String[0] : args);
    }
    
    /**
     * Parses command-line arguments into key-value pairs.
     * Supports formats: -key=value, -c, and -g (legacy format)
     *
     * Stores all arguments with their values for later retrieval.
     */
    private void parseArguments(String[] args) {
        // Index-based loop because the space-separated --solarqc-mode form consumes the following
        // token as its value and advances index past it.
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            // "--solarqc-mode automatic" and "--solarqc-mode=assess-only" are aliases for
            // "-solarqc_mode=<mode>" and keep the duplicate/conflict validation.
            // Other double-dash arguments are reported as malformed or unknown options.
            if ("--solarqc-mode".equals(arg)) {
                // The value counts as missing when this is the last token, the next token is null,
                // or it starts with another double-dash option; the issue is recorded and the
                // following token is left for normal parsing.
                if (index + 1 >= args.length || args[index + 1] == null || args[index + 1].startsWith("--")) {
                    this.parsingIssues.add("Option " + arg + " requires a value");
                    continue;
                }
                // Example: the tokens --solarqc-mode and assess-only become
                // --solarqc-mode=assess-only, which the next step rewrites; ++index skips the
                // consumed value token.
                arg = arg + "=" + args[++index];
            }
            // Example: --solarqc-mode=automatic loses its two dashes to give
            // solarqc-mode=automatic, replaceFirst yields solarqc_mode=automatic, and the added
            // dash gives -solarqc_mode=automatic, so both alias spellings reach the ordinary key
            // path below.
            if (arg != null && arg.startsWith("--solarqc-mode=")) {
                arg = "-" + arg.substring(2).replaceFirst("solarqc-", "solarqc_");
            }
            // Checked only after the alias rewrites, which both tolerate null, so a null or
            // whitespace-only token is reported once and skipped.
            if (arg == null || arg.isBlank()) {
                this.parsingIssues.add("Empty command-line argument");
                continue;
            }
            // Handle legacy action arguments (-c or -g)
            if (arg.equals("-c") || arg.equals("-g")) {
                // Repeating the same action is accepted silently; a different action adds a
                // conflict issue, but the later switch stays stored, so getAction reports the last
                // one given.
                String previous = arguments.put("action", arg);
                if (previous != null && !previous.equals(arg)) {
                    this.parsingIssues.add("Conflicting actions: " + previous + " and " + arg);
                }
            }
            // Handle dynamic key=value arguments
            else if (arg.startsWith("-") && arg.contains("=")) {
                // Limit 2 splits only at the first '=', so a value may itself contain '=', and
                // -key= yields an empty value rather than a missing array element.
                String[] parts = arg.split("=", 2);
                // The key is whatever lies between the leading dash and the first '='; a lone -=x
                // gives an empty key, which fails the whitelist and is reported as Unknown option:
                // -.
                String key = parts[0].substring(1).trim(); // Remove leading '-'
                String value = parts[1].trim();
                // Only known path arguments are decoded; other values are kept as given.
                if (Set.of("epw", "epw2", "output", "output_folder", "model_unzipped_folder").contains(key)) {
                    // Decoding happens before the emptiness check below, so that check applies to
                    // the decoded text.
                    value = PathArgument.decode(value);
                }
                if (!KNOWN_ARGUMENTS.contains(key)) {
                    this.parsingIssues.add("Unknown option: -" + key);
                } else if (value.isEmpty()) {
                    this.parsingIssues.add("Option -" + key + " requires a value");
                } else {
                    // put overwrites silently for every key except solarqc_mode, so -threads=2
                    // -threads=8 leaves 8 with no issue.
                    String previousValue = arguments.put(key, value);
                    // SolarQC modes are compared after SolarQcMode.parse rather than as raw
                    // strings, so only two values that parse to different modes count as a
                    // conflict.
                    if ("solarqc_mode".equals(key)) {
                        try {
                            SolarQcMode selectedMode = SolarQcMode.parse(value);
                            // The new value is already stored by the put above even if it fails to
                            // parse; any IllegalArgumentException from either parse, including one
                            // for an invalid earlier value, is recorded through the catch below.
                            if (previousValue != null && SolarQcMode.parse(previousValue) != selectedMode) {
                                this.parsingIssues.add("Conflicting SolarQC modes: " + previousValue + " and " + value);
                            }
                        } catch (IllegalArgumentException ex) {
                            this.parsingIssues.add(ex.getMessage());
                        }
                    }
                }
            }
            // Handle unknown formats
            else {
                // Reached by tokens without a leading dash, by dash tokens without '=' other than
                // -c and -g (for example -h or --help); a --name=value form instead reaches the
                // whitelist check with key -name and is reported as unknown.
                this.parsingIssues.add("Unknown or malformed option: " + arg);
            }
        }
    }
    
    /**
     * Retrieves an argument value as a String.
     * 
     * @param key The argument key (without the leading '-')
     * @param defaultValue The default value if the key is not found
     * @return The argument value or the default value if not found
     */
    public String getString(String key, String defaultValue) {
        // defaultValue is returned only for an absent key, since empty values are never stored;
        // present values come back exactly as stored, already trimmed.
        return arguments.getOrDefault(key, defaultValue);
    }

    /** Reports whether a dynamic option was supplied. */
    public boolean hasArgument(String key) {
        // True only for whitelisted keys that were stored, or for "action" after -c or -g;
        // rejected and empty options are absent.
        return arguments.containsKey(key);
    }

    /** Retrieves an argument value as a boolean. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = arguments.get(key);
        if (value == null) return defaultValue;
        // Lenient: Boolean.parseBoolean yields true only for "true" in any case, so -ensemble=yes
        // becomes false rather than the default, while strictBoolean records such a value as an
        // issue.
        return Boolean.parseBoolean(value);
    }
    
    /**
     * Retrieves an argument value as an integer.
     * 
     * @param key The argument key (without the leading '-')
     * @param defaultValue The default value if the key is not found or parsing fails
     * @return The argument value as an integer, or the default value
     */
    public int getInt(String key, int defaultValue) {
        String value = arguments.get(key);
        if (value == null) return defaultValue;
        try {
            // Unparseable text, including 4.0 or a number beyond int range, falls back to
            // defaultValue without recording anything.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Retrieves an argument value as a float.
     * 
     * @param key The argument key (without the leading '-')
     * @param defaultValue The default value if the key is not found or parsing fails
     * @return The argument value as a float, or the default value
     */
    public float getFloat(String key, float defaultValue) {
        String value = arguments.get(key);
        if (value == null) return defaultValue;
        try {
            // Float.parseFloat also accepts forms such as NaN, Infinity and 1e-3; only text it
            // rejects falls back to defaultValue.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * Gets the action to perform: "-c" for compare or "-g" for generate.
     * 
     * @return The action string
     */
    public String getAction() {
        // The stored action comes only from the bare -c or -g tokens, so the result is always one
        // of those two strings.
        return getString("action", DEFAULT_ACTION);
    }
    
    /**
     * Gets the path to the first EPW file.
     * 
     * @return The EPW file path argument or null if not provided
     */
    public String getEpwPath() {
        return getString("epw", null);
    }
    
    /**
     * Gets the path to the second EPW file (for comparison mode).
     * 
     * @return The second EPW file path or null if not provided
     */
    public String getEpwPath2() {
        return getString("epw2", null);
    }
    
    /**
     * Gets the output file type.
     * 
     * Accepts both "output_type" (descriptive) and "output" (legacy) as keys.
     * Priority: "output_type" > "output" > configured default
     * 
     * @return The FileType enum value, or EPW if the type is not recognized
     */
    public FileType getOutputType() {
        // The fallback is computed first: -output is used only when it names a FileType, so
        // -output=epw selects EPW while -output=results is left to getOutputFolder; an explicit
        // -output_type wins over both.
        String type = getString(
                "output_type",
                isFileTypeToken(getString("output", null))
                        ? getString("output", null)
                        : FWGConfig.getDefaultOutputType());
        try {
            // Upper-cased with the root locale so matching ignores case whatever the JVM locale;
            // any unknown name, including one given through -output_type, falls back to EPW.
            return FileType.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return FileType.EPW;
        }
    }
    
    /**
     * Gets the comma-separated list of climate models to process.
     * 
     * Accepts both "models" (descriptive) and "gcm" (legacy) as keys.
     * Priority: "models" > "gcm" > installed ensemble models > default from config
     * 
     * @return Comma-separated model names
     */
    public String getModels() {
        // The registry is queried on every call, even when -models or -gcm is present, because the
        // fallback string is built before getString runs.
        String installedDefaults = ClimateModelRegistry.defaultRegistry().ensembleModels().stream()
                .map(model -> model.id().value())
                .collect(java.util.stream.Collectors.joining(","));
        // An empty ensemble list joins to a blank string, in which case the configured default
        // list is used instead.
        String fallback = installedDefaults.isBlank() ? FWGConfig.getDefaultModels() : installedDefaults;
        // Returns the raw comma-separated text; splitting, de-duplication and registry checks
        // happen only in strictModels.
        return getString("models", getString("gcm", fallback));
    }
    
    /**
     * Gets the ensemble mode flag.
     * 
     * @return true if ensemble mode is enabled
     */
    public boolean getEnsemble() {
        return getBoolean("ensemble", FWGConfig.isDefaultEnsemble());
    }
    
    /**
     * Gets the winter temperature spread multiplier in sigma.
     * 
     * @return winter spread multiplier
     */
    public float getTempWinter() {
        return getFloat("temp_shift_winter", (float) FWGConfig.getDefaultTempShiftWinter());
    }
    
    /**
     * Gets the summer temperature spread multiplier in sigma.
     * 
     * @return summer spread multiplier
     */
    public float getTempSummer() {
        return getFloat("temp_shift_summer", (float) FWGConfig.getDefaultTempShiftSummer());
    }
    
    /**
     * Gets both temperature spread multipliers as an array.
     *
     * @return array containing [winter, summer] spread multipliers
     */
    public float[] getTempShifts() {
        return new float[]{getTempWinter(), getTempSummer()};
    }
    
    /**
     * Gets the number of hours to smooth transitions between periods.
     * 
     * @return Smoothing hours
     */
    public int getSmoothHours() {
        return getInt("smooth_hours", FWGConfig.getDefaultSmoothHours());
    }
    
    /**
     * Gets the output folder for generated files.
     *
     * If not provided, defaults to the configured output subdirectory adjacent to the EPW file.
     *
     * @return Output folder path with trailing slash
     */
    public String getOutputFolder() {
        // Resolution order: -output_folder, then -output when it is not a file-type name, then the
        // configured default folder placed beside the EPW file, then the configured default alone.
        String outputFolder = getString("output_folder", null);

        // Legacy "-output=<folder>" alias when the value is not a file type
        if (outputFolder == null && hasArgument("output") && !isFileTypeToken(getString("output", null))) {
            // Example: -output=./results without -output_folder makes ./results the output folder,
            // whereas -output=SPAIN_MET is taken as an output type and ignored here.
            outputFolder = getString("output", null);
        }

        if (outputFolder == null) {
            String epwPath = getEpwPath();
            if (epwPath != null) {
                java.io.File epwFile = new java.io.File(epwPath);
                // getAbsoluteFile resolves a bare name such as site.epw against the working
                // directory, so the parent is null only when the absolute path has no parent, as
                // at a filesystem root.
                java.io.File epwDir = epwFile.getAbsoluteFile().getParentFile();

                // Example: with -epw=/data/site.epw and a configured default folder D the result
                // is /data/D; the java.io.File calls used here do not require the EPW file to
                // exist.
                outputFolder = (epwDir == null)
                        ? FWGConfig.getDefaultOutputFolder()
                        : new java.io.File(epwDir, FWGConfig.getDefaultOutputFolder()).getPath();
            } else {
                outputFolder = FWGConfig.getDefaultOutputFolder();
            }
        }

        // Every branch, an explicit folder included, goes through
        // File.verifyAndAddTrailingRightSlash before being returned.
        return File.verifyAndAddTrailingRightSlash(outputFolder);
    }

    /**
     * Reports whether a climate-model cache folder was given.
     *
     * @return true if "model_unzipped_folder" was supplied
     */
    public boolean isModelUnzippedFolderSpecified() {
        return arguments.containsKey("model_unzipped_folder");
    }

    /**
     * Returns outputFolder unchanged when no cache folder was supplied, so unzipped climate data
     * then shares the output folder; a supplied folder goes through
     * File.verifyAndAddTrailingRightSlash like the output folder does.
     */
    public String getModelUnzippedFolder(String outputFolder) {
        if (!isModelUnzippedFolderSpecified()) {
            return outputFolder;
        }

        String modelFolder = getString("model_unzipped_folder", null);
        return File.verifyAndAddTrailingRightSlash(modelFolder);
    }
    
    /**
     * Gets the multithreading flag.
     * 
     * @return true if multithreading is enabled
     */
    public boolean getMultithread() {
        return getBoolean("multithread", FWGConfig.isDefaultMultithread());
    }

    /**
     * Gets the number of CPU worker threads.
     *
     * @return one worker when multithreading is disabled, otherwise the explicit or available thread count
     */
    public int getCpuThreads() {
        // A false multithread flag forces one worker whatever -threads says; since getMultithread
        // is lenient, an unreadable flag value also counts as false here.
        if (!getMultithread()) return 1;
        // Default is the processor count reported by the runtime; a non-integer -threads also
        // yields that count, and no range check is applied.
        return getInt("threads", Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Gets the grid interpolation method.
     *
     * Accepts both "grid_interpolation_method" (descriptive) and "grid_method" (legacy) as keys.
     * Invalid methods fall back to GEODESIC_IDW_4.
     *
     * @return The GridInterpolationMethod enum value
     */
    public GridInterpolationMethod getGridMethod() {
        // grid_interpolation_method overrides grid_method, which overrides the configured default;
        // each alias is whitelisted on its own.
        String method = getString("grid_interpolation_method", getString("grid_method", FWGConfig.getDefaultGridMethod()));
        try {
            return GridInterpolationMethod.parse(method);
        } catch (IllegalArgumentException e) {
            // Any value GridInterpolationMethod.parse rejects falls back silently here, while
            // strictGridMethod records the same value as an issue.
            return GridInterpolationMethod.GEODESIC_IDW_4;
        }
    }
    
    /**
     * Gets the EPW limits enforcement flag.
     *
     * Accepts both "epw_dictionary_limits" (descriptive) and "epw_limits" (legacy) as keys.
     *
     * @return true if EPW limits should be enforced
     */
    public boolean getEpwLimits() {
        // Nested defaults give the precedence epw_dictionary_limits, then epw_limits, then
        // configuration, each read leniently through getBoolean.
        return getBoolean("epw_dictionary_limits", getBoolean("epw_limits", FWGConfig.isDefaultEpwLimits()));
    }
    
    /**
     * Gets the requested legacy solar-hour-adjustment token, accepted for
     * backward compatibility.
     *
     * Accepts both "solar_correction" (descriptive) and "solar_adjustment" (legacy) as keys.
     *
     * @return The legacy requested adjustment (None if not recognized)
     */
    public SolarHourAdjustment getSolarAdjustment() {
        // Precedence is solar_correction, then solar_adjustment, then the configured default.
        String adjustment = getString("solar_correction", getString("solar_adjustment", FWGConfig.getDefaultSolarAdjustment()));
        try {
            // valueOf needs the exact constant spelling (None, By_Month, By_Day), so a spelling
            // such as BY_DAY yields None here, whereas strictSolarAdjustment normalises case and
            // dashes first.
            return SolarHourAdjustment.valueOf(adjustment);
        } catch (IllegalArgumentException e) {
            return SolarHourAdjustment.None;
        }
    }

    /**
     * Gets the legacy command-line global-to-diffuse method. Prefer
     * getDecompositionModel().
     *
     * Accepts both "diffuse_method" (descriptive) and "diffuse_model" (legacy) as keys.
     *
     * @return The DiffuseIrradiationModel enum value
     */
    public DiffuseIrradiationModel getDiffuseModel() {
        // Reads diffuse_method, then diffuse_model, then the configured diffuse default;
        // decomposition_method is not read by this getter.
        String model = getString("diffuse_method", getString("diffuse_model", FWGConfig.getDefaultDiffuseModel()));
        try {
            return DiffuseIrradiationModel.valueOf(model);
        } catch (IllegalArgumentException e) {
            // Names that do not match an enum constant exactly fall back to Engerer_2015.
            return DiffuseIrradiationModel.Engerer_2015;
        }
    }

    /** Gets the solar decomposition model, falling back to the legacy diffuse_method alias. */
    public SolarDecompositionModel getDecompositionModel() {
        // Precedence is decomposition_method, then diffuse_method, then the configured
        // decomposition default; the chosen text goes straight to SolarDecompositionModel.parse
        // without the alias list that strictDecomposition applies.
        String value = getString("decomposition_method", null);
        if (value == null) value = getString("diffuse_method", null);
        if (value == null) value = FWGConfig.getDefaultSolarDecompositionModel();
        return SolarDecompositionModel.parse(value);
    }

    /** Gets the illuminance model. */
    public IlluminanceModel getIlluminanceModel() {
        return IlluminanceModel.parse(getString("illuminance_method", FWGConfig.getDefaultIlluminanceModel()));
    }

    /** Gets the climate morphing method. */
    public MorphingMethod getMorphingMethod() {
        // Any IllegalArgumentException from MorphingMethod.parse propagates from this getter,
        // while strictMorphingMethod turns the same failure into an issue.
        return MorphingMethod.parse(getString("morphing_method", "BELCHER_HACKER_POWELL_2005"));
    }

    /** Gets the climate morphing uncertainty variant. */
    public UncertaintyVariant getUncertaintyVariant() {
        // Default CENTRAL; as with the morphing getter, a parse failure is not caught here.
        return UncertaintyVariant.parse(getString("uncertainty_variant", "CENTRAL"));
    }

    /** Gets the ensemble standard-deviation multiplier. */
    public double getUncertaintySigma() {
        // Read as a float and widened, so unlike strictDouble this accepts NaN or Infinity and
        // falls back to 1.0 only when the text is not a number at all.
        return getFloat("uncertainty_sigma", 1.0f);
    }

    /** Gets the requested climate scenarios. */
    public Set<ClimateScenario> getClimateScenarios() {
        // The literal "all" is handed to parseSelection when -scenarios is absent; what it expands
        // to is decided there.
        return ClimateScenario.parseSelection(getString("scenarios", "all"));
    }

    /** Gets the requested future periods. */
    public Set<ClimateTimeframe> getClimateTimeframes() {
        // Same "all" default and delegation as getClimateScenarios, applied to future periods.
        return ClimateTimeframe.parseSelection(getString("timeframes", "all"));
    }

    /** Gets the output layout requested by CLI arguments. */
    public OutputLayout getOutputLayout() {
        // The default is the enum's own name fed back through OutputLayout.parse;
        // strictOutputLayout uses a local alias table instead.
        return OutputLayout.parse(getString("output_layout", OutputLayout.ORGANIZED.name()));
    }

    /** Gets the output profile requested by CLI arguments. */
    public OutputProfile getOutputProfile() {
        return OutputProfile.parse(getString("output_profile", OutputProfile.STANDARD.name()));
    }

    /** Gets complete explicit output options, preserving legacy aliases. */
    public OutputOptions getOutputOptions() {
        // Lenient counterpart of strictOutputOptions, used by getSaveAuditReport: it yields the
        // same kind of flag set but reads every flag through getBoolean and never records issues.
        OutputLayout layout = getOutputLayout();
        OutputProfile profile = getOutputProfile();
        boolean presentDay = getSavePresentDay();
        // The profile supplies the base flag set; CUSTOM starts from the MINIMAL set, so under
        // CUSTOM the explicit save_ keys adjust the minimal defaults.
        OutputOptions base = switch (profile) {
            case MINIMAL -> OutputOptions.minimal(layout, presentDay);
            case STANDARD -> OutputOptions.standard(layout, presentDay);
            case FULL -> OutputOptions.full(layout, presentDay);
            case CUSTOM -> OutputOptions.minimal(layout, presentDay);
        };
        // Read before model variables because a scenario comparison report forces model-variable
        // tables on.
        boolean scenarioComparison = getBoolean("save_scenario_comparison_report", base.saveScenarioComparisonReport());
        // The OR makes the dependency one-way: -save_scenario_comparison_report=true with
        // -save_model_variables=false still saves model variables.
        boolean modelVariables = getBoolean("save_model_variables", base.saveModelVariables()) || scenarioComparison;
        // Legacy umbrella keys act as defaults for their specific keys: save_audit_report, when
        // present, replaces the profile default for audit HTML and run manifest, and
        // save_errors_warnings does the same for transcripts, morphing warnings and the technical
        // log; a specific key such as save_audit_html overrides its umbrella.
        return new OutputOptions(layout, profile, presentDay, scenarioComparison,
                getBoolean("save_audit_html", getBoolean("save_audit_report", base.saveAuditHtml())),
                getBoolean("save_run_manifest", getBoolean("save_audit_report", base.saveRunManifest())),
                getBoolean("save_scenario_manifests", base.saveScenarioManifests()),
                getBoolean("save_solarqc_report", base.saveSolarQcReport()),
                getBoolean("save_solarqc_flags", base.saveSolarQcFlags()),
                getBoolean("save_solarqc_scientific_assessment", base.saveSolarQcScientificAssessment()),
                modelVariables, getBoolean("save_epw_comparison", base.saveEpwComparisons()),
                getBoolean("save_processing_transcripts", getBoolean("save_errors_warnings", base.saveProcessingTranscripts())),
                getBoolean("save_morphing_warnings", getBoolean("save_errors_warnings", base.saveMorphingWarnings())),
                getBoolean("save_technical_log", getBoolean("save_errors_warnings", base.saveTechnicalLog())));
    }
    
    /**
     * Validates that the parsed arguments are complete and consistent
     * by parsing them into a request without filesystem checks.
     * 
     * @return true if all validation checks pass
     */
    public boolean validateArguments() {
        // Runs the full parse without filesystem checks and discards the request; nothing is
        // cached, so each call parses again.
        try {
            parseRequest(false);
            return true;
        } catch (RequestValidationException ex) {
            return false;
        }
    }

    /** Returns all validation messages, or an empty list if the arguments are valid. */
    public List<String> validationIssues() {
        // Same parse as validateArguments; the returned messages are already free of duplicates
        // and in first-seen order because parseRequest de-duplicates before throwing.
        try {
            parseRequest(false);
            return List.of();
        } catch (RequestValidationException ex) {
            return ex.issues();
        }
    }

    /** Validates complete user intent without filesystem checks. */
    public ApplicationRequest parseRequest() {
        // Throws RequestValidationException when any tokenising, parsing or validation issue
        // exists.
        return parseRequest(false);
    }

    /** Parses the request and also runs the execution-time filesystem checks. */
    public ApplicationRequest parseRequestForExecution() {
        // Adds the validators' execution-time checks on top of the same parsing.
        return parseRequest(true);
    }

    /**
     * Collects every issue before failing, so one call reports all problems at once instead of
     * stopping at the first bad option.
     */
    private ApplicationRequest parseRequest(boolean checkFilesystem) {
        // Copied so repeated calls start from the same constructor-time issues and never grow the
        // parser's own list.
        List<String> issues = new ArrayList<>(parsingIssues);
        String action = getAction();
        ApplicationRequest request = null;
        // The comparison validator is called only when checkFilesystem is true; otherwise the
        // comparison request is judged by parsing alone.
        if ("-c".equals(action)) {
            EpwComparisonRequest comparison = parseComparisonRequest(issues);
            if (comparison != null && checkFilesystem) {
                issues.addAll(EpwComparisonRequestValidator.validateForExecution(comparison).issues());
            }
            request = comparison;
        } else if ("-g".equals(action)) {
            GenerationRequest generation = parseGenerationRequest(issues);
            // A null request means a required value failed and its issue is already listed, so the
            // validators only ever see complete requests.
            if (generation != null) {
                issues.addAll((checkFilesystem
                        ? GenerationRequestValidator.validateForExecution(generation)
                        : GenerationRequestValidator.validate(generation)).issues());
            }
            request = generation;
        } else {
            issues.add("Unsupported action: " + action);
        }
        // Tokenising and strict parsing can produce the same text twice; distinct keeps the first
        // occurrence and the original order.
        if (!issues.isEmpty()) throw new RequestValidationException(distinct(issues));
        return request;
    }

    /**
     * Reads only the two EPW paths, the output folder, the limits flag and the solar settings;
     * model, morphing, output-profile and thread options play no part in a comparison.
     */
    private EpwComparisonRequest parseComparisonRequest(List<String> issues) {
        Path first = requiredPath("epw", "First EPW", issues);
        Path second = requiredPath("epw2", "Second EPW", issues);
        Path output = pathValue(getOutputFolder(), "Output folder", issues);
        // The inner call parses epw_limits first, so an invalid epw_limits is reported even when a
        // valid epw_dictionary_limits is also given and wins.
        boolean limits = strictBoolean("epw_dictionary_limits", strictBoolean("epw_limits",
                FWGConfig.isDefaultEpwLimits(), issues), issues);
        SolarDecompositionModel decomposition = strictDecomposition(issues);
        IlluminanceModel illuminance = strictIlluminance(issues);
        // Result discarded: the call only records an issue when the legacy adjustment token is
        // unsupported.
        strictSolarAdjustment(issues);
        // Every parser runs before this check so all bad fields are reported together; limits is a
        // primitive with a default and never blocks construction.
        if (first == null || second == null || output == null || decomposition == null || illuminance == null) {
            return null;
        }
        return new EpwComparisonRequest(first, second, output, limits, decomposition, illuminance);
    }

    /**
     * Each strict parser below appends to issues and leaves either null or a default in its local;
     * the null check near the end decides whether a request is built.
     */
    private GenerationRequest parseGenerationRequest(List<String> issues) {
        Path baseline = requiredPath("epw", "Baseline EPW", issues);
        Path outputRoot = pathValue(getOutputFolder(), "Output folder", issues);
        FileType outputType = strictFileType(issues);
        List<ClimateModelId> models = strictModels(issues);
        boolean ensemble = strictBoolean("ensemble", FWGConfig.isDefaultEnsemble(), issues);
        Set<ClimateScenario> scenarios = strictScenarios(issues);
        Set<ClimateTimeframe> timeframes = strictTimeframes(issues);
        double winter = strictDouble("temp_shift_winter", FWGConfig.getDefaultTempShiftWinter(), issues);
        double summer = strictDouble("temp_shift_summer", FWGConfig.getDefaultTempShiftSummer(), issues);
        int smoothing = strictInt("smooth_hours", FWGConfig.getDefaultSmoothHours(), issues);
        // Infrared, baseline-infrared, ground and rounding settings keep a usable default when
        // parsing fails, so they add an issue but are not part of the final null check.
        InfraredModel infraredModel = InfraredModel.FWG_CURRENT;
        try { infraredModel = InfraredModel.parse(getString("infrared_method",
                FWGConfig.getDefaultInfraredModel())); } catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); }
        BaselineInfraredModel baselineInfrared = BaselineInfraredModel.RETAIN_SOURCE;
        try {
            baselineInfrared = BaselineInfraredModel.parse(getString("baseline_infrared_method",
                    BaselineInfraredModel.RETAIN_SOURCE.name()));
        } catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); }
        // GroundOptions.legacy() stays in place unless the merged settings below parse without an
        // exception.
        GroundOptions groundOptions = GroundOptions.legacy();
        try {
            // A mutable copy made through the LinkedHashMap constructor, so the removals below
            // never change the map FWGConfig returned.
            LinkedHashMap<String, String> values = new LinkedHashMap<>(FWGConfig.getGroundSettings());
            // Any explicit CLI soil input replaces all configured soil inputs.
            if (GroundOptions.SOIL_INPUT_KEYS.stream().anyMatch(this::hasArgument)) {
                // If any soil input key was given on the command line, every configured soil key
                // is removed first, so only command-line soil inputs reach GroundOptions.parse and
                // the two sources are never mixed.
                GroundOptions.SOIL_INPUT_KEYS.forEach(values::remove);
            }
            // An explicit LAWRIE_2003 request discards all configured ground settings.
            if (hasArgument("ground_method")
                    && GroundModel.parse(getString("ground_method", "")) == GroundModel.LAWRIE_2003) {
                // Clearing happens before the overlay loop, so the command-line ground keys,
                // ground_method included, are still applied afterwards; a GroundModel.parse
                // failure here is caught below like any other ground error.
                values.clear();
            }
            // Explicit CLI ground arguments override configured values.
            for (String key : GroundOptions.KEYS) if (hasArgument(key)) values.put(key, getString(key, null));
            // Any IllegalArgumentException from the merged map becomes one issue prefixed with
            // Ground temperatures:, leaving the legacy options in place.
            groundOptions = GroundOptions.parse(values);
        } catch (IllegalArgumentException ex) { issues.add("Ground temperatures: " + ex.getMessage()); }
        // Total sky cover rounding takes its default from configuration, while the opaque-cover
        // and wind rounding below default to HOURLY_NEAREST; each keeps HOURLY_NEAREST on a parse
        // error.
        CloudCoverRounding cloudRounding = CloudCoverRounding.HOURLY_NEAREST;
        try {
            cloudRounding = CloudCoverRounding.parse(getString("cloud_cover_rounding",
                    FWGConfig.getDefaultCloudCoverRounding()));
        } catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); }
        CloudCoverRounding opaqueRounding = CloudCoverRounding.HOURLY_NEAREST;
        try {
            opaqueRounding = CloudCoverRounding.parse(getString("opaque_sky_cover_rounding",
                    CloudCoverRounding.HOURLY_NEAREST.name()), "opaque_sky_cover_rounding");
        } catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); }
        CloudCoverRounding windRounding = CloudCoverRounding.HOURLY_NEAREST;
        try {
            windRounding = CloudCoverRounding.parse(getString("wind_speed_rounding",
                    CloudCoverRounding.HOURLY_NEAREST.name()), "wind_speed_rounding");
        } catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); }
        MorphingMethod morphingMethod = strictMorphingMethod(issues);
        UncertaintyVariant uncertainty = strictUncertaintyVariant(issues);
        double uncertaintySigma = strictDouble("uncertainty_sigma", 1.0, issues);
        GridInterpolationMethod grid = strictGridMethod(issues);
        // Same nested precedence as in parseComparisonRequest, with epw_limits parsed and reported
        // first.
        boolean epwLimits = strictBoolean("epw_dictionary_limits", strictBoolean("epw_limits",
                FWGConfig.isDefaultEpwLimits(), issues), issues);
        SolarDecompositionModel decomposition = strictDecomposition(issues);
        IlluminanceModel illuminance = strictIlluminance(issues);
        SolarHourAdjustment solarAdjustment = strictSolarAdjustment(issues);
        // AUTOMATIC is kept if the mode cannot be parsed, and the parse message is added as an
        // issue.
        SolarQcPolicy solarPolicy = SolarQcPolicy.AUTOMATIC;
        try { solarPolicy = new SolarQcPolicy(SolarQcMode.parse(getString("solarqc_mode", "automatic"))); }
        catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); }
        boolean multithread = strictBoolean("multithread", FWGConfig.isDefaultMultithread(), issues);
        // The automatic CPU thread count for this multithread setting is the default when -threads
        // is absent or not an integer.
        int availableThreads = ExecutionOptions.automatic(multithread).cpuThreads();
        int requestedThreads = strictInt("threads", availableThreads, issues);
        // When multithreading is disabled, an explicit thread count other than 1 is rejected.
        if (!multithread && hasArgument("threads") && requestedThreads != 1) {
            // Example: -multithread=false -threads=4 records this issue, while -multithread=false
            // with -threads=1 or with no -threads at all is accepted.
            issues.add("-threads must be 1 when -multithread=false; received " + requestedThreads);
        }
        // Forced to 1 when multithreading is off, whatever count was requested.
        int threads = multithread ? requestedThreads : 1;
        ExecutionOptions executionDefaults = ExecutionOptions.automatic(multithread);
        int ioThreads = strictInt("io_threads", executionDefaults.ioThreads(), issues);
        // The default capacity is at least sixteen slots per CPU worker: with 8 threads it is
        // max(automatic capacity, 128). An explicit value replaces it and is not range-checked
        // here.
        int queue = strictInt("executor_queue_capacity", Math.max(executionDefaults.queueCapacity(), threads * 16), issues);
        // Unlike -threads, an explicit -io_threads is overridden to 1 without any issue when
        // multithreading is off.
        if (!multithread) {
            ioThreads = 1;
        }
        OutputOptions outputOptions = strictOutputOptions(issues);
        // Converted only when supplied, from its raw value without the trailing-separator step of
        // getModelUnzippedFolder; the final constructor argument records whether a cache folder
        // was given.
        Path modelDataRoot = hasArgument("model_unzipped_folder")
                ? pathValue(getString("model_unzipped_folder", null), "Climate-model cache folder", issues): null;
        // Covers only the parsers that return null on failure; primitives and options holding a
        // fallback default never block construction.
        if (baseline == null || outputRoot == null || outputType == null || models == null || scenarios == null
                || timeframes == null || morphingMethod == null || uncertainty == null || grid == null
                || decomposition == null || illuminance == null || solarAdjustment == null
                || outputOptions == null) {
            return null;
        }
        // Parsed values are grouped into MorphingOptions, SolarQcOptions, OutputOptions and
        // ExecutionOptions, and argument positions must match those constructors.
        return new GenerationRequest(baseline, outputRoot, outputType, models, ensemble, scenarios, timeframes,
                new MorphingOptions(winter, summer, smoothing, morphingMethod, uncertainty, uncertaintySigma,
                        infraredModel, groundOptions, cloudRounding, opaqueRounding, windRounding), grid, epwLimits,
                new SolarQcOptions(decomposition, illuminance, solarAdjustment, solarPolicy, baselineInfrared),
                outputOptions,
                new ExecutionOptions(multithread, threads, ioThreads, queue),
                modelDataRoot, modelDataRoot != null);
    }

    /**
     * Strict counterpart of getOutputOptions: the same profile base and model-variable dependency,
     * but every bad boolean, layout or profile becomes an issue.
     */
    private OutputOptions strictOutputOptions(List<String> issues) {
        OutputLayout layout = strictOutputLayout(issues);
        OutputProfile profile = strictOutputProfile(issues);
        // Without a valid layout and profile there is no base set, so no save_ flags are parsed or
        // checked and the caller's null check stops the request.
        if (layout == null || profile == null) {
            return null;
        }
        boolean presentDay = strictBoolean("save_present_day", FWGConfig.isDefaultSavePresentDay(), issues);
        OutputOptions base = switch (profile) {
            case MINIMAL -> OutputOptions.minimal(layout, presentDay);
            case STANDARD -> OutputOptions.standard(layout, presentDay);
            case FULL -> OutputOptions.full(layout, presentDay);
            // CUSTOM shares the MINIMAL base, so its extra artifacts come only from explicit save_
            // keys and legacy umbrellas.
            case CUSTOM -> OutputOptions.minimal(layout, presentDay);
        };
        boolean scenarioComparison = strictBoolean(
                "save_scenario_comparison_report", base.saveScenarioComparisonReport(), issues);
        // Legacy umbrellas default to false and can only switch artifacts on: each is ORed into
        // the profile default of its specific flags, and a specific key, when given, overrides
        // that combined value.
        boolean legacyAudit = strictBoolean("save_audit_report", false, issues);
        boolean legacyErrors = strictBoolean("save_errors_warnings", false, issues);
        // Scenario comparison forces model variables on, as in getOutputOptions.
        boolean modelVariables = strictBoolean("save_model_variables",
                base.saveModelVariables(), issues) || scenarioComparison;
        return new OutputOptions(
                layout,
                profile,
                presentDay,
                scenarioComparison,
                strictBoolean("save_audit_html", legacyAudit || base.saveAuditHtml(), issues),
                strictBoolean("save_run_manifest", legacyAudit || base.saveRunManifest(), issues),
                strictBoolean(
                        "save_scenario_manifests",
                        base.saveScenarioManifests(), issues),
                strictBoolean(
                        "save_solarqc_report",
                        base.saveSolarQcReport(), issues),
                strictBoolean(
                        "save_solarqc_flags",
                        base.saveSolarQcFlags(), issues),
                strictBoolean(
                        "save_solarqc_scientific_assessment",
                        base.saveSolarQcScientificAssessment(),
                        issues),
                modelVariables,
                strictBoolean("save_epw_comparison", base.saveEpwComparisons(), issues),
                strictBoolean("save_processing_transcripts",
                        legacyErrors || base.saveProcessingTranscripts(), issues),
                strictBoolean("save_morphing_warnings",
                        legacyErrors || base.saveMorphingWarnings(), issues),
                strictBoolean("save_technical_log",
                        legacyErrors || base.saveTechnicalLog(), issues));
    }

    /**
     * An absent or blank value gives an issue naming both the label and the option, e.g. Baseline
     * EPW is required (-epw=<path>).
     */
    private Path requiredPath(String key, String label, List<String> issues) {
        String value = getString(key, null);
        if (value == null || value.isBlank()) {
            issues.add(label + " is required (-" + key + "=<path>)");
            return null;
        }
        // Only the text is turned into a Path here; whether the file exists is not checked.
        return pathValue(value, label, issues);
    }

    /**
     * Static and null-tolerant: a null value returns null without an issue, which is why
     * requiredPath tests for null before calling it.
     */
    private static Path pathValue(String value, String label, List<String> issues) {
        // Path.of reports an unusable string with a runtime exception (InvalidPathException on the
        // default filesystem), which becomes an issue and a null result.
        try { return value == null ? null : Path.of(value); }
        catch (RuntimeException ex) {
            issues.add(label + " is not a valid path: " + value);
            return null;
        }
    }

    /**
     * Only true or false in any case are accepted; values such as yes, 1 or on add an issue and
     * return defaultValue so parsing can continue.
     */
    private boolean strictBoolean(String key, boolean defaultValue, List<String> issues) {
        String value = arguments.get(key);
        if (value == null) return defaultValue;
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        issues.add("-" + key + " must be true or false; received " + value);
        return defaultValue;
    }

    /**
     * An absent key gives defaultValue with no issue; a decimal such as 2.5 or a value beyond int
     * range adds an issue and also returns defaultValue. Zero and negative values pass here.
     */
    private int strictInt(String key, int defaultValue, List<String> issues) {
        String value = arguments.get(key);
        if (value == null) return defaultValue;
        try { return Integer.parseInt(value); }
        catch (NumberFormatException ex) {
            issues.add("-" + key + " must be an integer; received " + value);
            return defaultValue;
        }
    }

    /** Rejects non-finite and non-numeric double inputs, returning {@code defaultValue} on failure. */
    private double strictDouble(String key, double defaultValue, List<String> issues) {
        String value = arguments.get(key);
        if (value == null) return defaultValue;
        try {
            double parsed = Double.parseDouble(value);
            // Double.parseDouble accepts NaN and Infinity, so this check sends them to the same
            // issue as non-numeric text; e.g. -uncertainty_sigma=Infinity is reported and 1.0
            // used.
            if (!Double.isFinite(parsed)) throw new NumberFormatException();
            return parsed;
        } catch (NumberFormatException ex) {
            issues.add("-" + key + " must be a finite number; received " + value);
            return defaultValue;
        }
    }

    /**
     * Same -output alias rule as getOutputType, but an unknown type becomes an issue and null
     * instead of a silent EPW.
     */
    private FileType strictFileType(List<String> issues) {
        String value = getString("output_type", isFileTypeToken(getString("output", null))
                ? getString("output", null) : FWGConfig.getDefaultOutputType());
        try { return FileType.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { issues.add("Unsupported output type: " + value); return null; }
    }

    /**
     * Starts from getModels, so without -models or -gcm the installed ensemble list or the
     * configured default is checked against the same registry.
     */
    private List<ClimateModelId> strictModels(List<String> issues) {
        String value = getModels();
        List<ClimateModelId> models = new ArrayList<>();
        ClimateModelRegistry registry = ClimateModelRegistry.defaultRegistry();
        // Example: A,,A, gives just A when A is recognised: empty tokens are skipped and the
        // repeat is dropped, keeping first-seen order.
        for (String token : value.split(",")) {
            if (token.isBlank()) continue;
            try {
                ClimateModelId model = ClimateModelId.parse(token);
                // Parsable but unknown to the registry is reported as Unknown; text that
                // ClimateModelId.parse rejects is reported as Invalid.
                if (!registry.recognizes(model)) issues.add("Unknown climate model: " + token.trim());
                else if (!models.contains(model)) models.add(model);
            } catch (IllegalArgumentException ex) {
                issues.add("Invalid climate model: " + token.trim());
            }
        }
        // Added whenever nothing was accepted, including when every token was bad; the list itself
        // is returned non-null either way.
        if (models.isEmpty()) issues.add("At least one climate model must be selected");
        return models;
    }

    /**
     * Any IllegalArgumentException from parseSelection becomes an issue and a null result, which
     * blocks the request.
     */
    private Set<ClimateScenario> strictScenarios(List<String> issues) {
        try { return ClimateScenario.parseSelection(getString("scenarios", "all")); }
        catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); return null; }
    }

    private Set<ClimateTimeframe> strictTimeframes(List<String> issues) {
        try { return ClimateTimeframe.parseSelection(getString("timeframes", "all")); }
        catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); return null; }
    }

    /**
     * Same precedence as getGridMethod; a rejected value becomes an issue and null rather than the
     * GEODESIC_IDW_4 fallback.
     */
    private GridInterpolationMethod strictGridMethod(List<String> issues) {
        String value = getString("grid_interpolation_method", getString("grid_method",
                FWGConfig.getDefaultGridMethod()));
        try { return GridInterpolationMethod.parse(value); }
        catch (IllegalArgumentException ex) { issues.add("Unsupported grid interpolation method: " + value); return null; }
    }

    private MorphingMethod strictMorphingMethod(List<String> issues) {
        try { return MorphingMethod.parse(getString(
                "morphing_method", "BELCHER_HACKER_POWELL_2005")); }
        catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); return null; }
    }

    private UncertaintyVariant strictUncertaintyVariant(List<String> issues) {
        try { return UncertaintyVariant.parse(getString(
                "uncertainty_variant", "CENTRAL")); }
        catch (IllegalArgumentException ex) { issues.add(ex.getMessage()); return null; }
    }

    /**
     * Uses its own alias table on the normalized value rather than OutputLayout.parse; e.g.
     * per-run, Per Run and batch all map to PER_RUN_ORGANIZED.
     */
    private OutputLayout strictOutputLayout(List<String> issues) {
        String value = getString("output_layout", OutputLayout.ORGANIZED.name());
        return switch (normalize(value)) {
            case "FLAT" -> OutputLayout.FLAT;
            case "ORGANIZED", "SEMANTIC" -> OutputLayout.ORGANIZED;
            case "PER_RUN", "PER_RUN_ORGANIZED", "RUN", "BATCH" -> OutputLayout.PER_RUN_ORGANIZED;
            default -> { issues.add("Unsupported output layout: " + value); yield null; }
        };
    }

    /**
     * Aliases WEATHER_ONLY for MINIMAL and ALL for FULL; matching is case-insensitive because of
     * normalize.
     */
    private OutputProfile strictOutputProfile(List<String> issues) {
        String value = getString("output_profile", OutputProfile.STANDARD.name());
        return switch (normalize(value)) {
            case "MINIMAL", "WEATHER_ONLY" -> OutputProfile.MINIMAL;
            case "STANDARD" -> OutputProfile.STANDARD;
            case "FULL", "ALL" -> OutputProfile.FULL;
            case "CUSTOM" -> OutputProfile.CUSTOM;
            default -> { issues.add("Unsupported output profile: " + value); yield null; }
        };
    }

    /**
     * Precedence is decomposition_method, then diffuse_method, then diffuse_model, then the
     * configured default.
     */
    private SolarDecompositionModel strictDecomposition(List<String> issues) {
        String value = getString("decomposition_method", getString("diffuse_method",
                getString("diffuse_model", FWGConfig.getDefaultSolarDecompositionModel())));
        // The parsed model is returned only when the normalized text is in the alias list below,
        // so acceptance is decided by that list rather than by parse.
        SolarDecompositionModel parsed = SolarDecompositionModel.parse(value);
        String normalized = normalize(value);
        // Example: engerer-2015 normalizes to ENGERER_2015 and is accepted; a name missing from
        // this list is rejected even if parse produced a model for it.
        boolean recognized = switch (normalized) {
            case "RIDLEY_BOLAND_LAURET_2010", "RBL", "RBL_2010",
                 "ENGERER_2015", "ENGERER_2015_METHOD_2", "ENGERER", "ENGERER_METHOD_2",
                 "ENGERER2", "ENGERER2_2019", "ENGERER2_BRIGHT_ENGERER_2019_HOURLY",
                 "PAULESCU_BLAGA_2019", "PAULESCU_BLAGA", "PB_2019",
                 "ENSEMBLE", "MULTIMODEL", "MULTIMODEL_ENSEMBLE",
                 "HOURLY_MULTIMODEL_CONSTRAINED_ENSEMBLE_V1", "MULTIMODEL_CONSTRAINED_ENSEMBLE",
                 "ERBS", "ERBS_1982", "ERBS_1982_INTERVAL_ENERGY_V1",
                 "ORGILL_HOLLANDS", "ORGILL_HOLLANDS_1977",
                 "ORGILL_HOLLANDS_1977_HOURLY_V2",
                 "REINDL", "REINDL_REDUCED", "REINDL_REDUCED_1990",
                 "REINDL_1990_REDUCED_HOURLY_V1",
                 "DISC", "MAXWELL_DISC", "MAXWELL_DISC_1987",
                 "MAXWELL_DISC_1987_HOURLY_INTERVAL_ADAPTATION_V1",
                 "BOLAND", "BOLAND_LOGISTIC", "BOLAND_LOGISTIC_2008",
                 "BOLAND_LOGISTIC_2008_INTERVAL_ENERGY_V1" -> true;
            default -> false;
        };
        if (!recognized) { issues.add("Unsupported solar decomposition method: " + value); return null; }
        return parsed;
    }

    /**
     * Accepts NONE, BY_MONTH and BY_DAY after normalize, so by-day and By_Day both map to By_Day;
     * anything else is an issue and null.
     */
    private SolarHourAdjustment strictSolarAdjustment(List<String> issues) {
        String value = getString("solar_correction", getString("solar_adjustment",
                FWGConfig.getDefaultSolarAdjustment()));
        return switch (normalize(value)) {
            case "NONE" -> SolarHourAdjustment.None;
            case "BY_MONTH" -> SolarHourAdjustment.By_Month;
            case "BY_DAY" -> SolarHourAdjustment.By_Day;
            default -> {
                issues.add("Unsupported legacy solar hour adjustment: " + value);
                yield null;
            }
        };
    }

    /**
     * The local alias list is checked before IlluminanceModel.parse runs, so parse only ever sees
     * names listed here.
     */
    private IlluminanceModel strictIlluminance(List<String> issues) {
        String value = getString("illuminance_method", FWGConfig.getDefaultIlluminanceModel());
        String normalized = normalize(value);
        boolean recognized = switch (normalized) {
            case "SOURCE_CALIBRATED", "SOURCE_CALIBRATED_EFFICACY",
                 "SOURCE_CALIBRATED_LUMINOUS_EFFICACY", "PRESERVED",
                 "PRESERVED_EFFICACY", "PRESERVED_SOURCE_EFFICACY",
                 "PRESERVED_SOURCE_EFFICACY_V1", "SOURCE_PRESERVED_LUMINOUS_EFFICACY",
                 "PEREZ", "PEREZ_1990", "PEREZ_1990_ALL_WEATHER",
                 "PEREZ_1990_ALL_WEATHER_LUMINOUS_EFFICACY_V1" -> true;
            default -> false;
        };
        if (!recognized) {
            issues.add("Unsupported illuminance method: " + value);
            return null;
        }
        return IlluminanceModel.parse(value);
    }

    /**
     * Trims and upper-cases before valueOf so -output=Epw counts as a file type; this decides
     * whether -output means a type or a folder.
     */
    private static boolean isFileTypeToken(String value) {
        if (value == null) return false;
        try {
            FileType.valueOf(value.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Example: " per-run organized " becomes PER_RUN_ORGANIZED; each dash and each space becomes
     * one underscore, so repeated spaces give repeated underscores.
     */
    private static String normalize(String value) {
        return value.trim().replace('-', '_').replace(' ', '_')
                .toUpperCase(Locale.ROOT);
    }

    /**
     * LinkedHashSet drops repeated messages while keeping first-seen order, and List.copyOf makes
     * the result unmodifiable.
     */
    private static List<String> distinct(List<String> issues) {
        return List.copyOf(new LinkedHashSet<>(issues));
    }
    
    /**
     * Prints usage information to console.
     */
    public static void printUsage() {
        // Help text is built from the active distribution profile, so the product name, climate
        // source, scenario family, scenario triggers and timeframes shown follow the installed
        // distribution.
        DistributionProfile distribution = DistributionRuntime.profile();
        System.out.println(distribution.name() + " - Dynamic Argument Parser");
        System.out.println("Distribution: "
                + distribution.climateSource().displayLabel()
                + " / " + distribution.scenarioFamily()
                + " / " + distribution.domain().region());
        // Removes every character other than letters, digits, dot, underscore and dash, e.g. "My
        // Tool 2" becomes "MyTool2", so the printed command has no spaces.
        String launcher = distribution.shortName().replaceAll("[^A-Za-z0-9._-]+", "");
        // A short name made only of stripped characters leaves a blank launcher, which is replaced
        // by the fixed name.
        if (launcher.isBlank()) launcher = "FenraVo";
        System.out.println();
        System.out.println("Application Modes:");
        System.out.println("  GUI Mode:  open the installed " + distribution.name() + " application");
        System.out.println("  CLI Mode:  " + launcher + " [options]");
        System.out.println();
        System.out.println("CLI Actions:");
        System.out.println("  solar-shift           Apply an externally documented solar shift (see solar-shift --help)");
        System.out.println("  -c                    Compare two EPW files");
        System.out.println("  -g                    Generate future weather (default)");
        System.out.println("  -h, --help, help      Show this help");
        System.out.println("  --version, --engine-version  Show engine version (use alone; no distribution required)");
        System.out.println();
        System.out.println("Required Arguments:");
        System.out.println("  -epw=<path>           Path to EPW file");
        System.out.println("  -epw2=<path>          Target EPW for comparison (change = -epw2 minus -epw)");
        System.out.println();
        System.out.println("Optional Arguments:");
        System.out.println("  -output_type=<type>   Output file type (EPW, SPAIN_MET, PORTUGAL_CSV) [default: EPW]");
        System.out.println("  -models=<models>      Comma-separated installed climate model IDs [default: ensemble-eligible models]");
        System.out.println("  -ensemble=<bool>      Enable ensemble mode [default: true]");
        System.out.println("  -temp_shift_winter=<value> Winter temperature spread multiplier in sigma [default: 0.0]");
        System.out.println("  -temp_shift_summer=<value> Summer temperature spread multiplier in sigma [default: 0.0]");
        System.out.println("  -smooth_hours=<hours>       Hours to smooth transitions [default: 72]");
        System.out.println("  -output_folder=<path> Output folder path [default: <epw_directory>/output/; created only when execution starts]");
        System.out.println("                       Input-adjacent folders are allowed. Ownership is recorded before weather writes, including SolarQC;");
        System.out.println("                       identical-input interruption retry is allowed. Unused markers are cleared; published weather is protected.");
        System.out.println("    Generation folders are reserved for one baseline SHA-256. Same-source reruns may replace outputs; a different source needs a new folder.");
        System.out.println("  -output_layout=<layout> FLAT, ORGANIZED, or PER_RUN_ORGANIZED [default: ORGANIZED]");
        System.out.println("  -output_profile=<profile> MINIMAL, STANDARD, FULL, or CUSTOM [default: STANDARD]");
        System.out.println("  -model_unzipped_folder=<path> Folder to cache unzipped "
                + distribution.climateSource().displayLabel()
                + " climate data [default: temporary workspace inside the locked run folder; cleaned after use or on retry]");
        System.out.println("  -multithread=<bool>   Enable multithreading [default: true]");
        System.out.println("  -threads=<count>      CPU worker count [default: configured maximum capped by available processors]");
        System.out.println("  -io_threads=<count>   I/O worker count [default: 2-4 depending on available processors]");
        System.out.println("  -executor_queue_capacity=<count>  Bounded work queue capacity");
        System.out.println("  -grid_interpolation_method=<method> Climate-grid interpolation method (IDW, BI, AVG4P, NP, SCI, SGBI, STBI) [default: IDW]");
        System.out.println("      IDW=Geodesic IDW (4 nearest); BI=Rectilinear bilinear");
        System.out.println("      AVG4P=Unweighted mean (4 nearest); NP=Nearest grid point");
        System.out.println("      SCI=Adaptive structured-cell interpolation");
        System.out.println("      SGBI=Strict structured-grid bilinear interpolation");
        System.out.println("      STBI=Structured-grid triangular barycentric interpolation");
        System.out.println("  -epw_dictionary_limits=<bool>        Apply EPW variable limits [default: true]");
        System.out.println("  -solar_correction=<option>       Legacy solar hour adjustment (deprecated and ignored; accepted for compatibility) [default: None]");
        System.out.println("  -decomposition_method=<method> Solar decomposition method: RIDLEY_BOLAND_LAURET_2010, ENGERER_2015_METHOD_2, ENGERER2_BRIGHT_ENGERER_2019_HOURLY, PAULESCU_BLAGA_2019, MULTIMODEL_CONSTRAINED_ENSEMBLE, ERBS_1982, ORGILL_HOLLANDS_1977, REINDL_REDUCED_1990, MAXWELL_DISC_1987, BOLAND_LOGISTIC_2008");
        System.out.println("  -illuminance_method=<method> Illuminance method: PEREZ_1990 (default) or SOURCE_CALIBRATED_LUMINOUS_EFFICACY");
        System.out.println("  -baseline_infrared_method=<method> RETAIN_SOURCE [default], BRUTSAERT_1975_LINEAR_CLOUD, or CLARK_ALLEN_WALTON (source baseline only)");
        System.out.println("  -ground_method=<method> LAWRIE_2003 [default] or KUSUDA_ACHENBACH_1965");
        System.out.println("                         LAWRIE_2003 = Lawrie (2003) (EnergyPlus Weather Converter); alias: FWG_LEGACY");
        System.out.println("  -cloud_cover_rounding=<mode> Total sky cover (N22): HOURLY_NEAREST [default], MONTHLY_BALANCED [experimental]");
        System.out.println("  -wind_speed_rounding=<mode>     Wind speed (N21): HOURLY_NEAREST (default) or MONTHLY_BALANCED");
        System.out.println("  -opaque_sky_cover_rounding=<mode> Opaque sky cover (N23): same modes, independent default HOURLY_NEAREST");
        System.out.println("  -ground_soil_preset=<preset> automatic [default], heavy_saturated, heavy_damp, heavy_dry, light_dry");
        System.out.println("    Presets require KUSUDA_ACHENBACH_1965. Nominal diffusivities:");
        // One line per GroundSoilPreset constant, so the listed diffusivities follow the enum
        // rather than fixed text.
        for (GroundSoilPreset preset : GroundSoilPreset.values()) System.out.println("      " + preset.id()
                + " = " + preset.diffusivityM2S() + " m2/s (" + preset.displayName() + ")");
        System.out.println("    Damp shares the existing fallback; extra digits preserve compatibility, not physical accuracy.");
        System.out.println("    automatic uses complete consistent original EPW soil properties, otherwise 6.4516e-7 m2/s.");
        System.out.println("    Preset/automatic and numeric soil inputs are mutually exclusive; explicit CLI soil selection replaces configured soil inputs.");
        System.out.println("  -ground_diffusivity_m2_s=<positive value> OR all three soil properties:");
        System.out.println("  -ground_conductivity_w_m_k=<value> -ground_density_kg_m3=<value> -ground_specific_heat_j_kg_k=<value>");
        System.out.println("  -ground_depths_m=0.5,2,4 -ground_surface_offset_c=0 (Kusuda only; annual air-temperature proxy)");
        System.out.println("  -infrared_method=<method> BRUTSAERT_1975_LINEAR_CLOUD [default] or CLARK_ALLEN_WALTON");
        System.out.println("                          BRUTSAERT_1975_LINEAR_CLOUD (alias FWG_CURRENT): " + InfraredModel.FWG_CURRENT.displayName());
        System.out.println("    Clark & Allen: continuous hourly sequence; missing opaque cloud uses previous value (initially 5/10).");
        System.out.println("  -morphing_method=<method> Morphing method: BELCHER_HACKER_POWELL_2005 [default] or DISTRIBUTION_AWARE [experimental]");
        System.out.println("                           Belcher, Hacker & Powell (2005), classic monthly morphing; aliases: CLASSIC_MONTHLY, CLASSIC, BELCHER_HACKER_POWELL");
        System.out.println("  -uncertainty_variant=<variant> CENTRAL, PLUS_ONE_SIGMA, MINUS_ONE_SIGMA, WARM_DRY, WARM_HUMID, HIGH_SOLAR, or LOW_SOLAR [default: CENTRAL]");
        System.out.println("  -uncertainty_sigma=<value> Ensemble standard-deviation multiplier [default: 1.0]");
        System.out.println("  -scenarios=<list>       " + distribution.scenarioFamily() + " pathways: "
                + ClimateScenario.triggers(distribution.scenarios())
                + " [default: all]");
        System.out.println("  -timeframes=<list>      Future periods: "
                + ClimateTimeframe.triggers(distribution.timeframes())
                + " [default: all]");
        System.out.println("  -save_epw_comparison=<bool> Save target-minus-reference EPW comparison tables [default: false in STANDARD]");
        System.out.println("  -save_errors_warnings=<bool> Legacy umbrella alias for transcripts/warnings/log [default: false in STANDARD]");
        System.out.println("  -save_model_variables=<bool> Save climate-product variable tables [default: true in STANDARD]");
        System.out.println("  -save_present_day=<bool>     Generate zero-delta control; Automatic may reuse an identical baseline; nondefault policies annotate a new control [default: false]");
        System.out.println("  -save_scenario_comparison_report=<bool> Generate FenraVo_Scenario_Comparison.html");
        System.out.println("  -save_audit_html=<bool>       Generate FenraVo_Audit_Report.html");
        System.out.println("  -save_run_manifest=<bool>     Generate FenraVo_Run_Manifest.json");
        System.out.println("  -save_scenario_manifests=<bool> Generate one JSON manifest per future scenario");
        System.out.println("  --solarqc-mode <mode>        automatic (default): full assessment/correction/acceptance pipeline");
        System.out.println("                              assess-only: save assessment; use original EPW regardless of findings");
        System.out.println("                              Essential inputs remain mandatory; assess-only reports/flags/scientific evidence are always saved");
        System.out.println("  -solarqc_mode=<mode>         Equivalent dynamic-argument spelling");
        System.out.println("  -save_solarqc_report=<bool>   Optional SolarQC JSON in Automatic; always saved in Assess only");
        System.out.println("  -save_solarqc_flags=<bool>    Optional CSV flags in Automatic; always saved in Assess only");
        System.out.println("  -save_solarqc_scientific_assessment=<bool> Optional scientific JSON in Automatic; always saved in Assess only");
        System.out.println("  -save_processing_transcripts=<bool> Save user-facing TXT transcripts");
        System.out.println("  -save_morphing_warnings=<bool> Save morphing warning/error logs");
        System.out.println("  -save_technical_log=<bool>    Save the application technical log");
        System.out.println("  -save_audit_report=<bool>     Legacy umbrella alias for audit HTML and run manifest");
        System.out.println();
        System.out.println("Compatibility aliases (prefer the descriptive options above):");
        System.out.println("  -output=<value>       Alias for output_type if EPW, SPAIN_MET, or PORTUGAL_CSV; otherwise output_folder");
        System.out.println("  -gcm=<models>         Alias for models");
        System.out.println("  -grid_method=<method> Alias for grid_interpolation_method");
        System.out.println("  -epw_limits=<bool>    Alias for epw_dictionary_limits");
        System.out.println("  -solar_adjustment=<option> Alias for deprecated solar_correction (ignored)");
        System.out.println("  -diffuse_method=<method>, -diffuse_model=<method> Aliases for decomposition_method");
        System.out.println("  FWG_CURRENT is accepted by both infrared_method and baseline_infrared_method.");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  # Launch GUI mode (no arguments)");
        System.out.println("  " + launcher);
        System.out.println();
        System.out.println("  # CLI examples:");
        System.out.println("  " + launcher + " -epw=weather.epw -models=<product-id-1>,<product-id-2> -ensemble=true");
        System.out.println("  " + launcher + " -c -epw=file1.epw -epw2=file2.epw -output_folder=./results/");
    }
    
    /**
     * Converts parsed arguments to legacy format for backward compatibility.
     * 
     * @return Array of strings in legacy format
     * @throws UnsupportedOperationException if the action is not recognized
     */
    public String[] toLegacyFormat() {
        // Built from the lenient getters, so bad values fall back to defaults here instead of
        // producing issues, and array entries are null when -epw or -epw2 is absent.
        String action = getAction();
        
        switch (action) {
            case "-c" -> {
                return new String[]{
                    action,
                    getEpwPath(),
                    getEpwPath2(),
                    getOutputFolder()
                };
            }
            case "-g" -> {
                // The shifts are joined as winter:summer in float text, e.g. 1.0 and 0.5 give
                // 1.0:0.5.
                float[] tempShifts = getTempShifts();
                // Thirteen positional fields: action, EPW, type, models, ensemble, shifts,
                // smoothing hours, output folder, multithread, grid, limits, decomposition and
                // illuminance.
                return new String[]{
                    action,
                    getEpwPath(),
                    getOutputType().name(),
                    getModels(),
                    String.valueOf(getEnsemble()),
                    tempShifts[0] + ":" + tempShifts[1],
                    String.valueOf(getSmoothHours()),
                    getOutputFolder(),
                    String.valueOf(getMultithread()),
                    getGridMethod().name(),
                    String.valueOf(getEpwLimits()),
                    String.valueOf(getDecompositionModel()),
                    String.valueOf(getIlluminanceModel())
                };
            }
            default -> throw new UnsupportedOperationException("Unknown action: " + action);
        }
    }
    
    /**
     * Gets the flag for saving EPW comparison tables.
     * 
     * @return true if EPW comparison tables should be saved
     */
    public boolean getSaveEpwComparison() {
        // Reads only save_epw_comparison against the configured default, independent of the output
        // profile that getOutputOptions applies.
        return getBoolean("save_epw_comparison", FWGConfig.isDefaultSaveEpwComparison());
    }
    
    /**
     * Gets the flag for saving consolidated error/warning diagnostics.
     *
     * @return true if error/warning files should be saved
     */
    public boolean getSaveErrorsWarnings() {
        // Reports only the umbrella key itself, not the transcript, warning or log keys it feeds
        // in getOutputOptions.
        return getBoolean("save_errors_warnings", FWGConfig.isDefaultSaveErrorsWarnings());
    }
    
    /**
     * Gets the flag for saving model variable tables.
     * 
     * @return true if model variable tables should be saved
     */
    public boolean getSaveModelVariables() {
        return getBoolean("save_model_variables", FWGConfig.isDefaultSaveModelVariables());
    }

    /**
     * Lenient read of save_present_day, also used by getOutputOptions when it builds the profile
     * base.
     */
    public boolean getSavePresentDay() {
        return getBoolean("save_present_day", FWGConfig.isDefaultSavePresentDay());
    }

    /**
     * Gets the flag for saving legacy combined audit report.
     * This setting is kept for backward compatibility.
     * @return true if any audit artifact should be emitted
     */
    public boolean getSaveAuditReport() {
        // Derived from getOutputOptions, so it is true when the profile, the save_audit_report
        // umbrella or either specific key enables audit HTML or the run manifest.
        OutputOptions options = getOutputOptions();
        return options.saveAuditHtml() || options.saveRunManifest();
    }
}
