/*
 * Decides which fixed UTC offset an EPW's hourly rows use for solar assessment and gathers the
 * evidence for that choice. The constructor reads the header and looks up a reviewed registry
 * entry, dropping it if its station or expected original offset disagree. It also parses any clock
 * declaration in the comments and compares the file's months with geographic zones. staged marks a
 * reviewed header correction as applied, and examineRemap tests whether a proposed monthly solar
 * shift could instead be explained by another clock. outcome then turns the shared state
 * (corrected, withheld, sensitivity, alternatives) into the evidence map.
 */
package fenravo.solarqc;

import fenravo.audit.AuditChecksum;
import fenravo.epw.EpwClockInput;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwTimeAxis;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N13Monthly;
import fenravo.solarqc.retained.RetainedData;
import fenravo.solarqc.timezone.DonorMonthZones;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpwClockAssessment {
    static final String METHOD = "fwg-epw-donor-clock-v2";
    final Path original;
    final EpwClockInput input;
    final ReviewedClocks.Entry reviewed;
    final Map<String, Object> geography;
    private final ReviewedClocks registry;
    private final String problem;
    private final String reviewProblem;
    private final Double documented;
    private final List<Map<String, Object>> alternatives = new ArrayList<>();
    boolean corrected;
    String withheld = "";
    private String sensitivity = "";
    private String intermediateHash;
    String innerStatus;

    /**
     * Matches sentences such as "all hourly rows are in UTC-3:30"; a bare "UTC" counts as offset
     * zero. The lookahead refuses a match followed directly by a sign, word character, colon or
     * dot, so a partly read offset is not accepted.
     */
    private static final Pattern DECLARED = Pattern.compile("(?i)\\b(?:this EPW|EPW (?:output|time basis)|all hourly (?:records|rows)|this weather file)\\s+(?:uses?|use|are (?:written |expressed )?in|is (?:written |expressed )?in)\\s+(?:fixed )?UTC(?:\\h*([+-])\\h*(\\d{1,2})(?::?(\\d{2}))?)?(?!(?:\\h*[+-]|[\\w:.]))");
    /**
     * Any mention of summer or winter periods, switching, or daylight saving means no single fixed
     * clock is documented.
     */
    private static final Pattern SEASONAL = Pattern.compile("(?i)\\b(?:during (?:the )?(?:summer|winter)|switch(?:es)? (?:to|between)|observes? daylight.saving)\\b");

    /**
     * Returns null when the text is seasonal, when no declaration exists, when minutes reach 60,
     * when an offset is unsupported, or when two declarations disagree. For example, "UTC-3:30"
     * gives -(3 + 30/60) = -3.5, and a later "UTC+1" in the same text makes the result null.
     */
    private static Double documentedClock(String comments) {
        if (SEASONAL.matcher(comments).find()) return null;
        Matcher m = DECLARED.matcher(comments);
        Double found = null;
        while (m.find()) {
            int mins = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            if (mins >= 60) return null;
            double h = m.group(2) == null ? 0 : (Integer.parseInt(m.group(2)) + mins / 60.0) * ("-".equals(m.group(1)) ? -1 : 1);
            if (!EpwClockInput.supported(h) || found != null && found != h) return null;
            found = h;
        }
        return found;
    }

    /**
     * A header read failure leaves input null and problem set. An unusable time-zone field
     * replaces that message, and without a supported offset geography becomes a placeholder with
     * all twelve months unresolved.
     */
    EpwClockAssessment(Path source, ReviewedClocks registry) {
        original = source.toAbsolutePath().normalize();
        this.registry = registry;
        EpwClockInput parsed = null;
        String failure = "";
        try { parsed = EpwClockInput.read(original); }
        catch (IOException ex) { failure = "Cannot read the original EPW header: " + ex.getMessage(); }
        input = parsed;
        var candidate = input == null ? null : registry.find(input);
        // A registry entry is kept only if its expected original offset equals the declared offset
        // and its station equals field 5. Otherwise reviewed is null and reviewProblem explains
        // the mismatch instead of the registry's own error.
        boolean incompatible = candidate != null && (!Objects.equals(input.offset, Double.valueOf(candidate.oldHours())) || !input.field(5).equals(candidate.station()));
        reviewed = incompatible ? null : candidate;
        reviewProblem = incompatible ? "The reviewed station or expected original UTC offset disagrees with this EPW." : registry.error;
        documented = input == null ? null : documentedClock(input.comments);
        if (input != null && !EpwClockInput.supported(input.offset)) {
            failure = "Unusable LOCATION time-zone field (field 9): " + (input.rawOffset == null ? "missing" : input.rawOffset.isBlank() ? "blank" : "'" + input.rawOffset + "'");
        }
        problem = failure;
        geography = input != null && EpwClockInput.supported(input.offset)
                ? DonorMonthZones.assess(input.field(3), input.latitude, input.longitude, input.offset, input.months)
                : Evidence.map("months", List.of(), "status", "UNAVAILABLE", "reason", problem,
                    "matchedMonths", 0, "differingMonths", 0, "unresolvedMonths", 12);
    }

    String essentialError() { return problem; }
    boolean wantsCorrection() { return reviewed != null && reviewed.correction(); }
    /**
     * Reads reviewed, so this is only valid when wantsCorrection is true.
     */
    void staged() { corrected = true; intermediateHash = reviewed.intermediate(); }
    /**
     * Compares the hash taken when the header was read with the file's current bytes; with no
     * readable header it is false.
     */
    boolean originalIntact() throws IOException {
        return input != null && input.sha256.equals(AuditChecksum.sha256(original));
    }

    List<Map<String, Object>> months() { return (List<Map<String, Object>>) geography.getOrDefault("months", List.of()); }

    Map<String, Object> outcome(SolarQcResult result) throws IOException {
        // The action follows a fixed precedence: invalid, withheld, corrected or rejected, pending
        // reviewed correction, clock-sensitive, declared, documented. With no review, a declared
        // offset of 1.0 and a documented 2.0 give DECLARED, while a documented 1.0 gives
        // DOCUMENTED_CLOCK. A review without a correction also gives DOCUMENTED_CLOCK.
        boolean accepted = result != null && result.usableForMorphing();
        Double declared = input == null ? null : input.offset;
        Double used = corrected ? Double.valueOf(reviewed.target()) : declared;
        String action = !problem.isEmpty() ? "INVALID" : !withheld.isEmpty() ? "WITHHELD"
                : corrected ? (accepted ? "CORRECTED" : "CANDIDATE_REJECTED")
                : wantsCorrection() ? "REVIEWED_ALTERNATIVE"
                : !sensitivity.isEmpty() ? "CLOCK_SENSITIVE"
                : reviewed == null && (documented == null || !documented.equals(declared)) ? "DECLARED"
                : "DOCUMENTED_CLOCK";
        String reason = !problem.isEmpty() ? problem : !withheld.isEmpty() ? withheld :
                corrected ? (accepted ? "Independently reviewed source clock. Hourly records were preserved during the header edit."
                    : "The source clock was verified, but the corrected candidate failed subsequent solar validation.") :
                wantsCorrection() ? "Reviewed header correction is available." :
                !sensitivity.isEmpty() ? sensitivity :
                action.equals("DOCUMENTED_CLOCK") ? "Source documents the clock used for the hourly rows." :
                "Assessment used the supplied fixed UTC offset.";
        // The assessment offset is reported only without an essential problem, and the generation
        // offset and final checksum only when the result was accepted for morphing.
        return Evidence.map("method", METHOD, "rawOffset", input == null ? null : input.rawOffset,
                "declaredOffsetHours", declared, "station", input == null ? null : input.field(5),
                "latitude", input == null ? null : input.latitude,
                "longitude", input == null ? null : input.longitude,
                "sourceSha256", input == null ? null : input.sha256, "geography", geography,
                "clockAlternatives", List.copyOf(alternatives), "documentedOffsetHours", documented,
                "reviewedOffsetHours", reviewed == null ? null : reviewed.target(),
                "review", reviewed == null ? null : reviewed.evidence(),
                "receiptSha256", reviewed == null ? null : reviewed.receipt(),
                "registryVersion", registry.version, "registrySha256", registry.checksum,
                "registryProblem", reviewProblem, "action", action, "reason", reason,
                "assessmentOffsetHours", problem.isEmpty() ? used : null,
                "generationOffsetHours", accepted ? used : null,
                "headerIntermediateSha256", intermediateHash, "solarDisposition", innerStatus,
                "finalSha256", accepted ? AuditChecksum.sha256(result.baselinePath()) : null);
    }

    void comparisonUnavailable(String message) {
        alternatives.add(Evidence.map("status", "UNAVAILABLE", "reason", message, "decisionDependsOnClock", false));
    }

    /**
     * Skipped once a correction or review applies, or when the documented clock equals the
     * declared one. Otherwise each month whose proposed move is at least 30 minutes gains every
     * alternative offset whose difference from the declared one explains the move within 15
     * minutes. For example, declared 1.0, alternative 0.0 and move 55 give |55 - 60| = 5, so it
     * qualifies.
     */
    String examineRemap(Path source, EpwReadResult read, EpwTimeAxis axis, double[] moves, boolean reportingOnly) throws IOException {
        if (corrected || reviewed != null || Objects.equals(documented, input.offset)) return "";
        Map<Double, List<Integer>> candidates = new LinkedHashMap<>();
        for (Map<String, Object> row : months()) {
            int m = ((Number) row.get("month")).intValue();
            double move = moves[m - 1] * 60.0;
            if (Math.abs(move) < 30.0) continue;
            List<?> possible = documented != null ? List.of(documented)
                    : "DIFFERS".equals(row.get("status")) ? (List<?>) row.get("standardOffsetsHours") : List.of();
            for (Object item : possible) {
                double other = ((Number) item).doubleValue();
                if (Math.abs(move - (input.offset - other) * 60.0) <= 15.0) {
                    candidates.computeIfAbsent(other, k -> new ArrayList<>()).add(m);
                }
            }
        }
        if (candidates.isEmpty()) return "";
        // The hours are re-read from the source, so the file must still match the header's hash
        // before they are trusted.
        if (!originalIntact()) throw new IOException("Original EPW changed during clock assessment");
        RetainedData originalHours = RetainedData.onAxis(source, read.getCharset(), axis);
        N13Monthly.Result nativeAtHeader = N13Monthly.analyzeIndependent(originalHours, 0.0, 0.0);
        TreeSet<Integer> disputed = new TreeSet<>();
        for (var entry : candidates.entrySet()) {
            double alt = entry.getKey();
            // The same records are analysed again under the alternative fixed offset, so any
            // difference between the two runs comes from the clock alone.
            N13Monthly.Result otherNative = N13Monthly.analyzeIndependent(originalHours.withFixedOffset(alt), 0.0, 0.0);
            for (int m : entry.getValue()) {
                N13Monthly.Month base = nativeAtHeader.months().get(m - 1), other = otherNative.months().get(m - 1);
                double move = moves[m - 1] * 60.0;
                boolean conflict = resolved(base) && resolved(other) && alignsAtAlternative(base.deltaFromN10(), other.deltaFromN10(), move);
                // Counts the month's hours with a valid GHI, recorded so the comparison's basis
                // can be judged.
                long commonHours = originalHours.rows.stream().filter(hour -> hour.month() == m && RetainedData.valid(hour.ghi())).count();
                alternatives.add(Evidence.map("month", m, "declaredOffsetHours", input.offset, "alternativeOffsetHours", alt,
                        "proposedSolarMinutes", move, "method", "native monthly GHI on identical records",
                        "validOriginalGhiHours", commonHours,
                        "declaredNative", base.toMap(), "alternativeNative", other.toMap(), "decisionDependsOnClock", conflict));
                if (conflict) disputed.add(m);
            }
        }
        if (!disputed.isEmpty()) {
            sensitivity = "The proposed solar shift depends on an unresolved file clock in " + SolarQcDecision.names(disputed) + ".";
            // In reporting-only mode the sensitivity is recorded without withholding, so the
            // returned string stays empty.
            if (!reportingOnly) withheld = sensitivity;
        }
        return withheld;
    }

    /**
     * True when the declared analysis needs roughly the proposed shift while the alternative clock
     * needs almost none. For example, declared 58, proposed 60 and alternative 4 means the clock
     * alone could explain the shift.
     */
    static boolean alignsAtAlternative(double declaredMinutes, double alternativeMinutes, double proposedMinutes) {
        return Math.abs(declaredMinutes - proposedMinutes) <= 15.0 && Math.abs(alternativeMinutes) <= 15.0;
    }

    /**
     * A month counts only if supported and its search neither stopped at a boundary nor found
     * several modes.
     */
    private static boolean resolved(N13Monthly.Month m) {
        return m.supported() && !m.search().atBoundary() && !m.search().uncertainty().multimodal();
    }
}
