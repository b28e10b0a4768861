/*
 * Writes an EPW weather file, its .stat report and audit companions through a
 * GenerationOutputTransaction, so every output is staged before any is published on commit. The
 * write overloads fill in defaults and funnel into writeInternal, which opens a transaction,
 * stages everything and commits. stage does the work in a fixed order: EPW text, serialized
 * validation, STAT, photometric audit, ground audit, then optional companions. A running stage
 * label makes the thrown EpwWriteException name the step that failed. When an authorized column
 * set is given, the EPW text is merged with the source file by ProtectedBaselineWriter and checked
 * after writing.
 */
package fenravo.epw;

import fenravo.json.JsonOutput;
import fenravo.output.GenerationOutputTransaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** Coordinates EPW and STAT publication. */
public final class EpwArtifactWriter {
    public static String statText(EPW epw) { return new EpwStatReportRenderer(epw).render(); }
    public static String statText(EPW epw, Path weather) {
        return new EpwStatReportRenderer(epw).render(weather.getFileName().toString());
    }
    /**
     * Only the last extension is replaced: "city.epw" becomes "city.stat", "a.b.epw" becomes
     * "a.b.stat", and a name without a dot such as "city" gets ".stat" appended.
     */
    public static Path statPath(Path weather) {
        var name = weather.getFileName().toString(); var dot = name.lastIndexOf('.');
        return weather.resolveSibling((dot < 0 ? name : name.substring(0, dot)) + ".stat");
    }
    public void write(EPW epw, Path weather) throws EpwWriteException { write(epw, weather, null); }
    public void write(EPW epw, Path weather, Path reports) throws EpwWriteException {
        // The source defaults to the path the EPW object was read from, or null when it has none.
        write(epw, weather, reports, epw.getPath_EPW() == null ? null : Path.of(epw.getPath_EPW())); }
    public void write(EPW epw, Path weather, Path reports, Path source) throws EpwWriteException {
        writeInternal(epw, weather, reports, source, null); }
    public void writeBaseline(EPW epw, Path weather, Path reports, Path source,
                              java.util.Set<Integer> requestedColumns) throws EpwWriteException {
        // Set.copyOf takes an unmodifiable snapshot, so later caller changes can't alter the
        // merge, and it rejects a null set or null elements.
        writeInternal(epw, weather, reports, source, Set.copyOf(requestedColumns)); }
    private void writeInternal(EPW epw, Path weather, Path reports, Path source,
                               Set<Integer> protectedColumns) throws EpwWriteException {
        // commit runs only after stage returns normally. Any exception skips it, and
        // try-with-resources closes the transaction on every path.
        try (var transaction = new GenerationOutputTransaction()) {
            stage(transaction, epw, weather, reports, source, protectedColumns); transaction.commit();
        } catch (IOException | RuntimeException exception) {
            throw new EpwWriteException(weather, "Cannot publish EPW/STAT pair: " + exception.getMessage(), exception);
        }
    }
    public Path stage(GenerationOutputTransaction transaction, EPW epw, Path weather, Path reports,
                      Path source, Set<Integer> authorized) throws EpwWriteException {
        return stage(transaction, epw, weather, reports, source, authorized, null);
    }
    public Path stage(GenerationOutputTransaction transaction, EPW epw, Path weather, Path reports,
                      Path source, Set<Integer> authorized,
                      Set<Integer> climateChange) throws EpwWriteException {
        // The label is updated before each step so the message built in the catch block reads, for
        // example, "Cannot write EPW/STAT pair (writing STAT): ...".
        var stage = "staging output files";
        try {
        // Both staged paths are obtained before anything is written. The STAT name comes from the
        // final weather path, not the staged one.
        var staged = transaction.stage(weather); var statStage = transaction.stage(statPath(weather));
        stage = "writing EPW";
        if (authorized == null) {
            new EpwWriter().write(epw, staged);
        } else {
            // A null authorized set takes the plain writer path. Otherwise the freshly rendered
            // text is merged into the source file's content, and the result is verified against
            // the source and for references after it is written.
            String replacement = ProtectedBaselineWriter.merge(source, new EpwWriter().toText(epw),
                    authorized, climateChange);
            new AtomicEpwFileWriter().write(staged, writer -> writer.write(replacement));
            ProtectedBaselineWriter.verify(source, staged, authorized, climateChange);
            ProtectedBaselineWriter.verifyReferences(staged);
        }
        // This check runs on both branches, so merged baseline output is validated the same way as
        // plain output.
        stage = "validating serialized EPW"; SerializedWeatherValidator.validateWritten(epw, staged);
        stage = "rendering STAT";
        // The final file name is passed so the report refers to the published file rather than the
        // staged copy.
        String stat = new EpwStatReportRenderer(epw).render(weather.getFileName().toString());
        stage = "writing STAT";
        new AtomicEpwFileWriter().write(statStage, writer -> writer.write(stat));
        // Without an explicit reports directory, a "reports" folder beside the weather file is
        // used. Only the photometry and ground audits use this default; the other companions below
        // are skipped unless reports was given.
        var parent = reports == null ? weather.toAbsolutePath().getParent().resolve("reports") : reports;
        stage = "writing photometry audit";
        PhotometricAudit.stage(transaction, epw, weather, staged, parent, source);
        stage = "writing ground audit";
        // The ground audit JSON is written only when the audit is non-empty, named after the
        // weather file plus ".ground-audit.json".
        if (!epw.getGroundAudit().isEmpty()) Files.writeString(transaction.stage(parent.resolve(
                weather.getFileName() + ".ground-audit.json")), JsonOutput.write(epw.getGroundAudit()));
        stage = "writing audit companions";
        if (reports != null) {
            if (epw.getInfraredAudit() != null) Files.writeString(transaction.stage(reports.resolve(
                    weather.getFileName() + ".infrared-audit.json")), epw.getInfraredAudit().toJson());
            if (epw.getMoistureAudit() != null) Files.writeString(transaction.stage(reports.resolve(
                    weather.getFileName() + ".moisture-audit.txt")), epw.getMoistureAudit());
            if (epw.getClimateSignalAudit() != null) Files.writeString(transaction.stage(reports.resolve(
                    weather.getFileName() + ".climate-signal-audit.txt")), epw.getClimateSignalAudit());
        }
        // This returns the staged EPW path; the final weather path only receives the file when the
        // caller commits the transaction.
        return staged;
        } catch (IOException | RuntimeException exception) {
            throw new EpwWriteException(weather, "Cannot write EPW/STAT pair (" + stage + "): "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage(), exception);
        }
    }
}
