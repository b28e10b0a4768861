/*
 * Checks a climate-resource directory for production readiness and writes the outcome as a JSON
 * evidence report. validate loads the model registry and picks models by grid topology. For each
 * model it verifies the archive's size and SHA-256, unpacks it into a temporary cache and reads
 * the grid. It then checks every variable file, the manifest's mask and file metadata, fixed
 * coordinate references, and interpolation weights at sample locations. Failures are gathered as
 * text in one shared error list instead of stopping the run, and once one check throws, that
 * model's remaining checks are skipped. main parses command-line options, reads the two probe CSV
 * files, calls validate, writes AcceptanceReport.toJson to disk and throws if any error was
 * recorded.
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
 * Verifies Phase B resource acceptance requirements.
 *
 * <p>The production command generates a machine-readable evidence report for the selected probes.</p>
 */
public final class ClimateResourcePhaseBValidator {
    /**
     * Shared slack for interpolation weights: each weight may stray this far outside [0, 1], and
     * their sum may stray this far from 1.
     */
    private static final double WEIGHT_TOLERANCE = 1.0e-7;
    /**
     * Per-location time budget used by main when --max-location-ms is absent; the validate methods
     * take the limit as a parameter and never fall back to this value.
     */
    private static final long DEFAULT_MAX_LOCATION_MILLIS = 5_000;

    private ClimateResourcePhaseBValidator() {
        // Static-only resource validator.
    }

