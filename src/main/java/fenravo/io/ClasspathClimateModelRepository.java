/*
 * Builds a per-model cache directory under a cache root from resources opened through the
 * registry's ClimateResourceAccess, and reuses it while it still verifies. prepare checks the
 * archive's SHA-256 sources and extracts it, checks the byte count, and lists every file's size
 * and hash in a manifest. It then writes a completion marker. prepareGrid, for schema 1.3 and
 * later, copies only the model manifest and the checksummed external grid. Both hold an exclusive
 * lock on a per-model lock file, build in a uniquely named staging directory, swap it into place,
 * verify it again, and always delete the staging tree.
 */
package fenravo.io;

import fenravo.climate.ClimateGridResource;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelRegistry;
import fenravo.climate.ClimateResourceAccess;
import fenravo.output.OutputRuntime;

import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Provides bundled climate-model archives and caches their extracted contents on demand.
 */
// CHECKSTYLE.OFF: DesignForExtension
public final class ClasspathClimateModelRepository implements ClimateModelRepository {
// CHECKSTYLE.ON: DesignForExtension
    static final String MANIFEST = ".fwg-climate-cache-manifest";

    /**
     * Written after the manifest and before the swap; isValid treats a directory without it as
     * unfinished. The manifest holds four header lines (schema, model, resource, archive), then
     * one relative-path|size|sha256 line per file.
     */
    static final String COMPLETE = ".fwg-climate-cache-complete";

    /**
     * Written into the manifest header and both markers. isValid compares the header with this
     * value, so changing it invalidates every existing full cache and forces re-extraction.
     */
    public static final String CACHE_SCHEMA_VERSION = "3";
    /**
     * Marks a grid-only cache; isGridValid checks only that this file exists, not what it
     * contains.
     */
    static final String GRID_COMPLETE = ".fwg-grid-cache-complete";
    static final String SCHEMA = CACHE_SCHEMA_VERSION;

    private final ClimateModelRegistry registry;
    private final ClimateResourceAccess resources;

    /**
     * Creates a repository with the default provider registry.
     */
    public ClasspathClimateModelRepository() {
        this(ClimateModelRegistry.defaultRegistry());
    }

    /**
     * Creates a repository with an explicit registry instance.
     *
     * @param registry registry containing the supported climate-model providers
     */
    public ClasspathClimateModelRepository(ClimateModelRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
        // Every archive, manifest, grid and checksum read goes through this accessor.
        this.resources = registry.resourceAccess();
    }

    @Override
    public Path prepareGrid(ClimateModelDescriptor model, Path cacheRoot) throws IOException {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(cacheRoot, "cacheRoot");
        // Models below schema 1.3 take the full extraction path instead, and so does any model
        // whose schema string does not parse.
        if (!schemaAtLeast(model.schemaVersion(), 1, 3)) {
            return prepare(model, cacheRoot);
        }
        Path root = cacheRoot.toAbsolutePath().normalize();
        Files.createDirectories(root);
        Path target = root.resolve(model.id().cacheKey());
        // The lock file sits beside the target, not inside it, so deleting and replacing the
        // target never removes the lock being held.
        Path lockPath = root.resolve("." + model.id().cacheKey() + ".cache.lock");
        try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.lock()) {
            if (!lock.isValid()) {
                throw new IOException("Climate grid cache lock is invalid: " + lockPath);
            }
            // A full extracted cache also satisfies a grid request. A grid-only cache never passes
            // isValid because it has no COMPLETE marker or manifest, so a later prepare call
            // rebuilds that directory.
            if (isValid(model, target) || isGridValid(model, target)) {
                return target;
            }
            // The random suffix gives each attempt a fresh directory, so leftovers from an
            // interrupted run are never taken as new output.
            Path staging = root.resolve("." + model.id().cacheKey() + ".grid-" + UUID.randomUUID());
            try {
                Files.createDirectories(staging);
                copyResource(model.manifestResource(), staging.resolve("model-manifest.json"));
                copyVerifiedGridResource(model, staging);
                // CREATE_NEW fails rather than overwrite an existing marker. The marker is written
                // last, so a directory holding it already has both copied files.
                Files.writeString(staging.resolve(GRID_COMPLETE),
                        "schema=" + SCHEMA + '\n', StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                replaceDirectory(staging, target);
                if (!isGridValid(model, target)) {
                    throw new IOException("Climate grid cache failed post-move verification: " + target);
                }
                return target;
            } finally {
                // After a successful move the staging path no longer exists and this does nothing;
                // after any failure it removes the partial copy.
                deleteTree(staging);
            }
        }
    }

