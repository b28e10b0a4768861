/*
 * Wraps a climate model identifier, trimming it and storing underscores as hyphens so that both
 * spellings name the same model. File stems and cache keys turn hyphens back into underscores,
 * which is how legacyModelType looks up a ModelType constant and how of(ModelType) round-trips.
 * Construction rejects blank values, characters outside the allowed pattern, and the reserved name
 * Ensemble in any letter case.
 */
package fenravo.climate;

import fenravo.ModelType;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Climate model identifier kept in canonical hyphenated form.
 *
 * <p>Hyphens and underscores are accepted as aliases. File stems and cache
 * keys use underscores, which also match the legacy {@link ModelType} names.</p>
 */
public record ClimateModelId(String value) implements Comparable<ClimateModelId>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The first character must be a letter or digit. Underscores are already gone when this is
     * checked, so _abc becomes -abc and fails.
     */
    private static final Pattern VALID =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    public ClimateModelId {
        // Trim and turn underscores into hyphens; file stems convert back
        // separately.
        value = canonicalize(Objects.requireNonNull(
                value, "Climate model identifier is required"));
        if (!VALID.matcher(value).matches()) {
            throw new IllegalArgumentException(
                    "Invalid climate model identifier: " + value);
        }
        // Checked without regard to case after canonicalising, so ENSEMBLE and ensemble are
        // refused too.
        if (value.equalsIgnoreCase("Ensemble")) {
            throw new IllegalArgumentException(
                    "Ensemble is an output product, not a climate model");
        }
    }

    public static ClimateModelId parse(String value) {
        return new ClimateModelId(value);
    }

    public static ClimateModelId of(ModelType modelType) {
        Objects.requireNonNull(modelType, "modelType");
        if (modelType == ModelType.Ensemble) {
            throw new IllegalArgumentException(
                    "A concrete climate model is required");
        }
        // Constant name A_B becomes A-B, and fileStem turns it back into A_B.
        return new ClimateModelId(
                modelType.name().replace('_', '-'));
    }

    public String fileStem() {
        return value.replace('-', '_');
    }

    public String cacheKey() {
        return fileStem();
    }

    public String displayName() {
        return value;
    }

    /**
     * valueOf needs an exact name match, so an id that differs in case or has no matching constant
     * gives empty.
     */
    public Optional<ModelType> legacyModelType() {
        try {
            return Optional.of(ModelType.valueOf(fileStem()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Ordering ignores case, so abc and ABC compare as 0 even though the record's equals tells
     * them apart.
     */
    @Override
    public int compareTo(ClimateModelId other) {
        return value.toLowerCase(Locale.ROOT)
                .compareTo(other.value.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return value;
    }

    private static String canonicalize(String value) {
        String normalized = value.trim().replace('_', '-');
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    "Climate model identifier is required");
        }
        return normalized;
    }
}
