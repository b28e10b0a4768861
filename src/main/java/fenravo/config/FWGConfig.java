/*
 * Serves every program setting from one static Properties store, with each getter falling back to
 * a built-in default when its key is absent. loadFromFile and loadFromStream replace the store's
 * whole content, and loadDefaultConfig does the same through loadFromFile when it finds a file.
 * setProperty edits single keys, and reset empties the store. Getters read the store directly on
 * every call, so a later load changes what they return and no load is needed before using them.
 * Numeric getters log a warning and use the default on unparsable text, and the ground settings
 * are gathered from the keys that GroundOptions lists.
 */
package fenravo.config;

import fenravo.ModelType;
import fenravo.functions.ground.GroundOptions;
import fenravo.logging.FWGLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class FWGConfig {

    /** Logger */
    private static Logger logger;

    /**
     * Gets the logger instance (lazy initialization)
     */
    private static Logger getLogger() {
        // The logger is looked up on first use and then reused.
        if (logger == null) {
            logger = FWGLogger.getLogger(FWGConfig.class);
        }
        return logger;
    }

    public static GroundOptions getDefaultGroundOptions() {
        // Options are built from the current store at each call, so later loads or setProperty
        // calls affect the next result.
        return GroundOptions.parse(getGroundSettings());
    }

    /**
     * This is synchronized with the loaders, so the keys are read from one consistent store even
     * while another thread loads.
     */
    public static synchronized Map<String, String> getGroundSettings() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Only keys listed in GroundOptions.KEYS are copied, and unset keys are omitted, since
        // Map.copyOf rejects null values.
        for (String key : GroundOptions.KEYS) {
            String value = getProperty(key, null);
            if (value != null) {
                values.put(key, value);
            }
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order gathered above is not kept.
        return Map.copyOf(values);
    }

    // Configuration storage
    private static final Properties config = new Properties();
    /**
     * Set by any load, by setProperty, and by loadDefaultConfig even when no file is found; only
     * reset clears it. No getter checks this flag.
     */
    private static boolean configLoaded = false;

    // Default configuration file locations to search
    private static final String[] CONFIG_FILE_LOCATIONS = {
            "fwg.properties",
            "config/fwg.properties",
            "src/fwg.properties",
            System.getProperty("user.home") + "/.fwg/fwg.properties"
    };

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private FWGConfig() {
        // Static utility class - no instantiation
        throw new UnsupportedOperationException("Configuration class - do not instantiate");
    }

    // ========== Path Constants ==========

    /**
     * Base directory for resource files
     */
    public static String getResourcesDir() {
        // This path is fixed, not configurable, and getModelsDataDir returns the same path.
        return "resources/";
    }

    /**
     * Directory containing model data files
     */
    public static String getModelsDataDir() {
        return getResourcesDir();
    }

    /**
     * Default output directory
     */
    public static String getDefaultOutputFolder() {
        // Values are returned as written in the store, so whether a trailing slash is present
        // depends on the configured text.
        return getProperty("default.output.folder", "output/");
    }

    /**
     * Directory for log files
     */
    public static String getLogDir() {
        return getProperty("log.dir", "logs/");
    }

    /**
     * Directory containing base EPW files
     */
    public static String getEpwDir() {
        return getProperty("epw.dir", "EPW/");
    }

    /**
     * Directory for results
     */
    public static String getResultsDir() {
        return getProperty("results.dir", "results/");
    }

    // ========== Default Parameter Values ==========

    /**
     * Default weighted smoothing window (hours)
     */
    public static int getDefaultSmoothHours() {
        // The value is parsed at each call, so text such as "72h" logs a warning and returns 72.
        return getIntProperty("default.smooth.hours", 72);
    }

    /**
     * Default multithreading
     */
    public static boolean isDefaultMultithread() {
        return getBooleanProperty("default.multithread", true);
    }

    /**
     * Default ensemble mode
     */
    public static boolean isDefaultEnsemble() {
        return getBooleanProperty("default.ensemble", true);
    }

    /**
     * Default temperature shift - winter (°C)
     */
    public static double getDefaultTempShiftWinter() {
        return getDoubleProperty("default.temp.shift.winter", 0.0);
    }

    /**
     * Default temperature shift - summer (°C)
     */
    public static double getDefaultTempShiftSummer() {
        return getDoubleProperty("default.temp.shift.summer", 0.0);
    }

    /**
     * Default EPW limits application
     */
    public static boolean isDefaultEpwLimits() {
        return getBooleanProperty("default.epw.limits", true);
    }

    /**
     * Default save EPW comparison files
     */
    public static boolean isDefaultSaveEpwComparison() {
        return getBooleanProperty("default.save.epw.comparison", true);
    }

    /**
     * Default save error/warning logs
     */
    public static boolean isDefaultSaveErrorsWarnings() {
        return getBooleanProperty("default.save.errors.warnings", true);
    }

    /**
     * Default save model variables
     */
    public static boolean isDefaultSaveModelVariables() {
        // Config key: default.save.gcm.variables
        //noinspection SpellCheckingInspection
        return getBooleanProperty("default.save.gcm.variables", true);
    }

    /**
     * Default save present-day data
     */
    public static boolean isDefaultSavePresentDay() {
        return getBooleanProperty("default.save.present.day", false);
    }

    // ========== Physical Constants ==========

    /**
     * Earth radius used for geographic calculations (km)
     * Default: 6371.0 km
     */
    public static double getEarthRadiusKm() {
        // An unparsable value falls back to 6371.0 with a logged warning.
        return getDoubleProperty("earth.radius.km", 6371.0);
    }

    // ========== Grid Generation Defaults ==========

    /**
     * Default grid generation method
     */
    public static String getDefaultGridMethod() {
        return getProperty("default.grid.method", "IDW");
    }

    /**
     * Default GCM models (comma-separated list)
     * If not specified, all models except the ensemble are used
     */
    public static String getDefaultModels() {
        // The fallback is built on every call, even when the key is set. It lists every ModelType
        // except Ensemble, with underscores turned into hyphens and names joined by commas, so a
        // constant A_B appears as "A-B".
        String legacyFallback = Arrays.stream(ModelType.values())
                .filter(model -> model != ModelType.Ensemble)
                .map(model -> model.name().replace('_', '-'))
                .collect(Collectors.joining(","));
        return getProperty("default.gcm.models", legacyFallback);
    }

    /**
     * Default output type
     */
    public static String getDefaultOutputType() {
        return getProperty("default.output.type", "EPW");
    }

    // ========== Radiation Model Defaults ==========

    /**
     * Default solar radiation adjustment strategy
     */
    public static String getDefaultSolarAdjustment() {
        return getProperty("default.solar.adjustment", "None");
    }

    /**
     * Default diffuse fraction model
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static String getDefaultDiffuseModel() {
        return getProperty("default.diffuse.model", "Engerer_2015");
    }

    /**
     * Default solar decomposition model.
     */
    public static String getDefaultSolarDecompositionModel() {
        return getProperty("default.solar.decomposition.model", "MULTIMODEL_CONSTRAINED_ENSEMBLE");
    }

    /**
     * Default cloud cover rounding.
     */
    public static String getDefaultCloudCoverRounding() {
        return getProperty("default.cloud.cover.rounding", "HOURLY_NEAREST");
    }

    /**
     * Default infrared model is fixed to Brutsaert 1975 linear-cloud.
     */
    @SuppressWarnings({"SpellCheckingInspection", "SameReturnValue"})
    public static String getDefaultInfraredModel() {
        // This value is not read from the store, so no property can change it.
        return "BRUTSAERT_1975_LINEAR_CLOUD";
    }

    /**
     * Default illuminance model.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static String getDefaultIlluminanceModel() {
        return getProperty("default.solar.illuminance.model", "PEREZ_1990");
    }

    // ========== Performance Settings ==========

    /**
     * Maximum number of threads for parallel processing
     * Default: number of available processors
     */
    public static int getMaxThreads() {
        // availableProcessors is read at each call, so the default follows what the JVM reports at
        // that moment.
        int defaultThreads = Runtime.getRuntime().availableProcessors();
        return getIntProperty("performance.max.threads", defaultThreads);
    }

    /**
     * Grid cache size
     * Default: 0
     */
    public static int getGridCacheSize() {
        return getIntProperty("performance.grid.cache.size", 0);
    }

    /**
     * Enable grid cache
     */
    public static boolean isGridCacheEnabled() {
        return getBooleanProperty("performance.grid.cache.enabled", true);
    }

    // ========== Logging Settings ==========

    /**
     * Default log level (FINEST, FINER, FINE, INFO, WARNING, SEVERE)
     */
    public static String getLogLevel() {
        return getProperty("log.level", "INFO");
    }

    /**
     * Enable file logging
     */
    public static boolean isFileLoggingEnabled() {
        return getBooleanProperty("log.file.enabled", true);
    }

    /**
     * Enable console logging
     */
    public static boolean isConsoleLoggingEnabled() {
        return getBooleanProperty("log.console.enabled", true);
    }

    /**
     * Maximum log file size in MB
     */
    public static int getLogFileSizeMB() {
        return getIntProperty("log.file.size.mb", 10);
    }

    /**
     * Number of log files to keep (rotation)
     */
    public static int getLogFileCount() {
        return getIntProperty("log.file.count", 5);
    }

    // ========== Configuration Loading Methods ==========

    /**
     * Loads configuration from default file locations.
     * Searches in order: fwg.properties, config/fwg.properties, src/fwg.properties, ~/.fwg/fwg.properties
     * If no file is found, uses built-in defaults.
     *
     * @return true if a configuration file was found and loaded, false if using defaults
     */
    public static synchronized boolean loadDefaultConfig() {
        // Locations are tried in order and the first that loads wins. A file that exists but fails
        // to read is logged, and the search goes on to the next location. Relative paths resolve
        // against the working directory.
        for (String location : CONFIG_FILE_LOCATIONS) {
            Path configPath = Paths.get(location);
            if (Files.exists(configPath)) {
                try {
                    loadFromFile(location);
                    return true; // Successfully loaded from file
                } catch (IOException | IllegalArgumentException e) {
                    getLogger().warning("Failed to load config from " + location + ": " + e.getMessage());
                }
            }
        }
        getLogger().info("No configuration file found, using built-in defaults");
        // When no file is found, the store is not cleared, so values set earlier through
        // setProperty stay in effect.
        configLoaded = true; // Using defaults counts as loaded
        return false; // Using defaults
    }

    /**
     * Loads configuration from a specific properties file.
     *
     * @param configPath Path to the properties file
     * @throws IOException if file cannot be read
     */
    public static synchronized void loadFromFile(String configPath) throws IOException {
        Path path = Paths.get(configPath);
        // The path is checked before opening, so a missing file gives this message instead of a
        // FileNotFoundException.
        if (!Files.exists(path)) {
            throw new IOException("Configuration file not found: " + configPath);
        }

        try (InputStream input = new FileInputStream(configPath)) {
            // Clearing happens only once the file is open, so a file that cannot be opened leaves
            // the earlier settings in place. A successful load replaces all settings rather than
            // merging with them.
            config.clear(); // Clear existing properties
            config.load(input);
            configLoaded = true;
            getLogger().info("Configuration loaded from: " + configPath);
            getLogger().fine("Loaded " + config.size() + " configuration properties");
        }
    }

    /**
     * Loads configuration from a properties stream.
     *
     * @param input InputStream of properties data
     * @throws IOException if stream cannot be read
     */
    public static synchronized void loadFromStream(InputStream input) throws IOException {
        // The caller owns the stream; it is not closed here.
        config.clear(); // Clear existing properties
        config.load(input);
        configLoaded = true;
        getLogger().info("Configuration loaded from stream");
        getLogger().fine("Loaded " + config.size() + " configuration properties");
    }

    /**
     * Sets a configuration property at runtime
     *
     * @param key   Property key
     * @param value Property value
     */
    public static synchronized void setProperty(String key, String value) {
        // Adds to or overrides the loaded settings without clearing them.
        config.setProperty(key, value);
        if (!configLoaded) {
            configLoaded = true; // Marked as active when any property is set
        }
    }

    /**
     * Resets configuration to built-in defaults (clears all loaded properties)
     */
    public static synchronized void reset() {
        // Getters then return their built-in defaults, and nothing reloads a file automatically.
        config.clear();
        configLoaded = false;
        getLogger().info("Configuration reset to defaults");
    }

    /**
     * Returns whether configuration has been loaded or set
     */
    public static boolean isConfigLoaded() {
        return configLoaded;
    }

    /**
     * Returns the number of configuration properties loaded
     */
    public static int getPropertyCount() {
        // Counts only keys actually in the store, so it is 0 when every getter is using its
        // default.
        return config.size();
    }

    // ========== Helper Methods ==========

    /**
     * Gets a string property with a default fallback value
     */
    private static String getProperty(String key, String defaultValue) {
        // String values are returned untrimmed, unlike the numeric and boolean ones.
        return config.getProperty(key, defaultValue);
    }

    /**
     * Gets an integer property with a default fallback value
     */
    private static int getIntProperty(String key, int defaultValue) {
        String value = config.getProperty(key);
        if (value == null) return defaultValue;
        try {
            // Surrounding whitespace is trimmed first, so " 8 " reads as 8. A value outside the
            // int range also counts as invalid and yields the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            getLogger().warning("Invalid integer for property " + key + ": " + value + ", using default: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Gets a double property with a default fallback value
     */
    private static double getDoubleProperty(String key, double defaultValue) {
        String value = config.getProperty(key);
        if (value == null) return defaultValue;
        try {
            // Double.parseDouble also accepts forms such as "1e3" and "NaN", so those count as
            // valid values.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            getLogger().warning("Invalid double for property " + key + ": " + value + ", using default: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Gets a boolean property with a default fallback value
     */
    private static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = config.getProperty(key);
        if (value == null) return defaultValue;
        // Case and surrounding spaces are ignored, and only true, yes and 1 give true. Any other
        // value that is present gives false, not the default, so "on" for a key that defaults to
        // true yields false.
        value = value.trim().toLowerCase(Locale.ROOT);
        return "true".equals(value) || "yes".equals(value) || "1".equals(value);
    }

    /**
     * Dumps all loaded configuration properties to log (for debugging)
     */
    public static void dumpConfiguration() {
        // Always logs, even before any load, reporting what the getters currently see; the output
        // appears only when FINE is enabled.
        getLogger().fine("=== Configuration Dump ===");
        getLogger().fine("Config loaded: " + configLoaded);
        getLogger().fine("Property count: " + config.size());
        if (config.isEmpty()) {
            getLogger().fine("Using built-in defaults (no properties loaded)");
        } else {
            // stringPropertyNames lists only keys whose key and value are both strings.
            for (String key : config.stringPropertyNames()) {
                getLogger().fine("  " + key + " = " + config.getProperty(key));
            }
        }
        getLogger().fine("=========================");
    }
}
