/*
 * Builds an immutable registry of installed climate models by reading a JSON catalog through a
 * ClimateResourceAccess. It validates each model entry and records recoverable problems as
 * diagnostics instead of failing the whole load. load opens the catalog and hands it to
 * fromCatalog. fromCatalog checks the schema major version, then for each entry either reads a
 * separate per-model manifest (schema 1.2 and later) or reads the entry inline, building a
 * ClimateModelDescriptor from the parsed scenarios, timeframes, capabilities, grid and variable
 * masks. Schema thresholds 1.0, 1.2, 1.3 and 1.4 decide which fields each parsing helper requires.
 * The process-wide default registry is built lazily in Holder, checked against the distribution
 * profile, and replaced by an empty placeholder if anything fails.
 */
package fenravo.climate;

import fenravo.ModelType;
import fenravo.distribution.ClimateDataGeneratorProfile;
import fenravo.distribution.DistributionProfile;
import fenravo.distribution.DistributionResources;
import fenravo.distribution.DistributionRuntime;
import fenravo.json.SimpleJson;
import fenravo.logging.FWGLogger;
import fenravo.models.ClimateVariable;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/** Immutable validated view of the installed climate-resource catalog. */
public final class ClimateModelRegistry
{
    /**
     * Name of the catalog resource that load opens through ClimateResourceAccess; the path is
     * relative to whatever root that access resolves.
     */
    public static final String CATALOG_FILE = "climate-model-catalog.json";

    /**
     * Only the major part is fixed: fromCatalog accepts a schemaVersion of exactly "1" or one
     * starting with "1.". So "1.4" passes, while "10" or "2.0" is rejected before any model entry
     * is read.
     */
    public static final String SUPPORTED_SCHEMA_MAJOR = "1";

    private static final Logger LOGGER = FWGLogger.getLogger(ClimateModelRegistry.class);

    /**
     * Keyed by model id and kept in catalog order; models() re-sorts by id for callers, while find
     * and contains read this map directly.
     */
    private final Map<ClimateModelId, ClimateModelDescriptor> descriptors;
    /**
     * False for every registry that did not parse a catalog: a missing file, empty(), or the
     * Holder fallback. requireCompatibleWith rejects such registries outright.
     */
    private final boolean catalogPresent;
    /**
     * Holds the catalog's resourceVersion, or the placeholder "missing", "none" or "invalid"
     * chosen by load, empty() and the Holder fallback respectively.
     */
    private final String resourceVersion;
    private final String schemaVersion;
    /**
     * Counts every entry in the catalog's models array, including ones omitted as invalid or
     * duplicate, so declaredModelCount() minus size() is the number dropped. For example, 5
     * entries with one duplicate and one invalid give 5 and 3.
     */
    private final int declaredModelCount;
    /**
     * Null when the catalog has no climate-data-generator object; callers see it only through the
     * Optional accessor.
     */
    private final ClimateDataGeneratorProfile climateDataGenerator;
    /**
     * Non-fatal problems found while loading, such as omitted entries or missing archive, checksum
     * or grid resources; the Holder logs each one as a warning.
     */
    private final List<String> diagnostics;
    /**
     * Kept so later code can open model archives and grids through the same access that validated
     * the catalog.
     */
    private final ClimateResourceAccess resourceAccess;

    private ClimateModelRegistry(Map<ClimateModelId, ClimateModelDescriptor> descriptors,
                                 boolean catalogPresent,
                                 String resourceVersion,
                                 String schemaVersion,
                                 int declaredModelCount,
                                 ClimateDataGeneratorProfile climateDataGenerator,
                                 List<String> diagnostics,
                                 ClimateResourceAccess resourceAccess)
    {
        // The map is copied before wrapping, so later changes to the caller's map do not show
        // through this registry.
        this.descriptors = Collections.unmodifiableMap(new LinkedHashMap<>(descriptors));
        this.catalogPresent = catalogPresent;
        this.resourceVersion = resourceVersion;
        this.schemaVersion = schemaVersion;
        this.declaredModelCount = declaredModelCount;
        this.climateDataGenerator = climateDataGenerator;
        // List.copyOf makes an unmodifiable copy and rejects null elements.
        this.diagnostics = List.copyOf(diagnostics);
        this.resourceAccess = resourceAccess;
    }

    /**
     * Returns the lazily built process-wide registry. Holder is initialised on the first call, and
     * its loader catches IOException, so callers get a registry even when the catalog is missing
     * or invalid.
     */
    public static ClimateModelRegistry defaultRegistry()
    {
        return Holder.INSTANCE;
    }

