/*
 * Builds a non-blocking advisory that compares an EPW header offset with the zones near a
 * coordinate. It looks up the zone at the point and at eight surrounding points, then samples each
 * zone's offset at noon UTC on the 15th of every month for each source year. The smallest sample
 * in a year is treated as a rough standard offset. Status depends on which kind of zone matched
 * the header offset within one minute. The result also reports how far the header offset lies from
 * longitude-based solar time.
 */
package fenravo.solarqc.timezone;

import fenravo.json.JsonOutput;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Documented advisory derived from the shipped coordinate time-zone map. */
public final class GeographicTimezoneAdvisory {
    public static final String METHOD = "fwg-geographic-epw-timezone-advisory-v1";

    private GeographicTimezoneAdvisory() {}

    public static Map<String, Object> assess(double latitude, double longitude, double offset,
            List<Integer> sourceYears) {
        Map<String, Object> base = JsonOutput.fields("method", METHOD, "blocking", false,
                "mapVersion", "@photostructure/tz-lookup 11.7.0 CC0-1.0",
                "mapSource", "https://github.com/photostructure/tz-lookup",
                "headerOffsetHours", offset,
                "limitations", "Approximate coordinate map; minimum monthly civil offset is a "
                        + "heuristic. Borders, historical rules and permanent DST require source "
                        + "review. No coordinate authentication.");
        // Out-of-range coordinates or offsets beyond ±14 hours return just the base fields with
        // status unavailable.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || !Double.isFinite(offset)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || Math.abs(offset) > 14) {
            base.put("status", "unavailable");
            return base;
        }
        // Years outside 1900–2100 are dropped. When none remain, 2026 is sampled instead, and
        // usedFallbackYear is recorded before that substitution.
        List<Integer> years = sourceYears.stream().distinct()
                .filter(y -> y >= 1900 && y <= 2100).sorted().toList();
        base.put("usedFallbackYear", years.isEmpty());
        if (years.isEmpty()) years = List.of(2026);
        String primary = CoordinateTimeZone.lookup(latitude, longitude);
        LinkedHashSet<String> zones = new LinkedHashSet<>();
        zones.add(primary);
        for (double dy : new double[] {-0.15, 0, 0.15}) {
            for (double dx : new double[] {-0.15, 0, 0.15}) {
                zones.add(CoordinateTimeZone.lookup(
                        Math.max(-89.99999, Math.min(89.99999, latitude + dy)),
                        wrap(longitude + dx, 180)));
            }
        }
        // This snapshot is taken before Shanghai is added, so Shanghai is labelled a documented
        // alternative and only added zones can set alternativeMatch.
        List<String> nearby = List.copyOf(zones);
        // Urumqi locations also consider Shanghai as a civil alternative.
        if (zones.contains("Asia/Urumqi")) zones.add("Asia/Shanghai");
        ArrayList<Map<String, Object>> candidates = new ArrayList<>();
        ArrayList<String> unsupported = new ArrayList<>();
        TreeSet<Double> minimums = new TreeSet<>();
        TreeSet<Double> observed = new TreeSet<>();
        boolean primaryMatch = false;
        boolean alternativeMatch = false;
        for (String name : zones) {
            try {
                ZoneId zone = ZoneId.of(name);
                ArrayList<Map<String, Object>> byYear = new ArrayList<>();
                for (int year : years) {
                    TreeSet<Double> offsets = new TreeSet<>();
                    for (int month = 1; month <= 12; month++) {
                        // One instant per month can miss short daylight periods, so observed
                        // offsets are a sample rather than every offset the year had.
                        offsets.add(zone.getRules().getOffset(LocalDateTime
                                .of(year, month, 15, 12, 0).toInstant(ZoneOffset.UTC))
                                .getTotalSeconds() / 3600.0);
                    }
                    double minimum = offsets.first();
                    minimums.add(minimum);
                    observed.addAll(offsets);
                    if (matches(minimum, offset) && name.equals(primary)) primaryMatch = true;
                    if (matches(minimum, offset) && !nearby.contains(name)) alternativeMatch = true;
                    byYear.add(JsonOutput.fields("year", year, "minimumSampledOffsetHours", minimum,
                            "observedOffsetHours", List.copyOf(offsets)));
                }
                candidates.add(JsonOutput.fields("zone", name, "basis",
                        nearby.contains(name) ? "coordinate-map" : "documented-civil-alternative",
                        "tzdbVersions", List.copyOf(ZoneRulesProvider.getVersions(name).keySet()),
                        "byYear", byYear));
            } catch (DateTimeException ignored) {
                // An unknown zone id or missing rules lists the zone as unsupported instead of
                // failing the whole advisory.
                unsupported.add(name);
            }
        }
        // Precedence: the primary zone's yearly minimum matching, then an added alternative's
        // minimum, then any zone's minimum, then any sampled offset, otherwise mismatch.
        String status = candidates.isEmpty() ? "unavailable"
                : primaryMatch ? "consistent"
                : alternativeMatch ? "civil-alternative"
                : minimums.stream().anyMatch(value -> matches(value, offset)) ? "boundary-uncertain"
                : observed.stream().anyMatch(value -> matches(value, offset)) ? "possible-seasonal-offset"
                : "offset-mismatch";
        // Gives the distance from solar time in minutes, wrapped to ±12 hours. For example, offset
        // 0 at longitude -9 gives 0.6 h, or 36 minutes, and anything beyond 90 minutes either way
        // is flagged.
        double displacement = wrap(offset - longitude / 15.0, 12) * 60.0;
        base.putAll(JsonOutput.fields("status", status, "estimatedZone", primary, "nearbyZoneNames", nearby,
                "candidateZoneNames", List.copyOf(zones), "sampleYears", years,
                "candidates", candidates, "unsupportedZones", unsupported,
                "minimumSampledOffsetHours", List.copyOf(minimums),
                "observedOffsetHours", List.copyOf(observed),
                "solarOffsetHours", longitude / 15.0,
                "solarDisplacementMinutes", displacement,
                "largeSolarDisplacement", Math.abs(displacement) > 90));
        return base;
    }

    /**
     * The tolerance is one minute expressed in hours.
     */
    private static boolean matches(double value, double target) {
        return Math.abs(value - target) < 1.0 / 60.0;
    }

    /**
     * Maps any value, negatives included, into [-half, half), e.g. wrap(181, 180) = (361 % 360 +
     * 360) % 360 - 180 = -179.
     */
    private static double wrap(double value, double half) {
        return ((value + half) % (2 * half) + 2 * half) % (2 * half) - half;
    }
}
