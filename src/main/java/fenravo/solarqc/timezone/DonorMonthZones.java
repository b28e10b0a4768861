/*
 * For each of twelve donor months, finds the coordinate's zone plus the zones of eight surrounding
 * points. It collects each zone's standard and civil UTC offsets for that month from the JVM
 * time-zone rules and compares the EPW declared offset with the primary zone's standard offsets. A
 * location check against a zone-to-territory table runs first, and any problem it finds leaves
 * every month unresolved. Month offsets are memoised in a bounded shared cache keyed by zone,
 * rules version and month. The result is a JSON-ready map with per-month rows and an overall
 * status.
 */
package fenravo.solarqc.timezone;

import fenravo.json.JsonOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Compares the EPW header offset with IANA-derived zones for every donor month. */
public final class DonorMonthZones {
    private DonorMonthZones() {}

    /**
     * Including the rules version keeps offsets from different tzdb versions of the same zone
     * apart.
     */
    private record Key(String zone, String version, YearMonth month) {}

    /**
     * Both sets are sorted and in hours: standard excludes daylight saving, while civil holds the
     * offsets clocks actually showed.
     */
    private record Offsets(Set<Double> standard, Set<Double> civil) {}

    /**
     * Insertion order makes eviction drop the oldest inserted entry, and every access synchronizes
     * on the map itself.
     */
    private static final Map<Key, Offsets> CACHE = new LinkedHashMap<>();
    private static final Map<String, Set<String>> TERRITORIES = loadTerritories();

