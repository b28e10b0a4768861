/*
 * Describes one future time horizon by a normalized trigger id, a symbolic name, a display name, a
 * year range and a sort order. Available timeframes are read from the active distribution profile
 * on every values() call, and of() reuses the two built-in constants when a profile entry matches
 * them exactly. Equality and hashing use only the trigger. compareTo sorts by order and then by
 * trigger, which drives triggers() and ordered().
 */
package fenravo.scenario;

import fenravo.distribution.DistributionRuntime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Runtime time-horizon descriptor. The available timeframes come from the active distribution profile. */
public final class ClimateTimeframe implements Comparable<ClimateTimeframe>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final ClimateTimeframe MID_CENTURY_2050 =
            new ClimateTimeframe("MID_CENTURY_2050", "2050", "2050s — mid-century", 2036, 2065, 10);
    public static final ClimateTimeframe LATE_CENTURY_2080 =
            new ClimateTimeframe("LATE_CENTURY_2080", "2080", "2080s — late-century", 2066, 2095, 20);

    private final String symbolicName;
    private final String trigger;
    private final String displayName;
    private final int startYear;
    private final int endYear;
    private final int order;

    /**
     * The year check runs only when both years are positive, so zero or negative years skip it. A
     * range of 2066 to 2036 throws, while 0 to 2036 is accepted.
     */
    private ClimateTimeframe(String symbolicName, String trigger, String displayName,
                             int startYear, int endYear, int order) {
        this.trigger = normalizeTrigger(trigger);
        this.symbolicName = normalizeSymbolicName(symbolicName, trigger);
        this.displayName = displayName == null || displayName.isBlank() ? this.trigger : displayName.trim();
        if (startYear > 0 && endYear > 0 && startYear > endYear) {
            throw new IllegalArgumentException("Future period start year exceeds end year");
        }
        this.startYear = startYear;
        this.endYear = endYear;
        this.order = order;
    }

    /**
     * Returns a built-in constant when the trigger, display name, years and order all match it.
     * Otherwise a new instance is built, which still equals the constant when
     * the triggers match.
     */
    public static ClimateTimeframe of(String trigger, String displayName, int startYear, int endYear, int order) {
        String normalized = normalizeTrigger(trigger);
        if (normalized.equals("2050") && startYear == 2036 && endYear == 2065 && order == 10
                && MID_CENTURY_2050.displayName.equals(displayName)) {
            return MID_CENTURY_2050;
        }
        if (normalized.equals("2080") && startYear == 2066 && endYear == 2095 && order == 20
                && LATE_CENTURY_2080.displayName.equals(displayName)) {
            return LATE_CENTURY_2080;
        }
        return new ClimateTimeframe(null, normalized, displayName, startYear, endYear, order);
    }

    public String name() { return symbolicName; }
    public String trigger() { return trigger; }
    public String displayName() { return displayName; }
    public int startYear() { return startYear; }
    public int endYear() { return endYear; }
    public int order() { return order; }
    /**
     * Returns the sort order value, not a position, so LATE_CENTURY_2080.ordinal() is 20.
     */
    public int ordinal() { return order; }

    public static ClimateTimeframe[] values() {
        return DistributionRuntime.profile().timeframes().toArray(ClimateTimeframe[]::new);
    }

    public static Set<ClimateTimeframe> all() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(List.of(values())));
    }

    /**
     * Unlike all(), the returned set is empty and modifiable.
     */
    public static Set<ClimateTimeframe> none() { return new LinkedHashSet<>(); }

    public static ClimateTimeframe parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Climate timeframe is required");
        }
        String trimmed = value.trim();
        String normalized = normalizeSymbolicName(trimmed, trimmed);
        // Compacting drops separators, case and one trailing s, so "2080s" and "2080's" both
        // reduce to "2080".
        String compact = trimmed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String compactWithoutPlural = compact.endsWith("s") ? compact.substring(0, compact.length() - 1) : compact;
        // Tries the symbolic name, the raw trigger ignoring case, the compacted trigger and the
        // display name, in that order, and returns the first profile entry that matches. Unlike
        // scenario parsing, there is no fallback to the built-in constants.
        for (ClimateTimeframe timeframe : values()) {
            if (timeframe.symbolicName.equals(normalized)
                    || timeframe.trigger.equalsIgnoreCase(trimmed)
                    || timeframe.trigger.equals(compactWithoutPlural)
                    || timeframe.displayName.equalsIgnoreCase(trimmed)) {
                return timeframe;
            }
        }
        throw new IllegalArgumentException("Unknown climate timeframe for distribution "
                + DistributionRuntime.profile().id() + ": " + value);
    }

    /**
     * Blank tokens are skipped and duplicates collapse in first-seen order. Null, blank or "all"
     * in any case selects every profile timeframe, and input made only of commas and spaces
     * throws.
     */
    public static Set<ClimateTimeframe> parseSelection(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("all")) {
            return all();
        }
        LinkedHashSet<ClimateTimeframe> selected = new LinkedHashSet<>();
        for (String token : value.split(",")) {
            if (!token.isBlank()) {
                selected.add(parse(token));
            }
        }
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("At least one climate timeframe is required");
        }
        return Collections.unmodifiableSet(selected);
    }

    /**
     * Joins triggers with commas in compareTo order, giving "2050,2080" for the two built-in
     * timeframes. A null or empty collection lists every profile timeframe.
     */
    public static String triggers(Collection<ClimateTimeframe> timeframes) {
        Collection<ClimateTimeframe> effective = timeframes == null || timeframes.isEmpty() ? all() : timeframes;
        return effective.stream().sorted().map(ClimateTimeframe::trigger)
                .collect(Collectors.joining(","));
    }

    /**
     * Returns an immutable sorted copy. The argument and its elements must be non-null.
     */
    public static List<ClimateTimeframe> ordered(Collection<ClimateTimeframe> timeframes) {
        ArrayList<ClimateTimeframe> ordered = new ArrayList<>(timeframes);
        ordered.sort(ClimateTimeframe::compareTo);
        return List.copyOf(ordered);
    }

    @Override public int compareTo(ClimateTimeframe other) {
        int byOrder = Integer.compare(order, other.order);
        return byOrder != 0 ? byOrder : trigger.compareTo(other.trigger);
    }
    /**
     * Equality rests on the trigger alone, so display name, years and order are ignored in sets
     * and maps.
     */
    @Override public boolean equals(Object value) {
        return value instanceof ClimateTimeframe other && trigger.equals(other.trigger);
    }
    @Override public int hashCode() { return trigger.hashCode(); }
    @Override public String toString() { return displayName; }

    /**
     * Unlike the scenario version, a trigger may start with a digit, so "2050" is valid.
     * Characters outside a-z, 0-9, underscore and hyphen are stripped first, and 2 to 32
     * characters must remain.
     */
    private static String normalizeTrigger(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Timeframe id is required");
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (!normalized.matches("[a-z0-9][a-z0-9_-]{1,31}")) {
            throw new IllegalArgumentException("Invalid climate timeframe id: " + value);
        }
        return normalized;
    }

    /**
     * Uppercases the name and maps any other non-alphanumeric character to an underscore, so
     * "2050" stays "2050" and "mid-century" becomes "MID_CENTURY".
     */
    private static String normalizeSymbolicName(String name, String trigger) {
        String source = name == null || name.isBlank() ? trigger : name;
        return source.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_')
                .replaceAll("[^A-Z0-9_]", "_");
    }
}
