/*
 * Keeps loaded grids in memory so repeated requests for the same grid file reuse one GridData
 * object. PATH_CACHE is keyed by the file's real path plus its SHA-256 digest, so a file whose
 * contents change gets a new key and is loaded again. GRID_CACHE maps model names to grids so
 * getCached and isCached can answer without touching disk. The getOrLoadGrid overloads validate
 * the filename and confine it to the base directory, then delegate to getOrLoadGridByPath, which
 * fingerprints, loads through File.readGridFile and checks metadata. Hit, miss and load-time
 * counters feed CacheStats.
 */
package fenravo.io;

import fenravo.File;
import fenravo.climate.ClimateGridMetadata;
import fenravo.exceptions.ErrorCode;
import fenravo.exceptions.GridException;
import fenravo.logging.FWGLogger;
import fenravo.models.GridData;
import fenravo.models.GridPoint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class GridCache {

    /**
     * Created on the first getLogger call, not at class load.
     */
    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = FWGLogger.getLogger(GridCache.class);
        }
        return logger;
    }

    /**
     * Model name to grid; several names may point at the same GridData when their models share one
     * grid file.
     */
    private static final Map<String, GridData> GRID_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by "realPath:sha256"; entries for a file's earlier digest are not removed when a new
     * digest is cached.
     */
    private static final Map<String, GridData> PATH_CACHE = new ConcurrentHashMap<>();


    private static final AtomicInteger cacheHits = new AtomicInteger(0);
    private static final AtomicInteger cacheMisses = new AtomicInteger(0);
    private static final AtomicLong totalLoadTime = new AtomicLong(0);

    private GridCache() {
        // Utility class
        throw new UnsupportedOperationException("Utility class - do not instantiate");
    }

    /**
     * Default filename is the model name plus "-grid.csv", so model ABC reads ABC-grid.csv under
     * basePath.
     */
    public static GridData getOrLoadGrid(String modelName, String basePath) throws GridException {
        return getOrLoadGrid(modelName, basePath, modelName + "-grid.csv");
    }

    /**
     * Gets grid for a model using the manifest-provided grid filename.
     * Automatically loads from disk if not cached.
     */
    public static GridData getOrLoadGrid(String modelName, String basePath, String gridFileName)
            throws GridException {
        return getOrLoadGrid(modelName, basePath, gridFileName, null);
    }

    /**
     * Gets grid for a model using manifest-provided filename and optional metadata validation.
     */
    public static GridData getOrLoadGrid(String modelName, String basePath, String gridFileName,
            ClimateGridMetadata expectedGrid) throws GridException {
        // A null or blank argument is reported as GRID_FILE_NOT_FOUND, with the filename (or
        // "null") as the source.
        if (modelName == null || modelName.isBlank()
                || basePath == null || basePath.isBlank()
                || gridFileName == null || gridFileName.isBlank()) {
            throw new GridException(ErrorCode.GRID_FILE_NOT_FOUND,
                    "Grid path metadata is missing", String.valueOf(gridFileName));
        }
        Path base = Path.of(basePath).toAbsolutePath().normalize();
        Path filename = Path.of(gridFileName);
        // The filename must be a single plain name: "sub/grid.csv", an absolute path, "." and ".."
        // are all rejected.
        if (filename.isAbsolute() || filename.getNameCount() != 1
                || filename.getFileName().toString().equals(".")
                || filename.getFileName().toString().equals("..")) {
            throw new GridException(ErrorCode.GRID_FILE_NOT_FOUND,
                    "Invalid grid filename", gridFileName);
        }
        // After normalisation, the resolved path must still lie under the base directory, or the
        // request is refused.
        Path gridPath = base.resolve(filename).normalize();
        if (!gridPath.startsWith(base)) {
            throw new GridException(ErrorCode.GRID_FILE_NOT_FOUND,
                    "Invalid grid filename", gridFileName);
        }
        return getOrLoadGridByPath(gridPath.toString(), modelName, expectedGrid);
    }


    /**
     * Gets grid by explicit file path.
     */
    public static GridData getOrLoadGridByPath(String filepath, String modelName)
            throws GridException {
        return getOrLoadGridByPath(filepath, modelName, null);
    }

    /**
     * Gets grid by explicit file path with optional manifest metadata validation.
     */
    public static synchronized GridData getOrLoadGridByPath(String filepath, String modelName,
            ClimateGridMetadata expectedGrid) throws GridException {
        // The method is synchronized on the class, so concurrent calls fingerprint and load one at
        // a time and the same file is not loaded twice.
        String cacheIdentity;
        try {
            // toRealPath resolves symlinks and fails for a missing file. The whole file is hashed
            // on every call, hits included, so a rewritten file never returns stale data.
            Path source = Path.of(filepath).toRealPath();
            cacheIdentity = source + ":" + FileChecksums.sha256(source);
        } catch (IOException ex) {
            throw new GridException(ErrorCode.GRID_FILE_NOT_FOUND,
                    "Cannot fingerprint grid: " + ex.getMessage(), filepath);
        }
        GridData cached = PATH_CACHE.get(cacheIdentity);

        // A cached grid may have been loaded with different or no metadata, so it is checked
        // against this call's expectations before reuse. It is also registered under the calling
        // model name, so a second model sharing the file becomes visible to getCached.
        if (cached != null) {
            validateCachedGrid(cached, expectedGrid, filepath);
            cacheHits.incrementAndGet();
            GRID_CACHE.put(modelName, cached);
            return cached;
        }

        // Only this path records load time, which is why CacheStats averages load time over
        // misses.
        cacheMisses.incrementAndGet();
        getLogger().fine("Grid cache MISS for model: " + modelName + ", loading from: " + filepath);

        long startTime = System.nanoTime();
        // readGridFile receives the expected metadata, so fresh loads are validated while reading.
        // Cached grids go through validateCachedGrid instead.
        GridData gridData = File.readGridFile(filepath, expectedGrid);
        long loadTime = System.nanoTime() - startTime;
        totalLoadTime.addAndGet(loadTime);

        getLogger().info(String.format(Locale.ROOT, "Loaded grid for %s: %d points in %.3f ms",
                modelName, gridData.getGridPoints().length, loadTime / 1_000_000.0));

        // Both maps must be filled: GRID_CACHE serves lookups by model name, PATH_CACHE serves
        // later calls for the same file and digest.
        GRID_CACHE.put(modelName, gridData);
        PATH_CACHE.put(cacheIdentity, gridData);
        return gridData;
    }

    /**
     * A null expectation skips every check. A zero or negative dimension or record count in the
     * metadata means "not declared" and skips that check.
     */
    private static void validateCachedGrid(GridData grid, ClimateGridMetadata expected, String source)
            throws GridException {
        if (expected == null) {
            return;
        }
        if ((expected.numX() > 0 && grid.getNumXPoints() != expected.numX())
                || (expected.numY() > 0 && grid.getNumYPoints() != expected.numY())) {
            throw new GridException(ErrorCode.GRID_INVALID_DIMENSIONS,
                    "Cached grid dimensions do not match manifest", source);
        }
        GridPoint[] points = grid.getGridPoints();
        if (expected.resource().recordCount() > 0
                && points.length != expected.resource().recordCount()) {
            throw new GridException(ErrorCode.GRID_INVALID_DIMENSIONS,
                    "Cached grid record count does not match manifest", source);
        }
        // Storage order is checked only when the manifest declares both indexing and row order.
        if (!expected.indexing().specified() || !expected.rowOrder().specified()) {
            return;
        }
        int origin = expected.indexing().origin();
        int width = grid.getNumXPoints();
        for (int row = 0; row < points.length; row++) {
            // With origin 1 and width 2, row 3 must hold x = 1 + 3 % 2 = 2 and y = 1 + 3 / 2 = 2.
            int expectedX = origin + (row % width);
            int expectedY = origin + (row / width);
            if (points[row].getXIndex() != expectedX || points[row].getYIndex() != expectedY) {
                throw new GridException(ErrorCode.GRID_INVALID_FORMAT,
                        "Cached grid storage order does not match manifest", source);
            }
        }
    }



    /**
     * Gets cached grid without loading (returns null if not cached).
     */
    public static GridData getCached(String modelName) {
        // Counts a hit when found, but a miss here is never counted.
        GridData grid = GRID_CACHE.get(modelName);
        if (grid != null) {
            cacheHits.incrementAndGet();
        }
        return grid;
    }

    /**
     * Checks if grid is cached for a model.
     */
    public static boolean isCached(String modelName) {
        return GRID_CACHE.containsKey(modelName);
    }

    /**
     * Clears the grid cache.
     */
    public static void clearCache() {
        // Counts entries in both maps, so one grid held in both is reported as two entries.
        int size = GRID_CACHE.size() + PATH_CACHE.size();
        GRID_CACHE.clear();
        PATH_CACHE.clear();
        getLogger().info("Grid cache cleared (" + size + " entries removed)");
    }

    /**
     * Removes specific model from cache.
     */
    public static boolean evict(String modelName) {
        GridData removed = GRID_CACHE.remove(modelName);
        if (removed != null) {
            // Removes by object identity every path entry holding the evicted grid. Other model
            // names mapped to the same object in GRID_CACHE keep it.
            PATH_CACHE.values().removeIf(value -> value == removed);
            getLogger().fine("Evicted grid from cache: " + modelName);
            return true;
        }
        return false;
    }

    /**
     * Gets cache size.
     */
    public static int getCacheSize() {
        // Counts model names, not distinct grids, so two models sharing one grid count twice.
        return GRID_CACHE.size();
    }



    /**
     * Gets cache statistics.
     */
    public static CacheStats getStatistics() {
        // Each counter is read separately, so under concurrent use the snapshot may mix values
        // from different moments.
        return new CacheStats(
                cacheHits.get(),
                cacheMisses.get(),
                GRID_CACHE.size(),
                totalLoadTime.get()
        );
    }

    /**
     * Resets statistics counters.
     */
    public static void resetStatistics() {
        cacheHits.set(0);
        cacheMisses.set(0);
        totalLoadTime.set(0);
        getLogger().fine("Grid cache statistics reset");
    }

    /**
     * Estimates memory usage (approximate).
     */
    public static long estimateMemoryUsage() {
        // A fixed 24 bytes per point plus 24 per grid; a 10,000-point grid gives 240,024 bytes. A
        // grid shared by two model names is counted twice.
        long total = 0;
        for (GridData grid : GRID_CACHE.values()) {
            // Rough estimate: each grid point takes ~24 bytes
            total += grid.getGridPoints().length * 24L;
            // Plus overhead for GridData object
            total += 24;
        }
        return total;
    }



    /**
     * Prints cache statistics to log.
     */
    public static void logStatistics() {
        // The memory figure here is recomputed from the live cache at format time.
        CacheStats stats = getStatistics();
        getLogger().info(String.format(Locale.ROOT,
                "Grid Cache Statistics: %d hits, %d misses, %.2f%% hit rate, " +
                        "%d cached grids, ~%.2f MB memory",
                stats.getHits(),
                stats.getMisses(),
                stats.getHitRate(),
                stats.getCacheSize(),
                stats.getEstimatedMemoryMB()
        ));
    }



    /**
     * Cache statistics holder.
     */
    public static class CacheStats {
        /**
         * Counters are fixed at construction, but getEstimatedMemoryMB reads the live cache each
         * time it is called.
         */
        private final int hits;
        private final int misses;
        private final int cacheSize;
        private final long totalLoadTimeNanos;

        CacheStats(int hits, int misses, int cacheSize, long totalLoadTimeNanos) {
            this.hits = hits;
            this.misses = misses;
            this.cacheSize = cacheSize;
            this.totalLoadTimeNanos = totalLoadTimeNanos;
        }

        public int getHits() {
            return hits;
        }

        public int getMisses() {
            return misses;
        }

        public int getTotalAccesses() {
            return hits + misses;
        }

        public double getHitRate() {
            int total = getTotalAccesses();
            // Returns a percentage, not a fraction: 3 hits and 1 miss give 75.0. With no accesses
            // it returns 0.0 instead of dividing by zero.
            return total == 0 ? 0.0 : (100.0 * hits / total);
        }

        public int getCacheSize() {
            return cacheSize;
        }

        public double getTotalLoadTimeMs() {
            return totalLoadTimeNanos / 1_000_000.0;
        }

        public double getAverageLoadTimeMs() {
            // Only misses trigger a load, so the total load time is divided by misses; zero misses
            // gives 0.0.
            return misses == 0 ? 0.0 : getTotalLoadTimeMs() / misses;
        }

        public double getEstimatedMemoryMB() {
            return estimateMemoryUsage() / (1024.0 * 1024.0);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "CacheStats{hits=%d, misses=%d, hitRate=%.2f%%, " +
                            "size=%d, avgLoadTime=%.2fms, estimatedMemory=%.2fMB}",
                    hits, misses, getHitRate(), cacheSize,
                    getAverageLoadTimeMs(), getEstimatedMemoryMB()
            );
        }
    }
}
