/*
 * Checks a climate resource directory and builds a pass/fail report. It loads the model registry
 * and selects models by grid topology. For each model it verifies the archive's size and SHA-256,
 * unpacks it into a temporary cache and reads the grid. It then checks every scenario, timeframe
 * and variable CSV, cross-checks the manifest's mask and file metadata, compares coordinate
 * references with grid records, and times nearest-point and cell selection and interpolation
 * weights at sample locations. Problems are collected as strings rather than thrown, so one
 * failing model does not stop the others, and the report passes only when no error was recorded.
 */
package fenravo.io;

import fenravo.File;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;
import fenravo.climate.ClimateVariableMaskMetadata;
import fenravo.climate.FileSystemClimateResourceAccess;
import fenravo.climate.GridTopology;
import fenravo.exceptions.GridException;
import fenravo.json.SimpleJson;
import fenravo.models.ClimateVariable;
import fenravo.models.Grid;
import fenravo.models.GridData;
import fenravo.models.GridInterpolationMethod;
import fenravo.models.GridPoint;
import fenravo.models.SpatialInterpolationPlan;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Verifies the production physical contract of climate-resource.
 *
 * <p>The validator checks each archive's size and checksum before extraction, validates the complete variable and future-file matrix, and compares geographic references against the coordinates of each grid record.</p>
 */
public final class ClimateResourceAcceptanceValidator {
    /**
     * Serves two purposes: it bounds each interpolation weight and it bounds how far their sum may
     * drift from one. For example, a weight of -5e-8 is accepted and -2e-7 is rejected.
     */
    private static final double WEIGHT_TOLERANCE = 1.0E-7;
    /**
     * Per-location time budget that main uses when --max-location-ms is not given.
     */
    private static final long DEFAULT_MAX_LOCATION_MILLIS = 5_000L;

    /**
     * Not instantiable; every entry point is static.
     */
    private ClimateResourceAcceptanceValidator() {
    }

