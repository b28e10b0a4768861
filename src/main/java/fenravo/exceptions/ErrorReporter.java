/*
 * Collects reported coded exceptions in one process-wide list and turns them into log lines, a
 * text report or a file. Every report overload ends in report(FWGException), which records an
 * entry with its time and thread and logs it at a level chosen by the exception. The counting,
 * filtering and report methods then read the same static list. Entries stay until clearErrors
 * runs, so output covers everything since start-up or the last clear, in reporting order.
 */
package fenravo.exceptions;

import fenravo.logging.FWGLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Centralized error reporting and collection utility.
 */
public class ErrorReporter {
    private static Logger logger;
    /**
     * The logger is fetched on first use rather than at class load, so FWGLogger is not touched
     * until something is logged.
     */
    private static Logger getLogger() { if (logger == null) logger = FWGLogger.getLogger(ErrorReporter.class); return logger; }
    
    /**
     * Shared by all threads; the synchronized wrapper guards single calls such as add, size and
     * clear, and entries keep insertion order.
     */
    private static final List<ErrorEntry> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Wall-clock time to the millisecond with no zone or offset shown; used for entry times and
     * the report header.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = 
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Internal class to store error information.
     */
    private static class ErrorEntry {
        final ZonedDateTime timestamp;
        final FWGException exception;
        final String threadName;
        
        /**
         * Time and thread name are captured when the entry is built, which report does at once, so
         * they describe the reporting call rather than when the exception was created.
         */
        ErrorEntry(FWGException exception) {
            this.timestamp = ZonedDateTime.now();
            this.exception = exception;
            this.threadName = Thread.currentThread().getName();
        }
    }
    
    /**
     * Reports an exception to the error collection.
     * @param exception the FWG exception to report
     */
    public static void report(FWGException exception) {
        // Stored before logging, so every report is kept whatever level it is logged at.
        errors.add(new ErrorEntry(exception));
        
        // Log based on severity
        if (exception.isCritical()) {
            // The critical check comes first and wins over validation; this branch logs the
            // detailed message only, without a stack trace.
            getLogger().severe(exception.getDetailedMessage());
        } else if (exception.isValidationError()) {
            getLogger().warning(exception.getDetailedMessage());
        } else {
            // All other errors log at SEVERE with the exception attached, so the log handler also
            // receives its stack trace.
            getLogger().log(Level.SEVERE, exception.getDetailedMessage(), exception);
        }
    }
    
    /**
     * Reports an exception with custom message.
     * @param message the error message
     * @param cause the exception cause
     */
    public static void report(String message, Throwable cause) {
        // Wraps any throwable under UNKNOWN_ERROR, a code that ErrorCode.isCritical lists; this is
        // the only route by which message-only exceptions get recorded.
        FWGException fwgException = new FWGException(ErrorCode.UNKNOWN_ERROR, message, cause);
        report(fwgException);
    }
    
    /**
     * Reports an error with code and message.
     * @param errorCode the error code
     * @param message the error message
     */
    public static void report(ErrorCode errorCode, String message) {
        // The exception is built inside this method, so its recorded stack trace starts here with
        // the caller one frame below.
        report(new FWGException(errorCode, message));
    }
    
    /**
     * Reports an error with code, message, and context.
     * @param errorCode the error code
     * @param message the error message
     * @param context the error context
     */
    public static void report(ErrorCode errorCode, String message, String context) {
        // The context is kept on the exception, and generateReport prints it as its own line when
        // it is not null.
        report(new FWGException(errorCode, message, context));
    }
    
    /**
     * Checks if any errors have been reported.
     * @return true if errors exist
     */
    public static boolean hasErrors() {
        return !errors.isEmpty();
    }
    
    /**
     * Gets the count of reported errors.
     * @return number of errors
     */
    public static int getErrorCount() {
        return errors.size();
    }
    
    /**
     * Gets the count of critical errors.
     * @return number of critical errors
     */
    public static int getCriticalErrorCount() {
        // Scans every entry on each call; the long count is cast to int.
        synchronized (errors) {
            return (int) errors.stream()
                    .filter(e -> e.exception.isCritical())
                    .count();
        }
    }
    
    /**
     * Gets all reported errors.
     * @return unmodifiable list of reported exceptions
     */
    public static List<FWGException> getErrors() {
        // Copies into a new list, so the returned view does not change when later errors arrive or
        // clearErrors runs.
        List<FWGException> result = new ArrayList<>();
        synchronized (errors) {
            for (ErrorEntry entry : errors) {
                result.add(entry.exception);
            }
        }
        return Collections.unmodifiableList(result);
    }
    
    /**
     * Clears all reported errors.
     */
    public static void clearErrors() {
        // Also resets hasErrors and every count, since they all read this list.
        errors.clear();
        getLogger().info("Error collection cleared");
    }
    
