/*
 * Produces a copy of an EPW whose solar fields are regenerated from a user-supplied signed monthly
 * minute schedule, plus a JSON decision record beside it. apply hashes the method, revision,
 * source checksum, schedule, evidence text and model names into a request digest, and that digest
 * names the output directory. A repeated identical request therefore reaches the same directory
 * and is returned after existing re-verifies it. New outputs are built in a staging area, checked
 * against the workflow's assurance file and against the source checksum, then moved into place.
 * lineage and validRecord recognise a shifted file by recomputing that digest from its record and
 * finding its marker in the EPW header.
 */
package fenravo.solarqc;

import fenravo.VersionInfo;
import fenravo.audit.AuditChecksum;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;
import fenravo.output.ArtifactNames;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/** Safely applies a documented external solar timing shift to a copied EPW. */
public final class DocumentedSolarShift {
    public static final String METHOD = "fwg-user-specified-solar-shift-v1";
    public static final String SIGN = "Positive minutes allocate source solar energy to later hourly EPW intervals.";
    private static final String SCHEMA = "fwg-documented-shift-v1";

    private DocumentedSolarShift() {
    }

    /**
     * residualTimingFlag is true when the saved validation's residualTiming map reports supported
     * material displacement or unresolved material timing; apply always returns paths inside the
     * published directory.
     */
    public record Result(Path candidate, Path decision, boolean residualTimingFlag) {
    }

    /** EPW filename of the shifted candidate derived from the source. */
    public static String filename(Path source) {
        return ArtifactNames.solarStem(source) + "_User-specified-solar-shift.epw";
    }

    public static Result apply(
        Path original, Path outputRoot, SolarShiftSchedule schedule, String sourceEvidence
    ) throws IOException {
        return apply(original, outputRoot, schedule, sourceEvidence, SolarQcConfiguration.defaults(null, null));
    }