    /**
     * A named sample point whose nearest grid record, enclosing cell and interpolation weights are
     * computed and timed for each selected model.
     */
    public record LocationProbe(String id, double longitude, double latitude) {
        /**
         * Longitude only has to be finite and is not limited to a range. Latitude must also lie
         * within [-90, 90].
         */
        public LocationProbe {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Location id is required");
            }
            if (!Double.isFinite(longitude) || !Double.isFinite(latitude)
                    || latitude < -90.0 || latitude > 90.0) {
                throw new IllegalArgumentException("Invalid location coordinates for " + id);
            }
            // Reassigning the parameter in a compact constructor stores the trimmed id, so " A1 "
            // is kept as "A1".
            id = id.trim();
        }
    }

    /**
     * Expected geographic position of one grid record, addressed by its x/y index within one
     * model. The tolerance applies to longitude and latitude separately, as a box rather than a
     * distance.
     */
    public record CoordinateProbe(ClimateModelId modelId, int xIndex, int yIndex,
                                  double longitude, double latitude,
                                  double toleranceDegrees) {
        /**
         * Indices are not range-checked here. An index missing from the grid is reported later, by
         * validateCoordinateProbes, as an error for that model. A tolerance of zero requires an
         * exact match.
         */
        public CoordinateProbe {
            if (modelId == null) {
                throw new IllegalArgumentException("Coordinate probe model is required");
            }
            if (!Double.isFinite(longitude) || !Double.isFinite(latitude)
                    || !Double.isFinite(toleranceDegrees) || toleranceDegrees < 0.0) {
                throw new IllegalArgumentException("Invalid coordinate reference probe");
            }
        }
    }

    /**
     * Outcome for one probe in one model. cellIndices is a space-separated list of "[x,y]" pairs,
     * and weights maps a method label to that plan's weight array.
     */
    public record LocationResult(String id, int nearestX, int nearestY,
                                 double nearestDistanceKm, String cellIndices,
                                 Map<String, double[]> weights, long elapsedMillis) {
    }

    /**
     * Summary for a model that passed every check. A model whose checks throw produces no
     * ModelResult, only an entry in the report's errors.
     */
    public record ModelResult(String modelId, String topology, int numX, int numY,
                              int gridRecords, int variableFiles,
                              int maskedVariables, int coordinateProbes,
                              List<LocationResult> locations,
                              long elapsedMillis) {
    }

    /**
     * Immutable outcome of one run. When built by validate, passed is true exactly when errors is
     * empty.
     */
    public record AcceptanceReport(Instant generatedAt, Path resourceRoot,
                                   boolean passed, List<ModelResult> models,
                                   List<String> diagnostics, List<String> errors) {
        /**
         * Builds the JSON by hand. Strings pass through json(), which escapes backslash, quote,
         * newline and carriage return, and doubles pass through format() with 12 significant
         * digits. Each location object is written on the same line as its model.
         */
        public String toJson() {
            StringBuilder out = new StringBuilder(32_768);
            out.append("{\n  \"generatedAt\":\"").append(generatedAt).append("\",\n")
                    .append("  \"resourceRoot\":\"").append(json(resourceRoot.toString()))
                    .append("\",\n")
                    .append("  \"passed\":").append(passed).append(",\n")
                    .append("  \"diagnostics\":");
            appendStrings(out, diagnostics);
            out.append(",\n  \"errors\":");
            appendStrings(out, errors);
            out.append(",\n  \"models\":[");
            for (int i = 0; i < models.size(); i++) {
                if (i > 0) out.append(',');
                ModelResult model = models.get(i);
                out.append("\n    {\"modelId\":\"").append(json(model.modelId())).append("\",")
                        .append("\"topology\":\"").append(json(model.topology())).append("\",")
                        .append("\"numX\":").append(model.numX()).append(',')
                        .append("\"numY\":").append(model.numY()).append(',')
                        .append("\"gridRecords\":").append(model.gridRecords()).append(',')
                        .append("\"variableFiles\":").append(model.variableFiles()).append(',')
                        .append("\"maskedVariables\":").append(model.maskedVariables()).append(',')
                        .append("\"coordinateProbes\":").append(model.coordinateProbes()).append(',')
                        .append("\"elapsedMillis\":").append(model.elapsedMillis()).append(',')
                        .append("\"locations\":[");
                for (int j = 0; j < model.locations().size(); j++) {
                    if (j > 0) out.append(',');
                    LocationResult location = model.locations().get(j);
                    out.append("{\"id\":\"").append(json(location.id())).append("\",")
                            .append("\"nearestX\":").append(location.nearestX()).append(',')
                            .append("\"nearestY\":").append(location.nearestY()).append(',')
                            .append("\"nearestDistanceKm\":")
                            .append(format(location.nearestDistanceKm())).append(',')
                            .append("\"cellIndices\":\"").append(json(location.cellIndices()))
                            .append("\",\"elapsedMillis\":").append(location.elapsedMillis())
                            .append(',')
                            .append("\"weights\":{");
                    int k = 0;
                    // The weights map comes from Map.copyOf, whose iteration order is unspecified,
                    // so method keys may appear in a different order from run to run.
                    for (Map.Entry<String, double[]> entry : location.weights().entrySet()) {
                        if (k++ > 0) out.append(',');
                        out.append('"').append(json(entry.getKey())).append("\":[");
                        for (int w = 0; w < entry.getValue().length; w++) {
                            if (w > 0) out.append(',');
                            out.append(format(entry.getValue()[w]));
                        }
                        out.append(']');
                    }
                    // Closes the weights object and then the location object.
                    out.append("}}");
                }
                out.append("]}");
            }
            out.append("\n  ]\n}\n");
            return out.toString();
        }
    }

    /**
     * Convenience overload with both minimum probe counts set to zero, so probe-coverage checks
     * never add errors.
     */
    public static AcceptanceReport validate(Path resourceRoot,
                                            List<LocationProbe> locations,
                                            List<CoordinateProbe> coordinateProbes,
                                            Set<GridTopology> requiredTopologies,
                                            boolean representativeOnly,
                                            long maxLocationMillis) throws IOException {
        return validate(resourceRoot, locations, coordinateProbes,
                requiredTopologies, representativeOnly, maxLocationMillis, 0, 0);
    }

    /**
     * The order is: load the registry, check the catalog and schema, promote serious diagnostics,
     * select models, check probe coverage, then validate each model under a temporary cache. Only
     * IllegalArgumentException from a negative minimum, exceptions that escape the per-model
     * catch, and cache setup or cleanup failures propagate. Everything else becomes an error
     * string.
     */
    public static AcceptanceReport validate(Path resourceRoot,
                                            List<LocationProbe> locations,
                                            List<CoordinateProbe> coordinateProbes,
                                            Set<GridTopology> requiredTopologies,
                                            boolean representativeOnly,
                                            long maxLocationMillis,
                                            int minimumLocationProbes,
                                            int minimumCoordinateProbesPerModel)
            throws IOException {
        // The normalised absolute root is used for resource access and is also the path recorded
        // in the report.
        Path root = resourceRoot.toAbsolutePath().normalize();
        FileSystemClimateResourceAccess access = new FileSystemClimateResourceAccess(root);
        ClimateModelRegistry registry = ClimateModelRegistry.load(access);
        ArrayList<String> diagnostics = new ArrayList<>(registry.diagnostics());
        ArrayList<String> errors = new ArrayList<>();
        if (!registry.catalogPresent()) {
            errors.add("Climate model catalog is missing");
        }
        // Accepts any schema at version 1.3 or later. A version that is missing or cannot be
        // parsed counts as too old.
        if (!schemaAtLeast(registry.schemaVersion(), 1, 3)) {
            errors.add("climate-resource production acceptance requires climate-resource schema 1.4; found "
                    + registry.schemaVersion());
        }
        // Diagnostics that contain "missing" or start with "Invalid" (case-sensitive) also fail
        // the run. All diagnostics are still kept in the report as they are.
        for (String diagnostic : diagnostics) {
            if (diagnostic.contains("missing") || diagnostic.startsWith("Invalid")) {
                errors.add(diagnostic);
            }
        }
        // Selection can add an error for a required topology that has no model, yet still returns
        // whatever models do match.
        List<ClimateModelDescriptor> selected = selectModels(registry.models(),
                requiredTopologies, representativeOnly, errors);
        // Coverage shortfalls are only recorded as errors, so every selected model is still
        // validated.
        validateProbeCoverage(selected, locations, coordinateProbes,
                minimumLocationProbes, minimumCoordinateProbesPerModel, errors);
        ArrayList<ModelResult> results = new ArrayList<>();
        // A fresh directory for each run. Every model's archive is unpacked beneath it, and the
        // finally block removes it even when a model fails.
        Path cacheRoot = Files.createTempDirectory("fwg-climate-resource-acceptance-");
        try {
            ClasspathClimateModelRepository repository =
                    new ClasspathClimateModelRepository(registry);
            for (ClimateModelDescriptor descriptor : selected) {
                // The elapsed time covers hashing, extraction, grid parsing and every check for
                // this model.
                long started = System.nanoTime();
                try {
                    // Size and checksum are verified before repository.prepare, so an archive that
                    // does not match its manifest is never extracted.
                    validateArchiveResource(access, descriptor);
                    Path prepared = repository.prepare(descriptor, cacheRoot);
                    // The parsed grid records are reused by the variable-file checks, the
                    // coordinate probes and the location probes below.
                    GridData gridData = File.readGridFile(
                            prepared.resolve(descriptor.gridFileName()).toString(),
                            descriptor.grid());
                    int variableFiles = validateVariableMatrix(
                            prepared, descriptor, gridData);
                    int maskedVariables = validateMaskMetadata(access, prepared, descriptor);
                    int coordinateCount = validateCoordinateProbes(
                            descriptor, gridData, coordinateProbes);
                    List<LocationResult> locationResults = validateLocations(
                            descriptor, gridData, locations, maxLocationMillis);
                    results.add(new ModelResult(descriptor.id().value(),
                            descriptor.grid().topology().name(), gridData.getNumXPoints(),
                            gridData.getNumYPoints(), gridData.getGridPoints().length,
                            variableFiles, maskedVariables, coordinateCount,
                            locationResults, elapsedMillis(started)));
                } catch (IOException | RuntimeException | GridException ex) {
                    errors.add(descriptor.id().value() + ": " + ex.getMessage());
                }
            }
        } finally {
            deleteTree(cacheRoot);
        }
        // The pass/fail state comes only from the error list, and all lists are copied into
        // immutable ones.
        return new AcceptanceReport(Instant.now(), root, errors.isEmpty(),
                List.copyOf(results), List.copyOf(diagnostics), List.copyOf(errors));
    }

    /**
     * Null probe lists count as empty. Coordinate probes are counted separately for each selected
     * model by matching model id, so probes for unselected models do not count. For example, with
     * a minimum of 3 and two probes for a model, one error ending "found 2" is added.
     */
    private static void validateProbeCoverage(List<ClimateModelDescriptor> selected,
                                              List<LocationProbe> locations,
                                              List<CoordinateProbe> coordinateProbes,
                                              int minimumLocations,
                                              int minimumCoordinatesPerModel,
                                              List<String> errors) {
        int locationCount = locations == null ? 0 : locations.size();
        // Negative minimums are treated as a caller mistake and thrown, not recorded. Because this
        // runs before the temporary cache is created, nothing needs cleaning up.
        if (minimumLocations < 0 || minimumCoordinatesPerModel < 0) {
            throw new IllegalArgumentException("Minimum probe counts cannot be negative");
        }
        if (locationCount < minimumLocations) {
            errors.add("Insufficient geographic location probes: expected at least "
                    + minimumLocations + ", found " + locationCount);
        }
        List<CoordinateProbe> effectiveProbes = coordinateProbes == null ? List.of() : coordinateProbes;
        for (ClimateModelDescriptor descriptor : selected) {
            long count = effectiveProbes.stream()
                    .filter(probe -> probe.modelId().equals(descriptor.id()))
                    .count();
            if (count < minimumCoordinatesPerModel) {
                errors.add("Insufficient independent coordinate probes for "
                        + descriptor.id() + ": expected at least "
                        + minimumCoordinatesPerModel + ", found " + count);
            }
        }
    }

    /**
     * A null or empty required set means every topology present in the catalog. Representatives
     * are the first model of each topology in catalog order.
     */
    private static List<ClimateModelDescriptor> selectModels(
            List<ClimateModelDescriptor> models,
            Set<GridTopology> required,
            boolean representativeOnly,
            List<String> errors) {
        // The empty case is handled separately because EnumSet.copyOf on an empty collection that
        // is not an EnumSet throws IllegalArgumentException.
        Set<GridTopology> effective = required == null || required.isEmpty()
                ? EnumSet.noneOf(GridTopology.class) : EnumSet.copyOf(required);
        if (effective.isEmpty()) {
            for (ClimateModelDescriptor model : models) {
                effective.add(model.grid().topology());
            }
        }
        LinkedHashMap<GridTopology, ClimateModelDescriptor> representatives =
                new LinkedHashMap<>();
        for (ClimateModelDescriptor model : models) {
            if (effective.contains(model.grid().topology())) {
                // putIfAbsent keeps the first catalog entry for each topology as its
                // representative.
                representatives.putIfAbsent(model.grid().topology(), model);
            }
        }
        // This can only fail when topologies were given explicitly, because topologies taken from
        // the catalog always have a model.
        for (GridTopology topology : effective) {
            if (!representatives.containsKey(topology)) {
                errors.add("No climate model is available for required topology " + topology);
            }
        }
        // Returns one model per topology, in order of first appearance.
        if (representativeOnly) {
            return List.copyOf(representatives.values());
        }
        // Otherwise returns every model whose topology is in the set, in catalog order.
        return models.stream()
                .filter(model -> effective.contains(model.grid().topology()))
                .toList();
    }

    /**
     * The checks run cheapest first: existence, then a declared size, then the actual size, then a
     * full SHA-256 compared case-insensitively. A mismatch in size therefore avoids hashing the
     * file.
     */
    private static void validateArchiveResource(FileSystemClimateResourceAccess access,
                                                ClimateModelDescriptor descriptor)
            throws IOException {
        Path archive = access.resolve(descriptor.archive());
        if (!Files.isRegularFile(archive)) {
            throw new IOException("Numerical archive is missing: " + descriptor.archive());
        }
        // A size of zero or less means the manifest gave no usable size, and this counts as a
        // failure rather than a skipped check.
        if (descriptor.archiveBytes() <= 0L) {
            throw new IOException("Manifest archive byte count is not available");
        }
        if (Files.size(archive) != descriptor.archiveBytes()) {
            throw new IOException("Archive byte count mismatch: expected "
                    + descriptor.archiveBytes() + ", found " + Files.size(archive));
        }
        if (!FileChecksums.sha256(archive).equalsIgnoreCase(descriptor.sha256())) {
            throw new IOException("Archive checksum mismatch: " + descriptor.archive());
        }
    }

    /**
     * Expects one CSV for every scenario × timeframe × ClimateVariable value, standard-deviation
     * variants included. For example, 2 scenarios and 3 timeframes with V variables require 6V
     * files. Each file is named stem-scenario-timeframe-abbreviation.csv. The first file that is
     * missing or invalid throws, and the count is returned only when all pass.
     */
    private static int validateVariableMatrix(Path prepared,
                                              ClimateModelDescriptor descriptor,
                                              GridData gridData) throws IOException {
        int files = 0;
        String stem = descriptor.id().fileStem();
        for (ClimateScenario scenario : descriptor.scenarios()) {
            for (ClimateTimeframe timeframe : descriptor.timeframes()) {
                for (ClimateVariable variable : ClimateVariable.values()) {
                    Path path = prepared.resolve(stem + "-" + scenario.trigger()
                            + "-" + timeframe.trigger()
                            + "-" + variable.abbreviation() + ".csv");
                    ClimateVariableFileValidator.validate(path, gridData, descriptor.grid());
                    files++;
                }
            }
        }
        return files;
    }

    /**
     * Reads the model manifest through the resource access rather than the extracted cache. For
     * each declared variable it checks the structural mask counts, the explicit mask binding and
     * the future-file entries, then requires the declared set to equal the non-spread variables.
     * It returns how many variables have a positive baseline mask.
     */
    private static int validateMaskMetadata(FileSystemClimateResourceAccess access,
                                            Path prepared,
                                            ClimateModelDescriptor descriptor)
            throws IOException {
        Map<String, Object> manifest;
        try (InputStream stream = access.open(descriptor.manifestResource())) {
            // A null stream is treated as a missing manifest rather than allowed to fail in the
            // parser.
            if (stream == null) {
                throw new IOException("Model manifest is missing");
            }
            manifest = SimpleJson.object(SimpleJson.parse(stream), "Model manifest");
        }
        Object variablesValue = manifest.get("variables");
        if (variablesValue == null) {
            throw new IOException("Schema 1.3 production manifest does not declare variables metadata");
        }
        int maskedVariables = 0;
        LinkedHashSet<String> declaredVariables = new LinkedHashSet<>();
        for (Object item : SimpleJson.array(variablesValue, "variables")) {
            Map<String, Object> variable = SimpleJson.object(item, "variable metadata");
            // The variable name is required, and a repeated name is rejected instead of
            // overwriting the earlier entry.
            String name = SimpleJson.string(variable, "variable", true);
            if (!declaredVariables.add(name)) {
                throw new IOException("Duplicate variable metadata: " + name);
            }
            int baselineMasked = nonNegativeInteger(
                    variable.get("baselineStructurallyMaskedPoints"),
                    name + " baselineStructurallyMaskedPoints");
            // A variable cannot mask more points than the grid resource declares as records.
            if (baselineMasked > descriptor.grid().resource().recordCount()) {
                throw new IOException("Structural mask count exceeds the grid record count for "
                        + descriptor.id() + " " + name);
            }
            if (baselineMasked > 0) {
                maskedVariables++;
                // The schema is taken from the descriptor, so the explicit-mask checks apply only
                // to models whose own schema is 1.4 or later.
                if (schemaAtLeast(descriptor.schemaVersion(), 1, 4)) {
                    String maskId = SimpleJson.string(variable, "variableMaskId", true);
                    // The spread variable is the name plus "-sd". Both variables must resolve to
                    // the same mask, whose id equals variableMaskId and whose invalid count equals
                    // the baseline count. For example, a baseline of 12 against an invalidCount of
                    // 10 fails.
                    ClimateVariable centralVariable = ClimateVariable.parse(name);
                    ClimateVariable spreadVariable = ClimateVariable.parse(name + "-sd");
                    ClimateVariableMaskMetadata centralMask = descriptor.maskFor(centralVariable)
                            .orElseThrow(() -> new IOException(
                                    "Schema 1.4 variable metadata has no explicit mask for "
                                            + descriptor.id() + " " + name));
                    ClimateVariableMaskMetadata spreadMask = descriptor.maskFor(spreadVariable)
                            .orElseThrow(() -> new IOException(
                                    "Schema 1.4 spread variable has no explicit mask for "
                                            + descriptor.id() + " " + name));
                    if (!centralMask.equals(spreadMask)
                            || !centralMask.id().equals(maskId)
                            || centralMask.invalidCount() != baselineMasked) {
                        throw new IOException("Explicit variable-mask binding differs from generator metadata for "
                                + descriptor.id() + " " + name);
                    }
                }
            }
            // The future-file list is required for every variable, including unmasked ones.
            Object filesValue = variable.get("files");
            if (filesValue == null) {
                throw new IOException("Variable metadata has no future-file matrix: " + name);
            }
            // Each file entry is keyed as "scenario/timeframe" so that duplicates and gaps can be
            // detected.
            LinkedHashSet<String> bindings = new LinkedHashSet<>();
            for (Object fileItem : SimpleJson.array(filesValue, name + " files")) {
                Map<String, Object> file = SimpleJson.object(fileItem, name + " file metadata");
                String scenario = SimpleJson.string(file, "scenario", true);
                String timeframe = SimpleJson.string(file, "timeframe", true);
                String binding = scenario + "/" + timeframe;
                if (!bindings.add(binding)) {
                    throw new IOException("Duplicate variable-file metadata for " + name + " " + binding);
                }
                int fileMasked = nonNegativeInteger(file.get("structurallyMaskedPoints"),
                        name + " structurallyMaskedPoints");
                // Every future file must report the same structural mask count as the baseline.
                if (fileMasked != baselineMasked) {
                    throw new IOException("Variable-specific structural mask count differs between baseline and future file for "
                            + descriptor.id() + " " + name + ": baseline=" + baselineMasked
                            + ", future=" + fileMasked);
                }
                String central = SimpleJson.string(file, "central", true);
                String spread = SimpleJson.string(file, "spread", true);
                // Filenames must match exactly. With stem m, scenario s, timeframe t and variable
                // v, the central file must be "m-s-t-v.csv" and the spread file "m-s-t-v-sd.csv".
                String prefix = descriptor.id().fileStem() + "-" + scenario + "-"
                        + timeframe + "-" + name;
                if (!central.equals(prefix + ".csv") || !spread.equals(prefix + "-sd.csv")) {
                    throw new IOException("Variable metadata filename binding mismatch for "
                            + descriptor.id() + " " + name + " " + binding);
                }
                for (String filename : List.of(central, spread)) {
                    // After normalisation the file must sit directly in the prepared directory and
                    // be a regular file. A name that leads into a subdirectory or outside the
                    // directory fails.
                    Path resolved = prepared.resolve(filename).normalize();
                    if (!resolved.getParent().equals(prepared) || !Files.isRegularFile(resolved)) {
                        throw new IOException("Variable metadata references a missing or unsafe archive member: "
                                + filename);
                    }
                }
            }
            // The expected keys come from the descriptor's scenarios and timeframes. Set equality
            // ignores order, and the error lists both the missing and the unexpected keys.
            LinkedHashSet<String> expectedBindings = new LinkedHashSet<>();
            for (ClimateScenario scenario : descriptor.scenarios()) {
                for (ClimateTimeframe timeframe : descriptor.timeframes()) {
                    expectedBindings.add(scenario.trigger() + "/" + timeframe.trigger());
                }
            }
            if (!bindings.equals(expectedBindings)) {
                LinkedHashSet<String> missing = new LinkedHashSet<>(expectedBindings);
                missing.removeAll(bindings);
                LinkedHashSet<String> unexpected = new LinkedHashSet<>(bindings);
                unexpected.removeAll(expectedBindings);
                throw new IOException("Variable-file metadata matrix mismatch for "
                        + descriptor.id() + " " + name + ": missing=" + missing
                        + ", unexpected=" + unexpected);
            }
        }
        // Standard-deviation variables are excluded here because each declared variable's spread
        // file is already checked through its "-sd" name.
        Set<String> expectedVariables = Arrays.stream(ClimateVariable.values())
                .filter(variable -> !variable.standardDeviation())
                .map(ClimateVariable::abbreviation)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!declaredVariables.equals(expectedVariables)) {
            LinkedHashSet<String> missing = new LinkedHashSet<>(expectedVariables);
            missing.removeAll(declaredVariables);
            LinkedHashSet<String> unexpected = new LinkedHashSet<>(declaredVariables);
            unexpected.removeAll(expectedVariables);
            throw new IOException("Variable metadata set mismatch for " + descriptor.id()
                    + ": missing=" + missing + ", unexpected=" + unexpected);
        }
        return maskedVariables;
    }

    /**
     * Indexes grid records by (x, y), where a later record with the same indices replaces an
     * earlier one. Only probes for this model are checked, and the first one outside tolerance
     * throws. The return value is the number of probes that passed.
     */
    private static int validateCoordinateProbes(ClimateModelDescriptor descriptor,
                                                GridData gridData,
                                                List<CoordinateProbe> probes)
            throws IOException {
        int count = 0;
        Map<Long, GridPoint> byIndex = new LinkedHashMap<>();
        for (GridPoint point : gridData.getGridPoints()) {
            byIndex.put(indexKey(point.getXIndex(), point.getYIndex()), point);
        }
        for (CoordinateProbe probe : probes == null ? List.<CoordinateProbe>of() : probes) {
            if (!probe.modelId().equals(descriptor.id())) continue;
            GridPoint point = byIndex.get(indexKey(probe.xIndex(), probe.yIndex()));
            if (point == null) {
                throw new IOException("Coordinate reference index not found: ["
                        + probe.xIndex() + "," + probe.yIndex() + "]");
            }
            // Longitude is compared with wrap-around, so 179 and -179 differ by 2 degrees.
            // Latitude uses a plain absolute difference.
            double lonDifference = longitudeDifference(point.getLongitude(), probe.longitude());
            double latDifference = Math.abs(point.getLatitude() - probe.latitude());
            if (lonDifference > probe.toleranceDegrees()
                    || latDifference > probe.toleranceDegrees()) {
                // Locale.ROOT keeps '.' as the decimal separator in the message, whatever the
                // default locale.
                throw new IOException(String.format(Locale.ROOT,
                        "Geographic-coordinate accuracy failure at [%d,%d]: grid=(%.9f,%.9f), reference=(%.9f,%.9f), tolerance=%.3g",
                        probe.xIndex(), probe.yIndex(), point.getLongitude(),
                        point.getLatitude(), probe.longitude(), probe.latitude(),
                        probe.toleranceDegrees()));
            }
            count++;
        }
        return count;
    }

    /**
     * Builds a Grid from the parsed records. For each probe it finds the four nearest points,
     * picks a cell suited to the topology, builds and checks the interpolation plans, and times
     * all of it together. The first invalid weight set or time overrun throws and ends this model.
     */
    private static List<LocationResult> validateLocations(ClimateModelDescriptor descriptor,
                                                          GridData gridData,
                                                          List<LocationProbe> probes,
                                                          long maxLocationMillis)
            throws GridException, IOException {
        if (probes == null || probes.isEmpty()) return List.of();
        Grid grid = new Grid(gridData.getGridPoints(), gridData.getNumXPoints(),
                gridData.getNumYPoints(), gridData.getXStep(), gridData.getYStep());
        ArrayList<LocationResult> results = new ArrayList<>();
        for (LocationProbe probe : probes) {
            long started = System.nanoTime();
            // Coordinates are narrowed to float for the nearest-point search and the target point,
            // while cell selection and interpolation plans receive the original doubles.
            ArrayList<GridPoint> nearest = grid.selectNearestFourGridPoints(
                    (float) probe.longitude(), (float) probe.latitude());
            GridPoint target = new GridPoint(0, (float) probe.longitude(), (float) probe.latitude());
            // The first of the four returned points is reported as the nearest. An empty result
            // would throw here and be recorded as a model error by validate.
            double nearestDistance = Grid.calculateDistance(target, nearest.get(0));
            LinkedHashMap<String, double[]> weights = new LinkedHashMap<>();
            ArrayList<GridPoint> cell;
            // Rectilinear grids get a single bilinear plan stored under "BI". Other topologies get
            // a structured cell and three plans, each keyed by the method's cliToken.
            if (descriptor.grid().topology() == GridTopology.RECTILINEAR_GEOGRAPHIC) {
                cell = grid.selectEnclosingGridCell(probe.longitude(), probe.latitude());
                SpatialInterpolationPlan plan = grid.createInterpolationPlan(
                        GridInterpolationMethod.RECTILINEAR_BILINEAR,
                        probe.longitude(), probe.latitude(), cell);
                validateWeights(plan);
                weights.put("BI", plan.weights());
            } else {
                cell = grid.selectStructuredGridCell(probe.longitude(), probe.latitude());
                for (GridInterpolationMethod method : List.of(
                        GridInterpolationMethod.STRUCTURED_CELL_INTERPOLATION,
                        GridInterpolationMethod.STRUCTURED_GRID_BILINEAR,
                        GridInterpolationMethod.STRUCTURED_TRIANGULAR_BARYCENTRIC)) {
                    SpatialInterpolationPlan plan = grid.createInterpolationPlan(
                            method, probe.longitude(), probe.latitude(), cell);
                    validateWeights(plan);
                    weights.put(method.cliToken(), plan.weights());
                }
            }
            // The limit is exclusive of equality. With 5000 ms, 5000 passes and 5001 fails.
            long elapsed = elapsedMillis(started);
            if (elapsed > maxLocationMillis) {
                throw new IOException("Location/cell selection exceeded performance limit for "
                        + descriptor.id() + " at " + probe.id() + ": "
                        + elapsed + " ms > " + maxLocationMillis + " ms");
            }
            results.add(new LocationResult(probe.id(), nearest.get(0).getXIndex(),
                    nearest.get(0).getYIndex(), nearestDistance, cellIndices(cell),
                    Map.copyOf(weights), elapsed));
        }
        return List.copyOf(results);
    }

    /**
     * Each weight must be finite and within [-tol, 1+tol], and the sum must be within tol of one.
     * For example, [0.25, 0.25, 0.25, 0.25] passes, [0.5, 0.5, 0.5] sums to 1.5 and fails, and
     * [1.00000005, -0.00000005] passes both checks.
     */
    private static void validateWeights(SpatialInterpolationPlan plan) throws IOException {
        double sum = 0.0;
        for (double weight : plan.weights()) {
            if (!Double.isFinite(weight) || weight < -WEIGHT_TOLERANCE
                    || weight > 1.0 + WEIGHT_TOLERANCE) {
                throw new IOException("Invalid interpolation weight for " + plan.method()
                        + ": " + weight);
            }
            sum += weight;
        }
        if (Math.abs(sum - 1.0) > WEIGHT_TOLERANCE) {
            throw new IOException("Interpolation weights do not sum to one for "
                    + plan.method() + ": " + sum);
        }
    }

    /**
     * Produces text such as "[3,4] [4,4] [3,5] [4,5]", in the cell's own point order.
     */
    private static String cellIndices(List<GridPoint> points) {
        return points.stream()
                .map(point -> "[" + point.getXIndex() + "," + point.getYIndex() + "]")
                .collect(Collectors.joining(" "));
    }

    /**
     * Accepts any Number and truncates it through intValue, so 2.7 becomes 2. A missing value, a
     * string or a negative value fails.
     */
    private static int nonNegativeInteger(Object value, String label) throws IOException {
        if (value instanceof Number number && number.intValue() >= 0) {
            return number.intValue();
        }
        throw new IOException(label + " must be a non-negative integer");
    }

    /**
     * Packs x into the high 32 bits and y into the low 32. The mask stops a negative y from
     * sign-extending over x: x=1, y=2 gives 0x1_0000_0002, and y=-1 fills only the low word.
     */
    private static long indexKey(int x, int y) {
        return (((long) x) << 32) ^ (y & 0xffff_ffffL);
    }

    /**
     * Returns the shorter way around the circle, in [0, 180]. For 179 and -179: |358| % 360 = 358,
     * and min(358, 2) = 2.
     */
    private static double longitudeDifference(double left, double right) {
        double difference = Math.abs(left - right) % 360.0;
        return Math.min(difference, 360.0 - difference);
    }

    /**
     * Rounds to the nearest millisecond and clamps at zero.
     */
    private static long elapsedMillis(long started) {
        return Math.max(0L, Math.round((System.nanoTime() - started) / 1_000_000.0));
    }

    /**
     * Deletes in reverse path order so that children go before their parents. It keeps going after
     * a failure and rethrows only the first one once the walk ends.
     */
    private static void deleteTree(Path root) throws IOException {
        if (root == null || Files.notExists(root)) return;
        // A one-element array lets the lambda record a failure, because captured locals must be
        // effectively final.
        IOException[] failure = new IOException[1];
        try (Stream<Path> stream = Files.walk(root)) {
            stream.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ex) {
                            if (failure[0] == null) failure[0] = ex;
                        }
                    });
        }
        if (failure[0] != null) throw failure[0];
    }

    /**
     * A null path yields no probes. Blank lines and lines starting with '#' are skipped, and so is
     * any row whose first field is "id" in any case. Row numbers count every physical line. Split
     * with -1 keeps trailing empty fields, so "a,1," has three fields and fails when the empty
     * latitude is parsed.
     */
    public static List<LocationProbe> readLocations(Path path) throws IOException {
        if (path == null) return List.of();
        ArrayList<LocationProbe> result = new ArrayList<>();
        int line = 0;
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            line++;
            if (raw.isBlank() || raw.stripLeading().startsWith("#")) continue;
            String[] values = raw.split(",", -1);
            // The header test comes before the column count, so a header row of any width is
            // skipped.
            if (values[0].trim().equalsIgnoreCase("id")) continue;
            if (values.length != 3) {
                throw new IOException("Location CSV row " + line + " must be id,longitude,latitude");
            }
            result.add(new LocationProbe(values[0].trim(),
                    Double.parseDouble(values[1].trim()),
                    Double.parseDouble(values[2].trim())));
        }
        return List.copyOf(result);
    }

    /** Reads independent geographic-coordinate verification points. */
    public static List<CoordinateProbe> readCoordinateProbes(Path path) throws IOException {
        // Follows the same skipping rules as readLocations but needs six columns. The indices are
        // parsed as int and the model id through ClimateModelId.parse, so a bad value throws
        // instead of skipping the row.
        if (path == null) return List.of();
        ArrayList<CoordinateProbe> result = new ArrayList<>();
        int line = 0;
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            line++;
            if (raw.isBlank() || raw.stripLeading().startsWith("#")) continue;
            String[] values = raw.split(",", -1);
            if (values[0].trim().equalsIgnoreCase("modelId")) continue;
            if (values.length != 6) {
                throw new IOException("Coordinate CSV row " + line
                        + " must be modelId,xIndex,yIndex,longitude,latitude,toleranceDegrees");
            }
            result.add(new CoordinateProbe(ClimateModelId.parse(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Double.parseDouble(values[3].trim()),
                    Double.parseDouble(values[4].trim()),
                    Double.parseDouble(values[5].trim())));
        }
        return List.copyOf(result);
    }

    /**
     * Defaults are: representative-only false, a 5000 ms location limit, 5 location probes, and 3
     * coordinate probes per model. The report file is always written first, and a failed run then
     * ends main with an exception.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = parseArguments(args);
        Path resources = requiredPath(options, "--resources");
        Path reportPath = requiredPath(options, "--report");
        List<LocationProbe> locations = readLocations(optionalPath(options, "--locations"));
        List<CoordinateProbe> coordinates = readCoordinateProbes(
                optionalPath(options, "--coordinate-references"));
        Set<GridTopology> topologies = parseTopologies(
                options.get("--require-topologies"));
        // Any value other than "true" (in any case) means false. A bare flag is given "true" by
        // parseArguments.
        boolean representativeOnly = Boolean.parseBoolean(
                options.getOrDefault("--representative-only", "false"));
        long maxLocationMillis = Long.parseLong(options.getOrDefault(
                "--max-location-ms", Long.toString(DEFAULT_MAX_LOCATION_MILLIS)));
        int minimumLocationProbes = Integer.parseInt(options.getOrDefault(
                "--minimum-location-probes", "5"));
        int minimumCoordinateProbes = Integer.parseInt(options.getOrDefault(
                "--minimum-coordinate-probes-per-model", "3"));
        AcceptanceReport report = validate(resources, locations, coordinates,
                topologies, representativeOnly, maxLocationMillis,
                minimumLocationProbes, minimumCoordinateProbes);
        // Missing parent directories are created, and an existing report is overwritten.
        Path parent = reportPath.toAbsolutePath().normalize().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.writeString(reportPath, report.toJson(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        System.out.println("Climate-resource acceptance: "
                + (report.passed() ? "PASS" : "FAIL")
                + "; models=" + report.models().size()
                + "; errors=" + report.errors().size()
                + "; report=" + reportPath);
        if (!report.passed()) {
            throw new IllegalStateException(
                    "climate-resource production acceptance failed; see " + reportPath);
        }
    }

    /**
     * Each "--key" takes the next argument as its value unless that argument also starts with "--"
     * or there is none, in which case the value is "true". For example, "--representative-only
     * --report out.json" sets representative-only to true. A repeated key keeps its last value.
     */
    private static Map<String, String> parseArguments(String[] args) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            if (!key.startsWith("--")) throw new IllegalArgumentException("Unexpected argument: " + key);
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                result.put(key, args[++i]);
            } else {
                result.put(key, "true");
            }
        }
        return result;
    }

    private static Path requiredPath(Map<String, String> options, String key) {
        String value = options.get(key);
        // A bare flag stores "true", which is treated as having no path.
        if (value == null || value.equals("true")) {
            throw new IllegalArgumentException(key + " is required");
        }
        return Path.of(value);
    }

    private static Path optionalPath(Map<String, String> options, String key) {
        String value = options.get(key);
        return value == null || value.equals("true") ? null : Path.of(value);
    }

    /**
     * Takes comma-separated names that are trimmed and parsed by GridTopology.parse. An empty
     * result makes selectModels fall back to every topology in the catalog.
     */
    private static Set<GridTopology> parseTopologies(String text) {
        if (text == null || text.isBlank()) return Set.of();
        LinkedHashSet<GridTopology> result = new LinkedHashSet<>();
        for (String token : text.split(",")) {
            result.add(GridTopology.parse(token.trim()));
        }
        return Set.copyOf(result);
    }

    private static void appendStrings(StringBuilder out, List<String> values) {
        out.append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append(',');
            out.append('"').append(json(values.get(i))).append('"');
        }
        out.append(']');
    }

    /**
     * A null value becomes an empty string. Only backslash, quote, newline and carriage return are
     * escaped.
     */
    private static String json(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Uses 12 significant digits without dropping trailing zeros, so 0.25 is written as
     * 0.250000000000.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.12g", value);
    }

    /**
     * Splits into at most three parts and treats a missing minor as 0. "1.4" against (1, 3) is
     * true, "2" is true and "1.2.9" is false. A null or non-numeric part throws inside the try and
     * yields false.
     */
    private static boolean schemaAtLeast(String schema, int major, int minor) {
        try {
            String[] parts = schema.split("\\.", 3);
            int actualMajor = Integer.parseInt(parts[0]);
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return actualMajor > major || actualMajor == major && actualMinor >= minor;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
