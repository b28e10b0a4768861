/*
 * Builds a zero-change present-day control weather file from a corrected baseline. It runs the
 * normal morphing pipeline with zero additive deltas and unity multiplicative factors, then either
 * reuses the baseline file or writes a separate artifact. The two shorter overloads fill in
 * defaults and pass everything to the nine-argument generate. That method checks its inputs,
 * copies the baseline when the same EPW object arrives twice, morphs, validates and compares the
 * control with the baseline. Depending on policy, format and that comparison, it writes only audit
 * sidecars or a full control file through write, and reports every failure as a FAILED result
 * instead of throwing.
 */
package fenravo.scenario;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwArtifactWriter;
import fenravo.epw.EpwWriteException;
import fenravo.epw.SerializedWeatherValidator;
import fenravo.epw.otherfiles.FileType;
import fenravo.epw.otherfiles.Portugal_CSV;
import fenravo.epw.otherfiles.Spain_MET;
import fenravo.functions.A1_Data_Source_And_Uncertainty_Flag;
import fenravo.functions.Comments;
import fenravo.functions.Design_Conditions;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.json.JsonOutput;
import fenravo.output.GenerationOutputTransaction;
import fenravo.output.OutputSourceGuard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

public final class PresentDayControlService {
    /**
     * Weather goes to outputFolder, metadata to its "reports" subfolder, and the report is always
     * saved.
     */
    public PresentDayControlResult generate(EPW effectiveBaseline,
                                            EPW workingControl,
                                            Path reusableCorrectedBaseline,
                                            Path outputFolder,
                                            FileType outputFileType,
                                            PresentDayOutputPolicy policy) {
        return generate(effectiveBaseline, workingControl, reusableCorrectedBaseline,
                outputFolder, outputFolder.resolve("reports"), true, outputFileType, policy);
    }

    /**
     * Uses MorphingConfiguration.classic(0f, 0f, 0f) as the default; the main overload reads only
     * its method, transition hours, infrared model, ground configuration and rounding settings.
     */
    public PresentDayControlResult generate(EPW effectiveBaseline,
                                            EPW workingControl,
                                            Path reusableCorrectedBaseline,
                                            Path weatherFolder,
                                            Path metadataFolder,
                                            boolean saveReport,
                                            FileType outputFileType,
                                            PresentDayOutputPolicy policy) {
        return generate(effectiveBaseline, workingControl, reusableCorrectedBaseline, weatherFolder,
                metadataFolder, saveReport, outputFileType, policy,
                fenravo.morphing.MorphingConfiguration.classic(0f, 0f, 0f));
    }

