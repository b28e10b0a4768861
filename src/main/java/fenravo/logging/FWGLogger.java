/*
 * Sets up java.util.logging for the whole application by attaching all handlers to the
 * "fenravo" logger, so every logger named under that prefix writes through them by
 * parent delegation. The first call to configure, getLogger or setPackageLevel installs a console
 * handler. configure then adds or replaces a rotating file handler in the directory that
 * OutputRuntime supplies. Static fields hold the shared state: the initialized flag, the global
 * level, the current file handler and the last configure arguments. setGlobalLevel adjusts the
 * shared logger and its handlers, shutdown drops the file handler, and reset tears everything down
 * so the next call initializes again.
 */
package fenravo.logging;

import fenravo.output.OutputRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central logging controller for Future Weather Generator.
 * Configures java.util.logging with console and file handlers,
 * custom formatting, and package-level log level control.
 *
 * <p>Log files are written to the application log directory as future_weather_generator_%u_%g.log
 * with automatic rotation based on size.</p>
 */
public class FWGLogger {
    // File naming constants
    private static final String LOG_FILE_NAME_PATTERN = "future_weather_generator_%u_%g.log";
    /**
     * Per-file limit in megabytes; reconfigureFileHandler turns it into bytes (10 * 1024 * 1024 =
     * 10,485,760) before a file rotates to the next generation.
     */
    private static final int LOG_FILE_SIZE_MB = 10;
    private static final int LOG_FILE_COUNT = 5;

    // State tracking
    private static boolean initialized = false;
    /**
     * Level applied to the shared logger and to every logger handed out by getLogger; reset
     * restores INFO.
     */
    private static Level globalLevel = Level.INFO;
    /**
     * Kept so reconfiguration, shutdown and reset can detach and close the handler; null while
     * logging is console only.
     */
    private static FileHandler fileHandler = null;
    /**
     * Only tested for null or empty to decide whether file output is added; the log directory
     * itself comes from OutputRuntime.
     */
    private static String outputFolderPath = null;
    private static boolean saveToFile = true;

    /**
     * Configure the logging system with output folder and file logging preference.
     * This should be called early in application startup.
     *
     * @param outputFolder The base output folder; file logging is enabled only when it is non-empty
     * @param saveToFile Whether to save logs to file or console only
     */
    public static void configure(String outputFolder, boolean saveToFile) {
        FWGLogger.outputFolderPath = outputFolder;
        FWGLogger.saveToFile = saveToFile;

        // Initialize console logging immediately
        if (!initialized) {
            // The console setup must come first, because reconfigureFileHandler returns without
            // doing anything until initialized is true.
            initializeLogging();
        }

        // Reconfigure file handler with the provided output folder
        reconfigureFileHandler();
    }

    /**
     * Get a logger for the specified class.
     * The logger follows the global log level.
     *
     * @param clazz The class requesting the logger
     * @return A Logger instance configured for the class
     */
    public static Logger getLogger(Class<?> clazz) {
        if (!initialized) {
            initializeLogging();
        }

        // The class name is used unchanged, so only classes inside the fenravo
        // package reach the shared handlers; a logger for any other class writes through the JVM
        // root logger's handlers instead.
        Logger logger = Logger.getLogger(clazz.getName());
        // A logger under the fenravo package inherits its level from its parents, so later
        // setGlobalLevel and setPackageLevel calls reach it; any other logger gets the current level.
        logger.setLevel(clazz.getName().startsWith("fenravo.") ? null : globalLevel);
        return logger;
    }

    /**
     * Get a logger for the specified name.
     * The logger follows the global log level.
     *
     * @param name The logger name (typically package or class name)
     * @return A Logger instance configured with the given name
     */
    public static Logger getLogger(String name) {
        if (!initialized) {
            initializeLogging();
        }

        // A name lacking the package prefix gets it added, e.g. "morphing" becomes
        // "fenravo.morphing", which places the logger under the shared handlers.
        Logger logger = Logger.getLogger(name.startsWith("fenravo.")
                ? name : "fenravo." + name);
        logger.setLevel(null);
        return logger;
    }