    public static ClimateModelRegistry load(ClimateResourceAccess access) throws IOException
    {
        Objects.requireNonNull(access, "access");

        // Try-with-resources tolerates a null resource, so the missing-catalog branch below runs
        // without any close attempt.
        try (InputStream catalogStream = access.open(CATALOG_FILE)) {
            // A missing catalog is not an error here. It yields an empty registry with
            // catalogPresent false and one diagnostic; only requireCompatibleWith turns that into
            // a failure.
            if (catalogStream == null)
                return new ClimateModelRegistry(Map.of(), false, "missing", "missing", 0, null,
                    List.of("The compiled distribution has no " + CATALOG_FILE), access);

            // Catalog-level problems, such as an unsupported schema, throw IOException from here.
            // Problems inside a single model entry become diagnostics instead.
            return fromCatalog(catalogStream, access);
        }
    }

    public static ClimateModelRegistry empty()
    {
        // The access lambda returns null for every path, so this registry can resolve no
        // resources.
        return new ClimateModelRegistry(Map.of(), false, "none", "none", 0, null, List.of(), relativePath -> null);
    }

    public List<ClimateModelDescriptor> models()
    {
        // Sorts a fresh list by id on each call, so the order does not depend on catalog order and
        // callers cannot change the registry through the result.
        return descriptors.values().stream().sorted((left, right) -> left.id().compareTo(right.id())).toList();
    }

    public List<ClimateModelDescriptor> ensembleModels()
    {
        // Keeps the id order from models() and drops entries whose ensembleEligible flag is false.
        return models().stream().filter(ClimateModelDescriptor::ensembleEligible).toList();
    }

    public Optional<ClimateModelDescriptor> find(ClimateModelId id)
    {
        return Optional.ofNullable(descriptors.get(id));
    }

    public ClimateModelDescriptor require(ClimateModelId id)
    {
        // Throws IllegalArgumentException for any id absent from the map, including ids that were
        // omitted as invalid or duplicate during loading.
        return find(id).orElseThrow(
            () -> new IllegalArgumentException("Climate model is not installed or valid: " + id));
    }

    public ClimateModelDescriptor descriptorOrLegacy(ClimateModelId id)
    {
        // Installed descriptors win. Otherwise an id with a legacy model type gets a descriptor
        // from ClimateModelDescriptor.legacy, and any other id falls through to require, which
        // throws.
        return find(id).orElseGet(() ->
            id.legacyModelType().isPresent() ? ClimateModelDescriptor.legacy(id) : require(id));
    }

    public boolean contains(ClimateModelId id)
    {
        return descriptors.containsKey(id);
    }

    public int size()
    {
        return descriptors.size();
    }

    public boolean catalogPresent()
    {
        return catalogPresent;
    }

    public String resourceVersion()
    {
        return resourceVersion;
    }

    public String schemaVersion()
    {
        return schemaVersion;
    }

    public int declaredModelCount()
    {
        return declaredModelCount;
    }

    /** Climate data-generator metadata copied from the installed catalog. */
    public Optional<ClimateDataGeneratorProfile> climateDataGenerator()
    {
        return Optional.ofNullable(climateDataGenerator);
    }

    public List<String> diagnostics()
    {
        return diagnostics;
    }

    public ClimateResourceAccess resourceAccess()
    {
        return resourceAccess;
    }

    public boolean recognizes(ClimateModelId id)
    {
        // True for installed models and for ids with a legacy model type other than Ensemble. An
        // Ensemble id is recognised only if it is installed.
        return contains(id) ||
            id.legacyModelType().filter(type -> type != ModelType.Ensemble).isPresent();
    }

