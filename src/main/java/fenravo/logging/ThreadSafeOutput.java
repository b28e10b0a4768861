/*
 * Static front of the shared OutputCoordinator. Each method formats its message with Locale.ROOT
 * (a message without arguments is passed through unformatted, so a literal % is safe), tags it
 * with the calling thread's name and hands it to the coordinator at the matching level.
 * initialize and shutdown start and stop the coordinator's printing thread; the formatting flags
 * are forwarded unchanged.
 */
package fenravo.logging;

import java.util.Locale;

/** Thread-safe console output for progress and status messages. */
public final class ThreadSafeOutput {
    private ThreadSafeOutput() {}

    /** Starts the coordinator's printing thread; later calls do nothing while it runs. */
    public static void initialize() {
        OutputCoordinator.getInstance().startProcessing();
    }

    /** Stops the printing thread after printing everything still queued. */
    public static void shutdown() {
        OutputCoordinator.getInstance().stopProcessing();
    }

    public static OutputCoordinator getCoordinator() {
        return OutputCoordinator.getInstance();
    }

    public static void setIncludeTimestamps(boolean includeTimestamps) {
        getCoordinator().setIncludeTimestamps(includeTimestamps);
    }

    public static void setIncludeThreadNames(boolean includeThreadNames) {
        getCoordinator().setIncludeThreadNames(includeThreadNames);
    }

    /** Verbose mode lets debug messages through. */
    public static void setVerboseMode(boolean verboseMode) {
        getCoordinator().setVerboseMode(verboseMode);
    }

    public static void info(String format, Object... args) {
        getCoordinator().logInfo(threadName(), format(format, args));
    }

    public static void progress(String format, Object... args) {
        getCoordinator().logProgress(threadName(), format(format, args));
    }

    public static void warning(String format, Object... args) {
        getCoordinator().logWarning(threadName(), format(format, args));
    }

    public static void error(String format, Object... args) {
        getCoordinator().logError(threadName(), format(format, args));
    }

    public static void success(String format, Object... args) {
        getCoordinator().logSuccess(threadName(), format(format, args));
    }

    /** Dropped by the coordinator unless verbose mode is on. */
    public static void debug(String format, Object... args) {
        getCoordinator().logDebug(threadName(), format(format, args));
    }

    /** A banner line, e.g. "==== DEMO COMPLETED ====", at info level. */
    public static void section(String title) {
        getCoordinator().logInfo(threadName(), "==== " + title + " ====");
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) return String.valueOf(format);
        return String.format(Locale.ROOT, format, args);
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }
}
