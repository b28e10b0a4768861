/*
 * Checks an unpacked climate-model directory against its model-manifest.json and the catalog
 * descriptor, throwing IOException at the first disagreement. validate is the only entry point: it
 * reads the manifest, compares its identity fields, then runs the private checks in a fixed order.
 * schemaAtLeast decides which rules apply: 1.2 adds the archive, package-identity and
 * internal-checksum files, 1.3 moves the grid outside the inventory, and 1.4 allows variable
 * masks. Every filename taken from JSON passes through safeResolve before use. The set of
 * inventoried names built in validate is shared by the later checks, which each compare against
 * it.
 */
package fenravo.io;

import fenravo.climate.ClimateGridResource;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateVariableMaskMetadata;
import fenravo.climate.GridCoordinateReference;
import fenravo.climate.GridIndexing;
import fenravo.climate.GridRowOrder;
import fenravo.json.SimpleJson;
import fenravo.models.ClimateVariable;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Enforces the archive manifest contract and its inventory/checksum. */
public final class ClimateModelManifestValidator {
    /**
     * Name of the manifest, looked up directly in the model directory. validateArchiveMembers also
     * leaves it out of the member set, so for schema 1.2 and later a manifest that lists itself
     * fails that comparison.
     */
    public static final String FILE_NAME = "model-manifest.json";

    private ClimateModelManifestValidator() {
    }