    /**
     * A named geographic point at which nearest-point search, cell selection and interpolation
     * weights are exercised for every selected model.
     */
    public record LocationProbe(String id, double longitude, double latitude) {
        /**
         * Latitude must lie in [-90, 90], while longitude is only checked to be finite. The blank
         * check runs on the raw id and trimming happens last, so " A1 " is stored as "A1".
         */
        public LocationProbe {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("Location id is required");
            }
            if (!Double.isFinite(longitude) || !Double.isFinite(latitude)
                    || latitude < -90.0 || latitude > 90.0) {
                throw new IllegalArgumentException("Invalid location coordinates for " + id);
            }
            id = id.trim();
        }
    }

    /**
     * A known grid index and the coordinates expected there for one model; the indices are not
     * range-checked here and are looked up in the grid later.
     */
    public record CoordinateProbe(ClimateModelId modelId, int xIndex, int yIndex, double longitude,
                                  double latitude, double toleranceDegrees) {
        /**
         * A tolerance of zero is allowed and requires an exact match on both axes; negative or
         * non-finite tolerances are rejected.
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
     * Per-location evidence: the first of the four points returned by the nearest search, its
     * distance, the selected cell as text, and the weights keyed by method tag.
     */
    public record LocationResult(String id, int nearestX, int nearestY, double nearestDistanceKm,
                                 String cellIndices, Map<String, double[]> weights,
                                 long elapsedMillis) {
    }

    /**
     * Per-model evidence; variableFiles counts the CSV files checked, coordinateProbes the matched
     * references, and elapsedMillis covers all checks for that model.
     */
    public record ModelResult(String modelId, String topology, int numX, int numY,
                              int gridRecords, int variableFiles, int maskedVariables,
                              int coordinateProbes, List<LocationResult> locations,
                              long elapsedMillis) {
    }

    /**
     * Complete outcome of one run; passed is true only when errors is empty.
     */
    public record AcceptanceReport(Instant generatedAt, Path resourceRoot, boolean passed,
                                   List<ModelResult> models, List<String> diagnostics,
                                   List<String> errors) {
        /**
         * Emits JSON by hand: strings go through json for escaping and doubles through format, so
         * every number is written with twelve significant digits and a '.' decimal point, for
         * example 1.5 as 1.50000000000. Diagnostics and errors come before the models, and each
         * location object carries its weights as an object of arrays.
         */
        public String toJson() {
            // The initial capacity only sizes the buffer; the builder grows for larger reports.
            StringBuilder out = new StringBuilder(32 * 1024);
            // Instant.toString yields an ISO-8601 instant, which needs no escaping.
            out.append("{\n  \"generatedAt\":\"").append(generatedAt).append("\",\n")
                    .append("  \"resourceRoot\":\"").append(json(resourceRoot.toString())).append("\",\n")
                    .append("  \"passed\":").append(passed).append(",\n")
                    .append("  \"diagnostics\":");
            appendStrings(out, diagnostics);
            out.append(",\n  \"errors\":");
            appendStrings(out, errors);
            out.append(",\n  \"models\":[");
            // A comma is emitted before every element except the first, which keeps the array
            // valid for zero, one or many models; the same pattern is used for locations, weight
            // maps and weight arrays below.
            for (int i = 0; i < models.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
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
                    if (j > 0) {
                        out.append(',');
                    }
                    LocationResult location = model.locations().get(j);
                    out.append("{\"id\":\"").append(json(location.id())).append("\",")
                            .append("\"nearestX\":").append(location.nearestX()).append(',')
                            .append("\"nearestY\":").append(location.nearestY()).append(',')
                            .append("\"nearestDistanceKm\":")
                            .append(format(location.nearestDistanceKm())).append(',')
                            .append("\"cellIndices\":\"")
                            .append(json(location.cellIndices())).append("\",")
                            .append("\"elapsedMillis\":")
                            .append(location.elapsedMillis()).append(',')
                            .append("\"weights\":{");
                    int k = 0;
                    for (Map.Entry<String, double[]> entry : location.weights().entrySet()) {
                        if (k++ > 0) {
                            out.append(',');
                        }
                        out.append('"').append(json(entry.getKey())).append("\":[");
                        for (int w = 0; w < entry.getValue().length; w++) {
                            if (w > 0) {
                                out.append(',');
                            }
                            out.append(format(entry.getValue()[w]));
                        }
                        out.append(']');
                    }
                    // Closes the weights object and then the location object.
                    out.append("}}");
                }
                // Closes the locations array and then the model object.
                out.append("]}");
            }
            out.append("\n  ]\n}\n");
            return out.toString();
        }
    }

    /**
     * Convenience overload with both minimum probe counts set to zero, so probe coverage can never
     * add an error.
     */
    public static AcceptanceReport validate(Path resourceRoot,
                                            List<LocationProbe> locations,
                                            List<CoordinateProbe> coordinateProbes,
                                            Set<GridTopology> requiredTopologies,
                                            boolean representativeOnly,
                                            long maxLocationMillis) throws IOException {
        return validate(resourceRoot, locations, coordinateProbes, requiredTopologies,
                representativeOnly, maxLocationMillis, 0, 0);
    }

    /**
     * Problems found in the resources are appended to errors rather than thrown, and the report is
     * built from whichever models completed. Exceptions still escape from registry loading, from
     * creating or removing the temporary directory, and from negative minimum counts.
     */
    public static AcceptanceReport validate(Path resourceRoot,
                                            List<LocationProbe> locations,
                                            List<CoordinateProbe> coordinateProbes,
                                            Set<GridTopology> requiredTopologies,
                                            boolean representativeOnly,
                                            long maxLocationMillis,
                                            int minimumLocationProbes,
                                            int minimumCoordinateProbesPerModel) throws IOException {
        // The normalized absolute root is used both for access and in the report, so the reported
        // path does not depend on the caller's working directory.
        Path root = resourceRoot.toAbsolutePath().normalize();
        FileSystemClimateResourceAccess access = new FileSystemClimateResourceAccess(root);
        ClimateModelRegistry registry = ClimateModelRegistry.load(access);
        ArrayList<String> diagnostics = new ArrayList<>(registry.diagnostics());
        ArrayList<String> errors = new ArrayList<>();
        if (!registry.catalogPresent()) {
            errors.add("Climate model catalog is missing");
        }
        // schemaAtLeast returns false for unparsable versions, so a malformed or absent schema
        // string also lands here.
        if (!schemaAtLeast(registry.schemaVersion(), 1, 3)) {
            errors.add("Phase B production acceptance requires climate-resource schema 1.3 or later; found "
                    + registry.schemaVersion());
        }
        // Registry diagnostics are all kept in the report, but only those containing "missing" or
        // starting with "Invalid" are also promoted to errors and so fail the run.
        for (String diagnostic : diagnostics) {
            if (diagnostic.contains("missing") || diagnostic.startsWith("Invalid")) {
                errors.add(diagnostic);
            }
        }
        // Selection and coverage problems are recorded but do not stop the per-model checks that
        // follow.
        List<ClimateModelDescriptor> selected = selectModels(registry.models(), requiredTopologies,
                representativeOnly, errors);
        validateProbeCoverage(selected, locations, coordinateProbes, minimumLocationProbes,
                minimumCoordinateProbesPerModel, errors);
        ArrayList<ModelResult> results = new ArrayList<>();

        // One temporary cache is shared by all models; the finally block removes it even when a
        // check throws.
        Path cacheRoot = Files.createTempDirectory("fwg-phase-b-acceptance-");
        try {
            ClasspathClimateModelRepository repository = new ClasspathClimateModelRepository(registry);
            for (ClimateModelDescriptor descriptor : selected) {
                long started = System.nanoTime();
                try {
                    // The archive's size and checksum are verified before prepare unpacks it, so a
                    // mismatched archive is never read.
                    validateArchiveResource(access, descriptor);
                    Path prepared = repository.prepare(descriptor, cacheRoot);
                    // The grid must be read first because the variable files and both probe checks
                    // are validated against it.
                    GridData gridData = File.readGridFile(
                            prepared.resolve(descriptor.gridFileName()).toString(), descriptor.grid());
                    int variableFiles = validateVariableMatrix(prepared, descriptor, gridData);
                    int maskedVariables = validateMaskMetadata(access, prepared, descriptor);
                    int coordinateCount = validateCoordinateProbes(descriptor, gridData, coordinateProbes);
                    List<LocationResult> locationResults = validateLocations(descriptor, gridData, locations,
                            maxLocationMillis);
                    results.add(new ModelResult(descriptor.id().value(), descriptor.grid().topology().name(),
                            gridData.getNumXPoints(), gridData.getNumYPoints(), gridData.getGridPoints().length,
                            variableFiles, maskedVariables, coordinateCount, locationResults,
                            elapsedMillis(started)));
                } catch (IOException | RuntimeException | GridException ex) {
                    // Any failure above stops the rest of this model's checks, and no ModelResult
                    // is added for it; the loop continues with the next model. A null exception
                    // message is written as "null" by the string concatenation.
                    errors.add(descriptor.id().value() + ": " + ex.getMessage());
                }
            }
        } finally {
            deleteTree(cacheRoot);
        }
        // passed is derived solely from the error list, so diagnostics that were not promoted
        // never fail the run.
        return new AcceptanceReport(Instant.now(), root, errors.isEmpty(), List.copyOf(results),
                List.copyOf(diagnostics), List.copyOf(errors));
    }

    /**
     * Counts probes against the minimums; a null location list counts as zero and a null
     * coordinate list as empty.
     */
    private static void validateProbeCoverage(List<ClimateModelDescriptor> selected,
                                              List<LocationProbe> locations,
                                              List<CoordinateProbe> coordinateProbes,
                                              int minimumLocations,
                                              int minimumCoordinatesPerModel,
                                              List<String> errors) {
        int locationCount = locations == null ? 0 : locations.size();
        // Negative minimums are a caller error and throw instead of being recorded, which aborts
        // validate before any model is checked.
        if (minimumLocations < 0 || minimumCoordinatesPerModel < 0) {
            throw new IllegalArgumentException("Minimum probe counts cannot be negative");
        }
        if (locationCount < minimumLocations) {
            errors.add("Insufficient geographic location probes: expected at least "
                    + minimumLocations + ", found " + locationCount);
        }
        List<CoordinateProbe> effective = coordinateProbes == null ? List.of() : coordinateProbes;
        // Coordinate probes are counted per selected model only, so probes for unselected models
        // add nothing. For example, a minimum of 3 with two probes for a selected model yields one
        // error for that model.
        for (ClimateModelDescriptor descriptor : selected) {
            long count = effective.stream()
                    .filter(probe -> probe.modelId().equals(descriptor.id()))
                    .count();
            if (count < minimumCoordinatesPerModel) {
                errors.add("Insufficient independent coordinate probes for " + descriptor.id()
                        + ": expected at least " + minimumCoordinatesPerModel + ", found " + count);
            }
        }
    }

    /**
     * Chooses which catalog models to check. With no required topologies, every topology present
     * in the catalog is required, so the missing-topology error can only arise for topologies the
     * caller named explicitly.
     */
    private static List<ClimateModelDescriptor> selectModels(List<ClimateModelDescriptor> models,
                                                             Set<GridTopology> required,
                                                             boolean representativeOnly,
                                                             List<String> errors) {
        // The EnumSet copy is mutable and iterates in enum order, whatever order the caller's set
        // had.
        Set<GridTopology> effective = required == null || required.isEmpty()
                ? EnumSet.noneOf(GridTopology.class)
                : EnumSet.copyOf(required);
        if (effective.isEmpty()) {
            for (ClimateModelDescriptor model : models) {
                effective.add(model.grid().topology());
            }
        }
        // putIfAbsent keeps the first model per topology, in catalog order, as that topology's
        // representative.
        LinkedHashMap<GridTopology, ClimateModelDescriptor> representatives = new LinkedHashMap<>();
        for (ClimateModelDescriptor model : models) {
            if (effective.contains(model.grid().topology())) {
                representatives.putIfAbsent(model.grid().topology(), model);
            }
        }
        for (GridTopology topology : effective) {
            if (!representatives.containsKey(topology)) {
                errors.add("No climate model is available for required topology " + topology);
            }
        }
        // Representative mode checks one model per required topology; otherwise every model of a
        // required topology is checked, in catalog order.
        if (representativeOnly) {
            return List.copyOf(representatives.values());
        }
        return models.stream().filter(model -> effective.contains(model.grid().topology())).toList();
    }

    /**
     * Checks run from cheapest to most expensive: existence, declared size, actual size, then a
     * full SHA-256 of the file, compared case-insensitively against the manifest value.
     */
    private static void validateArchiveResource(FileSystemClimateResourceAccess access,
                                                ClimateModelDescriptor descriptor)
            throws IOException {
        Path archive = access.resolve(descriptor.archive());
        if (!Files.isRegularFile(archive)) {
            throw new IOException("Numerical archive is missing: " + descriptor.archive());
        }
        // A non-positive declared size is treated as absent metadata and fails before the file is
        // read.
        if (descriptor.archiveBytes() <= 0) {
            throw new IOException("Manifest archive byte count is not available");
        }
        if (Files.size(archive) != descriptor.archiveBytes()) {
            throw new IOException("Archive byte count mismatch: expected " + descriptor.archiveBytes()
                    + ", found " + Files.size(archive));
        }
        if (!FileChecksums.sha256(archive).equalsIgnoreCase(descriptor.sha256())) {
            throw new IOException("Archive checksum mismatch: " + descriptor.archive());
        }
    }

    /**
     * Validates one CSV per scenario, timeframe and ClimateVariable value, including the
     * standard-deviation variables, so 2 scenarios, 3 timeframes and 10 variables give 60 files.
     * Names follow stem-scenario-timeframe-abbreviation.csv, and any file failure propagates, so
     * no partial count is returned.
     */
    private static int validateVariableMatrix(Path prepared, ClimateModelDescriptor descriptor,
                                              GridData gridData) throws IOException {
        int files = 0;
        String stem = descriptor.id().fileStem();
        for (ClimateScenario scenario : descriptor.scenarios()) {
            for (ClimateTimeframe timeframe : descriptor.timeframes()) {
                for (ClimateVariable variable : ClimateVariable.values()) {
                    Path path = prepared.resolve(stem + "-" + scenario.trigger() + "-"
                            + timeframe.trigger() + "-" + variable.abbreviation() + ".csv");
                    ClimateVariableFileValidator.validate(path, gridData, descriptor.grid());
                    files++;
                }
            }
        }
        return files;
    }

    /**
     * Cross-checks the model manifest against the grid, the explicit mask metadata and the
     * unpacked files, and returns how many variables declare a structural mask.
     */
    private static int validateMaskMetadata(FileSystemClimateResourceAccess access, Path prepared,
                                            ClimateModelDescriptor descriptor) throws IOException {
        Map<String, Object> manifest;
        // The manifest is read from the resource root, not from the unpacked cache.
        try (InputStream stream = access.open(descriptor.manifestResource())) {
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
            String name = SimpleJson.string(variable, "variable", true);
            // LinkedHashSet.add returns false for a repeat, so a variable listed twice is
            // rejected.
            if (!declaredVariables.add(name)) {
                throw new IOException("Duplicate variable metadata: " + name);
            }
            int baselineMasked = nonNegativeInteger(variable.get("baselineStructurallyMaskedPoints"),
                    name + " baselineStructurallyMaskedPoints");
            // A mask can never cover more points than the grid resource declares.
            if (baselineMasked > descriptor.grid().resource().recordCount()) {
                throw new IOException("Structural mask count exceeds the grid record count for "
                        + descriptor.id() + " " + name);
            }
            if (baselineMasked > 0) {
                maskedVariables++;
                // From schema 1.4, a masked variable must also have explicit mask metadata for
                // both the central variable and its -sd counterpart. The two must be equal, and
                // the mask id and invalid count must match this entry.
                if (schemaAtLeast(descriptor.schemaVersion(), 1, 4)) {
                    String maskId = SimpleJson.string(variable, "variableMaskId", true);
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
                        throw new IOException(
                                "Explicit variable-mask binding differs from generator metadata for "
                                        + descriptor.id() + " " + name);
                    }
                }
            }
            // Each variable must list its future files; the checks below cover one
            // scenario/timeframe binding per entry.
            Object filesValue = variable.get("files");
            if (filesValue == null) {
                throw new IOException("Variable metadata has no future-file matrix: " + name);
            }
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
                // Every future file must mask exactly as many points as the baseline; for example,
                // baseline=12 requires future=12.
                if (fileMasked != baselineMasked) {
                    throw new IOException(
                            "Variable-specific structural mask count differs between baseline and future file for "
                                    + descriptor.id() + " " + name
                                    + ": baseline=" + baselineMasked
                                    + ", future=" + fileMasked);
                }
                String central = SimpleJson.string(file, "central", true);
                String spread = SimpleJson.string(file, "spread", true);
                // Names must be exactly the expected ones: with stem S, scenario A, timeframe B
                // and variable V, they are S-A-B-V.csv and S-A-B-V-sd.csv.
                String prefix = descriptor.id().fileStem() + "-" + scenario + "-" + timeframe + "-" + name;
                if (!central.equals(prefix + ".csv") || !spread.equals(prefix + "-sd.csv")) {
                    throw new IOException("Variable metadata filename binding mismatch for "
                            + descriptor.id() + " " + name + " " + binding);
                }
                for (String filename : List.of(central, spread)) {
                    // After normalizing, the file must sit directly in the prepared directory, so
                    // a name that leads into another directory fails even when that file exists.
                    Path resolved = prepared.resolve(filename).normalize();
                    if (!resolved.getParent().equals(prepared) || !Files.isRegularFile(resolved)) {
                        throw new IOException("Variable metadata references a missing or unsafe archive member: "
                                + filename);
                    }
                }
            }
            // The listed bindings must equal the full scenario × timeframe cross product built
            // from trigger strings. Set equality ignores listing order, and the error reports both
            // the missing and the unexpected bindings.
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
                throw new IOException("Variable-file metadata matrix mismatch for " + descriptor.id()
                        + " " + name + ": missing=" + missing + ", unexpected=" + unexpected);
            }
        }
        // The declared names must be exactly the non-standard-deviation abbreviations; the -sd
        // files are covered through each central variable's spread entry.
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
     * Matches this model's coordinate references against the grid's stored coordinates and returns
     * how many matched; any failure throws and fails the whole model.
     */
    private static int validateCoordinateProbes(ClimateModelDescriptor descriptor, GridData gridData,
                                                List<CoordinateProbe> probes) throws IOException {
        int count = 0;
        // Points are indexed by packed (x, y) key so that each probe is a single lookup; a
        // repeated index keeps the later point.
        Map<Long, GridPoint> byIndex = new LinkedHashMap<>();
        for (GridPoint point : gridData.getGridPoints()) {
            byIndex.put(indexKey(point.getXIndex(), point.getYIndex()), point);
        }
        // Probes for other models are skipped rather than counted.
        for (CoordinateProbe probe : probes == null ? List.<CoordinateProbe>of() : probes) {
            if (!probe.modelId().equals(descriptor.id())) {
                continue;
            }
            GridPoint point = byIndex.get(indexKey(probe.xIndex(), probe.yIndex()));
            if (point == null) {
                throw new IOException("Coordinate reference index not found: [" + probe.xIndex()
                        + "," + probe.yIndex() + "]");
            }
            // The tolerance applies to each axis separately, with longitude compared across the
            // ±180 seam. With tolerance 0.01, a grid point at (10.005, 45.0) matches a reference
            // at (10.0, 45.0).
            double lonDifference = longitudeDifference(point.getLongitude(), probe.longitude());
            double latDifference = Math.abs(point.getLatitude() - probe.latitude());
            if (lonDifference > probe.toleranceDegrees() || latDifference > probe.toleranceDegrees()) {
                throw new IOException(String.format(Locale.ROOT,
                        "Geographic-coordinate accuracy failure at [%d,%d]: grid=(%.9f,%.9f), "
                                + "reference=(%.9f,%.9f), tolerance=%.3g",
                        probe.xIndex(), probe.yIndex(), point.getLongitude(), point.getLatitude(),
                        probe.longitude(), probe.latitude(), probe.toleranceDegrees()));
            }
            count++;
        }
        return count;
    }

    /**
     * Exercises nearest-point search, cell selection and interpolation plans at each location,
     * timing each location and failing the model if one exceeds maxLocationMillis.
     */
    private static List<LocationResult> validateLocations(ClimateModelDescriptor descriptor,
                                                          GridData gridData,
                                                          List<LocationProbe> probes,
                                                          long maxLocationMillis)
            throws GridException, IOException {
        // Without probes no Grid is built and the model reports no locations.
        if (probes == null || probes.isEmpty()) {
            return List.of();
        }
        Grid grid = new Grid(gridData.getGridPoints(), gridData.getNumXPoints(), gridData.getNumYPoints(),
                gridData.getXStep(), gridData.getYStep());
        ArrayList<LocationResult> results = new ArrayList<>();
        for (LocationProbe probe : probes) {
            long started = System.nanoTime();
            // Coordinates are narrowed to float for the nearest search and the distance target,
            // while cell selection and plans below use the double values.
            ArrayList<GridPoint> nearest = grid.selectNearestFourGridPoints(
                    (float) probe.longitude(), (float) probe.latitude());
            GridPoint target = new GridPoint(0, (float) probe.longitude(), (float) probe.latitude());
            // The first of the four returned points is reported as the nearest.
            double nearestDistance = Grid.calculateDistance(target, nearest.get(0));
            LinkedHashMap<String, double[]> weights = new LinkedHashMap<>();
            ArrayList<GridPoint> cell;
            // Rectilinear grids get one bilinear plan under key "BI". Every other topology gets
            // the structured cell and three plans, each stored under its method's cliToken.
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
                    SpatialInterpolationPlan plan = grid.createInterpolationPlan(method,
                            probe.longitude(), probe.latitude(), cell);
                    validateWeights(plan);
                    weights.put(method.cliToken(), plan.weights());
                }
            }
            // The elapsed time covers search, cell selection, plan creation and weight checks, but
            // not building the Grid.
            long elapsed = elapsedMillis(started);
            if (elapsed > maxLocationMillis) {
                throw new IOException("Location/cell selection exceeded performance limit for "
                        + descriptor.id() + " at " + probe.id() + ": " + elapsed + " ms > "
                        + maxLocationMillis + " ms");
            }
            results.add(new LocationResult(probe.id(), nearest.get(0).getXIndex(),
                    nearest.get(0).getYIndex(), nearestDistance, cellIndices(cell),
                    Map.copyOf(weights), elapsed));
        }
        return List.copyOf(results);
    }

    /**
     * Each weight must be finite and within [-1e-7, 1 + 1e-7], and the sum must be within 1e-7 of
     * one. For example, 0.25, 0.25, 0.25 and 0.2500000005 pass with a sum of 1.0000000005.
     */
    private static void validateWeights(SpatialInterpolationPlan plan) throws IOException {
        double sum = 0.0;
        for (double weight : plan.weights()) {
            if (!Double.isFinite(weight) || weight < -WEIGHT_TOLERANCE || weight > 1.0 + WEIGHT_TOLERANCE) {
                throw new IOException("Invalid interpolation weight for " + plan.method() + ": " + weight);
            }
            sum += weight;
        }
        if (Math.abs(sum - 1.0) > WEIGHT_TOLERANCE) {
            throw new IOException("Interpolation weights do not sum to one for "
                    + plan.method() + ": " + sum);
        }
    }

    /**
     * Renders a cell as space-separated index pairs in list order, such as "[3,4] [4,4] [3,5]
     * [4,5]".
     */
    private static String cellIndices(List<GridPoint> points) {
        return points.stream()
                .map(point -> "[" + point.getXIndex() + "," + point.getYIndex() + "]")
                .collect(Collectors.joining(" "));
    }

    /**
     * Accepts any JSON Number through intValue; null, strings and negative values fail with the
     * given label.
     */
    private static int nonNegativeInteger(Object value, String label) throws IOException {
        if (!(value instanceof Number number) || number.intValue() < 0) {
            throw new IOException(label + " must be a non-negative integer");
        }
        return number.intValue();
    }

    /**
     * Puts x in the high 32 bits and y's bit pattern in the low 32, so each (x, y) pair, negative
     * indices included, gets its own key; x=2, y=3 gives 0x0000000200000003.
     */
    private static long indexKey(int x, int y) {
        return (((long) x) << 32) ^ (y & 0xffff_ffffL);
    }

    /**
     * Shortest angular distance on the circle: left 179 and right -179 give 358 % 360 = 358, then
     * min(358, 2) = 2 degrees.
     */
    private static double longitudeDifference(double left, double right) {
        double difference = Math.abs(left - right) % 360.0;
        return Math.min(difference, 360.0 - difference);
    }

    /**
     * Rounds the nanosecond difference to the nearest millisecond, clamped so it is never
     * negative; 1,600,000 ns gives 2 ms.
     */
    private static long elapsedMillis(long started) {
        return Math.max(0, Math.round((System.nanoTime() - started) / 1_000_000.0));
    }

    /**
     * Deletes a directory tree bottom-up; reverse path order visits every child before its parent,
     * which must be empty before it can be removed.
     */
    private static void deleteTree(Path root) throws IOException {
        if (root == null || Files.notExists(root)) {
            return;
        }
        // The lambda cannot throw a checked exception, so this array keeps only the first failure.
        // Deletion of the rest continues, and that failure is rethrown afterwards.
        IOException[] failure = new IOException[1];
        try (Stream<Path> stream = Files.walk(root)) {
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ex) {
                    if (failure[0] == null) {
                        failure[0] = ex;
                    }
                }
            });
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Reads <code>id,longitude,latitude</code> records, optionally preceded by a header. */
    public static List<LocationProbe> readLocations(Path path) throws IOException {
        // A null path means no location file was given and yields no probes.
        if (path == null) {
            return List.of();
        }
        ArrayList<LocationProbe> result = new ArrayList<>();
        // The counter includes blank and comment lines, so error messages name the physical line
        // in the file.
        int line = 0;
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            line++;
            if (raw.isBlank() || raw.stripLeading().startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "A,1,2," has four fields and is
            // rejected.
            String[] values = raw.split(",", -1);
            // A header is recognized by its first field alone and may appear on any row.
            if (values[0].trim().equalsIgnoreCase("id")) {
                continue;
            }
            if (values.length != 3) {
                throw new IOException("Location CSV row " + line + " must be id,longitude,latitude");
            }
            // Number parsing failures propagate as NumberFormatException, and the coordinate range
            // checks run in the LocationProbe constructor.
            result.add(new LocationProbe(values[0].trim(), Double.parseDouble(values[1].trim()),
                    Double.parseDouble(values[2].trim())));
        }
        return List.copyOf(result);
    }

    /**
     * Reads
     * <code>modelId,xIndex,yIndex,longitude,latitude,toleranceDegrees</code> coordinate references.
     */
    public static List<CoordinateProbe> readCoordinateProbes(Path path) throws IOException {
        // Same line handling as readLocations, with six fields and a first-field header of
        // "modelId".
        if (path == null) {
            return List.of();
        }
        ArrayList<CoordinateProbe> result = new ArrayList<>();
        int line = 0;
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            line++;
            if (raw.isBlank() || raw.stripLeading().startsWith("#")) {
                continue;
            }
            String[] values = raw.split(",", -1);
            if (values[0].trim().equalsIgnoreCase("modelId")) {
                continue;
            }
            if (values.length != 6) {
                throw new IOException("Coordinate CSV row " + line
                        + " must be modelId,xIndex,yIndex,longitude,latitude,toleranceDegrees");
            }
            // Index, coordinate and tolerance parsing failures propagate unchanged, and the
            // tolerance and finiteness checks run in the CoordinateProbe constructor.
            result.add(new CoordinateProbe(ClimateModelId.parse(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Double.parseDouble(values[3].trim()), Double.parseDouble(values[4].trim()),
                    Double.parseDouble(values[5].trim())));
        }
        return List.copyOf(result);
    }

    /**
     * Command-line entry point. --resources and --report are required; the other options default
     * to all catalog topologies, every matching model, 5000 ms per location, five location probes
     * and three coordinate probes per model.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = parseArguments(args);
        Path resources = requiredPath(options, "--resources");
        Path reportPath = requiredPath(options, "--report");
        List<LocationProbe> locations = readLocations(optionalPath(options, "--locations"));
        List<CoordinateProbe> coordinates =
                readCoordinateProbes(optionalPath(options, "--coordinate-references"));
        Set<GridTopology> topologies = parseTopologies(options.get("--require-topologies"));
        // A bare --representative-only is stored as "true" by parseArguments, so the flag alone
        // enables it.
        boolean representativeOnly =
                Boolean.parseBoolean(options.getOrDefault("--representative-only", "false"));
        long maxLocationMillis = Long.parseLong(options.getOrDefault("--max-location-ms",
                Long.toString(DEFAULT_MAX_LOCATION_MILLIS)));
        int minimumLocationProbes =
                Integer.parseInt(options.getOrDefault("--minimum-location-probes", "5"));
        int minimumCoordinateProbes = Integer.parseInt(
                options.getOrDefault("--minimum-coordinate-probes-per-model", "3"));
        AcceptanceReport report = validate(resources, locations, coordinates, topologies,
                representativeOnly, maxLocationMillis, minimumLocationProbes, minimumCoordinateProbes);
        // Only the parent directories are created; a report path without a parent is written as
        // is.
        Path parent = reportPath.toAbsolutePath().normalize().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The report is written whether or not the run passed, replacing any earlier file.
        Files.writeString(reportPath, report.toJson(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        System.out.println("Phase B acceptance: " + (report.passed() ? "PASS" : "FAIL")
                + "; models=" + report.models().size()
                + "; errors=" + report.errors().size()
                + "; report=" + reportPath);
        // Throwing after the report and summary are written makes a failing run end with an
        // uncaught exception while the evidence stays on disk.
        if (!report.passed()) {
            throw new IllegalStateException("Phase B production-resource acceptance failed; see "
                    + reportPath);
        }
    }

    /**
     * Turns "--key value" pairs into a map. A key followed by another --key or by nothing is
     * stored as "true", and a repeated key keeps its last value. For example,
     * "--representative-only --report r.json" gives representative-only=true and report=r.json.
     */
    private static Map<String, String> parseArguments(String[] args) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            if (!key.startsWith("--")) {
                throw new IllegalArgumentException("Unexpected argument: " + key);
            }
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                result.put(key, args[++i]);
            } else {
                result.put(key, "true");
            }
        }
        return result;
    }

    /**
     * A key given without a value arrives as "true" and is rejected like a missing key.
     */
    private static Path requiredPath(Map<String, String> options, String key) {
        String value = options.get(key);
        if (value == null || value.equals("true")) {
            throw new IllegalArgumentException(key + " is required");
        }
        return Path.of(value);
    }

    /**
     * Returns null for a missing or valueless option, which the CSV readers treat as no probes.
     */
    private static Path optionalPath(Map<String, String> options, String key) {
        String value = options.get(key);
        return value == null || value.equals("true") ? null : Path.of(value);
    }

    /**
     * Blank or absent text gives an empty set, which selectModels reads as every topology in the
     * catalog.
     */
    private static Set<GridTopology> parseTopologies(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        LinkedHashSet<GridTopology> result = new LinkedHashSet<>();
        for (String token : text.split(",")) {
            result.add(GridTopology.parse(token.trim()));
        }
        return Set.copyOf(result);
    }

    private static void appendStrings(StringBuilder out, List<String> values) {
        out.append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append('"').append(json(values.get(i))).append('"');
        }
        out.append(']');
    }

    /**
     * Escapes backslashes first, so the backslashes added for quotes and line breaks are not
     * doubled; a"b becomes a\"b. Null becomes an empty string.
     */
    private static String json(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Locale.ROOT keeps the decimal separator as '.' regardless of the default locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.12g", value);
    }

    /**
     * Compares only major and minor, reading a missing minor as 0 and ignoring any third part:
     * "1.3.2" and "2" both meet (1, 3), while "1.2" does not. A null or non-numeric version throws
     * inside the try and yields false.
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
