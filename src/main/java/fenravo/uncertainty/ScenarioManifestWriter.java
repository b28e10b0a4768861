/*
 * Builds a scenario manifest record from run inputs, turns it into hand-assembled JSON and saves
 * it beside the generated output. Every create overload funnels into the fullest one, which
 * checksums the inputs, snapshots thread counts and output runtime settings, derives monthly
 * temperature multipliers and condenses the central and applied signals. write picks the target
 * path and writeToFile serializes, checks the text by parsing it, writes a hidden temporary file
 * and then moves it over the target. toJson also reads the distribution profile and run provenance
 * from process-wide runtime state at write time, so that state must be set before a manifest is
 * written.
 */
package fenravo.uncertainty;

import fenravo.VersionInfo;
import fenravo.audit.AuditChecksum;
import fenravo.audit.ClimatePeriodAssessment;
import fenravo.audit.EnsembleProvenance;
import fenravo.audit.RunScientificProvenance;
import fenravo.climate.ClimateModelRegistry;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionRuntime;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;
import fenravo.models.ClimateVariable;
import fenravo.models.GridPoint;
import fenravo.models.InterpolatedVariablesScenario;
import fenravo.models.SpatialInterpolationPlan;
import fenravo.morphing.MorphingMethod;
import fenravo.output.OutputRuntime;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarDecompositionProvenance;
import fenravo.util.ThreadPoolManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;

/** Writes the sidecar manifest with a temp-file-first atomic replacement. */
public final class ScenarioManifestWriter {
    /**
     * Uses the output file's own directory, so the manifest lands next to the file it describes.
     */
    public Path write(ScenarioManifest manifest) throws IOException { return write(manifest, manifest.outputPath().toAbsolutePath().getParent()); }
    public Path write(ScenarioManifest manifest, Path targetDirectory) throws IOException {
        // The directory is created before the name is resolved so that the later temporary write
        // has somewhere to go.
        Files.createDirectories(targetDirectory);
        Path target = targetPath(manifest.outputPath(), targetDirectory);
        return writeToFile(manifest, target);
    }

    /**
     * Only the output's file name is used, and its directory is ignored; for example, output
     * weather.epw and directory /out give /out/weather_manifest.json.
     */
    public Path targetPath(Path output, Path targetDirectory) {
        return targetDirectory.resolve(stripExtension(output.getFileName().toString()) + "_manifest.json");
    }