    private static ClimateModelRegistry fromCatalog(InputStream stream, ClimateResourceAccess access) throws IOException
    {
        // The root must be a JSON object. The schema is checked before any other field, so an
        // incompatible catalog is rejected before its layout is interpreted.
        Map<String, Object> root = SimpleJson.object(SimpleJson.parse(stream), "Climate model catalog");
        String schema = valueAsString(root.get("schemaVersion"), "schemaVersion");
        // For example, "1" and "1.3" pass, "10" fails both tests, and "2.0" fails both as well. A
        // failure here aborts the whole load rather than becoming a diagnostic.
        if (!schema.equals(SUPPORTED_SCHEMA_MAJOR) && !schema.startsWith(SUPPORTED_SCHEMA_MAJOR + "."))
            throw new IOException("Unsupported climate resource schema: " + schema);

        String resourceVersion = valueAsString(root.get("resourceVersion"), "resourceVersion");
        // Parsed once at catalog level and passed to each manifest; under schema 1.2 and later the
        // manifest must carry an equal value.
        ClimateDataGeneratorProfile climateDataGenerator =
            parseClimateDataGenerator(root.get("climate-data-generator"));
        List<Object> entries = SimpleJson.array(root.get("models"), "models");
        // Insertion order follows the catalog array and is kept by the registry's map.
        LinkedHashMap<ClimateModelId, ClimateModelDescriptor> result = new LinkedHashMap<>();
        ArrayList<String> diagnostics = new ArrayList<>();

        // Each entry is handled in its own try block, so one bad entry is omitted with a
        // diagnostic while the rest still load.
        for (int index = 0; index < entries.size(); index++) {
            try {
                Map<String, Object> model = SimpleJson.object(entries.get(index), "model catalog entry");
                // From schema 1.2 the entry is only an index pointing at a per-model manifest;
                // earlier schemas carry the full model data inline.
                ClimateModelDescriptor descriptor = schemaAtLeast(schema, 1, 2)
                    ? descriptorFromIndex(model, resourceVersion, schema, climateDataGenerator, access)
                    : descriptor(model, resourceVersion, schema);
                // The first entry with a given id is kept; later ones are reported and skipped
                // before their resources are checked.
                if (result.containsKey(descriptor.id())) {
                    diagnostics.add("Duplicate climate model omitted: " + descriptor.id());
                    continue;
                }
                // Missing archive, checksum or grid files are only reported; the descriptor is
                // still registered, so callers must not assume these files exist.
                if (!access.exists(descriptor.archive()))
                    diagnostics.add("Catalog model archive is missing: " + descriptor.archive());
                // Checksum files are checked only for manifest-based schemas (1.2 and later) and
                // external grids only from 1.3, so each check is gated on the schema that brings
                // that resource.
                if (schemaAtLeast(schema, 1, 2) && !access.exists(descriptor.archiveChecksumResource()))
                    diagnostics.add("Catalog model archive checksum is missing: " +
                        descriptor.archiveChecksumResource());
                if (schemaAtLeast(schema, 1, 3) && !access.exists(descriptor.gridResource()))
                    diagnostics.add("Catalog model external grid is missing: " + descriptor.gridResource());
                result.put(descriptor.id(), descriptor);
            } catch (IOException | IllegalArgumentException ex) {
                // Entry numbers in the message are 1-based, so the first array element is reported
                // as entry 1.
                diagnostics.add("Invalid climate-model catalog entry " + (index + 1) + " omitted: " +
                    ex.getMessage());
            }
        }

        // catalogPresent is true even when every entry was omitted, and entries.size() is recorded
        // as the declared count.
        return new ClimateModelRegistry(result, true, resourceVersion, schema, entries.size(),
            climateDataGenerator, diagnostics, access);
    }