    /**
     * Generates a formatted error report.
     * @return formatted error report string
     */
    public static String generateReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=".repeat(80)).append("\n");
        sb.append("FUTURE WEATHER GENERATOR - ERROR REPORT\n");
        sb.append("=".repeat(80)).append("\n");
        sb.append("Generated: ").append(ZonedDateTime.now().format(TIMESTAMP_FORMAT)).append("\n");
        sb.append("Total Errors: ").append(errors.size()).append("\n");
        sb.append("Critical Errors: ").append(getCriticalErrorCount()).append("\n");
        sb.append("=".repeat(80)).append("\n\n");
        
        if (errors.isEmpty()) {
            sb.append("No errors reported.\n");
        } else {
            // Numbers start at 1 and follow reporting order.
            int errorNum = 1;
            synchronized (errors) {
                for (ErrorEntry entry : errors) {
                    sb.append("ERROR #").append(errorNum++).append("\n");
                    sb.append("-".repeat(80)).append("\n");
                    sb.append("Timestamp: ").append(entry.timestamp.format(TIMESTAMP_FORMAT)).append("\n");
                    sb.append("Thread: ").append(entry.threadName).append("\n");
                    // The code prints in its toString form, such as [202] Error reading EPW file.
                    sb.append("Code: ").append(entry.exception.getErrorCode()).append("\n");
                    sb.append("Message: ").append(entry.exception.getMessage()).append("\n");
                
                    // The context line appears only when one was given.
                    if (entry.exception.getContext() != null) {
                        sb.append("Context: ").append(entry.exception.getContext()).append("\n");
                    }
                
                    // A stack trace is printed only for entries with a cause; printStackTrace writes
                    // the wrapping exception's trace followed by its Caused by chain.
                    if (entry.exception.getCause() != null) {
                        sb.append("Caused by: ").append(entry.exception.getCause().getMessage()).append("\n");
                        sb.append("\nStack Trace:\n");
                        StringWriter sw = new StringWriter();
                        entry.exception.printStackTrace(new PrintWriter(sw));
                        sb.append(sw.toString());
                    }
                
                    sb.append("\n");
                }
            }
        }
        
        sb.append("=".repeat(80)).append("\n");
        sb.append("END OF REPORT\n");
        sb.append("=".repeat(80)).append("\n");
        
        return sb.toString();
    }
    
    /**
     * Saves error report to file.
     * @param filename path to save report
     * @return true if successful
     */
    public static boolean saveErrorReport(String filename) {
        try {
            Path filePath = Paths.get(filename);
            Path parentDir = filePath.getParent();
            // A bare filename has no parent, so no directory is created and the file lands in the
            // working directory.
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }
            
            // FileWriter replaces any existing file and uses the platform default charset.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
                writer.write(generateReport());
            }
            
            getLogger().info("Error report saved to: " + filename);
            return true;
        } catch (IOException e) {
            // I/O failures are logged and turned into false; the failed save is not added to the
            // error list.
            getLogger().log(Level.SEVERE, "Failed to save error report to: " + filename, e);
            return false;
        }
    }
    
    /**
     * Prints a quick error summary to logger.
     */
    public static void printSummary() {
        // An empty list gives one info line and nothing else.
        if (errors.isEmpty()) {
            getLogger().info("No errors reported");
            return;
        }
        
        getLogger().warning(String.format(Locale.ROOT,
            "Error Summary: %d total, %d critical",
            getErrorCount(), getCriticalErrorCount()));
        
        // Group by error code
        synchronized (errors) {
            errors.stream()
                    .collect(Collectors.groupingBy(
                        e -> e.exception.getErrorCode(),
                        Collectors.counting()))
                    .forEach((code, count) -> {
                        // groupingBy gives no guaranteed order for the per-code lines, and each reads
                        // like [601] File not found: 2 occurrence(s).
                        getLogger().warning(String.format(Locale.ROOT,
                            "  %s: %d occurrence(s)", code, count));
                    });
        }
    }
    
    /**
     * Gets errors matching a specific error code.
     * @param errorCode the error code to filter by
     * @return list of matching errors
     */
    public static List<FWGException> getErrorsByCode(ErrorCode errorCode) {
        List<FWGException> result = new ArrayList<>();
        synchronized (errors) {
            for (ErrorEntry entry : errors) {
                // Identity comparison is exact for enum constants; the result is a fresh, modifiable
                // list.
                if (entry.exception.getErrorCode() == errorCode) {
                    result.add(entry.exception);
                }
            }
        }
        return result;
    }
    
    /**
     * Gets all critical errors.
     * @return list of critical errors
     */
    public static List<FWGException> getCriticalErrors() {
        List<FWGException> result = new ArrayList<>();
        synchronized (errors) {
            for (ErrorEntry entry : errors) {
                // Same filter as getCriticalErrorCount, returning the exceptions in reporting order.
                if (entry.exception.isCritical()) {
                    result.add(entry.exception);
                }
            }
        }
        return result;
    }
}