    public static void validate(Path directory, ClimateModelDescriptor descriptor) throws IOException {
        Path manifestPath = directory.resolve(FILE_NAME);
        if (!Files.isRegularFile(manifestPath)) {
            // A missing manifest is accepted only for the exact schema string "legacy", and then
            // nothing else is checked; every other schema, unparsable ones included, requires the
            // manifest.
            if (descriptor.schemaVersion().equals("legacy")) {
                return;
            }
            throw new IOException("Climate-model archive is missing " + FILE_NAME);
        }
        Map<String, Object> manifest;
        try (InputStream stream = Files.newInputStream(manifestPath)) {
            manifest = SimpleJson.object(SimpleJson.parse(stream), "Model manifest");
        }
        String actualModelId = SimpleJson.string(manifest, "modelId", true);
        // The manifest id is parsed into a ClimateModelId before comparison, so it is the parsed
        // form, not the raw text, that must equal the catalog id.
        if (!descriptor.id().equals(ClimateModelId.parse(actualModelId))) {
            throw new IOException("Model manifest identifier " + actualModelId
                    + " does not match catalog identifier " + descriptor.id());
        }
        // schemaVersion may be stored as a JSON string or a number. valueAsString turns a number
        // into its toString text, and that text must then equal the catalog schema exactly.
        String actualSchema = valueAsString(manifest.get("schemaVersion"), "schemaVersion");
        if (!actualSchema.equals(descriptor.schemaVersion())) {
            throw new IOException("Model manifest schema " + actualSchema
                    + " does not match catalog schema " + descriptor.schemaVersion());
        }
        String actualResourceVersion = SimpleJson.string(manifest, "resourceVersion", true);
        if (!actualResourceVersion.equals(descriptor.resourceVersion())) {
            throw new IOException("Model manifest resource version " + actualResourceVersion
                    + " does not match catalog version " + descriptor.resourceVersion());
        }
        // "1.2" and later, including "2" or "1.10", enable the archive contract. "legacy", "1.0"
        // and "1.1" do not, since schemaAtLeast returns false for strings it cannot parse.
        boolean archiveManifestV1 = schemaAtLeast(descriptor.schemaVersion(), 1, 2);
        if (archiveManifestV1) {
            validateArchiveContract(manifest, descriptor);
        }
        Map<String, Object> grid = SimpleJson.object(manifest.get("grid"), "grid");
        validateGridMetadata(grid, descriptor);
        String gridFile = SimpleJson.string(grid, "file", true);
        if (!gridFile.equals(descriptor.gridFileName())) {
            throw new IOException("Unexpected grid filename in model manifest: " + gridFile);
        }
        // The name already matched the descriptor, but it still goes through safeResolve, so a
        // catalog name with ".." or a leading slash cannot point outside the directory.
        Path declaredGrid = safeResolve(directory, gridFile);
        // A zero-length file fails here just as a missing one does.
        if (!Files.isRegularFile(declaredGrid) || Files.size(declaredGrid) == 0L) {
            throw new IOException("Declared model grid is missing or empty: " + gridFile);
        }
        // From 1.3 the grid is a separate file. Its size and hash come from the grid section and
        // must match the descriptor's grid resource, and it must not also appear in files (checked
        // further down).
        boolean distributedGridV13 = schemaAtLeast(descriptor.schemaVersion(), 1, 3);
        if (distributedGridV13) {
            validateExternalGridContract(grid, declaredGrid, descriptor);
        }
        // Each entry needs name, bytes and sha256. Names must be unique, resolve inside the
        // directory and exist as regular files. Size is compared before hashing, so a file of the
        // wrong length fails without being read.
        List<Object> files = SimpleJson.array(manifest.get("files"), "files");
        Set<String> declaredFiles = new HashSet<>();
        for (Object value : files) {
            Map<String, Object> file = SimpleJson.object(value, "file entry");
            String name = SimpleJson.string(file, "name", true);
            // Set.add returns false on a repeat, so the error reports the second occurrence of a
            // name.
            if (!declaredFiles.add(name)) {
                throw new IOException("Duplicate manifest file: " + name);
            }
            Path path = safeResolve(directory, name);
            if (!Files.isRegularFile(path)) {
                throw new IOException("Manifest file is missing: " + name);
            }
            long expectedSize = SimpleJson.longValue(file, "bytes");
            if (Files.size(path) != expectedSize) {
                throw new IOException("Manifest size mismatch for " + name);
            }
            String expectedChecksum = SimpleJson.string(file, "sha256", true);
            // Hex case is ignored in this comparison, so an uppercase hash in the manifest is
            // accepted.
            if (!FileChecksums.sha256(path).equalsIgnoreCase(expectedChecksum)) {
                throw new IOException("Manifest checksum mismatch for " + name);
            }
        }
        // Masks are checked only after the loop because each mask must be found in the completed
        // declaredFiles set.
        validateVariableMasks(directory, descriptor, declaredFiles);
        // Before 1.3 the grid must be one of the inventoried files; from 1.3 it must not be. For
        // any given schema only one of these two checks can fire.
        if (!distributedGridV13 && !declaredFiles.contains(gridFile)) {
            throw new IOException("Model manifest does not inventory its grid file");
        }
        if (distributedGridV13 && declaredFiles.contains(gridFile)) {
            throw new IOException("Schema 1.3 grid must not be duplicated inside the model ZIP");
        }
        // All three checks use declaredFiles. Directory members must equal it, and the checksum
        // file must cover all of it except itself. So on success, package-identity.json and
        // checksums.sha256 must themselves be listed in files.
        if (archiveManifestV1) {
            validateArchiveMembers(directory, declaredFiles, descriptor);
            validatePackageIdentity(directory, descriptor);
            validateInternalChecksums(directory, declaredFiles);
        }
        // Every scenario × timeframe × variable combination is required: with 2 scenarios, 3
        // timeframes and 10 variables, that is 60 CSV names that must all be declared. Extra
        // declared files are not rejected here.
        Set<String> expectedClimateFiles = expectedClimateFiles(descriptor);
        Set<String> missing = new TreeSet<>(expectedClimateFiles);
        missing.removeAll(declaredFiles);
        if (!missing.isEmpty()) {
            // missing is a TreeSet, so the reported name is the alphabetically first absent file,
            // and the message is the same on every run.
            String examples = missing.iterator().next();
            throw new IOException("Model manifest is incomplete; missing " + missing.size()
                    + " required climate file(s), beginning with " + examples);
        }
    }