    public static Result apply(
        Path original, Path outputRoot, SolarShiftSchedule schedule, String sourceEvidence,
        SolarQcConfiguration requested
    ) throws IOException {
        // The evidence text is stored in the decision record and is part of the request digest, so
        // a blank description is refused before any work starts.
        if (sourceEvidence == null || sourceEvidence.isBlank()) {
            throw new IllegalArgumentException("Describe the external timing evidence.");
        }
        // Only the decomposition and illuminance choices may vary. Every other setting must equal
        // the defaults for those two models, because the digest records only the model names and
        // would not distinguish other settings.
        if (!requested.equals(SolarQcConfiguration.defaults(
            requested.decompositionModel(), requested.illuminanceModel()))) {
            throw new IllegalArgumentException(
                "The documented-shift operation accepts the decomposition and illuminance methods "
                    + "and uses its fixed validation settings."
            );
        }
        if (requested.illuminanceModel() == IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY) {
            throw new IllegalArgumentException("Choose a generative illuminance model for shifted radiation.");
        }
        // toRealPath requires the file to exist and resolves links, so the extension test below is
        // made on the real target's name, case-insensitively.
        Path source = original.toRealPath();
        if (!source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".epw")) {
            throw new IllegalArgumentException("Select an EPW source file.");
        }
        Files.createDirectories(outputRoot);
        Path root = outputRoot.toRealPath();
        String sourceSha = AuditChecksum.sha256(source);
        String evidence = sourceEvidence.strip();
        // Any change in source bytes, schedule, evidence, models or package revision gives a
        // different digest. Its first 16 characters name the directory, and validRecord later
        // rebuilds this same list from the stored record.
        String request = ArtifactNames.digest(JsonOutput.write(List.of(
            METHOD, VersionInfo.packageRevision(), sourceSha, schedule.minutes(), evidence,
            requested.decompositionModel().name(), requested.illuminanceModel().name()
        )));
        Path directory = root.resolve(
            ArtifactNames.solarStem(source) + "_solar-shift_" + request.substring(0, 16));
        String filename = filename(source);
        // An existing directory means an earlier request with the same digest prefix; existing
        // returns it if its record matches, or throws if the identity differs.
        if (Files.exists(directory)) {
            return existing(directory, filename, sourceSha, request);
        }
        try {
            try (DocumentedShiftStaging staging = DocumentedShiftStaging.open(root, request)) {
                Path stage = staging.payload();
                Path work = Files.createDirectory(stage.resolve("work"));
                Path nativeDirectory = work.resolve("source-assessment");
                // The automatic preparation runs on the untouched source only to capture its
                // status, message and report checksum as automaticSourceAssessment; its output is
                // not used for the candidate.
                SolarQcResult prior = new BaselinePreparationService().prepare(
                    source, new SolarQcArtifactOptions(nativeDirectory, nativeDirectory, true, false, false),
                    requested.withPolicy(SolarQcPolicy.AUTOMATIC), true
                ).solarQcResult();
                RetainedData.checkCancelled();
                Map<String, Object> assessment = Evidence.map(
                    "status", prior.status().name(), "reason", prior.message(), "sourceSha256", sourceSha,
                    "nativeReportSha256", prior.reportPath() == null ? null : AuditChecksum.sha256(prior.reportPath())
                );
                Map<String, Object> shiftEvidence = Evidence.map(
                    "method", METHOD, "sourceSha256", sourceSha, "requestSha256", request,
                    "sourceEvidence", evidence, "signedMonthlyMinutes", schedule.minutes(),
                    "signConvention", SIGN
                );
                SolarQcWorkflow workflow = new SolarQcWorkflow();
                SolarQcArtifactOptions options =
                    new SolarQcArtifactOptions(work, work, true, false, false);
                // The documented workflow builds the candidate from the schedule and shiftEvidence
                // into work; an unusable result aborts with the workflow's own message.
                SolarQcResult result = workflow.documented(
                    source, options, requested, schedule.minutes(), shiftEvidence);
                if (!result.usableForMorphing()) {
                    throw new IOException(result.message());
                }
                Path candidate = result.baselinePath();
                SolarQcPolicyPreparation.requireMethodInputs(candidate, requested);
                // The assurance file sits beside the candidate in the report folder. Its
                // exportApproved flag is checked here, and validRecord checks it again, with
                // protectedTokensVerified, once it is copied into the decision record.
                Path assurancePath = ArtifactNames.companion(
                    options.reportFolder(), candidate.getFileName().toString(),
                    ".solarqc-assurance.json");
                Map<String, Object> assurance = read(assurancePath);
                if (!Boolean.TRUE.equals(assurance.get("exportApproved"))) {
                    throw new IOException("Candidate did not pass saved-file validation.");
                }
                Path output = stage.resolve(filename);
                // The candidate is copied out of work because the work tree is deleted before
                // publication.
                Files.copy(candidate, output);
                Map<String, Object> decision = Evidence.map(
                    "schema", SCHEMA, "origin", "User-specified", "method", METHOD,
                    "engine", VersionInfo.tag(), "revision", VersionInfo.packageRevision(),
                    "sourceFile", source.getFileName().toString(), "sourceSha256", sourceSha,
                    "candidateFile", filename, "candidateSha256", AuditChecksum.sha256(output),
                    "requestSha256", request, "signedMonthlyMinutes", schedule.minutes(),
                    "signConvention", SIGN, "evidence", evidence, "automaticSourceAssessment", assessment,
                    "decomposition", requested.decompositionModel().name(),
                    "illuminance", requested.illuminanceModel().name(),
                    "regeneratedFields", List.of(
                        "N5 normalized when required by the source hourly labels",
                        "N10–N11 interval references",
                        "N13 GHI in specified months",
                        "N14–N15 DNI/DHI", "N16–N19 photometry", "A1 for regenerated fields"
                    ), "validation", assurance
                );
                Files.writeString(stage.resolve(filename + ".shift.json"), JsonOutput.write(decision) + "\n");
                try (Stream<Path> reports = Files.list(options.reportFolder())) {
                    // Copy the CSV companion reports next to the candidate.
                    for (Path report : reports.filter(path -> path.getFileName().toString()
                        .endsWith(".csv")).toList()) {
                        // The companions directory is created only when at least one CSV report
                        // exists; with none it is never made.
                        Path companions = Files.createDirectories(stage.resolve("companions"));
                        Files.copy(report, companions.resolve(report.getFileName()));
                    }
                }
                // Runs the same identity checks used when reusing an output against the staged
                // files, so a bad record, digest, marker or checksum aborts before anything is
                // published.
                existing(stage, filename, sourceSha, request);
                DocumentedShiftStaging.deleteTree(work);
                // The source is hashed again after all work. If its bytes changed meanwhile, the
                // digest and record would describe data other than what was shifted, so the run
                // fails.
                if (!sourceSha.equals(AuditChecksum.sha256(source))) {
                    throw new IOException("Source changed during the operation.");
                }
                RetainedData.checkCancelled();
                // The rename is atomic where the file system supports it, so the directory appears
                // fully populated; otherwise it falls back to an ordinary move.
                try {
                    Files.move(stage, directory, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(stage, directory);
                }
                return existing(directory, filename, sourceSha, request);
            }
        } catch (IOException race) {
            if (Files.isDirectory(directory)) {
                return existing(directory, filename, sourceSha, request);
            }
            throw race;
        }
    }

    static Map<String, Object> read(Path file) throws IOException {
        return SimpleJson.object(SimpleJson.parse(Files.readString(file)), "solar shift decision");
    }

