/*
 * Runs solar QC on a temporary copy of the input whose header carries the reviewed clock offset,
 * then publishes the artifacts to the real target folders in one transaction. The copy is verified
 * before use. The original is checked for changes both before QC and before commit. Every
 * temporary path written into reports, flags and JSON is rewritten to its published location, or
 * to the original input for the temporary copy. The temporary tree is always deleted, whether the
 * run succeeds or throws.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.epw.EpwArtifactWriter;
import fenravo.epw.EpwClockInput;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;
import fenravo.output.ArtifactNames;
import fenravo.output.GenerationOutputTransaction;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/** Ephemeral original-input reconstruction and transactional publication. */
final class ReviewedClockPreparation {
    private ReviewedClockPreparation() {
    }

    static SolarQcResult run(EpwClockAssessment clock, SolarQcArtifactOptions targets, SolarQcConfiguration cfg,
            boolean limits, BiFunction<Path, SolarQcArtifactOptions, SolarQcResult> solar) throws IOException {
        var root = Files.createTempDirectory("fwg-clock-");
        try {
            // The copy keeps the original file name, so names derived from it in the artifacts
            // match the original input.
            var input = Files.createDirectory(root.resolve("input")).resolve(clock.original.getFileName());
            clock.input.writeOffset(input, clock.reviewed.newToken(), clock.reviewed.intermediate());
            var verified = EpwClockInput.read(input);
            // Reading the written copy back proves the header now holds the reviewed target
            // offset. A mismatch, or any change to the original file, stops the run before QC
            // starts.
            if (!Objects.equals(verified.offset, clock.reviewed.target()) || !clock.originalIntact()) {
                throw new IOException("Reviewed clock input changed");
            }
            clock.staged();
            // Outputs go to temporary weather, metadata and reports folders, while the save
            // choices come from the caller's targets, so nothing reaches the real folders before
            // commit.
            var local = new SolarQcArtifactOptions(Files.createDirectory(root.resolve("weather")),
                    Files.createDirectory(root.resolve("metadata")), targets.saveReport(), targets.saveFlags(),
                    targets.saveScientificAssessment(), Files.createDirectory(root.resolve("reports")));
            SolarQcResult done;
            try (var audit = new MonthlyTimingAudit(input, MonthlyTimingAudit.current().enabled)) {
                audit.clock = clock;
                var inner = solar.apply(input, local);
                inner = SolarQcSourceDiagnostics.attachFailure(inner, local, cfg, limits);
                clock.innerStatus = inner.status().name();
                var weather = inner.baselinePath();
                // When QC returns the temporary input itself as the baseline, the header
                // correction is the only change. A named copy is then made in the baseline folder,
                // reparsed as an EPW and given its stat file; a failed reparse aborts the run.
                if (input.equals(weather)) {
                    weather = local.baselineFolder().resolve(ArtifactNames.solarStem(clock.original)
                            + "_FenraVo-SolarQC_clock.epw");
                    Files.copy(input, weather);
                    var epw = new EPW(new StringBuffer(), weather.toString(), SolarHourAdjustment.None,
                            cfg.decompositionModel(), cfg.illuminanceModel(), limits, false);
                    if (!epw.isEPW_READ()) {
                        throw new IOException("Reparse of approved header-only baseline failed");
                    }
                    Files.writeString(EpwArtifactWriter.statPath(weather), EpwArtifactWriter.statText(epw, weather));
                }
                var accepted = inner.usableForMorphing();
                // A usable inner result is reported as CORRECTED, with the offset change prepended
                // to its message. Otherwise the inner status and message pass through unchanged.
                var result = new SolarQcResult(accepted ? SolarQcStatus.CORRECTED : inner.status(), clock.original,
                        weather, inner.reportPath(), inner.flagsPath(), inner.scientificReportPath(),
                        accepted ? "Verified EPW header correction from "
                                + SolarQcDecision.utc(clock.input.offset) + " to "
                                + SolarQcDecision.utc(clock.reviewed.target()) + ". " + inner.message()
                                : inner.message(), inner.report(), inner.decisionEvidence(), null);
                done = audit.attach(result, cfg, limits);
            }
            var pairs = new ArrayList<Map.Entry<Path, Path>>();
            pairs.add(Map.entry(local.baselineFolder(), targets.baselineFolder()));
            pairs.add(Map.entry(local.metadataFolder(), targets.metadataFolder()));
            pairs.add(Map.entry(local.reportFolder(), targets.reportFolder()));
            var destinations = new LinkedHashMap<Path, Path>();
            // Maps every regular file under the three temporary folders to the same relative path
            // under the matching target folder.
            for (var pair : pairs) {
                try (var files = Files.walk(pair.getKey())) {
                    for (var f : files.filter(Files::isRegularFile).toList()) {
                        destinations.put(f, pair.getValue().resolve(pair.getKey().relativize(f)));
                    }
                }
            }
            // The temporary input maps to the original file, and every temporary output maps to
            // its absolute destination. Insertion order is the order in which replacements are
            // applied.
            var paths = new LinkedHashMap<String, String>();
            paths.put(input.toString(), clock.original.toString());
            destinations.forEach((from, to) -> paths.put(from.toString(),
                    to.toAbsolutePath().normalize().toString()));
            try (var tx = new GenerationOutputTransaction()) {
                for (var dest : destinations.entrySet()) {
                    var f = dest.getKey();
                    var stage = tx.stage(dest.getValue());
                    var name = f.getFileName().toString();
                    // EPW files are copied byte for byte. JSON is parsed and its string values
                    // relocated, and any other file is relocated as plain text.
                    if (name.endsWith(".epw")) {
                        Files.copy(f, stage, StandardCopyOption.REPLACE_EXISTING);
                    } else if (name.endsWith(".json")) {
                        var doc = SimpleJson.object(SimpleJson.parse(Files.readString(f)), "solar artifact");
                        // Only the main report has its provenance and outcome fields overwritten.
                        // It then names the original source and digests, the final status and the
                        // published baseline instead of the temporary one.
                        if (f.equals(done.reportPath())) {
                            doc.put("source", clock.original.toString());
                            doc.put("sourceSha256", clock.input.sha256);
                            doc.put("solarAssessedSourceSha256", clock.reviewed.intermediate());
                            doc.put("status", done.status().name());
                            doc.put("baseline", done.baselinePath() == null ? null
                                    : destinations.get(done.baselinePath()).toAbsolutePath().toString());
                            doc.put("correctedEpwAvailable", done.usableForMorphing());
                            doc.put("outcome", done.decision().outcome());
                        }
                        Files.writeString(stage, JsonOutput.write(relocate(doc, paths)));
                    } else {
                        Files.writeString(stage, replace(Files.readString(f), paths));
                    }
                }
                // A change to the original during QC aborts publication, and cancellation is
                // checked last; in either case commit is never reached.
                if (!clock.originalIntact()) {
                    throw new IOException("Original EPW changed before publication");
                }
                RetainedData.checkCancelled();
                tx.commit();
            }
            // The returned paths are the published destinations; an artifact that was not produced
            // maps from null to null.
            return new SolarQcResult(done.status(), clock.original, destinations.get(done.baselinePath()),
                    destinations.get(done.reportPath()), destinations.get(done.flagsPath()),
                    destinations.get(done.scientificReportPath()), done.message(), done.report(),
                    done.decisionEvidence(), done.decision());
        } finally {
            try (var files = Files.walk(root)) {
                // Reverse path order puts children before their parents, so each directory is
                // already empty when it is deleted.
                for (var f : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(f);
                }
            }
        }
    }

    private static Object relocate(Object value, Map<String, String> paths) {
        // Only string values are rewritten. Map keys are converted to strings but not relocated,
        // and numbers, booleans and null pass through unchanged.
        if (value instanceof String text) {
            return replace(text, paths);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(item -> relocate(item, paths)).toList();
        }
        if (value instanceof Map<?, ?> map) {
            var result = new LinkedHashMap<String, Object>();
            map.forEach((k, v) -> result.put(k.toString(), relocate(v, paths)));
            return result;
        }
        return value;
    }

    private static String replace(String text, Map<String, String> paths) {
        // Uses plain substring replacement in map order, so a temporary path embedded in longer
        // text, such as a message, is rewritten too.
        for (var pair : paths.entrySet()) {
            text = text.replace(pair.getKey(), pair.getValue());
        }
        return text;
    }
}