    private static void validateVariableMasks(Path directory, ClimateModelDescriptor descriptor,
                                              Set<String> declaredFiles) throws IOException {
        // An empty mask list skips this check for any schema; a non-empty list needs schema 1.4 or
        // later.
        if (descriptor.variableMasks().isEmpty()) {
            return;
        }
        if (!schemaAtLeast(descriptor.schemaVersion(), 1, 4)) {
            throw new IOException("Explicit variable masks require climate-resource schema 1.4");
        }
        for (ClimateVariableMaskMetadata mask : descriptor.uniqueVariableMasks()) {
            if (!declaredFiles.contains(mask.file())) {
                throw new IOException("Model manifest does not inventory variable mask " + mask.file());
            }
            Path maskFile = safeResolve(directory, mask.file());
            // Loading the mask against the descriptor's grid is the check itself. The loaded
            // result is discarded, and any exception from the load propagates out of validate.
            ClimateVariableMaskFile.load(maskFile, mask, descriptor.grid());
        }
    }

    private static void validateArchiveContract(Map<String, Object> manifest,
                                                ClimateModelDescriptor descriptor) throws IOException {
        Map<String, Object> archive = SimpleJson.object(manifest.get("archive"), "archive");
        String file = SimpleJson.string(archive, "file", true);
        String checksumFile = SimpleJson.string(archive, "checksumFile", true);
        String checksum = SimpleJson.string(archive, "sha256", true);
        long bytes = SimpleJson.longValue(archive, "bytes");
        if (!file.equals(descriptor.archiveFileName())) {
            throw new IOException("Model manifest archive filename " + file
                    + " does not match catalog " + descriptor.archiveFileName());
        }
        // The sidecar name is derived, not catalogued: for an archive named "m.zip" it must be
        // "m.zip.sha256".
        if (!checksumFile.equals(file + ".sha256")) {
            throw new IOException("Unexpected model archive checksum filename: " + checksumFile);
        }
        if (!checksum.equalsIgnoreCase(descriptor.sha256())) {
            throw new IOException("Model manifest archive checksum does not match catalog");
        }
        if (bytes <= 0L) {
            throw new IOException("Model manifest archive byte count must be positive");
        }
        // A descriptor archive size of zero or less counts as unknown, so only the positivity
        // check applies. Otherwise the manifest count must match it exactly.
        if (descriptor.archiveBytes() > 0L && bytes != descriptor.archiveBytes()) {
            throw new IOException("Model manifest archive byte count does not match registry descriptor");
        }
        String identityFile = SimpleJson.string(archive, "packageIdentityFile", true);
        String internalChecksums = SimpleJson.string(archive, "internalChecksumsFile", true);
        // Both names are fixed. validatePackageIdentity and validateInternalChecksums open these
        // literal names, not the values read from the manifest.
        if (!identityFile.equals("package-identity.json")) {
            throw new IOException("Unexpected package identity filename: " + identityFile);
        }
        if (!internalChecksums.equals("checksums.sha256")) {
            throw new IOException("Unexpected internal checksum filename: " + internalChecksums);
        }
    }

    private static void validateExternalGridContract(Map<String, Object> grid, Path gridFile,
                                                     ClimateModelDescriptor descriptor) throws IOException {
        String format = SimpleJson.string(grid, "format", true);
        String checksum = SimpleJson.string(grid, "sha256", true);
        long bytes = SimpleJson.longValue(grid, "bytes");
        int recordCount = integer(grid.get("recordCount"), "grid recordCount");
        // The manifest's grid fields are first tied to the descriptor's grid resource, then the
        // file on disk is tied to those manifest values. Together, this makes the disk file match
        // the catalog's size and hash.
        ClimateGridResource expected = descriptor.grid().resource();
        if (!format.equals(expected.format())
                || !checksum.equalsIgnoreCase(expected.sha256())
                || bytes != expected.bytes()
                || recordCount != expected.recordCount()) {
            throw new IOException("External grid metadata does not match registry descriptor");
        }
        // The cheap length check comes first, so a truncated grid is rejected before it is hashed.
        if (Files.size(gridFile) != bytes) {
            throw new IOException("External grid byte count differs from model manifest");
        }
        if (!FileChecksums.sha256(gridFile).equalsIgnoreCase(checksum)) {
            throw new IOException("External grid checksum differs from model manifest");
        }
    }