    /**
     * Rejects a symbolic link at the directory, candidate or decision path. It then requires a
     * valid record whose source and request digests match this call and whose candidateSha256
     * equals the candidate's current SHA-256.
     */
    private static Result existing(
        Path stage, String filename, String sourceSha, String request
    ) throws IOException {
        Path candidate = stage.resolve(filename);
        Path decision = stage.resolve(filename + ".shift.json");
        if (Files.isSymbolicLink(stage) || Files.isSymbolicLink(candidate) || Files.isSymbolicLink(decision)) {
            throw new IOException("Solar shift output cannot be a symbolic link.");
        }
        Map<String, Object> record = read(decision);
        if (!validRecord(candidate, record) || !sourceSha.equals(record.get("sourceSha256"))
            || !request.equals(record.get("requestSha256"))
            || !AuditChecksum.sha256(candidate).equals(record.get("candidateSha256"))) {
            throw new IOException("Output already exists with a different identity: " + stage);
        }
        // validRecord has already required validation to be a map, so the cast holds here.
        Map<?, ?> validation = (Map<?, ?>) record.get("validation");
        boolean flag = validation.get("residualTiming") instanceof Map<?, ?> residual
            && (Boolean.TRUE.equals(residual.get("supportedMaterialDisplacement"))
            || Boolean.TRUE.equals(residual.get("unresolvedMaterialTiming")));
        return new Result(candidate, decision, flag);
    }

    /** Returns shift lineage only when the file and its decision record match. */
    public static Map<String, Object> lineage(Path candidate, String sha256) throws IOException {
        Path decision = candidate.resolveSibling(candidate.getFileName() + ".shift.json");
        if (!Files.isRegularFile(decision)) {
            return Map.of();
        }
        try {
            Map<String, Object> record = read(decision);
            if (!validRecord(candidate, record) || !sha256.equals(record.get("candidateSha256"))) {
                return Map.of();
            }
            return Evidence.map(
                "origin", "User-specified", "candidateSha256", sha256,
                "sourceSha256", record.get("sourceSha256"),
                "signedMonthlyMinutes", record.get("signedMonthlyMinutes"),
                "evidence", record.get("evidence"), "requestSha256", record.get("requestSha256")
            );
        } catch (IOException | IllegalArgumentException invalidDecision) {
            return Map.of();
        }
    }

    private static boolean validRecord(Path candidate, Map<String, Object> record) throws IOException {
        // Beyond the schema and method, the nested validation must be approved, must have verified
        // protected tokens, and must carry the same source and candidate checksums as the outer
        // record.
        if (!SCHEMA.equals(record.get("schema")) || !METHOD.equals(record.get("method"))
            || !(record.get("validation") instanceof Map<?, ?> validation)
            || !Boolean.TRUE.equals(validation.get("exportApproved"))
            || !Boolean.TRUE.equals(validation.get("protectedTokensVerified"))
            || !Objects.equals(record.get("sourceSha256"), validation.get("sourceSha256"))
            || !Objects.equals(record.get("candidateSha256"), validation.get("candidateSha256"))) {
            return false;
        }
        // JSON numbers may come back as doubles, so integrality is tested numerically: 3.0 passes
        // and 3.5 fails.
        if (!(record.get("revision") instanceof Number revision) || revision.doubleValue() != revision.intValue()) {
            return false;
        }
        // Exactly twelve integral monthly values within ±90 minutes are needed. For example, 45
        // and -90 pass, while 30.5 or -91 reject the whole record.
        if (!(record.get("signedMonthlyMinutes") instanceof List<?> values) || values.size() != 12) {
            return false;
        }
        ArrayList<Integer> signedMinutes = new ArrayList<>();
        for (Object value : values) {
            if (!(value instanceof Number number) || number.doubleValue() != number.intValue()
                || Math.abs(number.doubleValue()) > 90.0) {
                return false;
            }
            signedMinutes.add(number.intValue());
        }
        // Arrays.asList accepts null elements where List.of would throw, so a record lacking
        // evidence or a model name still yields a digest, which then fails to match.
        String expectedRequest = ArtifactNames.digest(JsonOutput.write(Arrays.asList(
            METHOD, revision.intValue(), record.get("sourceSha256"), signedMinutes,
            record.get("evidence"), record.get("decomposition"), record.get("illuminance")
        )));
        if (!expectedRequest.equals(record.get("requestSha256"))) {
            return false;
        }
        // The EPW must carry the FWGSHIFT marker with this digest in its first eight lines, which
        // binds the file to its record even if the record was placed beside another file.
        // ISO-8859-1 maps every byte to a character, so reading cannot fail on encoding.
        try (Stream<String> lines = Files.lines(candidate, StandardCharsets.ISO_8859_1)) {
            return lines.limit(8).anyMatch(line -> line.contains("FWGSHIFT[" + expectedRequest + "]"));
        }
    }
}
