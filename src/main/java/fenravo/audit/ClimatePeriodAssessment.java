/*
 * Reads an EPW's declared baseline period from its header COMMENTS lines and its file name, and
 * compares it with the dataset's reference period. assess collects every valid year range and
 * evidence string, derives the baseline start and end, and sets a relationship of MATCH, MISMATCH,
 * CONFLICTING_METADATA or UNKNOWN. It also lists the profile's future timeframes. message and
 * toMap render the result as text and as an ordered map for JSON metadata. An unreadable header is
 * recorded as HEADER_UNREADABLE evidence instead of failing.
 */
package fenravo.audit;

import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionRuntime;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReader;
import fenravo.scenario.ClimateTimeframe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Source-period, dataset-period, and climate-signal reconciliation for metadata. */
public record ClimatePeriodAssessment(Integer baselineStart, Integer baselineEnd,
                                      int referenceStart, int referenceEnd, String source, String relationship,
                                      List<String> evidence, List<Map<String, Object>> futurePeriods) {
    /**
     * Matches "period of record" or "baseline (climate) period", case-insensitively, followed by
     * ":" or "=" and two four-digit years joined by a hyphen, en dash or slash.
     */
    private static final Pattern DECLARED = Pattern.compile("(?i)(?:period\\s+of\\s+record|baseline\\s+(?:climate\\s+)?period)\\s*[:=]\\s*(\\d{4})\\s*[-–/]\\s*(\\d{4})");
    /**
     * Matches a sentence naming CERRA data with a year range. Any hit switches the source label
     * reported for the baseline.
     */
    private static final Pattern CERRA = Pattern.compile("(?i)\\bbased\\s+on\\s+CERRA\\s+data\\s+from\\s+the\\s+years\\s+(\\d{4})\\s*[-–/]\\s*(\\d{4})\\b");
    /**
     * Matches a file-name year range such as TMYx.2004-2018. It is only cross-checked against
     * declared ranges and is never used as the baseline itself.
     */
    private static final Pattern FILENAME = Pattern.compile("(?i)TMYx[._-](\\d{4})[-_](\\d{4})");

    public static ClimatePeriodAssessment assess(Path path) {
        // Takes the reference period and timeframes from the runtime's distribution profile.
        return assess(path, DistributionRuntime.profile());
    }

    public static ClimatePeriodAssessment assess(Path path, DistributionProfile profile) {
        ArrayList<String> evidence = new ArrayList<>();
        LinkedHashSet<String> ranges = new LinkedHashSet<>();
        boolean cerraDeclaration = false;
        // Skips header parsing for null, missing or non-regular paths, which leaves the file-name
        // hint as the only possible evidence.
        if (path != null && Files.isRegularFile(path)) {
            try {
                // Only the first eight non-blank lines are examined, which covers the EPW header
                // without scanning the hourly data.
                for (String line : new EpwReader().readSourceText(path).lines()
                        .filter(candidate -> !candidate.isBlank()).limit(8).toList()) {
                    if (!line.stripLeading().startsWith("COMMENTS")) continue;
                    // Both patterns are tried on every COMMENTS line, and one line can contribute
                    // several ranges.
                    boolean declaration = collect(DECLARED, "EPW_COMMENTS_PERIOD_OF_RECORD", line, ranges, evidence);
                    boolean cerra = collect(CERRA, "EPW_COMMENTS_CERRA_SOURCE_PERIOD", line, ranges, evidence);
                    // A CERRA hit on any line changes the source label for the whole assessment.
                    cerraDeclaration |= cerra;
                    // The full header line is kept as evidence whenever a pattern matched,
                    // including matches later rejected as invalid.
                    if (declaration || cerra) evidence.add("SOURCE_HEADER:" + line);
                }
            } catch (EpwParseException ex) { evidence.add("HEADER_UNREADABLE"); }
        }
        String filenameHint = null;
        if (path != null) {
            Matcher m = FILENAME.matcher(path.getFileName().toString());
            // Only the first match in the file name is used.
            if (m.find()) { filenameHint = m.group(1) + "-" + m.group(2); evidence.add("FILENAME_HINT:" + filenameHint); }
        }
        String sourceKind = cerraDeclaration ? "EPW_COMMENTS_CERRA_SOURCE_PERIOD" : "EPW_COMMENTS_PERIOD_OF_RECORD";
        Integer start = null; Integer end = null; String source = "UNKNOWN"; String relationship = "UNKNOWN";
        // Exactly one distinct range produces a baseline. The set collapses duplicates, so the
        // same range declared twice still counts as one.
        if (ranges.size() == 1) {
            String period = ranges.iterator().next();
            String[] years = period.split("-");
            start = Integer.valueOf(years[0]); end = Integer.valueOf(years[1]); source = sourceKind;
            // For example, declared 1991-2020 against a profile reference of 1991-2020 gives
            // MATCH, while 1981-2010 gives MISMATCH.
            relationship = start.intValue() == profile.referenceStartYear() && end.intValue() == profile.referenceEndYear()
                    ? "MATCH" : "MISMATCH";
            // A differing file-name range overrides MATCH or MISMATCH. A hint on its own, with no
            // declared range, leaves everything UNKNOWN.
            if (filenameHint != null && !filenameHint.equals(period)) relationship = "CONFLICTING_METADATA";
        }
        // Two or more distinct ranges, or any rejected declaration, mark the metadata as
        // conflicting. With exactly one valid range plus a rejected one, start and end are still
        // filled in.
        if (ranges.size() > 1 || evidence.stream().anyMatch(e -> e.startsWith("INVALID_DECLARATION")))
            relationship = "CONFLICTING_METADATA";
        ArrayList<Map<String,Object>> periods = new ArrayList<>();
        for (ClimateTimeframe t : profile.timeframes()) {
            LinkedHashMap<String,Object> p = new LinkedHashMap<>();
            p.put("id", t.trigger());
            // Non-positive years are stored as null, so timeframes without calendar years
            // serialize as null rather than 0.
            p.put("startYear", t.startYear() > 0 ? Integer.valueOf(t.startYear()) : null);
            p.put("endYear", t.endYear() > 0 ? Integer.valueOf(t.endYear()) : null);
            periods.add(p);
        }
        // Evidence and periods are wrapped in unmodifiable copies before being stored.
        return new ClimatePeriodAssessment(start,end,profile.referenceStartYear(),profile.referenceEndYear(),source,relationship,List.copyOf(evidence),List.copyOf(periods));
    }

    /**
     * Adds every valid year range the pattern finds in the line to ranges and evidence. It returns
     * true if the pattern matched at all, even when every match was rejected.
     */
    private static boolean collect(Pattern pattern, String kind, String line,
                                  Set<String> ranges, List<String> evidence) {
        Matcher match = pattern.matcher(line);
        boolean found = false;
        while (match.find()) {
            found = true;
            int first = Integer.parseInt(match.group(1));
            int last = Integer.parseInt(match.group(2));
            // Years must lie between 1800 and 2300 and run forwards. For example, 2020-1990 or
            // 1700-1750 become INVALID_DECLARATION evidence and add no range.
            if (first < 1800 || first > last || last > 2300) {
                evidence.add("INVALID_DECLARATION:" + match.group());
                continue;
            }
            // Rebuilding the range with a plain hyphen lets en-dash and slash spellings of the
            // same years deduplicate.
            String range = first + "-" + last;
            ranges.add(range);
            evidence.add(kind + ":" + range);
        }
        return found;
    }

    public String message() {
        // baselineEnd is set whenever baselineStart is, because assess assigns both together.
        String baseline = baselineStart == null ? "unknown" : baselineStart + "–" + baselineEnd;
        // Every relationship other than MATCH, including UNKNOWN, appends the warning that the
        // climate signal was not rebased.
        return "Climate periods: declared source-product period " + baseline + "; dataset reference "
                + referenceStart + "–" + referenceEnd + "; " + relationship
                + (relationship.equals("MATCH") ? "." : ". Climate signal has not been rebased; review this limitation when interpreting results.");
    }

    public Map<String,Object> toMap() {
        LinkedHashMap<String,Object> m = new LinkedHashMap<>();
        m.put("schema", "fwg-climate-periods-v1");
        LinkedHashMap<String,Object> b = new LinkedHashMap<>();
        b.put("startYear", baselineStart); b.put("endYear", baselineEnd); b.put("source", source);
        // The same map instance is stored under both keys, so the two entries always show
        // identical values.
        m.put("baselineClimatePeriod", b); m.put("sourceProductPeriod", b);
        m.put("sourcePeriodInterpretation", "Declared metadata, not a reconstructed climatology; TMY row years and filename hints are not independent climatological evidence.");
        m.put("climateReferencePeriod", Map.of("startYear", Integer.valueOf(referenceStart), "endYear", Integer.valueOf(referenceEnd)));
        m.put("futurePeriods", futurePeriods); m.put("periodRelationship", relationship);
        // climateSignalRebased is fixed at false, which matches the not-rebased warning in
        // message.
        m.put("climateSignalRebased", false); m.put("evidence", evidence); m.put("message", message());
        return m;
    }
}