    public Path writeToFile(ScenarioManifest manifest, Path target) throws IOException {
        // Making the path absolute and normalized gives a non-null parent for the directory
        // creation and the temporary sibling, and it is the form returned to callers.
        Path normalized = target.toAbsolutePath().normalize();
        Files.createDirectories(normalized.getParent());
        // The temporary file sits in the same directory as the target, so the move below stays on
        // one file system; for weather_manifest.json it is .weather_manifest.json.tmp.
        Path temporary = normalized.resolveSibling("." + normalized.getFileName() + ".tmp");
        String json = toJson(manifest);
        // The parse result is discarded, so this call only serves to reject malformed JSON before
        // any file is touched.
        SimpleJson.parse(json);
        // TRUNCATE_EXISTING overwrites a temporary file left behind by an earlier interrupted run
        // instead of appending to it.
        Files.writeString(temporary, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        try {
            // An atomic move means readers see either the previous manifest or the complete new
            // one, never a half-written file.
            Files.move(temporary, normalized, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // Where the file system cannot move atomically, a plain replacing move is used
            // instead.
            Files.move(temporary, normalized, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes it
            // when a move failed.
            Files.deleteIfExists(temporary);
        }
        return normalized;
    }

    public ScenarioManifest create(Path baseline, Path output, String applicationVersion,
            String climateModel, String climateModels, String scenario, String timeframe,
            MorphingMethod morphingMethod, ScenarioUncertaintyConfiguration uncertainty,
            double winterTemperatureSigmaMultiplier, double summerTemperatureSigmaMultiplier,
            double latitude, String decompositionModel, String illuminanceModel,
            fenravo.models.InterpolatedVariablesScenario centralSignal,
            fenravo.models.InterpolatedVariablesScenario appliedSignal) throws IOException {
        String spreadBasis = climateModel != null && climateModel.startsWith("Ensemble")
                ? "INTER_MODEL_SPREAD" : "WITHIN_MODEL_CHANGE_VARIABILITY";
        monthlyTemperatureMultipliers(winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier, latitude);
        // Delegates with the output file serving as both the recorded path and the checksum
        // source, and with no spatial interpolation plan.
        return create(baseline, output, output, applicationVersion, climateModel, climateModels, scenario, timeframe,
                morphingMethod, uncertainty, winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier,
                latitude, decompositionModel, illuminanceModel, null, centralSignal, appliedSignal);
    }

    /**
     * Keeps the output path separate from the file whose SHA-256 is recorded as the output
     * checksum; spatial interpolation is left null.
     */
    public ScenarioManifest create(Path baseline, Path output, Path checksumSource, String applicationVersion,
            String climateModel, String climateModels, String scenario, String timeframe,
            MorphingMethod morphingMethod, ScenarioUncertaintyConfiguration uncertainty,
            double winterTemperatureSigmaMultiplier, double summerTemperatureSigmaMultiplier,
            double latitude, String decompositionModel, String illuminanceModel,
            fenravo.models.InterpolatedVariablesScenario centralSignal,
            fenravo.models.InterpolatedVariablesScenario appliedSignal) throws IOException {
        return create(baseline, output, checksumSource, applicationVersion, climateModel, climateModels, scenario,
                timeframe, morphingMethod, uncertainty, winterTemperatureSigmaMultiplier,
                summerTemperatureSigmaMultiplier, latitude, decompositionModel, illuminanceModel, null,
                centralSignal, appliedSignal);
    }

    /**
     * Records one shared spatial plan and passes an empty per-variable map, so the per-variable
     * block serializes as unavailable.
     */
    public ScenarioManifest create(Path baseline, Path output, Path checksumSource, String applicationVersion,
            String climateModel, String climateModels, String scenario, String timeframe,
            MorphingMethod morphingMethod, ScenarioUncertaintyConfiguration uncertainty,
            double winterTemperatureSigmaMultiplier, double summerTemperatureSigmaMultiplier,
            double latitude, String decompositionModel, String illuminanceModel,
            SpatialInterpolationPlan spatialInterpolation,
            fenravo.models.InterpolatedVariablesScenario centralSignal,
            fenravo.models.InterpolatedVariablesScenario appliedSignal) throws IOException {
        return create(baseline, output, checksumSource, applicationVersion, climateModel, climateModels, scenario,
                timeframe, morphingMethod, uncertainty, winterTemperatureSigmaMultiplier,
                summerTemperatureSigmaMultiplier, latitude, decompositionModel, illuminanceModel,
                spatialInterpolation, Map.of(), centralSignal, appliedSignal);
    }

    public ScenarioManifest create(Path baseline, Path output, Path checksumSource, String applicationVersion,
            String climateModel, String climateModels, String scenario, String timeframe,
            MorphingMethod morphingMethod, ScenarioUncertaintyConfiguration uncertainty,
            double winterTemperatureSigmaMultiplier, double summerTemperatureSigmaMultiplier,
            double latitude, String decompositionModel, String illuminanceModel,
            SpatialInterpolationPlan spatialInterpolation,
            Map<ClimateVariable, SpatialInterpolationPlan> variableSpatialInterpolation,
            fenravo.models.InterpolatedVariablesScenario centralSignal,
            fenravo.models.InterpolatedVariablesScenario appliedSignal) throws IOException {
        // A model name starting with "Ensemble" means the spread comes from between models; a null
        // or any other name falls back to within-model variability.
        String spreadBasis = climateModel != null && climateModel.startsWith("Ensemble")
                ? "INTER_MODEL_SPREAD" : "WITHIN_MODEL_CHANGE_VARIABILITY";
        float[] monthly = monthlyTemperatureMultipliers(winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier, latitude);
        // Taken once here so that the layout and profile names come from a single consistent
        // snapshot.
        OutputRuntime.State output_configuration = OutputRuntime.current();
        ClimateModelRegistry registry = ClimateModelRegistry.defaultRegistry();
        // The manifest schema version 9 and climate data schema "3" are fixed literals. The system
        // properties fall back to "unknown", while a missing OS version leaves only the OS name
        // and a trailing space. Both checksums read their files here, so I/O failures surface from
        // create. uncertainty must be non-null. appliedSignal is passed whole as well as
        // summarized, because its monthly arrays are written out later.
        return new ScenarioManifest(9, applicationVersion, System.getProperty("java.runtime.version", "unknown"),
                System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", ""),
                "3", registry.schemaVersion(), registry.resourceVersion(),
                ThreadPoolManager.getThreadCount(),
                ThreadPoolManager.getIoThreadCount(), output_configuration.directories().layout().name(),
                output_configuration.options().profile().name(), baseline, AuditChecksum.sha256(baseline), output,
                AuditChecksum.sha256(checksumSource), climateModel, climateModels, scenario, timeframe,
                morphingMethod, uncertainty.variant(), uncertainty.sigmaMultiplier(),
                winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier, spreadBasis, monthly,
                decompositionModel, illuminanceModel, spatialInterpolation, variableSpatialInterpolation,
                ScenarioSignalSummary.from(centralSignal),
                ScenarioSignalSummary.from(appliedSignal), appliedSignal);
    }

    /**
     * Emits keys in a fixed order with two-space indentation. Each helper's boolean decides the
     * trailing comma, and only the final wind array omits it so the nested object closes as valid
     * JSON.
     */
    private String toJson(ScenarioManifest manifest) throws IOException {
        StringBuilder s = new StringBuilder(4096); s.append("{\n");
        number(s, "schemaVersion", manifest.schemaVersion(), true);
        // The package revision is appended without quotes, so it must already render as a JSON
        // value; the parse in writeToFile catches it if not.
        field(s, "engineVersion", manifest.applicationVersion(), true); s.append("  \"packageRevision\": ").append(VersionInfo.packageRevision()).append(",\n");
        // Distribution and dataset identity come from the current runtime profile, not from the
        // manifest record.
        DistributionProfile distribution = DistributionRuntime.profile();
        field(s, "distributionId", distribution.id(), true); field(s, "distributionName", distribution.name(), true);
        field(s, "distributionVersion", distribution.version(), true);
        field(s, "datasetId", distribution.dataset().id(), true); field(s, "datasetVersion", distribution.dataset().version(), true);
        field(s, "climateDataGenerator", distribution.climateDataGenerator().name(), true);
        field(s, "climateDataGeneratorVersion", distribution.climateDataGenerator().version(), true);
        field(s, "javaRuntime", manifest.javaRuntime(), true); field(s, "operatingSystem", manifest.operatingSystem(), true);
        field(s, "climateDataSchema", manifest.climateDataSchema(), true);
        field(s, "climateResourceSchema", manifest.climateResourceSchema(), true);
        field(s, "climateResourceVersion", manifest.climateResourceVersion(), true);
        number(s, "cpuThreads", manifest.cpuThreads(), true); number(s, "ioThreads", manifest.ioThreads(), true);
        field(s, "outputLayout", manifest.outputLayout(), true); field(s, "outputProfile", manifest.outputProfile(), true);
        RunScientificProvenance run = OutputRuntime.current().provenance();
        s.append("  \"groundTemperatures\": ").append(fenravo.json.JsonOutput.write(manifest.groundProvenance())).append(",\n");
        // The manifest's own solar QC provenance wins unless it is empty; otherwise the run
        // configuration's "solarQc" entry is used, or an empty object when that is absent.
        s.append("  \"solarQcPolicy\": ").append(fenravo.json.JsonOutput.write(
                manifest.solarQcProvenance().isEmpty() ? run.configuration().getOrDefault("solarQc", Map.of())
                        : manifest.solarQcProvenance())).append(",\n");
        s.append("  \"processingConfiguration\": ").append(fenravo.json.JsonOutput.write(run.configuration())).append(",\n");
        // Periods are assessed from the run's source file when one is recorded, and otherwise from
        // the baseline path.
        ClimatePeriodAssessment period = ClimatePeriodAssessment.assess(run.source() == null ? manifest.baselinePath() : run.source());
        s.append("  \"climatePeriods\": ").append(fenravo.json.JsonOutput.write(period.toMap())).append(",\n");
        // The ensemble flag uses the same "Ensemble" prefix test that chose the spread basis in
        // create.
        s.append("  \"ensembleProvenance\": ").append(fenravo.json.JsonOutput.write(
                EnsembleProvenance.describe(manifest.climateModels(), manifest.climateModel() != null
                        && manifest.climateModel().startsWith("Ensemble")))).append(",\n");
        // Writes the first future period whose "id" equals the manifest timeframe, or JSON null
        // when none matches.
        s.append("  \"futurePeriod\": ").append(fenravo.json.JsonOutput.write(period.futurePeriods().stream()
                .filter(p -> manifest.timeframe().equals(p.get("id"))).findFirst().orElse(null))).append(",\n");
        field(s, "membershipScope", "Actual products used for all exported monthly variables of this scenario-period; incomplete combinations are rejected", true);
        // The control path and checksum come from the run provenance; path() turns a null control
        // into an empty string.
        field(s, "matchedControlPath", path(run.control()), true); field(s, "matchedControlSha256", AuditChecksum.sha256(run.control()), true);
        field(s, "baselinePath", path(manifest.baselinePath()), true); field(s, "baselineSha256", manifest.baselineSha256(), true);
        field(s, "outputPath", path(manifest.outputPath()), true); field(s, "outputSha256", manifest.outputSha256(), true);
        field(s, "climateModel", manifest.climateModel(), true); field(s, "climateModels", manifest.climateModels(), true);
        field(s, "scenario", manifest.scenario(), true); field(s, "timeframe", manifest.timeframe(), true);
        field(s, "morphingMethod", String.valueOf(manifest.morphingMethod()), true);
        field(s, "uncertaintyVariant", String.valueOf(manifest.uncertaintyVariant()), true);
        number(s, "sigmaMultiplier", manifest.sigmaMultiplier(), true);
        number(s, "winterTemperatureSigmaMultiplier", manifest.winterTemperatureSigmaMultiplier(), true);
        number(s, "summerTemperatureSigmaMultiplier", manifest.summerTemperatureSigmaMultiplier(), true);
        field(s, "temperatureSpreadBasis", manifest.temperatureSpreadBasis(), true);
        // These are the twelve values from monthlyTemperatureMultipliers, January first.
        array(s, "monthlyTemperatureSigmaMultipliers", manifest.monthlyTemperatureSigmaMultipliers(), true, 2);
        field(s, "decompositionModel", manifest.decompositionModel(), true);
        // The extra method detail is written only for this one decomposition model; other models
        // get just the name above.
        if ("ENGERER2_BRIGHT_ENGERER_2019_HOURLY".equals(manifest.decompositionModel())) {
            s.append("  \"solarDecompositionMethod\": ").append(fenravo.json.JsonOutput.write(
                    SolarDecompositionProvenance.detail(SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY)))
                    .append(",\n");
        }
        field(s, "illuminanceModel", manifest.illuminanceModel(), true);
        // A missing infrared block becomes JSON null, and otherwise its own JSON text is spliced
        // in unchanged.
        s.append("  \"infrared\": ").append(manifest.infrared() == null ? "null" : manifest.infrared().toJson()).append(",\n");
        spatialInterpolation(s, "spatialInterpolation", manifest.spatialInterpolation(), true, 2);
        variableSpatialInterpolation(s, manifest.variableSpatialInterpolation(), true);
        summary(s, "centralSignal", manifest.centralSignal(), true); summary(s, "appliedSignal", manifest.appliedSignal(), true);
        // Nested one level deeper, so each array uses four-space indentation; the arrays are the
        // applied signal's monthly values for each variable.
        s.append("  \"monthlyAppliedSignal\": {\n"); var m = manifest.appliedMonthlySignal();
        array(s, "tas", m.interpolated_near_surface_air_temperature, true, 4);
        array(s, "tasmax", m.interpolated_daily_maximum_near_surface_air_temperature, true, 4);
        array(s, "tasmin", m.interpolated_daily_minimum_near_surface_air_temperature, true, 4);
        array(s, "precipitation", m.interpolated_precipitation, true, 4);
        array(s, "shortwave", m.interpolated_surface_downwelling_shortwave_radiation, true, 4);
        array(s, "cloud", m.interpolated_total_cloud_cover_percentage, true, 4);
        array(s, "snow", m.interpolated_snow_depth, true, 4);
        array(s, "specificHumidity", m.interpolated_near_surface_specific_humidity, true, 4);
        array(s, "pressure", m.interpolated_air_pressure_at_mean_sea_level, true, 4);
        // Wind is last and passes false so the object has no trailing comma.
        array(s, "wind", m.interpolated_near_surface_wind_speed, false, 4);
        s.append("  }\n}\n"); return s.toString();
    }

    /**
     * Writes the plan as a single-line object, or just {"available": false} when there is no plan.
     * Point i is paired with weights[i] and distancesKm[i], so both arrays must be at least as
     * long as the point list. Formatting uses Locale.ROOT so decimals always use a dot whatever
     * the default locale.
     */
    private static void spatialInterpolation(StringBuilder s, String name, SpatialInterpolationPlan plan,
                                             boolean comma, int indent) {
        String pad = " ".repeat(indent);
        s.append(pad).append("\"").append(escape(name)).append("\": {");
        if (plan == null) {
            s.append("\"available\": false");
        } else {
            s.append("\"available\": true, ");
            s.append("\"methodId\": \"").append(escape(plan.method().name())).append("\", ");
            s.append("\"methodName\": \"").append(escape(plan.method().displayName())).append("\", ");
            s.append("\"algorithm\": \"").append(escape(plan.algorithm())).append("\", ");
            s.append("\"fallback\": \"").append(escape(plan.fallback())).append("\", ");
            s.append("\"maskHandling\": \"").append(escape(plan.maskHandling())).append("\", ");
            s.append("\"climateVariable\": \"").append(escape(plan.climateVariable())).append("\", ");
            s.append("\"maskResource\": \"").append(escape(plan.maskResource())).append("\", ");
            // The rejected-candidate count is written unquoted as a number.
            s.append("\"rejectedCandidates\": ").append(plan.rejectedCandidates()).append(", ");
            s.append("\"points\": [");
            for (int i = 0; i < plan.points().size(); i++) {
                if (i > 0) s.append(", ");
                GridPoint point = plan.points().get(i);
                double[] weights = plan.weights(), distances = plan.distancesKm();
                s.append(String.format(Locale.ROOT,
                        "{\"id\": %d, \"xIndex\": %d, \"yIndex\": %d, \"longitude\": %.8f, \"latitude\": %.8f, \"distanceKm\": %.8f, \"weight\": %.12f}",
                        point.getId(), point.getXIndex(), point.getYIndex(), point.getLongitude(),
                        point.getLatitude(), distances[i], weights[i]));
            }
            s.append("]");
        }
        s.append("}").append(comma ? "," : "").append("\n");
    }

    /**
     * Walks ClimateVariable in declaration order rather than map order, so the output is stable
     * across runs, and keys each entry by its abbreviation. A null or empty map gives
     * {"available": false}.
     */
    private static void variableSpatialInterpolation(StringBuilder s,
                                                     Map<ClimateVariable, SpatialInterpolationPlan> plans,
                                                     boolean comma) {
        s.append("  \"variableSpatialInterpolation\": {");
        if (plans == null || plans.isEmpty()) {
            s.append("\"available\": false");
        } else {
            s.append("\n");
            int emitted = 0;
            for (ClimateVariable variable : ClimateVariable.values()) {
                SpatialInterpolationPlan plan = plans.get(variable);
                // The pre-increment compare puts a comma after every plan but the last; with three
                // plans, the first two get commas and the third does not.
                if (plan != null) spatialInterpolation(s, variable.abbreviation(), plan, ++emitted < plans.size(), 4);
            }
            // Indents the closing brace to line up with the opening key after the nested entries.
            s.append("  ");
        }
        s.append("}").append(comma ? "," : "").append("\n");
    }

    /**
     * Writes the six signal means inline with eight decimal places under Locale.ROOT.
     */
    private static void summary(StringBuilder s, String name, ScenarioSignalSummary z, boolean comma) {
        s.append("  \"").append(name).append("\": {");
        s.append(String.format(Locale.ROOT,
                "\"meanTemperatureDelta\": %.8f, \"meanPrecipitationFraction\": %.8f, \"meanShortwaveDelta\": %.8f, \"meanCloudDelta\": %.8f, \"meanHumidityDelta\": %.8f, \"meanWindFraction\": %.8f",
                z.meanTemperatureDelta(), z.meanPrecipitationFraction(), z.meanShortwaveDelta(),
                z.meanCloudDelta(), z.meanHumidityDelta(), z.meanWindFraction()));
        s.append("}").append(comma ? "," : "").append("\n");
    }
    /**
     * Only the value is escaped; names come from fixed literals at the call sites.
     */
    private static void field(StringBuilder s, String name, String value, boolean comma) { s.append("  \"").append(name).append("\": \"").append(escape(value)).append("\"").append(comma ? "," : "").append("\n"); }
    /**
     * Every number, including integer counts such as schemaVersion, is written with eight decimals
     * (9 becomes 9.00000000). %n uses the platform line separator, unlike the "\n" used elsewhere.
     */
    private static void number(StringBuilder s, String name, double value, boolean comma) { s.append(String.format(Locale.ROOT, "  \"%s\": %.8f%s%n", name, value, comma ? "," : "")); }
    /**
     * Each float goes through JsonOutput.write, and indent sets the leading spaces so the same
     * helper serves top-level and nested arrays.
     */
    private static void array(StringBuilder s, String name, float[] values, boolean comma, int indent) { s.append(" ".repeat(indent)).append("\"").append(name).append("\": ["); for (int i=0;i<values.length;i++){if(i>0)s.append(", ");s.append(fenravo.json.JsonOutput.write(values[i]));} s.append("]").append(comma?",":"").append("\n"); }
    /**
     * Ramps linearly from the winter to the summer multiplier in six equal steps, with the coldest
     * month at step 0 and the warmest at step 6. In the north, February is winter and August is
     * summer; latitude 0 counts as north. For example, winter 1.0 and summer 2.2 give a step of
     * 0.2: January 1.2, February 1.0, August 2.2, December 1.4. In the south the order is
     * mirrored, so February is 2.2 and August is 1.0.
     */
    private static float[] monthlyTemperatureMultipliers(double winter, double summer, double latitude) { float step=(float)((summer-winter)/6.0); float[] t={0f,step,2*step,3*step,4*step,5*step,6*step}; int[] north={1,0,1,2,3,4,5,6,5,4,3,2}, south={5,6,5,4,3,2,1,0,1,2,3,4}; int[] seasonal=latitude>=0.0?north:south; float[] result=new float[12]; for(int i=0;i<result.length;i++) result[i]=(float)winter+t[seasonal[i]]; return result; }
    /**
     * Only the last extension is removed ("a.b.epw" becomes "a.b"), and dot > 0 keeps a name like
     * ".epw" whole.
     */
    private static String stripExtension(String file) { int dot=file.lastIndexOf('.'); return dot>0?file.substring(0,dot):file; }
    /**
     * A null path becomes an empty string so the field stays a JSON string.
     */
    private static String path(Path path) { return path == null ? "" : path.toAbsolutePath().normalize().toString(); }
    private static String escape(String value) { return fenravo.json.JsonOutput.escape(value); }
}
