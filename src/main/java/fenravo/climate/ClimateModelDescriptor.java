/*
 * Describes one climate product from its manifest: identity, archive location and checksum,
 * scenarios, timeframes, capabilities, versions, product type, named components, grid metadata and
 * per-variable validity masks. The overloaded constructors fill the newer fields with defaults:
 * product type GCM, no components, the legacy rectilinear grid and no masks. The compact
 * constructor normalises every field, copies collections into unmodifiable ones, and rejects
 * products that lack CLASSIC_MONTHLY, scenarios or timeframes. The path helpers derive companion
 * resources from the archive path, so the manifest, grid file and checksum file all resolve beside
 * the archive.
 */
package fenravo.climate;

import fenravo.models.ClimateVariable;
import fenravo.models.GridInterpolationMethod;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Classic monthly model plus the further capabilities known from its manifest.
 */
public record ClimateModelDescriptor(
        ClimateModelId id,
        String displayName,
        String archive,
        long archiveBytes,
        String sha256,
        String variantLabel,
        String gridLabel,
        boolean ensembleEligible,
        Set<ClimateScenario> scenarios,
        Set<ClimateTimeframe> timeframes,
        Set<ClimateCapability> capabilities,
        String resourceVersion,
        String schemaVersion,
        String productType,
        Map<String, String> components,
        ClimateGridMetadata grid,
        Map<ClimateVariable, ClimateVariableMaskMetadata> variableMasks) {

    /**
     * Oldest manifest shape: archive size is 0 and all newer fields take defaults.
     */
    public ClimateModelDescriptor(
            ClimateModelId id,
            String displayName,
            String archive,
            String sha256,
            String variantLabel,
            String gridLabel,
            boolean ensembleEligible,
            Set<ClimateScenario> scenarios,
            Set<ClimateTimeframe> timeframes,
            Set<ClimateCapability> capabilities,
            String resourceVersion,
            String schemaVersion) {
        this(id, displayName, archive, 0L, sha256, variantLabel, gridLabel, ensembleEligible,
                scenarios, timeframes, capabilities, resourceVersion, schemaVersion,
                "GCM", Map.of(), ClimateGridMetadata.legacyRectilinear(), Map.of());
    }

    /**
     * Adds product type and components, while archive size, grid and masks still take defaults.
     */
    public ClimateModelDescriptor(
            ClimateModelId id,
            String displayName,
            String archive,
            String sha256,
            String variantLabel,
            String gridLabel,
            boolean ensembleEligible,
            Set<ClimateScenario> scenarios,
            Set<ClimateTimeframe> timeframes,
            Set<ClimateCapability> capabilities,
            String resourceVersion,
            String schemaVersion,
            String productType,
            Map<String, String> components) {
        this(id, displayName, archive, 0L, sha256, variantLabel, gridLabel, ensembleEligible,
                scenarios, timeframes, capabilities, resourceVersion, schemaVersion,
                productType, components, ClimateGridMetadata.legacyRectilinear(), Map.of());
    }

    /**
     * Full form except masks, which default to an empty map.
     */
    public ClimateModelDescriptor(
            ClimateModelId id,
            String displayName,
            String archive,
            long archiveBytes,
            String sha256,
            String variantLabel,
            String gridLabel,
            boolean ensembleEligible,
            Set<ClimateScenario> scenarios,
            Set<ClimateTimeframe> timeframes,
            Set<ClimateCapability> capabilities,
            String resourceVersion,
            String schemaVersion,
            String productType,
            Map<String, String> components,
            ClimateGridMetadata grid) {
        this(id, displayName, archive, archiveBytes, sha256, variantLabel, gridLabel,
                ensembleEligible, scenarios, timeframes, capabilities, resourceVersion,
                schemaVersion, productType, components, grid, Map.of());
    }

    public ClimateModelDescriptor {
        id = Objects.requireNonNull(id, "id");
        // Both defaults come from the id, so an id with value abc-def gets display name abc-def
        // and archive abc-def.zip.
        displayName = blankToDefault(displayName, id.displayName());
        archive = blankToDefault(archive, id.value() + ".zip");
        // Runs after the default so that a generated archive name goes through the same path
        // checks as a given one.
        archive = normalizeResourcePath(archive, ".zip", "climate-product archive");
        if (archiveBytes < 0) {
            throw new IllegalArgumentException("Archive byte count cannot be negative");
        }
        sha256 = normalizeChecksum(sha256);
        variantLabel = variantLabel == null ? "" : variantLabel.trim();
        gridLabel = gridLabel == null ? "" : gridLabel.trim();
        scenarios = immutableSet(scenarios);
        timeframes = immutableSet(timeframes);
        // Capabilities use the enum-specific copy. The checks below run on the normalised sets, so
        // a null set counts as empty and fails.
        capabilities = immutableEnumSet(capabilities, ClimateCapability.class);
        if (!capabilities.contains(ClimateCapability.CLASSIC_MONTHLY)) {
            throw new IllegalArgumentException("Climate product " + id + " does not advertise CLASSIC_MONTHLY");
        }
        if (scenarios.isEmpty()) {
            throw new IllegalArgumentException("Climate product " + id + " has no scenarios");
        }
        if (timeframes.isEmpty()) {
            throw new IllegalArgumentException("Climate product " + id + " has no timeframes");
        }
        // Null versions become legacy, but blank ones are trimmed to an empty string rather than
        // defaulted.
        resourceVersion = resourceVersion == null ? "legacy" : resourceVersion.trim();
        schemaVersion = schemaVersion == null ? "legacy" : schemaVersion.trim();
        // Product type is upper-cased so that regionalPairing can compare it exactly, so
        // gcm_rcm_pairing becomes GCM_RCM_PAIRING.
        productType = blankToDefault(productType, "GCM").toUpperCase(Locale.ROOT);
        LinkedHashMap<String, String> componentCopy = new LinkedHashMap<>();
        // Component entries with a null or blank key or value are dropped without error. The rest
        // are trimmed and keep the source's iteration order.
        if (components != null) {
            components.forEach((key, value) -> {
                if (key != null && !key.isBlank() && value != null && !value.isBlank()) {
                    componentCopy.put(key.trim(), value.trim());
                }
            });
        }
        components = Collections.unmodifiableMap(componentCopy);
        grid = grid == null ? ClimateGridMetadata.legacyRectilinear() : grid;
        LinkedHashMap<ClimateVariable, ClimateVariableMaskMetadata> maskCopy =
                new LinkedHashMap<>();
        if (variableMasks != null) {
            // A mask must list the variable it is stored under, so a mask filed under a variable
            // it does not list is rejected. Mapping a variable again is accepted only when the new
            // mask equals the one already stored.
            variableMasks.forEach((variable, mask) -> {
                Objects.requireNonNull(variable, "mask variable");
                Objects.requireNonNull(mask, "mask metadata");
                if (!mask.appliesTo(variable)) {
                    throw new IllegalArgumentException(
                            "Variable-mask mapping is inconsistent for " + variable);
                }
                ClimateVariableMaskMetadata previous =
                        maskCopy.put(variable, mask);
                if (previous != null && !previous.equals(mask)) {
                    throw new IllegalArgumentException(
                            "Duplicate variable-mask mapping for " + variable);
                }
            });
        }
        variableMasks = Collections.unmodifiableMap(maskCopy);
    }

    /**
     * An external grid resource names its own file. Otherwise the name comes from the id's file
     * stem, so id abc-def gives abc_def-grid.csv.
     */
    public String gridFileName() {
        return grid.resource().external()
                ? grid.resource().file()
                : id.fileStem() + "-grid.csv";
    }

    /**
     * Places the grid file in the archive's directory: archive sets/abc.zip yields sets/ followed
     * by the grid file name, and a top-level archive yields the bare name.
     */
    public String gridResource() {
        String directory = resourceDirectory();
        return directory.isEmpty() ? gridFileName() : directory + "/" + gridFileName();
    }

    /**
     * After normalisation the archive path uses only forward slashes, so splitting at the last
     * slash is enough: sets/abc.zip gives abc.zip.
     */
    public String archiveFileName() {
        int separator = archive.lastIndexOf('/');
        return separator < 0 ? archive : archive.substring(separator + 1);
    }

    public String resourceDirectory() {
        int separator = archive.lastIndexOf('/');
        return separator < 0 ? "" : archive.substring(0, separator);
    }

    /**
     * Every archive in the same directory maps to one manifest name, so sets/abc.zip maps to
     * sets/model-manifest.json.
     */
    public String manifestResource() {
        String directory = resourceDirectory();
        return directory.isEmpty() ? "model-manifest.json" : directory + "/model-manifest.json";
    }

    /**
     * The checksum file sits beside the archive with .sha256 appended, as in sets/abc.zip.sha256.
     */
    public String archiveChecksumResource() {
        return archive + ".sha256";
    }

    public boolean supports(ClimateCapability capability) {
        return capabilities.contains(capability);
    }

    /**
     * Both must be listed. The sets are independent, so any listed scenario pairs with any listed
     * timeframe.
     */
    public boolean supports(ClimateScenario scenario, ClimateTimeframe timeframe) {
        return scenarios.contains(scenario) && timeframes.contains(timeframe);
    }

    public boolean supports(GridInterpolationMethod method) {
        return grid.supports(method);
    }

    public List<GridInterpolationMethod> supportedInterpolationMethods() {
        return grid.supportedInterpolationMethods();
    }

    /**
     * Relies on the upper-casing in the constructor. Any other product type, including the GCM
     * default, is not a pairing.
     */
    public boolean regionalPairing() {
        return "GCM_RCM_PAIRING".equals(productType);
    }

    public Optional<ClimateVariableMaskMetadata> maskFor(
            ClimateVariable variable) {
        return Optional.ofNullable(variableMasks.get(variable));
    }

    /**
     * Several variables can share one mask or equal masks, so the values are collapsed by equality
     * while keeping first-seen order.
     */
    public Set<ClimateVariableMaskMetadata> uniqueVariableMasks() {
        return Collections.unmodifiableSet(
                new LinkedHashSet<>(variableMasks.values()));
    }

    /** Classic-monthly descriptor covering every scenario and timeframe, for legacy manifests. */
    public static ClimateModelDescriptor legacy(ClimateModelId id) {
        // Goes through the oldest constructor, which gives a null checksum, empty labels and
        // product type GCM, with ensemble eligibility set to true.
        return new ClimateModelDescriptor(
                id,
                id.displayName(),
                id.value() + ".zip",
                null,
                "",
                "",
                true,
                ClimateScenario.all(),
                ClimateTimeframe.all(),
                EnumSet.of(ClimateCapability.CLASSIC_MONTHLY),
                "legacy",
                "legacy");
    }

    private static String blankToDefault(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    /**
     * Accepts only a relative path that ends in the suffix. A leading or trailing slash and a
     * drive prefix such as C: are refused, and backslashes are converted first so they are checked
     * the same way.
     */
    private static String normalizeResourcePath(
            String value,
            String suffix,
            String label) {
        String normalized = value.trim().replace('\\', '/');
        if (normalized.startsWith("/")
                || normalized.endsWith("/")
                || normalized.matches("^[A-Za-z]:.*")
                || !normalized.endsWith(suffix)) {
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        }
        // The -1 limit keeps empty segments, so a double slash as in a//b.zip yields a blank
        // segment and is rejected, as are . and .. segments.
        for (String segment : normalized.split("/", -1)) {
            if (segment.isBlank()
                    || segment.equals(".")
                    || segment.equals("..")
                    || segment.indexOf('|') >= 0) {
                throw new IllegalArgumentException("Invalid " + label + ": " + value);
            }
        }
        return normalized;
    }

    private static String normalizeChecksum(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String checksum = value.trim().toLowerCase(Locale.ROOT);
        if (!checksum.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid SHA-256 checksum");
        }
        return checksum;
    }

    /**
     * The LinkedHashSet copy keeps the caller's iteration order and separates the result from
     * later changes to the source.
     */
    private static <T> Set<T> immutableSet(Set<T> source) {
        return Collections.unmodifiableSet(source == null
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(source));
    }

    private static <E extends Enum<E>> Set<E> immutableEnumSet(
            Set<E> source, Class<E> type) {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet because it cannot
        // find the element type, so an empty source takes the noneOf branch.
        EnumSet<E> copy = source == null || source.isEmpty()
                ? EnumSet.noneOf(type) : EnumSet.copyOf(source);
        return Collections.unmodifiableSet(copy);
    }
}