    @Override
    public Path prepare(ClimateModelDescriptor model, Path cacheRoot) throws IOException {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(cacheRoot, "cacheRoot");
        Path root = cacheRoot.toAbsolutePath().normalize();
        Files.createDirectories(root);
        Path target = root.resolve(model.id().cacheKey());
        Path lockPath = root.resolve("." + model.id().cacheKey() + ".cache.lock");
        try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = channel.lock()) {
            if (!lock.isValid()) {
                throw new IOException("Climate cache lock is invalid: " + lockPath);
            }
            if (isValid(model, target)) {
                Logger.getLogger(ClasspathClimateModelRepository.class.getName())
                        .info("Reusing verified extracted climate data: " + model.id().value());
                // A reused directory's files are reported the same way as those of a freshly
                // extracted one.
                recordRetainedFiles(target);
                return target;
            }
            Logger.getLogger(ClasspathClimateModelRepository.class.getName())
                    .info("Extracting climate archive: " + model.archive());
            Path staging = root.resolve("." + model.id().cacheKey() + ".extract-" + UUID.randomUUID());
            try {
                Files.createDirectories(staging);
                // Schema 1.2 and later name their checksum resource explicitly. Older schemas look
                // for the archive path with .sha256 appended, so model.zip becomes
                // model.zip.sha256.
                String sidecarPath = schemaAtLeast(model.schemaVersion(), 1, 2)
                        ? model.archiveChecksumResource() : model.archive() + ".sha256";
                String sidecarChecksum = resourceChecksum(sidecarPath);
                // The descriptor's own hash wins, and the sidecar value is used only when the
                // descriptor has none. For schema 1.2 and later the sidecar is mandatory, and when
                // both exist they must match, ignoring case.
                String expected = model.sha256() == null ? sidecarChecksum : model.sha256();
                if (schemaAtLeast(model.schemaVersion(), 1, 2) && sidecarChecksum == null) {
                    throw new IOException("Climate-model archive checksum resource is missing: " + sidecarPath);
                }
                if (sidecarChecksum != null && model.sha256() != null
                        && !sidecarChecksum.equalsIgnoreCase(model.sha256())) {
                    throw new IOException("Climate-model archive checksum sidecar does not match model manifest: " + sidecarPath);
                }
                // For schema 1.3 the manifest and the verified external grid go into staging
                // before the archive is extracted into the same directory.
                if (schemaAtLeast(model.schemaVersion(), 1, 3)) {
                    copyResource(model.manifestResource(), staging.resolve("model-manifest.json"));
                    copyVerifiedGridResource(model, staging);
                }
                try (InputStream stream = resources.open(model.archive())) {
                    if (stream == null) {
                        throw new IOException("Climate-model resource is missing: " + model.archive());
                    }
                    // Counts the bytes the extractor actually reads, so the check below compares
                    // consumed bytes with archiveBytes; an archiveBytes of 0 or less skips that
                    // check.
                    CountingInputStream counted = new CountingInputStream(stream);
                    SecureZipExtractor.extract(counted, staging, ZipExtractionPolicy.fromSystemProperties(), expected);
                    if (model.archiveBytes() > 0 && counted.bytesRead() != model.archiveBytes()) {
                        throw new IOException("Climate-model archive byte count mismatch: expected "
                                + model.archiveBytes() + " but read " + counted.bytesRead()
                                + " from " + model.archive());
                    }
                }
                // Only schemas from 1.2 up to but not including 1.3 copy the manifest here. The
                // copy runs after extraction, so REPLACE_EXISTING overwrites any same-named file
                // from the archive.
                if (schemaAtLeast(model.schemaVersion(), 1, 2) && !schemaAtLeast(model.schemaVersion(), 1, 3)) {
                    copyResource(model.manifestResource(), staging.resolve("model-manifest.json"));
                }
                // Both checks run before the manifest is written, so a rejected archive never gets
                // a manifest or a completion marker.
                validateExpectedGrid(model, staging);
                ClimateModelManifestValidator.validate(staging, model);
                // Written once every payload file is in place, so its hashes cover the grid and
                // model-manifest.json as well as the archive contents.
                writeManifest(model, staging);
                Files.writeString(staging.resolve(COMPLETE), "schema=" + SCHEMA + '\n',
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
                replaceDirectory(staging, target);
                if (!isValid(model, target)) {
                    throw new IOException("Climate-model cache failed post-move verification: " + target);
                }
                recordRetainedFiles(target);
                return target;
            } finally {
                deleteTree(staging);
            }
        }
    }

