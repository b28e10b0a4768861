/*
 * Maps one run's output root to the directory for each kind of artifact. resolve fixes the layout
 * and, for the per-run layout, adds a folder named after the source EPW. Each accessor then
 * returns the run root itself under FLAT, or a category folder and optional subfolder beneath it.
 * Accessors only compute paths; ensure must be called before writing.
 */
package fenravo.output;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Resolves the semantic run directories for the selected output organization. */
public final class OutputDirectories {
    private final Path selectedRoot;
    private final Path runRoot;
    private final OutputLayout layout;

    private OutputDirectories(Path selectedRoot, Path runRoot, OutputLayout layout) {
        // Stored absolute and normalized so prefix checks such as OutputRuntime.acceptsArtifact
        // compare like with like.
        this.selectedRoot = selectedRoot.toAbsolutePath().normalize();
        this.runRoot = runRoot.toAbsolutePath().normalize();
        this.layout = layout;
    }

    public static OutputDirectories resolve(Path selectedRoot, Path sourceEpw, OutputLayout layout) {
        if (selectedRoot == null) throw new IllegalArgumentException("Output root is required");
        // A null layout acts as ORGANIZED, the same default OutputLayout.parse gives.
        OutputLayout effectiveLayout = layout == null ? OutputLayout.ORGANIZED : layout;
        Path normalizedRoot = selectedRoot.toAbsolutePath().normalize();
        Path root = effectiveLayout == OutputLayout.PER_RUN_ORGANIZED
            ? normalizedRoot.resolve(runStem(sourceEpw))
            : normalizedRoot;
        return new OutputDirectories(normalizedRoot, root, effectiveLayout);
    }

    public Path selectedRoot() { return selectedRoot; }
    public Path runRoot() { return runRoot; }
    public OutputLayout layout() { return layout; }

    public Path weather() { return semantic("weather"); }
    public Path reports() { return semantic("reports"); }
    public Path metadata() { return semantic("metadata"); }
    public Path solarQc() { return layout == OutputLayout.FLAT ? runRoot : metadata().resolve("solarqc"); }
    public Path scenarioManifests() {
        return layout == OutputLayout.FLAT ? runRoot : metadata().resolve("scenario_manifests");
    }
    public Path data() { return semantic("data"); }
    public Path modelVariables() {
        return layout == OutputLayout.FLAT ? runRoot : data().resolve("model_variables");
    }
    public Path epwComparisons() {
        return layout == OutputLayout.FLAT ? runRoot : data().resolve("epw_comparisons");
    }
    public Path logs() { return semantic("logs"); }
    public Path applicationLogs() {
        return layout == OutputLayout.FLAT ? runRoot : logs().resolve("application");
    }
    public Path processingTranscripts() {
        return layout == OutputLayout.FLAT ? runRoot : logs().resolve("processing_transcripts");
    }
    public Path morphingWarnings() {
        return layout == OutputLayout.FLAT ? runRoot : logs().resolve("warnings");
    }

    public Path ensure(Path directory) {
        // Wraps the checked IOException in an unchecked one so calls can sit inside expressions;
        // an existing directory is accepted.
        try { Files.createDirectories(directory); return directory; }
        catch (IOException exception) { throw new IllegalStateException("Cannot create output directory " + directory, exception); }
    }

    private Path semantic(String category) {
        return layout == OutputLayout.FLAT ? runRoot : runRoot.resolve(category);
    }

    /**
     * "My Site.epw" becomes "My_Site_FenraVo"; each run of disallowed characters
     * becomes one underscore, and edge underscores are dropped.
     */
    private static String runStem(Path sourceEpw) {
        String fileName = sourceEpw == null || sourceEpw.getFileName() == null
            ? "FenraVo_run" : sourceEpw.getFileName().toString();
        int extension = fileName.lastIndexOf('.');
        // extension > 0 keeps a name whose only dot is its first character, such as ".epw", whole.
        if (extension > 0) fileName = fileName.substring(0, extension);
        String sanitized = fileName.replaceAll("[^A-Za-z0-9._-]+", "_")
            .replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        // A stem left empty falls back to the fixed run name, which gets no suffix.
        return sanitized.isBlank() ? "FenraVo_run" : sanitized + "_FenraVo";
    }

    @Override public String toString() { return String.format(Locale.ROOT, "%s[%s]", layout, runRoot); }
}