    public PresentDayControlResult generate(EPW effectiveBaseline,
                                            EPW workingControl,
                                            Path reusableCorrectedBaseline,
                                            Path weatherFolder,
                                            Path metadataFolder,
                                            boolean saveReport,
                                            FileType outputFileType,
                                            PresentDayOutputPolicy policy,
                                            fenravo.morphing.MorphingConfiguration configuration) {
        // Checked before the EPWs are inspected, so a disabled policy returns SKIPPED even when
        // both inputs are null.
        if (policy == PresentDayOutputPolicy.DO_NOT_WRITE_CONTROL) {
            return new PresentDayControlResult(PresentDayControlStatus.SKIPPED, null, null,
                    "Present-day control generation was disabled");
        }
        // Both EPWs must be non-null and report isEPW_READ(); otherwise the result is FAILED and
        // nothing is created on disk.
        if (effectiveBaseline == null || workingControl == null
                || !effectiveBaseline.isEPW_READ() || !workingControl.isEPW_READ()) {
            return new PresentDayControlResult(PresentDayControlStatus.FAILED, null, null,
                    "Cannot generate the present-day control from an invalid EPW baseline");
        }

        try {
            // The weather folder is created even when the reuse branch later writes no weather
            // file into it.
            Files.createDirectories(weatherFolder);
            // Reference identity, not equality: the pipeline writes into workingControl, so
            // sharing one object would overwrite the baseline and the comparison would compare it
            // with itself. The copy re-parses each data row from its string, trimmed and split
            // with limit -1 so trailing empty fields are kept.
            if (workingControl == effectiveBaseline) {
                workingControl = new EPW(new StringBuffer(), effectiveBaseline.getPath_EPW(),
                        SolarHourAdjustment.None, effectiveBaseline.getSolarDecompositionModel(),
                        effectiveBaseline.getIlluminanceModel(), false, false,
                        effectiveBaseline.getInputTimePolicy());
                workingControl.getEpw_data_fields().clear();
                for (EPW_Data_Fields source : effectiveBaseline.getEpw_data_fields()) {
                    workingControl.getEpw_data_fields().add(new EPW_Data_Fields(
                            source.getString().trim().split(",", -1)));
                }
            }
            workingControl.captureControlFor(effectiveBaseline);
            Design_Conditions.reset(workingControl);
            // Captured from the baseline before morphing and handed to the pipeline as its
            // photometry source.
            fenravo.solarqc.SolarPhotometrySnapshot photometrySource =
                    fenravo.solarqc.SolarPhotometrySnapshot.capture(effectiveBaseline);
            // Only the three multiplicative arrays are filled below; the other scenario arrays are
            // used as constructed.
            fenravo.models.InterpolatedVariablesScenario zero =
                    new fenravo.models.InterpolatedVariablesScenario(
                            "present-day", "control");
            // Unity factors leave the multiplicatively morphed variables unchanged.
            java.util.Arrays.fill(zero.interpolated_precipitation, 1f);
            java.util.Arrays.fill(zero.interpolated_snow_depth, 1f);
            java.util.Arrays.fill(zero.interpolated_near_surface_wind_speed, 1f);
            fenravo.morphing.MorphingPipeline pipeline = new fenravo.morphing.MorphingPipeline();
            // The configuration is rebuilt with both numeric delta arguments forced to 0f and the
            // fifth argument set to true, keeping the caller's method, transition hours, infrared,
            // ground and rounding choices.
            pipeline.apply(effectiveBaseline, zero, workingControl,
                    new fenravo.morphing.MorphingConfiguration(configuration.method(), 0f, 0f,
                            configuration.transitionHours(), true, configuration.infraredModel(),
                            configuration.groundConfiguration(), configuration.cloudCoverRounding(),
                            configuration.opaqueSkyCoverRounding(), configuration.windSpeedRounding()),
                    photometrySource);
            // Runs before the comparison; any RuntimeException it throws is caught below and
            // becomes a FAILED result.
            SerializedWeatherValidator.validateAll(workingControl);

            // The differences from this comparison go into the report in both the reuse and the
            // write branch.
            EpwSemanticComparison comparison = EpwSemanticComparator.compare(
                    effectiveBaseline, workingControl);
            // Reuse needs every condition at once: AUTO policy, solar QC provenance empty or in
            // AUTOMATIC mode, EPW output, an existing regular reusable file, semantic equivalence,
            // and the LAWRIE_2003 ground method. For example, ALWAYS_WRITE_SEPARATE_CONTROL or a
            // .met output always falls through to writing.
            boolean mayReuse = policy == PresentDayOutputPolicy.AUTO_REUSE_IF_IDENTICAL
                    && (effectiveBaseline.getSolarQcProvenance().isEmpty()
                    || "AUTOMATIC".equals(effectiveBaseline.getSolarQcProvenance().get("mode")))
                    && outputFileType == FileType.EPW
                    && reusableCorrectedBaseline != null && Files.isRegularFile(reusableCorrectedBaseline)
                    && comparison.equivalent()
                    && configuration.groundConfiguration().options().method()
                    == fenravo.functions.ground.GroundModel.LAWRIE_2003;
            if (mayReuse) {
                // Checks the reusable file on disk against the in-memory control before anything
                // is staged.
                SerializedWeatherValidator.validateWritten(workingControl, reusableCorrectedBaseline);
                // Sidecars are named after the reusable file, e.g.
                // "X.epw.present-day.infrared-audit.json". commit is reached only when every
                // staged write succeeded. The ground audit is always written here, the
                // climate-signal audit only when it is non-null.
                try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
                    Path audit = metadataFolder.resolve(reusableCorrectedBaseline.getFileName()
                        + ".present-day.infrared-audit.json");
                    java.nio.file.Files.writeString(transaction.stage(audit),
                        workingControl.getInfraredAudit().toJson());
                    java.nio.file.Files.writeString(transaction.stage(metadataFolder.resolve(
                            reusableCorrectedBaseline.getFileName() + ".present-day.ground-audit.json")),
                        fenravo.json.JsonOutput.write(workingControl.getGroundAudit()));
                    if (workingControl.getClimateSignalAudit() != null) {
                        java.nio.file.Files.writeString(transaction.stage(metadataFolder.resolve(
                                reusableCorrectedBaseline.getFileName()
                                + ".present-day.climate-signal-audit.txt")),
                                workingControl.getClimateSignalAudit());
                    }
                    transaction.commit();
                }
                // The report is written after the sidecars are committed; without saveReport the
                // result carries a null report path.
                Path report = saveReport ? writeReport(metadataFolder,
                        effectiveBaseline, workingControl.getInfraredAudit(),
                        PresentDayControlStatus.REUSED_CORRECTED_BASELINE,
                        reusableCorrectedBaseline, comparison.differences(),
                        "Zero-delta generation produced no semantic changes; the corrected "
                                + "baseline serves as the present-day control.") : null;
                return new PresentDayControlResult(PresentDayControlStatus.REUSED_CORRECTED_BASELINE,
                        reusableCorrectedBaseline, report,
                        "Corrected baseline reused as present-day control");
            }

            // Metadata updates run only in this branch and only after the comparison, so they
            // never show up as differences, and a reused baseline keeps its own flags and
            // comments.
            A1_Data_Source_And_Uncertainty_Flag.updatePresentDayControl(effectiveBaseline, workingControl);
            Comments.updatePresentDay(workingControl);
            Path output = outputPath(workingControl, weatherFolder, outputFileType);
            // Both guards run before any write, comparing the output path with the baseline file
            // and with the runtime provenance source.
            OutputSourceGuard.requireDifferentSource(Path.of(effectiveBaseline.getPath_EPW()), output);
            OutputSourceGuard.requireDifferentSource(fenravo.output.OutputRuntime.current()
                .provenance().source(), output);
            // Validated again because the A1 flag and comment updates changed the control after
            // the first validation.
            SerializedWeatherValidator.validateAll(workingControl);
            // Publishing is recorded before the artifact is written.
            fenravo.output.OutputRuntime.current().provenance().publishing(output);
            write(workingControl, output, outputFileType, metadataFolder);
            // The reason tells apart an equivalent control written only because of policy or
            // format from one that actually differs.
            Path report = saveReport ? writeReport(metadataFolder, effectiveBaseline, workingControl.getInfraredAudit(),
                    PresentDayControlStatus.WRITTEN_SEPARATE_CONTROL, output, comparison.differences(),
                    comparison.equivalent()
                            ? "A separate artifact was required by the output policy or output format."
                            : "The zero-delta control differs from the corrected baseline after common scenario finalization.") : null;
            return new PresentDayControlResult(PresentDayControlStatus.WRITTEN_SEPARATE_CONTROL,
                    output, report, comparison.equivalent()
                            ? "Separate present-day control written"
                            : "Present-day control written because it differs from the corrected baseline");
        } catch (IOException | EpwWriteException | RuntimeException ex) {
            return new PresentDayControlResult(PresentDayControlStatus.FAILED, null, null,
                    "Cannot generate present-day control: " + ex.getMessage());
        }
    }

    /**
     * Writes the control in the requested format. The messages and warnings buffers serve only the
     * Spain and Portugal writers and are discarded. The EPW writer receives the report directory
     * itself, so ground and infrared sidecars are added here only for non-EPW formats, named after
     * the output file.
     */
    private static void write(EPW epw, Path output, FileType type, Path reportDirectory) throws EpwWriteException, IOException {
        StringBuffer messages = new StringBuffer();
        StringBuffer warnings = new StringBuffer();
        switch (type) {
            case EPW -> new EpwArtifactWriter().write(epw, output, reportDirectory);
            case SPAIN_MET -> Spain_MET.save(epw, messages, warnings, output.toString());
            case PORTUGAL_CSV -> Portugal_CSV.save(epw, messages, warnings, output.toString());
        }
        // A writer that returns without producing the file is turned into an IOException, so the
        // caller never reports a missing artifact as written.
        if (!Files.exists(output)) {
            throw new IOException("Output writer did not create " + output);
        }
        // The ground audit is skipped when it is empty, and the infrared audit below when it is
        // null.
        if (type != FileType.EPW && !epw.getGroundAudit().isEmpty()) {
            try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
                Path audit = reportDirectory.resolve(output.getFileName() + ".ground-audit.json");
                Files.writeString(transaction.stage(audit),
                    fenravo.json.JsonOutput.write(epw.getGroundAudit()));
                transaction.commit();
            }
        }
        if (type != FileType.EPW && epw.getInfraredAudit() != null) {
            try (GenerationOutputTransaction transaction = new GenerationOutputTransaction()) {
                Path audit = reportDirectory.resolve(output.getFileName() + ".infrared-audit.json");
                Files.writeString(transaction.stage(audit), epw.getInfraredAudit().toJson());
                transaction.commit();
            }
        }
    }

    /**
     * Example: country "USA", region "New York", city "New York" with EPW type gives
     * "USA_New_York_New_York" + file suffix + "_Present-day.epw"; a blank part becomes "Unknown".
     */
    private static Path outputPath(EPW epw, Path outputFolder, FileType type) {
        String stem = sanitize(epw.getEpw_location().getA3_country()) + "_"
                + sanitize(epw.getEpw_location().getA2_region()) + "_"
                + sanitize(epw.getEpw_location().getA1_city())
                + epw.getFile_suffix() + "_Present-day";
        String extension = switch (type) {
            case EPW -> ".epw";
            case SPAIN_MET -> ".met";
            case PORTUGAL_CSV -> ".csv";
        };
        return outputFolder.resolve(stem + extension);
    }

    /**
     * The report name uses the same location stem with "_Present-day-control.json";
     * Files.writeString replaces an existing report. The JSON is built by hand: plain strings are
     * escaped, while the processing comparison and infrared audit are inserted already serialized.
     * In the reuse branch, outputPath is the reusable baseline, so the processing comparison
     * compares the baseline path with that file.
     */
    private static Path writeReport(Path outputFolder,
                                    EPW baseline,
                                    fenravo.functions.longwave.InfraredAudit infrared,
                                    PresentDayControlStatus status,
                                    Path outputPath,
                                    List<String> differences,
                                    String reason) throws IOException {
        String stem = sanitize(baseline.getEpw_location().getA3_country()) + "_"
                + sanitize(baseline.getEpw_location().getA2_region()) + "_"
                + sanitize(baseline.getEpw_location().getA1_city())
                + baseline.getFile_suffix() + "_Present-day-control.json";
        Files.createDirectories(outputFolder);
        Path report = outputFolder.resolve(stem);
        StringBuilder json = new StringBuilder(512);
        json.append("{\n")
                .append("  \"schema\": \"fwg-present-day-control-v2\",\n")
                .append("  \"processingComparison\": ").append(fenravo.json.JsonOutput.write(
                        fenravo.audit.EpwProcessingComparison.compare(Path.of(baseline.getPath_EPW()),
                                outputPath, "SOLARQC_TO_PROCESSED_CONTROL"))).append(",\n")
                .append("  \"infrared\": ").append(infrared == null ? "null" : infrared.toJson()).append(",\n")
                .append("  \"generatedAtUtc\": \"").append(escape(Instant.now().toString())).append("\",\n")
                .append("  \"status\": \"").append(status.name()).append("\",\n")
                .append("  \"outputPath\": ")
                .append(outputPath == null ? "null" : "\"" + escape(outputPath.toString()) + "\"")
                .append(",\n")
                .append("  \"decompositionModel\": \"")
                .append(baseline.getSolarDecompositionModel().name()).append("\",\n")
                .append("  \"illuminanceModel\": \"")
                .append(baseline.getIlluminanceModel().name()).append("\",\n")
                .append("  \"reason\": \"").append(escape(reason)).append("\",\n")
                .append("  \"differences\": [");
        // A comma goes before every entry after the first, and each entry starts on its own line.
        for (int i = 0; i < differences.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append("\n    \"").append(escape(differences.get(i))).append("\"");
        }
        // An empty list gives "[]" on one line; a non-empty one closes on a new line indented by
        // two spaces.
        if (!differences.isEmpty()) {
            json.append('\n').append("  ");
        }
        json.append("]\n}\n");
        Files.writeString(report, json.toString(), StandardCharsets.UTF_8);
        return report;
    }

    /**
     * Null or blank gives "Unknown". Slashes become hyphens first so a name cannot add path
     * levels, then each run of characters outside letters, digits, dot, underscore and hyphen
     * collapses to one underscore: "São Paulo/Centro" becomes "S_o_Paulo-Centro".
     */
    private static String sanitize(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }
        return value
                .replace('/', '-')
                .replace('\\', '-')
                .replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    private static String escape(String value) {
        return JsonOutput.escape(value);
    }
}