    /**
     * Records each relative path listed after the four header lines as a retained artifact, but
     * only when OutputRuntime accepts artifacts for this directory. Each path is the text before
     * the first '|'; a line with no separator, or with an empty path, is skipped.
     */
    private static void recordRetainedFiles(Path directory) throws IOException {
        if (!OutputRuntime.acceptsArtifact(directory)) {
            return;
        }
        for (String line : Files.readAllLines(directory.resolve(MANIFEST),
                StandardCharsets.UTF_8).stream().skip(4).toList()) {
            int separator = line.indexOf('|');
            if (separator > 0) {
                OutputRuntime.recordArtifact(
                        directory.resolve(line.substring(0, separator)), "RETAINED_CLIMATE_RESOURCE");
            }
        }
    }

    /**
     * Accepts a grid-only cache when its marker exists, the grid's size and SHA-256 match the
     * descriptor's grid resource, and model-manifest.json is present. That manifest file is only
     * checked for presence, not hashed.
     */
    private boolean isGridValid(ClimateModelDescriptor model, Path modelDirectory) throws IOException {
        if (modelDirectory == null || !Files.isDirectory(modelDirectory)
                || !Files.isRegularFile(modelDirectory.resolve(GRID_COMPLETE))) {
            return false;
        }
        Path grid = modelDirectory.resolve(model.gridFileName());
        ClimateGridResource resource = model.grid().resource();
        return Files.isRegularFile(grid)
                && Files.size(grid) == resource.bytes()
                && FileChecksums.sha256(grid).equalsIgnoreCase(resource.sha256())
                && Files.isRegularFile(modelDirectory.resolve("model-manifest.json"));
    }

    private void copyVerifiedGridResource(ClimateModelDescriptor model, Path staging) throws IOException {
        ClimateGridResource resource = model.grid().resource();
        // The grid must be flagged external and carry both a hash and a positive size; only schema
        // 1.3 and later reach this method, as the message says.
        if (!resource.external() || resource.sha256() == null || resource.bytes() <= 0) {
            throw new IOException("Schema 1.3 model is missing external grid integrity metadata");
        }
        Path target = staging.resolve(model.gridFileName());
        copyResource(model.gridResource(), target);
        // The size check runs first, so a truncated copy fails without being hashed.
        if (Files.size(target) != resource.bytes()) {
            throw new IOException("External grid byte count mismatch: " + model.gridResource());
        }
        String actual = FileChecksums.sha256(target);
        if (!actual.equalsIgnoreCase(resource.sha256())) {
            throw new IOException("External grid checksum mismatch: " + model.gridResource());
        }
    }

    /**
     * Returns false instead of throwing for a missing marker, an empty grid, a header mismatch or
     * a bad entry, and callers take false as the signal to rebuild. Files on disk that the
     * manifest does not list are not checked.
     */
    @Override
    public boolean isValid(ClimateModelDescriptor model, Path modelDirectory) throws IOException {
        if (modelDirectory == null || !Files.isDirectory(modelDirectory)
                || !Files.isRegularFile(modelDirectory.resolve(COMPLETE))
                || !Files.isRegularFile(modelDirectory.resolve(MANIFEST))) {
            return false;
        }
        Path grid = modelDirectory.resolve(model.gridFileName());
        if (!Files.isRegularFile(grid) || Files.size(grid) == 0L) {
            return false;
        }
        List<String> lines = Files.readAllLines(modelDirectory.resolve(MANIFEST), StandardCharsets.UTF_8);
        // The four header lines must match exactly and in order; a manifest with the header and no
        // entries still passes.
        if (lines.size() < 4 || !lines.get(0).equals("schema=" + SCHEMA)
                || !lines.get(1).equals("model=" + model.id().value())
                || !lines.get(2).equals("resource=" + model.resourceVersion())
                || !lines.get(3).equals("archive=" + model.archive())) {
            return false;
        }
        for (int i = 4; i < lines.size(); i++) {
            // The -1 limit keeps trailing empty fields, so grid.bin|10| yields three parts and
            // then fails on the empty hash rather than on the count.
            String[] parts = lines.get(i).split("\\|", -1);
            if (parts.length != 3) {
                return false;
            }
            Path file = modelDirectory.resolve(parts[0]).normalize();
            // Normalizing and then requiring the path to stay under the model directory rejects
            // entries such as ../other.bin.
            if (!file.startsWith(modelDirectory) || !Files.isRegularFile(file)) {
                return false;
            }
            long expectedSize;
            try {
                expectedSize = Long.parseLong(parts[1]);
            } catch (NumberFormatException exception) {
                return false;
            }
            if (Files.size(file) != expectedSize
                    || !FileChecksums.sha256(file).equalsIgnoreCase(parts[2])) {
                return false;
            }
        }
        return true;
    }

