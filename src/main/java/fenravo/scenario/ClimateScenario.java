/*
 * Describes one emissions scenario by a normalized trigger id, a symbolic name, display text and a
 * sort order. Identity and hashing rest on the trigger alone. The valid scenarios are read from
 * the active distribution profile on every values() call. The four built-in constants are also
 * recognized when parsing, and of() reuses them when a profile entry matches exactly. Selection
 * parsing, trigger listing and ordering all rely on compareTo, which sorts by order and then by
 * trigger.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runtime scenario descriptor. The available scenarios come from the active distribution profile.
 */
public final class ClimateScenario implements Comparable<ClimateScenario>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final ClimateScenario SSP1_2_6 = legacy("SSP1_2_6", "ssp126", "SSP1-2.6 — lower-emissions future", 10);
    public static final ClimateScenario SSP2_4_5 = legacy("SSP2_4_5", "ssp245", "SSP2-4.5 — intermediate future", 20);
    public static final ClimateScenario SSP3_7_0 = legacy("SSP3_7_0", "ssp370", "SSP3-7.0 — high challenges to mitigation", 30);
    public static final ClimateScenario SSP5_8_5 = legacy("SSP5_8_5", "ssp585", "SSP5-8.5 — very high emissions future", 40);

    private final String symbolicName;
    private final String trigger;
    private final String displayName;
    private final String description;
    private final int order;

    /**
     * symbolicName is derived from the raw trigger when no name is given, before the trigger is
     * validated. A blank display name falls back to the normalized trigger, and a null description
     * becomes empty.
     */
    private ClimateScenario(String symbolicName, String trigger, String displayName, String description, int order) {
        this.symbolicName = normalizeSymbolicName(symbolicName, trigger);
        this.trigger = normalizeTrigger(trigger);
        this.displayName = displayName == null || displayName.isBlank() ? this.trigger : displayName.trim();
        this.description = description == null ? "" : description.trim();
        this.order = order;
    }

    /**
     * Returns the built-in constant only when the normalized trigger, display name, trimmed
     * description and order all match it, as with of("ssp126", "SSP1-2.6 — lower-emissions
     * future", "", 10). Otherwise a new instance is built, which still equals the constant when
     * the triggers match, because equality uses only the trigger.
     */
    public static ClimateScenario of(String trigger, String displayName, String description, int order) {
        String normalized = normalizeTrigger(trigger);
        ClimateScenario known = known(normalized);
        if (known != null && Objects.equals(known.displayName, displayName) && Objects.equals(known.description,
                description == null ? "" : description.trim()) && known.order == order) {
            return known;
        }
        return new ClimateScenario(null, normalized, displayName, description, order);
    }

    private static ClimateScenario legacy(String name, String trigger, String displayName, int order) {
        return new ClimateScenario(name, trigger, displayName, "", order);
    }

    public String name() { return symbolicName; }
    public String trigger() { return trigger; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public int order() { return order; }
    /**
     * Returns the sort order value, not a position, so SSP2_4_5.ordinal() is 20.
     */
    public int ordinal() { return order; }

    /**
     * Reads the active profile on each call, so the result follows whichever profile is active at
     * that moment, and each call returns a new array.
     */
    public static ClimateScenario[] values() {
        List<ClimateScenario> values = DistributionRuntime.profile().scenarios();
        return values.toArray(ClimateScenario[]::new);
    }

    public static Set<ClimateScenario> all() { return Collections.unmodifiableSet(new LinkedHashSet<>(List.of(values()))); }
    /**
     * Unlike all(), the returned set is empty and modifiable.
     */
    public static Set<ClimateScenario> none() { return new LinkedHashSet<>(); }

    public static ClimateScenario parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Climate scenario is required");
        }
        String trimmed = value.trim();
        // Matching tries the symbolic name, then the trigger ignoring case, then the display name
        // ignoring case, and returns the first profile entry that matches.
        String normalizedSymbol = normalizeSymbolicName(trimmed, trimmed);
        for (ClimateScenario scenario : values()) {
            if (scenario.symbolicName.equals(normalizedSymbol)
                    || scenario.trigger.equalsIgnoreCase(trimmed)
                    || scenario.displayName.equalsIgnoreCase(trimmed)) {
                return scenario;
            }
        }
        // This fallback handles spellings like "SSP1-2.6", whose symbol SSP1_2_6 matches only when
        // the profile holds the legacy constant itself. Compacting yields "ssp126", which maps to
        // SSP1_2_6 and is accepted if the profile holds an entry with that trigger; the built-in
        // constant is what gets returned.
        ClimateScenario known = known(normalizeTriggerLenient(trimmed));
        if (known != null && DistributionRuntime.profile().scenarios().contains(known)) {
            return known;
        }
        throw new IllegalArgumentException("Unknown climate scenario for distribution "
                + DistributionRuntime.profile().id() + ": " + value);
    }

    /**
     * Splits on commas, skips blank tokens and collapses duplicates in first-seen order. Null,
     * blank or "all" in any case selects every profile scenario, while input made only of commas
     * and spaces throws.
     */
    public static Set<ClimateScenario> parseSelection(String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("all")) {
            return all();
        }
        LinkedHashSet<ClimateScenario> selected = new LinkedHashSet<>();
        for (String token : value.split(",")) {
            if (!token.isBlank()) {
                selected.add(parse(token));
            }
        }
        if (selected.isEmpty()) {
            throw new IllegalArgumentException("At least one climate scenario is required");
        }
        return Collections.unmodifiableSet(selected);
    }

    /**
     * Builds a comma-joined trigger list sorted by compareTo, so {SSP5_8_5, SSP1_2_6} gives
     * "ssp126,ssp585". A null or empty collection lists every profile scenario.
     */
    public static String triggers(Collection<ClimateScenario> scenarios) {
        Collection<ClimateScenario> effective = scenarios == null || scenarios.isEmpty() ? all() : scenarios;
        return effective.stream()
                .sorted()
                .map(ClimateScenario::trigger)
                .collect(Collectors.joining(","));
    }

    /**
     * Returns an immutable sorted copy. The argument must be non-null and contain no null
     * elements.
     */
    public static List<ClimateScenario> ordered(Collection<ClimateScenario> scenarios) {
        ArrayList<ClimateScenario> ordered = new ArrayList<>(scenarios);
        ordered.sort(ClimateScenario::compareTo);
        return List.copyOf(ordered);
    }

    /**
     * Sorts by order and breaks ties by trigger, so distinct scenarios that share an order value
     * still get a stable sequence.
     */
    @Override public int compareTo(ClimateScenario other) {
        int byOrder = Integer.compare(order, other.order);
        return byOrder != 0 ? byOrder : trigger.compareTo(other.trigger);
    }
    /**
     * Equality ignores display name, description and order, so two instances with the same trigger
     * are interchangeable in sets and maps.
     */
    @Override public boolean equals(Object value) {
        return value instanceof ClimateScenario other && trigger.equals(other.trigger);
    }
    @Override public int hashCode() { return trigger.hashCode(); }
    @Override public String toString() { return displayName; }

    private static ClimateScenario known(String trigger) {
        if (trigger == null) return null;
        return switch (trigger.toLowerCase(Locale.ROOT)) {
            case "ssp126" -> SSP1_2_6;
            case "ssp245" -> SSP2_4_5;
            case "ssp370" -> SSP3_7_0;
            case "ssp585" -> SSP5_8_5;
            default -> null;
        };
    }

    /**
     * Lowercases the input and drops every non-alphanumeric character, keeping that compact form
     * only when it is "ssp" or "rcp" followed by digits. Otherwise it returns the lowercased
     * input, which known() rejects unless it is already one of the four triggers.
     */
    private static String normalizeTriggerLenient(String value) {
        String compact = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return compact.matches("(ssp|rcp)?[0-9]+") && (compact.startsWith("ssp") || compact.startsWith("rcp"))
                ? compact : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Strips characters outside lowercase letters, digits, underscore and hyphen, then requires a
     * leading letter and 2 to 32 characters in all. So " SSP1.2.6 " becomes "ssp126", while "1ssp"
     * or "x" throw.
     */
    private static String normalizeTrigger(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Scenario id is required");
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (!normalized.matches("[a-z][a-z0-9_-]{1,31}")) {
            throw new IllegalArgumentException("Invalid climate scenario id: " + value);
        }
        return normalized;
    }

    /**
     * Uppercases the name and turns every character outside A-Z, 0-9 and underscore into an
     * underscore, so trigger "ssp126" yields "SSP126" and "SSP1-2.6" yields "SSP1_2_6".
     */
    private static String normalizeSymbolicName(String name, String trigger) {
        String source = name == null || name.isBlank() ? trigger : name;
        return source.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace('.', '_')
                .replace(' ', '_')
                .replaceAll("[^A-Z0-9_]", "_");
    }
}
