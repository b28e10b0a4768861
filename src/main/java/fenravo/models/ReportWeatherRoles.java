/*
 * Builds a readable description for each weather-file role, the present-day control and the
 * original input EPW, from a run's provenance record, and registers each parsed EPW series in the
 * map the caller passes in. load handles the roles in ORDER, control first, because the input's
 * text compares against the control series parsed just before it. Files are hashed and cached by
 * checksum, so a file whose content serves both roles is parsed once and recognised as shared.
 */
package fenravo.models;

import fenravo.audit.AuditChecksum;
import fenravo.audit.RunScientificProvenance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReportWeatherRoles {
    static final String CONTROL = "PresentDay", INPUT = "OriginalInput";
    /**
     * The control must come before the input, because the input branch reads roles.controlSeries
     * and the CONTROL entry of series.
     */
    static final List<String> ORDER = List.of(CONTROL, INPUT);
    final Map<String, String> descriptions = new LinkedHashMap<>();
    final Map<String, String> futureFiles = new LinkedHashMap<>();
    /**
     * Keeps this default text unless a control file is parsed successfully.
     */
    EPWData controlSeries; String matchedControl = "Matched control unavailable.";
    /**
     * Any role other than CONTROL gets the original-input title.
     */
    static String title(String role) { return CONTROL.equals(role) ? "Present-day control" : "Original input"; }
    static String filename(Path path) { return path == null ? "unavailable" : path.getFileName().toString(); }
    static ReportWeatherRoles load(RunScientificProvenance run, Map<String, Map<String, EPWData>> series) {
        ReportWeatherRoles roles = new ReportWeatherRoles();
        // Without provenance, every role gets the same unavailable note and series is left
        // untouched.
        if (run == null) {
            ORDER.forEach(id -> roles.descriptions.put(id, "Run provenance is unavailable. The file for this role cannot be identified."));
            return roles;
        }
        // If solarQc is missing or is not a map, an empty map is used, so every lookup below
        // returns null.
        Map<?, ?> qc = run.configuration().get("solarQc") instanceof Map<?, ?> entry ? entry : Map.of();
        // A missing mode becomes the string "null" through String.valueOf and falls to
        // "unavailable".
        String mode = switch (String.valueOf(qc.get("mode"))) { case "AUTOMATIC" -> "Automatic SolarQC"; case "ASSESS_ONLY" -> "Assess only"; default -> "unavailable"; };
        // The cache maps a SHA-256 value to its parsed series, so identical content yields the
        // same object, which the containsValue check below relies on.
        Map<String, EPWData> byHash = new LinkedHashMap<>();
        for (String id : ORDER) {
            boolean control = id.equals(CONTROL); Path path = control ? run.control() : run.source();
            String text = control ? ((path == null ? "Control output was disabled or unavailable." : (run.controlReused() ? "FWG reused the effective baseline as the control." : "FWG generated this control with zero climate change.")) + " SolarQC policy: " + mode + ". Effective baseline: " + filename(run.effectiveBaseline()) + ".") : "EPW selected for this run." + (qc.containsKey("userSpecifiedShift") ? " User-specified solar-shift candidate with verified provenance." : qc.containsKey("standaloneAutomaticCorrection") ? " Candidate saved by EPW SolarQC Automatic with verified provenance." : "");
            EPWData data = null;
            if (path != null && Files.isRegularFile(path) && Files.isReadable(path)) try {
                String sha = AuditChecksum.sha256(path);
                // The control is always accepted; the input is accepted only when no source hash
                // was recorded or its hash equals the recorded one.
                if (control || qc.get("sourceSha256") == null || sha.equals(qc.get("sourceSha256"))) {
                    // computeIfAbsent stores nothing when the parser returns null, so a failed
                    // parse is tried again for the next role with the same hash.
                    data = byHash.computeIfAbsent(sha, x -> ModelVariablesReportReader.parseEPWFile(path.toFile()));
                    if (data != null) {
                        if (!control && series.getOrDefault(CONTROL, Map.of()).containsValue(data)) text += " This same EPW also supplies the present-day control.";
                        series.put(id, Map.of("Original", data));
                    }
                }
            } catch (IOException ignored) {}
            if (control && data != null) { roles.controlSeries = data; roles.matchedControl = "Matched present-day control: " + filename(path) + "."; }
            if (!control && data != null && roles.controlSeries != null && !data.matchesWeatherIntervals(roles.controlSeries)) text += " Printed hourly intervals or fixed UTC offsets differ from the control. The series are shown separately.";
            if (path != null) text = filename(path) + ". " + text;
            // A control with no path already says it was disabled, so it gets no extra unavailable
            // note.
            if (data == null && (!control || path != null)) text += " The registered weather series is unavailable.";
            roles.descriptions.put(id, text);
        }
        return roles;
    }
}