    /**
     * Each line holds a zone name, a tab, then comma-separated territory codes, and lines starting
     * with # are skipped. A missing resource or read error yields an empty map, which makes every
     * zone "Geographic territory is unverified" in assess.
     */
    private static Map<String, Set<String>> loadTerritories() {
        HashMap<String, Set<String>> result = new HashMap<>();
        try (InputStream in = DonorMonthZones.class.getResourceAsStream("zone-territories.tsv")) {
            if (in == null) return Map.of();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line : r.lines().filter(s -> !s.startsWith("#")).toList()) {
                    String[] parts = line.split("\t");
                    result.put(parts[0], Set.of(parts[1].split(",")));
                }
            }
        } catch (IOException e) {
            return Map.of();
        }
        return Map.copyOf(result);
    }

    /**
     * Two-letter input is only upper-cased. Otherwise it scans every ISO country for a
     * three-letter code matching case-insensitively and returns that country's two-letter code, or
     * an empty string when none matches.
     */
    private static String iso(String territory) {
        if (territory.length() == 2) return territory.toUpperCase(Locale.ROOT);
        for (String code : Locale.getISOCountries()) {
            if (new Locale.Builder().setRegion(code).build().getISO3Country()
                    .equalsIgnoreCase(territory)) return code;
        }
        return "";
    }

    private static double hours(ZoneOffset offset) {
        return offset.getTotalSeconds() / 3600.0;
    }

    /**
     * The cache is read and written under separate locks, so two threads may compute the same key,
     * and the later put replaces an equal value.
     */
    private static Offsets offsets(String zone, String version, YearMonth month) {
        Key key = new Key(zone, version, month);
        synchronized (CACHE) {
            Offsets found = CACHE.get(key);
            if (found != null) return found;
        }
        ZoneId id = ZoneId.of(zone);
        ZoneRules rules = id.getRules();
        // The bounds are local midnights, so the window is the zone's own calendar month rather
        // than UTC's.
        Instant start = month.atDay(1).atStartOfDay(id).toInstant();
        Instant end = month.plusMonths(1).atDay(1).atStartOfDay(id).toInstant();
        Set<Double> standard = new TreeSet<>();
        Set<Double> civil = new TreeSet<>();
        // Hourly steps can skip a short-lived offset, so the final instant and every transition in
        // the month are added below. Example: a zone moving from +1 to +2 mid-month yields civil
        // {1.0, 2.0} and standard {1.0}.
        for (Instant t = start; t.isBefore(end); t = t.plusSeconds(3600)) {
            standard.add(hours(rules.getStandardOffset(t)));
            civil.add(hours(rules.getOffset(t)));
        }
        Instant last = end.minusNanos(1);
        standard.add(hours(rules.getStandardOffset(last)));
        civil.add(hours(rules.getOffset(last)));
        // Starting one nanosecond before start also catches a transition at the month's very first
        // instant.
        for (ZoneOffsetTransition tr = rules.nextTransition(start.minusNanos(1));
                tr != null && tr.getInstant().isBefore(end);
                tr = rules.nextTransition(tr.getInstant())) {
            civil.add(hours(tr.getOffsetAfter()));
            standard.add(hours(rules.getStandardOffset(tr.getInstant())));
        }
        Offsets result = new Offsets(Collections.unmodifiableSet(standard),
                Collections.unmodifiableSet(civil));
        synchronized (CACHE) {
            // Once 4096 entries are held, the oldest inserted key is removed before the new one
            // goes in.
            if (CACHE.size() >= 4096) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(key, result);
        }
        return result;
    }

    /**
     * Returns the zone at the point first, then the zones from a 3 by 3 grid of ±0.15 degree
     * steps, with duplicates dropped, so element 0 is always the direct lookup.
     */
    private static List<String> neighbors(double lat, double lon) {
        Set<String> names = new LinkedHashSet<>();
        names.add(CoordinateTimeZone.lookup(lat, lon));
        for (double y : new double[]{-0.15, 0, 0.15}) {
            for (double x : new double[]{-0.15, 0, 0.15}) {
                // Wraps longitude back into -180..180, e.g. 179.9 + 0.15 gives 720.05 % 360 - 180
                // = -179.95.
                double longitude = (lon + x + 540) % 360 - 180;
                names.add(CoordinateTimeZone.lookup(Math.max(-89.99999, Math.min(89.99999, lat + y)),
                        longitude));
            }
        }
        // Urumqi locations also consider Shanghai as a candidate zone.
        if (names.contains("Asia/Urumqi")) names.add("Asia/Shanghai");
        return List.copyOf(names);
    }

    /**
     * Flags zone/year pairs treated as having more than one standard-time convention; months with
     * such pairs are never scored as MATCH or DIFFERS.
     */
    private static boolean convention(String zone, int year) {
        return zone.equals("Asia/Urumqi")
                || (zone.equals("Europe/Dublin") && year >= 1971)
                || ((zone.equals("Africa/Casablanca") || zone.equals("Africa/El_Aaiun"))
                        && year >= 2018);
    }

    /**
     * donors needs at least twelve entries, with index 0 meaning January. The initial status and
     * counts are defaults that the final putAll overwrites.
     */
    public static Map<String, Object> assess(String country, Double latitude, Double longitude,
            Double declaredOffset, List<DonorMonth> donors) {
        List<Map<String, Object>> months = new ArrayList<>();
        Map<String, Object> result = JsonOutput.fields("mapVersion",
                "@photostructure/tz-lookup 11.7.0", "territoryTableVersion", "IANA 2026c", "months",
                months, "status", "UNRESOLVED", "matchedMonths", 0, "differingMonths", 0,
                "unresolvedMonths", 12);
        List<String> names = List.of();
        String zone = "";
        String territory = iso(country);
        if (latitude != null && longitude != null && Math.abs(latitude) <= 90
                && Math.abs(longitude) <= 180) {
            try {
                names = neighbors(latitude, longitude);
                // Element 0 is the direct coordinate lookup, because neighbors inserts it first.
                zone = names.get(0);
            } catch (IllegalArgumentException | LinkageError e) {
                result.put("lookupError", "Coordinate map unavailable");
            }
        }
        Map<String, String> versions = new LinkedHashMap<>();
        for (String name : names) {
            try {
                // Keeps the newest rules version key. A zone without rules is left out of
                // versions, which later counts as a boundary conflict.
                versions.put(name, ZoneRulesProvider.getVersions(name).lastKey());
            } catch (DateTimeException e) {
                result.put("lookupError", "Time-zone rules unavailable");
            }
        }
        String geographicIssue = "";
        // Only the first problem in this order is recorded. A non-empty zone implies latitude was
        // non-null, and by the last branch the territory set is known to be non-empty, so
        // TERRITORIES.get(zone) is not null.
        if (zone.isEmpty() || !versions.containsKey(zone)) {
            geographicIssue = "Geographic zone unavailable";
        } else if (territory.equals("AQ") || latitude < -60 || zone.startsWith("Antarctica/")) {
            geographicIssue = "Polar station operating clock requires documentation";
        } else if (zone.startsWith("Etc/")
                || TERRITORIES.getOrDefault(zone, Set.of()).isEmpty()) {
            geographicIssue = "Geographic territory is unverified";
        } else if (!country.isBlank() && territory.isEmpty()) {
            geographicIssue = "Unrecognized EPW country or territory";
        } else if (!territory.isEmpty() && !TERRITORIES.get(zone).contains(territory)) {
            geographicIssue = "Coordinate zone and station territory disagree";
        }
        result.putAll(JsonOutput.fields("estimatedZone", zone, "candidateZones", names,
                "tzdbVersions", versions, "territory", territory, "locationFinding",
                geographicIssue));
        int matched = 0;
        int different = 0;
        // Each row is added before evaluation, so a month that hits an exception still appears as
        // UNRESOLVED.
        for (int m = 1; m <= 12; m++) {
            DonorMonth donor = donors.get(m - 1);
            Map<String, Object> row = JsonOutput.fields("month", m, "donorYear", donor.year(),
                    "donorEvidence", donor.basis(), "status", "UNRESOLVED", "standardOffsetsHours",
                    List.of(), "civilOffsetsHours", List.of());
            months.add(row);
            // A missing donor year or any location problem leaves the month unresolved, and the
            // location problem takes precedence as the reason.
            if (donor.year() == null || !geographicIssue.isEmpty()) {
                row.put("reason", geographicIssue.isEmpty() ? donor.basis() : geographicIssue);
                continue;
            }
            try {
                YearMonth date = YearMonth.of(donor.year(), m);
                Offsets primary = offsets(zone, versions.get(zone), date);
                row.putAll(JsonOutput.fields("standardOffsetsHours",
                        List.copyOf(primary.standard), "civilOffsetsHours", List.copyOf(primary.civil),
                        "pre1970", donor.year() < 1970));
                boolean boundary = false;
                LinkedHashMap<String, Object> alternatives = new LinkedHashMap<>();
                // A candidate without rules, an Etc zone, or standard offsets different from the
                // primary's marks the month as a boundary case. The primary is itself in names and
                // compares equal to itself.
                for (String name : names) {
                    if (!versions.containsKey(name) || name.startsWith("Etc/")) {
                        boundary = true;
                        continue;
                    }
                    Offsets near = offsets(name, versions.get(name), date);
                    alternatives.put(name, List.copyOf(near.standard));
                    if (!near.standard.equals(primary.standard)) boundary = true;
                }
                if (names.size() > 1) row.put("candidateZoneStandardOffsetsHours", alternatives);
                if (convention(zone, donor.year()) && !zone.equals("Asia/Urumqi")) {
                    row.put("standardConventionAlternativesHours", List.of(0.0, 1.0));
                }
                // Reason precedence is boundary, then a standard-offset change within the month,
                // then convention. A candidate list containing Urumqi also blocks any verdict.
                if (boundary || names.contains("Asia/Urumqi") || convention(zone, donor.year())
                        || primary.standard.size() != 1) {
                    row.put("reason", boundary ? "Nearby zones give competing offsets"
                            : primary.standard.size() != 1
                            ? "Standard time changed during the donor month"
                            : "Multiple local or seasonal standard-time conventions");
                } else if (declaredOffset == null || !Double.isFinite(declaredOffset)) {
                    row.put("reason", "Unusable declared offset");
                } else if (primary.standard.contains(declaredOffset)) {
                    matched++;
                    row.put("status", "MATCH");
                } else {
                    different++;
                    row.put("status", "DIFFERS");
                    // True when the declared offset equals one of the month's civil offsets, such
                    // as daylight time, rather than its standard offset.
                    row.put("seasonalOffsetOnly", primary.civil.contains(declaredOffset));
                }
            } catch (DateTimeException e) {
                row.put("reason", "Historical rules unavailable");
            }
        }
        // Example: 8 matches and 4 unresolved give PARTIAL, and 12 unresolved give UNRESOLVED. Any
        // months matched together with any months differing give MIXED.
        int unresolved = 12 - matched - different;
        result.putAll(JsonOutput.fields("matchedMonths", matched, "differingMonths", different,
                "unresolvedMonths", unresolved, "status",
                matched == 12 ? "MATCH"
                : different == 12 ? "DIFFERS"
                : different > 0 && matched > 0 ? "MIXED"
                : unresolved == 12 ? "UNRESOLVED" : "PARTIAL"));
        return result;
    }
}