    private static void validateArchiveMembers(Path directory, Set<String> declaredFiles,
                                               ClimateModelDescriptor descriptor) throws IOException {
        Set<String> archiveMembers = new HashSet<>();
        // Only direct children that are regular files count; subdirectory contents are not listed.
        // The manifest is always excluded. From 1.3 the external grid is excluded too, in line
        // with the rule that it is not inventoried.
        try (var stream = Files.list(directory)) {
            for (Path path : stream.filter(Files::isRegularFile).toList()) {
                String name = path.getFileName().toString();
                if (!name.equals(FILE_NAME)
                        && !(schemaAtLeast(descriptor.schemaVersion(), 1, 3)
                            && name.equals(descriptor.gridFileName()))) {
                    archiveMembers.add(name);
                }
            }
        }
        // Equality must hold in both directions. On failure both differences go into TreeSets, so
        // the message lists missing and extra names in alphabetical order.
        if (!archiveMembers.equals(declaredFiles)) {
            Set<String> missing = new TreeSet<>(declaredFiles);
            missing.removeAll(archiveMembers);
            Set<String> extra = new TreeSet<>(archiveMembers);
            extra.removeAll(declaredFiles);
            throw new IOException("Model archive inventory differs from manifest; missing="
                    + missing + ", extra=" + extra);
        }
    }

    private static void validatePackageIdentity(Path directory, ClimateModelDescriptor descriptor) throws IOException {
        Path identityPath = directory.resolve("package-identity.json");
        if (!Files.isRegularFile(identityPath)) {
            throw new IOException("Model archive is missing package-identity.json");
        }
        Map<String, Object> identity;
        try (InputStream stream = Files.newInputStream(identityPath)) {
            identity = SimpleJson.object(SimpleJson.parse(stream), "package identity");
        }
        String modelId = SimpleJson.string(identity, "modelId", true);
        // As in the manifest, the schema may be a string or a number.
        String schema = valueAsString(identity.get("schemaVersion"), "schemaVersion");
        String resourceVersion = SimpleJson.string(identity, "resourceVersion", true);
        String archiveFile = SimpleJson.string(identity, "archiveFile", true);
        // All four identity fields must equal the descriptor. Since the manifest was already
        // matched against the same descriptor in validate, this also ties the identity file to the
        // manifest.
        if (!descriptor.id().equals(ClimateModelId.parse(modelId))
                || !descriptor.schemaVersion().equals(schema)
                || !descriptor.resourceVersion().equals(resourceVersion)
                || !descriptor.archiveFileName().equals(archiveFile)) {
            throw new IOException("Package identity does not match external model manifest");
        }
        // From 1.3 the identity file must also bind the external grid by file name, size and hash,
        // with hash case ignored.
        if (schemaAtLeast(descriptor.schemaVersion(), 1, 3)) {
            Map<String, Object> externalGrid = SimpleJson.object(identity.get("externalGrid"), "externalGrid");
            String file = SimpleJson.string(externalGrid, "file", true);
            String sha256 = SimpleJson.string(externalGrid, "sha256", true);
            long bytes = SimpleJson.longValue(externalGrid, "bytes");
            ClimateGridResource expected = descriptor.grid().resource();
            if (!file.equals(expected.file()) || !sha256.equalsIgnoreCase(expected.sha256())
                    || bytes != expected.bytes()) {
                throw new IOException("Package identity external grid binding does not match manifest");
            }
        }
    }

