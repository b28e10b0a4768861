/*
 * Describes one named grid coordinate with optional standard name, units, axis and dimension
 * names. Text is trimmed, missing text becomes an empty string, and a blank name or a negative
 * size is rejected.
 */
package fenravo.climate;

import java.util.List;

public record GridCoordinate(
        String name,
        String standardName,
        String units,
        String axis,
        List<String> dimensions,
        int size) {
    public GridCoordinate {
        name = required(name, "coordinate name");
        standardName = standardName == null ? "" : standardName.trim();
        units = units == null ? "" : units.trim();
        axis = axis == null ? "" : axis.trim();
        // Dimension names are trimmed and blank ones dropped, but a null entry throws from
        // String::trim.
        dimensions = dimensions == null
                ? List.of()
                : dimensions.stream()
                        .map(String::trim)
                        .filter(value -> !value.isEmpty())
                        .toList();
        if (size < 0) {
            throw new IllegalArgumentException(
                    "Coordinate size cannot be negative");
        }
    }

    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value.trim();
    }
}
