/*
 * Holds one grid's coordinate description as an immutable value: a topology, mapping names, native
 * X/Y and geographic longitude/latitude coordinates, and free-form projection parameters. The
 * compact constructor fills in defaults for a missing topology, mapping name or dimensionality,
 * and rejects missing coordinates. It also deep-copies the parameter map into unmodifiable maps
 * and lists through immutableValue and ListCopy. legacyRectilinear builds the plain
 * latitude/longitude case, in which the native axes are the geographic ones.
 */
package fenravo.climate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Structured grid coordinate convention associating topology, mapping metadata,
 * native coordinate axes, and geographic latitude/longitude coordinates.
 */
public record GridCoordinateReference(
        GridTopology topology,
        String mappingName,
        String mappingVariable,
        GridCoordinate nativeX,
        GridCoordinate nativeY,
        String geographicDimensionality,
        GridCoordinate longitude,
        GridCoordinate latitude,
        Map<String, Object> projectionParameters
) {

    /**
     * Reassigning the parameters in this compact constructor sets the final fields, so every
     * instance holds trimmed strings and a non-null topology. A null coordinate fails here with a
     * NullPointerException that names the missing coordinate.
     */
    public GridCoordinateReference {
        topology = topology == null ? GridTopology.RECTILINEAR_GEOGRAPHIC : topology;
        mappingName = mappingName == null ? "latitude_longitude" : mappingName.trim();
        mappingVariable = mappingVariable == null ? "" : mappingVariable.trim();
        nativeX = Objects.requireNonNull(nativeX, "native x coordinate");
        nativeY = Objects.requireNonNull(nativeY, "native y coordinate");
        geographicDimensionality = geographicDimensionality == null
                ? "ONE_DIMENSIONAL_AXES" : geographicDimensionality.trim();
        longitude = Objects.requireNonNull(longitude, "longitude coordinate");
        latitude = Objects.requireNonNull(latitude, "latitude coordinate");
        projectionParameters = immutableParameters(projectionParameters);
    }

    /**
     * The same two coordinate objects serve as both native and geographic axes, so nativeX is
     * longitude and nativeY is latitude.
     */
    public static GridCoordinateReference legacyRectilinear() {
        GridCoordinate longitude = new GridCoordinate(
                "lon", "longitude", "degrees_east", "X", List.of("lon"), 0);
        GridCoordinate latitude = new GridCoordinate(
                "lat", "latitude", "degrees_north", "Y", List.of("lat"), 0);
        return new GridCoordinateReference(
                GridTopology.RECTILINEAR_GEOGRAPHIC,
                "latitude_longitude",
                "",
                longitude,
                latitude,
                "ONE_DIMENSIONAL_AXES",
                longitude,
                latitude,
                Map.of());
    }

    /**
     * Entries with null or blank keys or null values are dropped and keys are trimmed, so {" x ":
     * 1, "": 2} becomes {"x": 1}. If two keys trim to the same text, the later value replaces the
     * earlier one. Insertion order is kept.
     */
    private static Map<String, Object> immutableParameters(Map<String, Object> values) {
        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((key, value) -> {
                if (key != null && !key.isBlank() && value != null) {
                    copy.put(key.trim(), immutableValue(value));
                }
            });
        }
        return Collections.unmodifiableMap(copy);
    }

    private static Object immutableValue(Object value) {
        // Recursion copies nested lists and maps at every depth; any other value is returned as
        // is.
        if (value instanceof List<?> list) {
            return ListCopy.copy(list);
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            // Nested map keys become strings, so a null key turns into "null". Unlike the top
            // level, null values and blank keys are kept at this depth.
            map.forEach((key, item) -> copy.put(String.valueOf((Object) key), immutableValue(item)));
            return Collections.unmodifiableMap(copy);
        }
        return value;
    }

    private static final class ListCopy {
        private static List<Object> copy(List<?> values) {
            // Stream.toList returns an unmodifiable list, which may still hold null elements.
            return values.stream().map(GridCoordinateReference::immutableValue).toList();
        }
    }
}