    private static void validateInternalChecksums(Path directory, Set<String> declaredFiles) throws IOException {
        Path checksumFile = directory.resolve("checksums.sha256");
        if (!Files.isRegularFile(checksumFile)) {
            throw new IOException("Model archive is missing checksums.sha256");
        }
        Map<String, String> checksums = new HashMap<>();
        // Each non-blank line must be "<64 hex digits><whitespace><name>". The split keeps
        // everything after the first whitespace run as the name, so inner spaces in a name
        // survive; the name is then trimmed.
        for (String rawLine : Files.readAllLines(checksumFile, StandardCharsets.UTF_8)) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            if (parts.length != 2 || !parts[0].matches("(?i)[0-9a-f]{64}")) {
                throw new IOException("Invalid internal checksum line: " + rawLine);
            }
            String name = parts[1].trim();
            // Resolution runs before the self and duplicate checks, so an unsafe or escaping name
            // fails with the unsafe-filename message first.
            Path file = safeResolve(directory, name);
            // The checksum file may not list itself. put returns the earlier hash when a name
            // repeats, which flags the duplicate. Hashes are stored lowercased with Locale.ROOT.
            if (name.equals("checksums.sha256")
                    || checksums.put(name, parts[0].toLowerCase(Locale.ROOT)) != null) {
                throw new IOException("Invalid or duplicate internal checksum entry: " + name);
            }
            // Each listed file is rehashed against its own line, so a missing or altered file
            // fails here before the inventory comparison.
            if (!Files.isRegularFile(file) || !FileChecksums.sha256(file).equalsIgnoreCase(parts[0])) {
                throw new IOException("Internal checksum mismatch for " + name);
            }
        }
        // Example: declared {a.csv, package-identity.json, checksums.sha256} requires the checksum
        // file to list exactly a.csv and package-identity.json.
        Set<String> expected = new HashSet<>(declaredFiles);
        expected.remove("checksums.sha256");
        if (!checksums.keySet().equals(expected)) {
            throw new IOException("Internal checksum inventory does not match archive members");
        }
    }

    private static void validateGridMetadata(Map<String, Object> grid,
                                             ClimateModelDescriptor descriptor) throws IOException {
        // The detailed checks apply to every schema except the literal "1.0". They also apply to a
        // 1.0 manifest that carries numX, numY or coordinateReference anyway. A plain 1.0 grid
        // section returns unchecked.
        boolean richGridManifest = !descriptor.schemaVersion().equals("1.0")
                || grid.containsKey("numX") || grid.containsKey("numY")
                || grid.containsKey("coordinateReference");
        if (!richGridManifest) {
            return;
        }
        // Both dimensions must be non-negative numbers. A catalog dimension of zero or less is
        // treated as unspecified and accepts any manifest value.
        int actualNumX = integer(grid.get("numX"), "grid numX");
        int actualNumY = integer(grid.get("numY"), "grid numY");
        if (descriptor.grid().numX() > 0 && actualNumX != descriptor.grid().numX()) {
            throw new IOException("Model manifest grid numX " + actualNumX
                    + " does not match catalog " + descriptor.grid().numX());
        }
        if (descriptor.grid().numY() > 0 && actualNumY != descriptor.grid().numY()) {
            throw new IOException("Model manifest grid numY " + actualNumY
                    + " does not match catalog " + descriptor.grid().numY());
        }
        if (schemaAtLeast(descriptor.schemaVersion(), 1, 3)) {
            String indexingName = SimpleJson.string(grid, "indexing", true);
            String rowOrderName = SimpleJson.string(grid, "rowOrder", true);
            // GridIndexing.parse and GridRowOrder.parse report bad names as
            // IllegalArgumentException. These are rewrapped as IOException, so callers see a
            // single exception type.
            try {
                if (GridIndexing.parse(indexingName) != descriptor.grid().indexing()) {
                    throw new IOException("Model manifest grid indexing does not match registry descriptor");
                }
                if (GridRowOrder.parse(rowOrderName) != descriptor.grid().rowOrder()) {
                    throw new IOException("Model manifest grid row order does not match registry descriptor");
                }
            } catch (IllegalArgumentException ex) {
                throw new IOException("Invalid model manifest grid storage contract: " + ex.getMessage(), ex);
            }
        }
        // A non-1.0 schema must carry a coordinate reference. A 1.0 manifest may omit it, and the
        // comparison is then skipped.
        Object coordinateValue = grid.get("coordinateReference");
        if (!descriptor.schemaVersion().equals("1.0") && coordinateValue == null) {
            throw new IOException("Schema 1.1 model manifest is missing grid.coordinateReference");
        }
        if (coordinateValue == null) {
            return;
        }
        Map<String, Object> reference = SimpleJson.object(coordinateValue, "grid.coordinateReference");
        String topology = SimpleJson.string(reference, "topology", true);
        String mappingName = SimpleJson.string(reference, "mappingName", true);
        String mappingVariable = SimpleJson.string(reference, "mappingVariable", false);
        GridCoordinateReference expected = descriptor.grid().coordinateReference();
        // The manifest text is compared with the name() of the descriptor's topology, so it must
        // match that spelling exactly, case included.
        if (!expected.topology().name().equals(topology)) {
            throw new IOException("Model manifest grid topology " + topology
                    + " does not match catalog " + expected.topology());
        }
        if (!expected.mappingName().equals(mappingName)) {
            throw new IOException("Model manifest mappingName " + mappingName
                    + " does not match catalog " + expected.mappingName());
        }
        // An absent mappingVariable counts as the empty string, so it matches only a catalog value
        // that is also "".
        String actualVariable = mappingVariable == null ? "" : mappingVariable;
        if (!expected.mappingVariable().equals(actualVariable)) {
            throw new IOException("Model manifest mappingVariable " + actualVariable
                    + " does not match catalog " + expected.mappingVariable());
        }
    }

    /**
     * Reads major and minor from "major.minor[.rest]"; a missing minor counts as 0 and any parse
     * failure gives false. Examples: "1.3" meets 1.2, "2" meets 1.4, "legacy" meets nothing.
     */
    private static boolean schemaAtLeast(String schemaVersion, int requiredMajor, int requiredMinor) {
        try {
            String[] parts = schemaVersion.split("\\.", 3);
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > requiredMajor || major == requiredMajor && minor >= requiredMinor;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static int integer(Object value, String label) throws IOException {
        // Any JSON number passes the type check, but intValue truncates it, so 3.7 becomes 3.
        // Negative results are rejected.
        if (!(value instanceof Number number)) {
            throw new IOException(label + " must be numeric");
        }
        int result = number.intValue();
        if (result < 0) {
            throw new IOException(label + " cannot be negative");
        }
        return result;
    }

    private static Set<String> expectedClimateFiles(ClimateModelDescriptor descriptor) {
        Set<String> files = new HashSet<>();
        // Each name is "<fileStem>-<scenario trigger>-<timeframe trigger>-<variable
        // abbreviation>.csv".
        String prefix = descriptor.id().fileStem();
        for (ClimateScenario scenario : descriptor.scenarios()) {
            for (ClimateTimeframe timeframe : descriptor.timeframes()) {
                for (ClimateVariable variable : ClimateVariable.values()) {
                    files.add(prefix + "-" + scenario.trigger() + "-" + timeframe.trigger()
                            + "-" + variable.abbreviation() + ".csv");
                }
            }
        }
        return files;
    }

    private static Path safeResolve(Path directory, String relative) throws IOException {
        // Null and blank names are rejected up front, as are names containing "|" or a backslash
        // and names starting with "/". The normalize-and-startsWith test then catches ".."
        // segments: "../other/x.csv" resolves outside the directory and is refused.
        if (relative == null || relative.isBlank() || relative.contains("|")
                || relative.contains("\\") || relative.startsWith("/")) {
            throw new IOException("Unsafe manifest filename: " + relative);
        }
        Path resolved = directory.resolve(relative).normalize();
        // The directory is normalized as well, so one given as "a/./b" still contains its own
        // children.
        if (!resolved.startsWith(directory.normalize())) {
            throw new IOException("Manifest filename escapes model directory: " + relative);
        }
        return resolved;
    }

    private static String valueAsString(Object value, String name) throws IOException {
        // Only String and Number are accepted; booleans, objects, arrays and null all fail.
        if (value instanceof String text) {
            return text;
        }
        if (value instanceof Number number) {
            return number.toString();
        }
        throw new IOException("Model manifest field " + name + " must be a string or number");
    }
}