    private static void validateExpectedGrid(ClimateModelDescriptor model, Path staging) throws IOException {
        Path grid = staging.resolve(model.gridFileName());
        if (!Files.isRegularFile(grid) || Files.size(grid) == 0L) {
            throw new IOException("Climate-model archive does not contain a non-empty grid: "
                    + grid.getFileName());
        }
    }

    /**
     * Lists every regular file under the directory, including those in subdirectories, but not the
     * manifest or the completion marker. Sorting by relative path gives the same order on every
     * run.
     */
    private static void writeManifest(ClimateModelDescriptor model, Path directory) throws IOException {
        List<Path> files;
        try (Stream<Path> stream = Files.walk(directory)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(path -> !path.getFileName().toString().equals(MANIFEST))
                    .filter(path -> !path.getFileName().toString().equals(COMPLETE))
                    .sorted(Comparator.comparing(path -> directory.relativize(path).toString()))
                    .toList();
        }
        try (BufferedWriter writer = Files.newBufferedWriter(directory.resolve(MANIFEST), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW)) {
            writer.write("schema=" + SCHEMA);
            writer.newLine();
            writer.write("model=" + model.id().value());
            writer.newLine();
            writer.write("resource=" + model.resourceVersion());
            writer.newLine();
            writer.write("archive=" + model.archive());
            writer.newLine();
            for (Path file : files) {
                // Backslashes become slashes, so entries written on Windows resolve the same way
                // on other systems.
                String relative = directory.relativize(file).toString().replace('\\', '/');
                // '|' separates the three fields, so a name containing it would split wrongly when
                // read back.
                if (relative.contains("|")) {
                    throw new IOException("Climate cache filename contains reserved delimiter: " + relative);
                }
                writer.write(relative + "|" + Files.size(file) + "|" + FileChecksums.sha256(file));
                writer.newLine();
            }
        }
    }

    private void copyResource(String resourcePath, Path target) throws IOException {
        try (InputStream stream = resources.open(resourcePath)) {
            if (stream == null) {
                throw new IOException("Climate-model resource is missing: " + resourcePath);
            }
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns null when the resource is missing or blank. Otherwise it keeps the first
     * whitespace-separated token, as in a sha256sum line of hash then file name, and lowercases
     * it. Anything other than 64 hex digits throws.
     */
    private String resourceChecksum(String resourcePath) throws IOException {
        try (InputStream stream = resources.open(resourcePath)) {
            if (stream == null) {
                return null;
            }
            String value = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (value.isEmpty()) {
                return null;
            }
            String checksum = value.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            if (!checksum.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid SHA-256 resource: " + resourcePath);
            }
            return checksum;
        }
    }

    /**
     * Counts only the bytes a read actually returns; end of stream and zero-length reads add
     * nothing. FilterInputStream routes read(byte[]) through the three-argument read, so that form
     * is counted too.
     */
    private static final class CountingInputStream extends FilterInputStream {
        private long bytesRead;

        CountingInputStream(InputStream source) {
            super(source);
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                bytesRead++;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            if (count > 0) {
                bytesRead += count;
            }
            return count;
        }

        long bytesRead() {
            return bytesRead;
        }
    }

    /**
     * Compares major.minor versions: a missing minor counts as 0 and any third part is ignored.
     * Against 1.3, the string 1.2 gives false, while 2 and 1.3.1 give true. A null or non-numeric
     * schema throws inside the try, which is caught and treated as below every version.
     */
    private static boolean schemaAtLeast(String schema, int major, int minor) {
        try {
            String[] parts = schema.split("\\.", 3);
            int actualMajor = Integer.parseInt(parts[0]);
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return actualMajor > major || actualMajor == major && actualMinor >= minor;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * The old target is deleted before the move, so it is briefly absent; the per-model lock keeps
     * other prepare and prepareGrid callers out during that gap. A plain move is used where the
     * file system cannot move atomically.
     */
    private static void replaceDirectory(Path staging, Path target) throws IOException {
        deleteTree(target);
        try {
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(staging, target);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (root == null || Files.notExists(root)) {
            return;
        }
        IOException[] failure = new IOException[1];
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order puts each child path before its parent, so contents are deleted before
            // the directories holding them.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException exception) {
                    // Deletion continues after a failure, and only the first exception is rethrown
                    // once the walk ends.
                    if (failure[0] == null) {
                        failure[0] = exception;
                    }
                }
            });
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