    /**
     * Initialize the logging system with console handler only.
     * File handler will be added later when configure() is called.
     */
    private static synchronized void initializeLogging() {
        // Checked again inside the synchronized method, so threads that pass the unsynchronized
        // checks in callers at the same time still install only one console handler.
        if (initialized) return;

        try {
            // Get root logger for fenravo package
            Logger rootLogger = Logger.getLogger("fenravo");
            // Stops records from also reaching the JVM root logger's default console handler,
            // which would print each message twice.
            rootLogger.setUseParentHandlers(false); // Don't use standard handlers

            // Remove any existing handlers to avoid duplicates
            Handler[] handlers = rootLogger.getHandlers();
            for (Handler handler : handlers) {
                rootLogger.removeHandler(handler);
            }

            // Console handler
            ConsoleHandler consoleHandler = new ConsoleHandler();
            // The console shows INFO and above whatever the logger level is; setGlobalLevel keeps
            // it from dropping below INFO.
            consoleHandler.setLevel(Level.INFO);
            consoleHandler.setFormatter(new FWGLogFormatter(false));
            rootLogger.addHandler(consoleHandler);

            // Set initial level
            rootLogger.setLevel(globalLevel);

            // If an exception is thrown before this point the flag stays false, so the next caller
            // tries the whole setup again.
            initialized = true;

            // Log initialization message
            Logger logger = Logger.getLogger(FWGLogger.class.getName());
            logger.info("Future Weather Generator logging system initialized (console only)");

        } catch (Exception e) {
            System.err.println("Failed to initialize logging system: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reconfigure the file handler with the current outputFolderPath.
     * Called after configure() is called with the output folder.
     */
    private static synchronized void reconfigureFileHandler() {
        if (!initialized) return;

        try {
            Logger rootLogger = Logger.getLogger("fenravo");

            // Close and remove existing file handler if any
            if (fileHandler != null) {
                // The old handler is detached and closed first, so repeated configure calls never
                // leave two file handlers writing.
                rootLogger.removeHandler(fileHandler);
                fileHandler.close();
                fileHandler = null;
            }

            // Add new file handler if saveToFile is enabled and we have an output folder
            if (saveToFile && outputFolderPath != null && !outputFolderPath.isEmpty()) {
                try {
                    // Create the application log directory
                    Path logDir = OutputRuntime.current().directories().applicationLogs();
                    // Creates the directory and any missing parents; an IOException here skips
                    // file output and leaves the console handler in place.
                    Files.createDirectories(logDir);

                    // Construct full log file path
                    // Use %u for unique file number and %g for generation number
                    // This automatically rotates when file reaches size limit
                    String logFile = logDir.resolve(LOG_FILE_NAME_PATTERN).toString();

                    // Create file handler with rotation
                    // Append=true lets later runs append to the existing file
                    fileHandler = new FileHandler(logFile, LOG_FILE_SIZE_MB * 1024 * 1024,
                            LOG_FILE_COUNT, true);
                    // Level ALL leaves filtering to the loggers, so the file receives every record
                    // the global level lets through, including FINE and FINEST records that the
                    // console drops.
                    fileHandler.setLevel(Level.ALL); // File gets all messages
                    fileHandler.setFormatter(new FWGLogFormatter(true));
                    rootLogger.addHandler(fileHandler);

                    // Log reconfiguration message
                    Logger logger = Logger.getLogger(FWGLogger.class.getName());
                    logger.info("Future Weather Generator logging system reconfigured with new output folder");
                    logger.fine("New log directory: " + logDir.toAbsolutePath());

                } catch (IOException e) {
                    // Only I/O failures land here; the file handler stays null and output
                    // continues on the console.
                    System.err.println("Failed to reconfigure log file handler: " + e.getMessage());
                    System.err.println("Continuing with console logging only");
                }
            }

        } catch (Exception e) {
            System.err.println("Failed to reconfigure logging system: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Set the global log level for all FWG loggers.
     *
     * @param level The new log level
     */
    public static void setGlobalLevel(Level level) {
        // Stored even before initialization, so later initializeLogging and getLogger calls pick
        // it up.
        globalLevel = level;

        if (initialized) {
            // Update root logger
            Logger rootLogger = Logger.getLogger("fenravo");
            rootLogger.setLevel(level);

            // Update handlers
            for (Handler handler : rootLogger.getHandlers()) {
                // The console is clamped at INFO: FINE becomes INFO, while WARNING or SEVERE pass
                // through unchanged, so debug output only reaches a file handler.
                if (handler instanceof ConsoleHandler) {
                    // Console should not go below INFO by default
                    handler.setLevel(level.intValue() < Level.INFO.intValue() ? Level.INFO : level);
                } else {
                    // Other handlers (file, etc.) accept all messages
                    handler.setLevel(Level.ALL);
                }
            }
        }
    }

    /**
     * Set a specific package level log level.
     *
     * @param packageName The package name (e.g., "fenravo.morphing")
     * @param level       The log level for this package
     */
    public static void setPackageLevel(String packageName, Level level) {
        if (!initialized) {
            initializeLogging();
        }

        // The name is used as given, without the prefix that getLogger adds, so callers must pass
        // the full package name.
        Logger packageLogger = Logger.getLogger(packageName);
        packageLogger.setLevel(level);
    }

    /**
     * Shutdown the logging system and close the file handler.
     * Should be called when the application is shutting down.
     */
    public static synchronized void shutdown() {
        // Leaves the console handler and the initialized flag untouched, so logging continues on
        // the console after shutdown.
        Logger rootLogger = Logger.getLogger("fenravo");

        // Close and remove file handler
        if (fileHandler != null) {
            // Removed before the message below is logged, so the shutdown notice reaches the
            // console only.
            rootLogger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }

        // Log shutdown message
        Logger.getLogger(FWGLogger.class.getName()).info("Future Weather Generator logging system shut down");
    }

    /**
     * Reset the logging system to allow reconfiguration.
     */
    public static synchronized void reset() {
        // Unlike shutdown, this closes every handler on the shared logger, the console handler
        // included, and clears all state.
        Logger rootLogger = Logger.getLogger("fenravo");

        // Capture handlers snapshot
        Handler[] handlers = rootLogger.getHandlers();

        // Remove and close all handlers to allow reinitialization
        for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
            // A close failure is swallowed so the remaining handlers are still removed and the
            // state below still resets.
            try {
                handler.close();
            } catch (RuntimeException suppressed) {
                // Ignore close errors during reset to ensure cleanup continues
            }
        }

        // Clear file handler reference
        fileHandler = null;
        outputFolderPath = null;
        saveToFile = true;
        globalLevel = Level.INFO; // Reset to default level
        // With the flag false, the next configure, getLogger or setPackageLevel call rebuilds the
        // console handler.
        initialized = false;
    }

    /**
     * Check if the logging system has been initialized.
     *
     * @return true if initialized, false otherwise
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Get the current global log level.
     *
     * @return The current global log level
     */
    public static Level getGlobalLevel() {
        return globalLevel;
    }

    /**
     * Enable debug logging for development and troubleshooting.
     */
    public static void enableDebug() {
        // FINE applies to the shared logger, but the console stays at INFO, so debug lines appear
        // only in a configured log file.
        setGlobalLevel(Level.FINE);
        Logger logger = Logger.getLogger(FWGLogger.class.getName());
        logger.info("Debug logging enabled");
    }

    /**
     * Enable trace logging for deep troubleshooting.
     */
    public static void enableTrace() {
        setGlobalLevel(Level.FINEST);
        Logger logger = Logger.getLogger(FWGLogger.class.getName());
        logger.info("Trace logging enabled");
    }

    /**
     * Reset to default (INFO) logging level.
     */
    public static void resetToDefault() {
        setGlobalLevel(Level.INFO);
    }
}