    /**
     * Checks an index entry against its manifest and against the catalog, then builds a
     * descriptor. Every mismatch throws IOException, which fromCatalog turns into an omission
     * diagnostic. The checks cover the directory and manifest paths, the optional manifest digest,
     * schema, resource version, generator and id, and the archive file names, size and digest.
     */
    private static ClimateModelDescriptor descriptorFromIndex(Map<String, Object> indexEntry, String resourceVersion,
                                                              String schema,
                                                              ClimateDataGeneratorProfile catalogGenerator,
                                                              ClimateResourceAccess access) throws IOException
    {
        ClimateModelId id = ClimateModelId.parse(SimpleJson.string(indexEntry, "id", true));
        String directory = DistributionResources.normalizedRelativePath(
            SimpleJson.string(indexEntry, "directory", true));
        // The directory must be a single path segment equal to the id. Id "model-a" requires
        // directory "model-a", and a nested path such as "x/model-a" is rejected.
        if (directory.contains("/") || !directory.equals(id.value()))
            throw new IOException("Model directory must equal model id " + id + ": " + directory);
        String manifestPath = DistributionResources.normalizedRelativePath(
            SimpleJson.string(indexEntry, "manifest", true));
        // With directory "model-a", the only accepted manifest path is
        // "model-a/model-manifest.json".
        String expectedManifest = directory + "/model-manifest.json";
        if (!manifestPath.equals(expectedManifest))
            throw new IOException("Model manifest path must be " + expectedManifest);
        byte[] manifestBytes;
        // The manifest is read fully into memory so the checksum covers exactly the bytes that are
        // then parsed.
        try (InputStream manifestStream = access.open(manifestPath)) {
            if (manifestStream == null)
                throw new IOException("Model manifest is missing: " + manifestPath);
            manifestBytes = manifestStream.readAllBytes();
        }
        // manifestSha256 is optional. When present, it is compared case-insensitively with the
        // lowercase hex digest from sha256, so an uppercase value in the index also matches.
        String expectedManifestHash = SimpleJson.string(indexEntry, "manifestSha256", false);
        if (expectedManifestHash != null &&
            !sha256(manifestBytes).equalsIgnoreCase(expectedManifestHash))
            throw new IOException("Model manifest checksum mismatch: " + manifestPath);
        // Parsed from the bytes already read, so the manifest resource is opened only once.
        Map<String, Object> manifest = SimpleJson.object(SimpleJson.parse(
            new ByteArrayInputStream(manifestBytes)), "Model manifest");
        String manifestSchema = valueAsString(manifest.get("schemaVersion"), "model manifest schemaVersion");
        // An exact string match is required, so a catalog at "1.3" needs a manifest at "1.3", not
        // "1.4".
        if (!manifestSchema.equals(schema))
            throw new IOException("Model manifest schema " + manifestSchema +
                " does not match catalog schema " + schema);
        String manifestResourceVersion = SimpleJson.string(manifest, "resourceVersion", true);
        // Together with the schema and generator checks, this ties every manifest to the same
        // resource package as the catalog.
        if (!manifestResourceVersion.equals(resourceVersion))
            throw new IOException("Model manifest resource version " + manifestResourceVersion +
                " does not match catalog " + resourceVersion);
        ClimateDataGeneratorProfile manifestGenerator =
            parseClimateDataGenerator(manifest.get("climate-data-generator"));
        // Objects.equals lets the check pass when both catalog and manifest omit the generator,
        // but not when only one of them has it.
        if (!Objects.equals(catalogGenerator, manifestGenerator))
            throw new IOException("Model manifest climate-data-generator does not match catalog");
        ClimateModelId manifestId = ClimateModelId.parse(SimpleJson.string(manifest, "modelId", true));
        // Both ids go through ClimateModelId.parse, so they are compared as parsed ids rather than
        // raw strings.
        if (!manifestId.equals(id))
            throw new IOException("Model manifest identifier " + manifestId +
                " does not match catalog identifier " + id);

        Map<String, Object> archiveObject = SimpleJson.object(manifest.get("archive"), "model archive");
        String archiveFile = SimpleJson.string(archiveObject, "file", true);
        // For id "model-a" the archive must be named "model-a.zip" and its checksum file
        // "model-a.zip.sha256".
        String expectedArchive = id.value() + ".zip";
        if (!archiveFile.equals(expectedArchive) || archiveFile.contains("/"))
            throw new IOException("Model archive filename must be " + expectedArchive);
        String checksumFile = SimpleJson.string(archiveObject, "checksumFile", true);
        if (!checksumFile.equals(expectedArchive + ".sha256"))
            throw new IOException("Model archive checksum filename must be " + expectedArchive + ".sha256");
        // A zero or negative size is rejected; descriptors built from inline entries carry 0
        // instead.
        long archiveBytes = SimpleJson.longValue(archiveObject, "bytes");
        if (archiveBytes <= 0)
            throw new IOException("Model archive byte count must be positive");
        String archiveChecksum = SimpleJson.string(archiveObject, "sha256", true);
        // Accepts exactly 64 hex digits in either case, which is the length of a hex-encoded
        // SHA-256 digest.
        if (!archiveChecksum.matches("(?i)[0-9a-f]{64}"))
            throw new IOException("Model archive SHA-256 is invalid");
        // The archive path is formed from the directory, for example "model-a/model-a.zip", so the
        // archive sits beside its manifest.
        String archiveResource = directory + "/" + archiveFile;

        String displayName = SimpleJson.string(manifest, "displayName", false);
        String variant = SimpleJson.string(manifest, "variantLabel", false);
        String grid = SimpleJson.string(manifest, "gridLabel", false);
        boolean ensembleEligible = SimpleJson.bool(manifest, "ensembleEligible", true);
        Set<ClimateScenario> scenarios = parseScenarios(manifest.get("scenarios"));
        // Manifest periods are objects with a timeframe field, unlike the plain strings that
        // parseTimeframes reads for inline entries.
        Set<ClimateTimeframe> timeframes = parseManifestTimeframes(manifest.get("futurePeriods"));
        Set<ClimateCapability> capabilities = parseCapabilities(manifest.get("capabilities"));
        String productType = SimpleJson.string(manifest, "productType", false);
        Map<String, String> components = parseComponents(manifest.get("components"));
        // The grid is parsed before the masks because each mask's record count is checked against
        // the grid dimensions.
        ClimateGridMetadata gridMetadata = parseGrid(manifest.get("grid"), schema);
        Map<ClimateVariable, ClimateVariableMaskMetadata> variableMasks =
            parseVariableMasks(manifest.get("variableMasks"), gridMetadata, schema);

        try {
            return new ClimateModelDescriptor(id, displayName, archiveResource, archiveBytes, archiveChecksum,
                variant, grid, ensembleEligible, scenarios, timeframes, capabilities,
                resourceVersion, schema, productType, components, gridMetadata, variableMasks);
        } catch (IllegalArgumentException ex) {
            // Constructor rejections are wrapped so the omission diagnostic names the model id.
            throw new IOException("Invalid model manifest for " + id + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads the manifest's futurePeriods array, where each element is an object whose timeframe
     * string is parsed. Duplicates collapse, first-seen order is kept, and an empty result is
     * rejected.
     */
    private static Set<ClimateTimeframe> parseManifestTimeframes(Object value) throws IOException
    {
        LinkedHashSet<ClimateTimeframe> result = new LinkedHashSet<>();
        for (Object item : SimpleJson.array(value, "futurePeriods")) {
            Map<String, Object> period = SimpleJson.object(item, "future period");
            String identifier = SimpleJson.string(period, "timeframe", true);
            try {
                result.add(ClimateTimeframe.parse(identifier));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unsupported model-manifest timeframe: " + identifier, ex);
            }
        }
        if (result.isEmpty())
            throw new IOException("Model manifest must provide futurePeriods");
        return result;
    }

    /**
     * Returns the SHA-256 of the bytes as lowercase hex via HexFormat.of().
     * NoSuchAlgorithmException is rethrown as IOException so callers handle a single exception
     * type.
     */
    private static String sha256(byte[] value) throws IOException
    {
        try {
            return HexFormat.of()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SHA-256 is unavailable", ex);
        }
    }

    /**
     * Builds a descriptor from an inline entry for schemas before 1.2. The archive path is used as
     * given, the checksum is optional, and the byte count is recorded as 0 because such entries
     * carry none.
     */
    private static ClimateModelDescriptor descriptor(Map<String, Object> model, String resourceVersion,
                                                     String schema)
        throws IOException
    {
        ClimateModelId id = ClimateModelId.parse(SimpleJson.string(model, "id", true));
        String displayName = SimpleJson.string(model, "displayName", false);
        String archive = SimpleJson.string(model, "archive", true);
        String checksum = SimpleJson.string(model, "sha256", false);
        String variant = SimpleJson.string(model, "variantLabel", false);
        String grid = SimpleJson.string(model, "gridLabel", false);
        boolean ensembleEligible = SimpleJson.bool(model, "ensembleEligible", true);
        Set<ClimateScenario> scenarios = parseScenarios(model.get("scenarios"));
        Set<ClimateTimeframe> timeframes = parseTimeframes(model.get("timeframes"));
        Set<ClimateCapability> capabilities = parseCapabilities(model.get("capabilities"));
        String productType = SimpleJson.string(model, "productType", false);
        Map<String, String> components = parseComponents(model.get("components"));
        ClimateGridMetadata gridMetadata = parseGrid(model.get("grid"), schema);
        Map<ClimateVariable, ClimateVariableMaskMetadata> variableMasks =
            parseVariableMasks(model.get("variableMasks"), gridMetadata, schema);
        try {
            return new ClimateModelDescriptor(id, displayName, archive, 0L, checksum, variant, grid,
                ensembleEligible, scenarios, timeframes, capabilities, resourceVersion, schema,
                productType, components, gridMetadata, variableMasks);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid climate model catalog entry for " + id + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Requires a JSON array of scenario strings. A non-string item or an unparsable name fails the
     * whole entry, duplicates collapse in first-seen order, and an empty list is rejected.
     */
    private static Set<ClimateScenario> parseScenarios(Object value) throws IOException
    {
        LinkedHashSet<ClimateScenario> result = new LinkedHashSet<>();
        for (Object item : SimpleJson.array(value, "scenarios")) {
            if (!(item instanceof String text)) throw new IOException("Scenario must be a string");
            try {
                result.add(ClimateScenario.parse(text));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unsupported catalog scenario: " + text, ex);
            }
        }
        if (result.isEmpty()) throw new IOException("Catalog model must provide scenarios");
        return result;
    }

    /**
     * Inline counterpart of parseManifestTimeframes: items must be plain strings, and at least one
     * is required.
     */
    private static Set<ClimateTimeframe> parseTimeframes(Object value) throws IOException
    {
        LinkedHashSet<ClimateTimeframe> result = new LinkedHashSet<>();
        for (Object item : SimpleJson.array(value, "timeframes")) {
            if (!(item instanceof String text)) throw new IOException("Timeframe must be a string");
            try {
                result.add(ClimateTimeframe.parse(text));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unsupported catalog timeframe: " + text, ex);
            }
        }
        if (result.isEmpty()) throw new IOException("Catalog model must provide timeframes");
        return result;
    }

    /**
     * Absent metadata yields null rather than an error. Present metadata must be an object with
     * both name and version, and constructor rejections become IOException.
     */
    private static ClimateDataGeneratorProfile parseClimateDataGenerator(Object value) throws IOException
    {
        if (value == null)
            return null;
        Map<String, Object> object = SimpleJson.object(value, "climate-data-generator");
        try {
            return new ClimateDataGeneratorProfile(SimpleJson.string(object, "name", true),
                SimpleJson.string(object, "version", true));
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid climate-data-generator metadata: " + ex.getMessage(), ex);
        }
    }

    /**
     * Absent masks give an empty map at any schema, but present masks require schema 1.4 or later.
     * Each mask needs a unique id and file, its record count must equal the grid cell count, and
     * each variable may belong to only one mask. The result maps every covered variable to its
     * mask's metadata.
     */
    private static Map<ClimateVariable, ClimateVariableMaskMetadata>
    parseVariableMasks(Object value, ClimateGridMetadata grid, String schema) throws IOException
    {
        if (value == null)
            return Map.of();
        if (!schemaAtLeast(schema, 1, 4))
            throw new IOException("variableMasks requires climate-resource schema 1.4 or later");

        LinkedHashMap<ClimateVariable, ClimateVariableMaskMetadata> result = new LinkedHashMap<>();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        LinkedHashSet<String> files = new LinkedHashSet<>();
        for (Object item : SimpleJson.array(value, "variableMasks")) {
            Map<String, Object> object = SimpleJson.object(item, "variable mask");
            String id = SimpleJson.string(object, "id", true);
            // LinkedHashSet.add returns false for a repeat, which is how duplicate ids here and
            // duplicate files below are detected.
            if (!ids.add(id))
                throw new IOException("Duplicate variable-mask id: " + id);
            LinkedHashSet<ClimateVariable> variables = new LinkedHashSet<>();
            for (Object variableValue : SimpleJson.array(object.get("variables"),
                "variable-mask variables")) {
                if (!(variableValue instanceof String abbreviation))
                    throw new IOException("Variable-mask variables must be strings");
                try {
                    variables.add(ClimateVariable.parse(abbreviation));
                } catch (IllegalArgumentException ex) {
                    throw new IOException("Unsupported variable in mask " + id + ": " + abbreviation,
                        ex);
                }
            }
            String file = SimpleJson.string(object, "file", true);
            if (!files.add(file))
                throw new IOException("Duplicate variable-mask file: " + file);
            try {
                ClimateVariableMaskMetadata metadata = new ClimateVariableMaskMetadata(id, variables,
                    file, SimpleJson.string(object, "format", true), SimpleJson.longValue(object, "bytes"),
                    SimpleJson.string(object, "sha256", true), nonNegativeInteger(object.get("recordCount"),
                        "mask recordCount"), nonNegativeInteger(object.get("invalidCount"),
                        "mask invalidCount"), SimpleJson.bool(object,
                        "invariantAcrossScenariosAndTimeframes", true));
                // The mask must match the grid cell for cell: a 100 by 50 grid requires
                // recordCount 5000. multiplyExact throws ArithmeticException instead of wrapping
                // if the product exceeds the int range.
                if (metadata.recordCount() != Math.multiplyExact(grid.numX(), grid.numY()))
                    throw new IOException("Variable-mask record count does not match grid dimensions: " + id);
                for (ClimateVariable variable : metadata.variables()) {
                    // Map.put returns any mask already mapped to the variable, so a non-null
                    // result means two masks claim it.
                    ClimateVariableMaskMetadata previous = result.put(variable, metadata);
                    if (previous != null)
                        throw new IOException("Multiple variable masks apply to " + variable.abbreviation());
                }
            } catch (IllegalArgumentException ex) {
                throw new IOException("Invalid variable-mask metadata " + id + ": " + ex.getMessage(),
                    ex);
            }
        }
        // Returned unmodifiable, in first-seen variable order.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Builds grid metadata whose required fields depend on the schema. Only exactly "1.0" may omit
     * the grid or its coordinateReference, and only 1.3 and later add an external grid file with
     * indexing and row order.
     */
    private static ClimateGridMetadata parseGrid(Object value, String schema) throws IOException
    {
        if (value == null) {
            // The comparison is on the exact string "1.0"; any other schema value must supply a
            // grid object.
            if (schema.equals("1.0")) {
                return ClimateGridMetadata.legacyRectilinear();
            }
            throw new IOException("Climate resource schema " + schema + " requires model grid metadata");
        }
        Map<String, Object> grid = SimpleJson.object(value, "grid");
        // Dimensions are read before the reference check, so a schema 1.0 grid without a reference
        // still keeps its declared sizes.
        int numX = nonNegativeInteger(grid.get("numX"), "grid numX");
        int numY = nonNegativeInteger(grid.get("numY"), "grid numY");
        Object referenceValue = grid.get("coordinateReference");
        if (referenceValue == null) {
            if (schema.equals("1.0")) {
                return new ClimateGridMetadata(numX, numY, GridCoordinateReference.legacyRectilinear());
            }
            throw new IOException("Climate resource schema " + schema +
                " requires grid.coordinateReference");
        }
        // Schemas before 1.3 have no external grid resource; they use the internal legacy one.
        ClimateGridResource resource = ClimateGridResource.internalLegacy();
        GridIndexing indexing = GridIndexing.UNSPECIFIED;
        GridRowOrder rowOrder = GridRowOrder.UNSPECIFIED;
        if (schemaAtLeast(schema, 1, 3)) {
            String file = SimpleJson.string(grid, "file", true);
            String format = SimpleJson.string(grid, "format", true);
            String checksum = SimpleJson.string(grid, "sha256", true);
            long bytes = SimpleJson.longValue(grid, "bytes");
            int records = nonNegativeInteger(grid.get("recordCount"), "grid recordCount");
            // The byte count must be positive, while recordCount only has to be a non-negative
            // number at this point.
            if (bytes <= 0)
                throw new IOException("External grid byte count must be positive");
            try {
                resource = new ClimateGridResource(file, format, checksum, bytes, records);
                // Indexing and row order are parsed inside the same try, so an unknown value is
                // reported as an invalid external grid resource.
                indexing = GridIndexing.parse(SimpleJson.string(grid, "indexing", true));
                rowOrder = GridRowOrder.parse(SimpleJson.string(grid, "rowOrder", true));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Invalid external grid resource: " + ex.getMessage(), ex);
            }
        }
        // parseCoordinateReference runs last, so a bad reference is reported only after the
        // external grid fields pass.
        return new ClimateGridMetadata(numX, numY, parseCoordinateReference(referenceValue),
            resource, indexing, rowOrder);
    }

    /**
     * Compares a dotted schema string with major.minor. For "1.3" against (1, 2), the majors are
     * equal and 3 is at least 2, so the result is true. "2" counts as minor 0 and passes on its
     * major alone. A non-numeric part such as "1.x" throws inside and yields false rather than an
     * error.
     */
    private static boolean schemaAtLeast(String schema, int major, int minor)
    {
        try {
            // The limit of 3 keeps a third component, as in "1.4.2", out of the minor number.
            String[] parts = schema.split("\\.", 3);
            int actualMajor = Integer.parseInt(parts[0]);
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return actualMajor > major || (actualMajor == major && actualMinor >= minor);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Builds a GridCoordinateReference from the topology, mapping names, native x and y
     * coordinates, geographic longitude and latitude, and projection parameters. mappingName and
     * geographic dimensionality are required; mappingVariable is optional.
     */
    private static GridCoordinateReference parseCoordinateReference(Object value) throws IOException
    {
        Map<String, Object> reference = SimpleJson.object(value, "coordinateReference");
        GridTopology topology;
        try {
            topology = GridTopology.parse(SimpleJson.string(reference, "topology", true));
        } catch (IllegalArgumentException ex) {
            // The message shows the raw topology value from the map, which is null when the field
            // is absent.
            throw new IOException("Unsupported grid topology: " + reference.get("topology"), ex);
        }
        Map<String, Object> nativeCoordinates = SimpleJson.object(reference.get("nativeCoordinates"),
            "nativeCoordinates");
        Map<String, Object> geographic = SimpleJson.object(reference.get("geographicCoordinates"),
            "geographicCoordinates");
        Map<String, Object> projectionParameters = parseProjectionParameters(
            reference.get("projectionParameters"));
        try {
            return new GridCoordinateReference(topology,
                SimpleJson.string(reference, "mappingName", true),
                SimpleJson.string(reference, "mappingVariable", false),
                parseCoordinate(nativeCoordinates.get("x"), "native x coordinate"),
                parseCoordinate(nativeCoordinates.get("y"), "native y coordinate"),
                SimpleJson.string(geographic, "dimensionality", true),
                parseCoordinate(geographic.get("longitude"), "longitude coordinate"),
                parseCoordinate(geographic.get("latitude"), "latitude coordinate"),
                projectionParameters);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid grid coordinate reference: " + ex.getMessage(), ex);
        }
    }

    /**
     * Normalises projectionParameters to a map: an absent value or an empty array becomes an empty
     * map, an object is returned as parsed, and anything else is rejected.
     */
    private static Map<String, Object> parseProjectionParameters(Object value) throws IOException
    {
        if (value == null)
            return Map.of();
        if (value instanceof Map)
            return SimpleJson.object(value, "projectionParameters");
        // An empty JSON array is accepted as a legacy encoding of an empty object.
        if (value instanceof List<?> list && list.isEmpty())
            return Map.of();
        throw new IOException("projectionParameters must be a JSON object (an empty array is accepted only " +
            "as a legacy empty-object encoding)");
    }

    /**
     * Dimension names are trimmed and must be non-blank strings; the coordinate size must be a
     * non-negative number.
     */
    private static GridCoordinate parseCoordinate(Object value, String label) throws IOException
    {
        Map<String, Object> coordinate = SimpleJson.object(value, label);
        ArrayList<String> dimensions = new ArrayList<>();
        for (Object dimension : SimpleJson.array(coordinate.get("dimensions"), label + " dimensions")) {
            if (!(dimension instanceof String text) || text.isBlank())
                throw new IOException(label + " dimensions must be non-empty strings");
            dimensions.add(text.trim());
        }
        return new GridCoordinate(SimpleJson.string(coordinate, "name", true),
            SimpleJson.string(coordinate, "standardName", false),
            SimpleJson.string(coordinate, "units", false),
            SimpleJson.string(coordinate, "axis", false),
            dimensions,
            nonNegativeInteger(coordinate.get("size"), label + " size"));
    }

    /**
     * Accepts any JSON number and converts it with intValue, so a fractional value such as 3.7
     * becomes 3. Negative values and non-numbers, including an absent value, throw IOException
     * naming the label.
     */
    private static int nonNegativeInteger(Object value, String label) throws IOException
    {
        if (value instanceof Number number) {
            int result = number.intValue();
            if (result < 0)
                throw new IOException(label + " cannot be negative");
            return result;
        }
        throw new IOException(label + " must be numeric");
    }

    /**
     * Copies a string-to-string object with trimmed, non-blank values in source order; keys are
     * kept unchanged, and an absent value gives an empty map.
     */
    private static Map<String, String> parseComponents(Object value) throws IOException
    {
        if (value == null) return Map.of();
        Map<String, Object> object = SimpleJson.object(value, "components");
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            if (!(entry.getValue() instanceof String text) || text.isBlank())
                throw new IOException("Climate-product component values must be non-empty strings");
            result.put(entry.getKey(), text.trim());
        }
        return result;
    }

    /**
     * Unlike scenarios, an empty capability set is allowed. EnumSet removes duplicates and
     * iterates in enum declaration order rather than catalog order. Because stringArrayOrScalar
     * rejects null, the capabilities field itself must be present.
     */
    private static Set<ClimateCapability> parseCapabilities(Object value) throws IOException
    {
        EnumSet<ClimateCapability> result = EnumSet.noneOf(ClimateCapability.class);
        for (Object item : stringArrayOrScalar(value, "capabilities")) {
            if (!(item instanceof String text)) throw new IOException("Capability must be a string");
            try {
                result.add(ClimateCapability.parse(text));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unsupported catalog capability: " + text, ex);
            }
        }
        return result;
    }

    /**
     * Lets a single string stand for a one-element list, so "x" and ["x"] parse alike; a list is
     * copied into a new ArrayList.
     */
    private static List<Object> stringArrayOrScalar(Object value, String label) throws IOException
    {
        if (value instanceof List<?> list) return new ArrayList<>(list);
        if (value instanceof String text) return List.of(text);
        throw new IOException(label + " must be a JSON array or string");
    }

    /**
     * Numbers become text through toString, so a version given as a JSON number can still be
     * compared as a string.
     */
    private static String valueAsString(Object value, String name) throws IOException
    {
        if (value instanceof String text) return text;
        if (value instanceof Number number) return number.toString();
        throw new IOException("Catalog field " + name + " must be a string or number");
    }

    /** Rejects a catalog authored for a different physical resource package. */
    public void requireCompatibleWith(DistributionProfile distribution) throws IOException
    {
        Objects.requireNonNull(distribution, "distribution");
        // A registry without a parsed catalog always fails here, which is how the Holder turns a
        // missing catalog into its invalid fallback.
        if (!catalogPresent)
            throw new IOException("Climate-model catalog is missing");
        // The distribution dataset version must equal the catalog resourceVersion exactly, as
        // strings.
        if (!distribution.dataset().version().equals(resourceVersion))
            throw new IOException("Distribution dataset version " + distribution.dataset().version() +
                " does not match climate-model catalog resourceVersion " + resourceVersion);
        // Catalogs newer than schema 1.0 must carry climate-data-generator metadata
        // that matches the distribution profile.
        if (!schemaVersion.equals("1.0")) {
            ClimateDataGeneratorProfile catalogGenerator = climateDataGenerator()
                .orElseThrow(() -> new IOException("Climate resource schema " + schemaVersion +
                    " requires climate-data-generator metadata"));
            // Compared with the profile's equals; the message shows both name and version pairs so
            // the mismatch can be traced.
            if (!catalogGenerator.equals(distribution.climateDataGenerator()))
                throw new IOException("Distribution climate-data-generator " +
                    distribution.climateDataGenerator().name() + " version " +
                    distribution.climateDataGenerator().version() +
                    " does not match climate-model-catalog.json " + catalogGenerator.name() +
                    " version " + catalogGenerator.version() + ". Keep distribution-manifest.json " +
                    "aligned with the existing catalog, or regenerate the complete climate-resource " +
                    "package using the new generator version.");
        }
    }

    /**
     * Lazy holder: the JVM initialises this nested class once, thread-safely, on the first access
     * to INSTANCE from defaultRegistry, and that runs loadDefault.
     */
    private static final class Holder
    {
        private static final ClimateModelRegistry INSTANCE = loadDefault();

        private static ClimateModelRegistry loadDefault()
        {
            try {
                ClimateModelRegistry registry = ClimateModelRegistry.load(new DefaultClimateResourceAccess());
                // Compatibility is checked before diagnostics are logged, so an incompatible
                // catalog logs only the severe failure and none of its entry warnings.
                registry.requireCompatibleWith(DistributionRuntime.profile());
                for (String diagnostic : registry.diagnostics())
                    LOGGER.warning(diagnostic);
                return registry;
            } catch (IOException ex) {
                LOGGER.severe("Failed to load climate-model catalog: " + ex.getMessage());
                // The fallback has catalogPresent false, version strings "invalid", no models and
                // an access that resolves nothing; the failure message is kept as its only
                // diagnostic.
                return new ClimateModelRegistry(Map.of(), false, "invalid", "invalid", 0, null,
                    List.of("Climate resources could not be loaded: " + ex.getMessage()), relativePath -> null);
            }
        }
    }
}
