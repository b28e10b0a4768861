/*
 * Wraps a trimmed, non-empty product name as a comparable, serializable value, built from a preset
 * ModelType, a ClimateModelId or free text. The stored text is kept as given apart from trimming,
 * while modelType and displayName translate between hyphen and underscore spellings on the fly, so
 * free-form names and preset enum names share one type.
 */
package fenravo.execution;

import fenravo.ModelType;
import fenravo.climate.ClimateModelId;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

/**
 * Serializable identifier for a single climate product.
 *
 * <p>Identifiers are not limited to the {@link ModelType} catalogue. Preset
 * products use their canonical enum names.</p>
 */
public record ClimateProductId(String value) implements Comparable<ClimateProductId>, Serializable {

    private static final long serialVersionUID = 1L;

    public ClimateProductId {
        // Trimming happens before the emptiness check, so a name made only of spaces is rejected
        // just like an empty one.
        value = Objects.requireNonNull(value, "value").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Climate product identifier is required");
        }
    }

    public static ClimateProductId of(ModelType modelType) {
        return new ClimateProductId(Objects.requireNonNull(modelType, "modelType").name());
    }

    public static ClimateProductId of(ClimateModelId modelId) {
        return new ClimateProductId(Objects.requireNonNull(modelId, "modelId").value());
    }

    /**
     * Parses a product name. Names that do not match a preset are kept as given.
     */
    public static ClimateProductId parse(String value) {
        return new ClimateProductId(value);
    }

    /**
     * Returns the built-in model matching this identifier, if there is one.
     */
    public Optional<ModelType> modelType() {
        try {
            // Hyphens become underscores before the enum lookup, so "A-B" and "A_B" both resolve
            // to a constant named A_B; valueOf is case-sensitive, and its rejection is mapped to
            // an empty result.
            return Optional.of(ModelType.valueOf(value.replace('-', '_')));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /** Display text with underscores shown as hyphens. */
    public String displayName() {
        return value.replace('_', '-');
    }

    @Override
    public int compareTo(ClimateProductId other) {
        return value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
