/*
 * Builds an in-memory text report of the errors, warnings and notes raised during one morphing
 * run, then writes it with a closing summary to the morphing warnings directory. The constructor
 * writes the header. error, warning and info append timestamped lines and count them per category.
 * parseFromStringBuffer routes the lines of existing text through those same methods. saveToFile
 * appends the summary and writes the buffer as UTF-8. Every categorized message is also forwarded
 * to a java.util.logging logger obtained from FWGLogger, where no rate limit applies.
 */
package fenravo.logging;

import fenravo.output.OutputRuntime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Specialized logger for Morphing-compatible file errors and warnings.
 * <p>
 * Separates file-specific issues from general application logging for easier
 * debugging and troubleshooting of Morphing weather file outputs.
 * </p>
 */
public class MorphingErrorLogger {

    // Lazy-initialized logger
    private static Logger fwgLogger;

    /**
     * Fetched on first use, so FWGLogger's initialization runs when the first message is logged
     * rather than when this class is loaded.
     */
    private static Logger getLogger() {
        if (fwgLogger == null) {
            fwgLogger = FWGLogger.getLogger(MorphingErrorLogger.class);
        }
        return fwgLogger;
    }

    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Applied per category and per counter: the first 100 messages are written, the 101st writes a
     * suppression notice instead, and later ones are only counted.
     */
    private static final int MAX_ERRORS_PER_CATEGORY = 100;

    // Error categories
    public enum Category {
        /**
         * The display name, not the constant name, appears in report lines, summary rows and
         * forwarded log messages.
         */
        INTERPOLATION("Interpolation"),
        VALIDATION("Validation"),
        FILE_IO("File I/O"),
        CALCULATION("Calculation"),
        DATA_MISSING("Missing Data"),
        OUT_OF_RANGE("Out of Range"),
        GENERAL("General");

        private final String displayName;

        Category(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // Severity levels
    public enum Severity {
        /**
         * INFO has no counter of its own: logMessage counts it with the warnings of its category
         * but not in totalWarnings.
         */
        ERROR, WARNING, INFO
    }

    /**
     * Printed in the header and prefixed to every forwarded log message.
     */
    private final String model;
    private final String scenario;
    private final String timeframe;
    private final String outputFolder;

    /**
     * Captured at construction for the header; the summary shows a separate end time taken when
     * saving.
     */
    private final LocalDateTime startTime;
    /**
     * Holds the whole report until saveToFile writes it; only the per-category limit bounds how
     * many message lines it gains.
     */
    private final StringBuilder logBuffer;
    private final Map<Category, AtomicInteger> errorCounts;
    private final Map<Category, AtomicInteger> warningCounts;
    /**
     * Counts messages past the limit in each category, errors and warnings together, including the
     * one that produced the notice.
     */
    private final Map<Category, AtomicInteger> suppressedCounts;
    /**
     * The totals are never limited, so they keep counting after lines are suppressed.
     */
    private final AtomicInteger totalErrors;
    private final AtomicInteger totalWarnings;

    /**
     * Create a new error logger for a Morphing generation run.
     *
     * @param model        Climate model name
     * @param scenario     Scenario name
     * @param timeframe    Timeframe name
     * @param outputFolder Output folder path
     */
    public MorphingErrorLogger(String model, String scenario, String timeframe, String outputFolder) {
        this.model = model;
        this.scenario = scenario;
        this.timeframe = timeframe;
        this.outputFolder = outputFolder;
        this.startTime = LocalDateTime.now();
        this.logBuffer = new StringBuilder();
        this.errorCounts = new HashMap<>();
        this.warningCounts = new HashMap<>();
        this.suppressedCounts = new HashMap<>();
        this.totalErrors = new AtomicInteger(0);
        this.totalWarnings = new AtomicInteger(0);

        // Initialize counts for all categories
        for (Category category : Category.values()) {
            errorCounts.put(category, new AtomicInteger(0));
            warningCounts.put(category, new AtomicInteger(0));
            suppressedCounts.put(category, new AtomicInteger(0));
        }

        // Write header
        writeHeader();
    }

    /**
     * Write the log header with run information.
     */
    private void writeHeader() {
        logBuffer.append("#############################################################\n");
        logBuffer.append("############### MORPHING ERRORS AND WARNINGS ################\n");
        logBuffer.append("#############################################################\n\n");
        logBuffer.append("Run Information:\n");
        // Locale.ROOT keeps the number and text formatting independent of the machine's locale.
        logBuffer.append(String.format(Locale.ROOT, "  Model:        %s%n", model));
        logBuffer.append(String.format(Locale.ROOT, "  Scenario:     %s%n", scenario));
        logBuffer.append(String.format(Locale.ROOT, "  Timeframe:    %s%n", timeframe));
        logBuffer.append(String.format(Locale.ROOT, "  Start Time:   %s%n", startTime.format(TIMESTAMP_FORMAT)));
        logBuffer.append("\n");
        logBuffer.append("#############################################################\n\n");
    }

    /**
     * Log an error message with category.
     *
     * @param category Error category
     * @param message  Error message
     */
    public synchronized void error(Category category, String message) {
        // The report line is written first and may be suppressed, but the SEVERE record below is
        // forwarded on every call.
        logMessage(Severity.ERROR, category, message);
        getLogger().severe(String.format(Locale.ROOT, "[%s] [%s] %s", model, category.getDisplayName(), message));
    }

    /**
     * Log a warning message with category.
     *
     * @param category Warning category
     * @param message  Warning message
     */
    public synchronized void warning(Category category, String message) {
        logMessage(Severity.WARNING, category, message);
        getLogger().warning(String.format(Locale.ROOT, "[%s] [%s] %s", model, category.getDisplayName(), message));
    }

    /**
     * Log an info message with category.
     *
     * @param category Info category
     * @param message  Info message
     */
    public synchronized void info(Category category, String message) {
        logMessage(Severity.INFO, category, message);
        getLogger().info(String.format(Locale.ROOT, "[%s] [%s] %s", model, category.getDisplayName(), message));
    }

    /**
     * Internal method to log a message with rate limiting.
     */
    private void logMessage(Severity severity, Category category, String message) {
        // Pick the per-category counter (errors, or warnings for everything else)
        AtomicInteger counter = (severity == Severity.ERROR) ?
                errorCounts.get(category) : warningCounts.get(category);

        // ERROR uses the error counter, while WARNING and INFO share the warning counter, so info
        // lines also use up a category's 100-line limit; the value after the increment decides the
        // branch below.
        int count = counter.incrementAndGet();

        // Update totals
        if (severity == Severity.ERROR) {
            totalErrors.incrementAndGet();
        } else if (severity == Severity.WARNING) {
            // INFO increments neither total, so a run with only info lines still ends with the
            // status COMPLETED SUCCESSFULLY.
            totalWarnings.incrementAndGet();
        }

        // Check limit
        if (count <= MAX_ERRORS_PER_CATEGORY) {
            // Log the message
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // Severity is padded to seven characters and the category name to twenty, so the
            // message text starts in the same column on every line.
            logBuffer.append(String.format(Locale.ROOT, "[%s] [%-7s] [%-20s] %s%n",
                    timestamp, severity, category.getDisplayName(), message));
        } else if (count == MAX_ERRORS_PER_CATEGORY + 1) {
            // First time exceeding limit - log suppression notice
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // Written once, when the counter reaches 101; the wording uses the lower-cased
            // severity, e.g. "warning".
            logBuffer.append(String.format(Locale.ROOT, "[%s] [%-7s] [%-20s] ... (suppressing further %s messages in this category)%n",
                    timestamp, severity, category.getDisplayName(), severity.toString().toLowerCase(Locale.ROOT)));
            // The message that triggered the notice is also counted as suppressed, so 150 warnings
            // and no errors in one category give 100 lines, one notice and "[50 suppressed]" in
            // the summary.
            suppressedCounts.get(category).incrementAndGet();
        } else {
            // Already at limit - just increment suppressed count
            suppressedCounts.get(category).incrementAndGet();
        }
    }

    /**
     * Generate and append summary statistics.
     */
    private void generateSummary() {
        logBuffer.append("\n");
        logBuffer.append("#############################################################\n");
        logBuffer.append("########################## SUMMARY ##########################\n");
        logBuffer.append("#############################################################\n\n");

        // Taken when the summary is built, that is, when saveToFile runs.
        LocalDateTime endTime = LocalDateTime.now();
        logBuffer.append(String.format(Locale.ROOT, "End Time:      %s%n", endTime.format(TIMESTAMP_FORMAT)));
        logBuffer.append(String.format(Locale.ROOT, "Total Errors:   %d%n", totalErrors.get()));
        logBuffer.append(String.format(Locale.ROOT, "Total Warnings: %d%n%n", totalWarnings.get()));

        logBuffer.append("Error Breakdown by Category:\n");
        boolean hasErrors = false;
        for (Category category : Category.values()) {
            int errors = errorCounts.get(category).get();
            int warnings = warningCounts.get(category).get();
            int suppressed = suppressedCounts.get(category).get();

            // Categories with no errors and no warnings are left out; hasErrors records whether
            // any row was written.
            if (errors > 0 || warnings > 0) {
                hasErrors = true;
                logBuffer.append(String.format(Locale.ROOT, "  %-20s: %d error(s), %d warning(s)",
                        category.getDisplayName(), errors, warnings));
                if (suppressed > 0) {
                    logBuffer.append(String.format(Locale.ROOT, " [%d suppressed]", suppressed));
                }
                logBuffer.append("\n");
            }
        }

        if (!hasErrors) {
            logBuffer.append("  No errors or warnings recorded.\n");
        }

        logBuffer.append("\n");

        // Status indicator
        if (totalErrors.get() > 0) {
            logBuffer.append("Status: COMPLETED WITH ERRORS - Review required\n");
        } else if (totalWarnings.get() > 0) {
            logBuffer.append("Status: COMPLETED WITH WARNINGS - Check output carefully\n");
        } else {
            logBuffer.append("Status: COMPLETED SUCCESSFULLY\n");
        }

        logBuffer.append("\n");
        logBuffer.append("#############################################################\n");
    }

    /**
     * Get the complete log as a string.
     *
     * @return The log content
     */
    public synchronized String getLogContent() {
        // Before saveToFile this holds the header and the message lines, but no summary.
        return logBuffer.toString();
    }

    /**
     * Save the log to a file in the morphing warnings directory.
     *
     * @param filename The output filename
     * @return true if successful, false otherwise
     */
    public synchronized boolean saveToFile(String filename) {
        try {
            // Resolve the morphing warnings directory
            Path errorsDir = OutputRuntime.current().directories().morphingWarnings();

            // Create directory if it doesn't exist
            if (!Files.exists(errorsDir)) {
                // Creates the directory and any missing parents before the summary is appended and
                // the file is written.
                Files.createDirectories(errorsDir);
            }

            // Generate summary before saving
            generateSummary();

            // Write to file
            Path outputPath = errorsDir.resolve(filename);
            // The summary is already in the buffer at this point. FileOutputStream replaces any
            // existing file of this name, and try-with-resources closes the writer even if the
            // write fails.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(outputPath.toFile()),
                    StandardCharsets.UTF_8)) {
                writer.write(logBuffer.toString());
            }

            // Reached only after a successful write; an IOException skips both this record and the
            // success message.
            OutputRuntime.recordArtifact(outputPath);
            getLogger().info(String.format(Locale.ROOT, "Saved morphing errors and warnings to: %s", outputPath));
            return true;

        } catch (IOException e) {
            // The failure is reported through the logger and on stderr; the caller learns of it
            // only from the false result.
            getLogger().severe("Failed to save morphing errors and warnings: " + e.getMessage());
            System.err.println("ERROR: Failed to save morphing errors and warnings: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get total error count.
     */
    public int getErrorCount() {
        return totalErrors.get();
    }

    /**
     * Get total warning count.
     */
    public int getWarningCount() {
        return totalWarnings.get();
    }

    /**
     * Check if any errors have been recorded.
     */
    public boolean hasErrors() {
        return totalErrors.get() > 0;
    }

    /**
     * Check if any warnings have been recorded.
     */
    public boolean hasWarnings() {
        return totalWarnings.get() > 0;
    }

    /**
     * Get error count for a specific category.
     */
    public int getErrorCount(Category category) {
        // Includes suppressed messages, since the counter is incremented before the limit check.
        return errorCounts.get(category).get();
    }

    /**
     * Get warning count for a specific category.
     */
    public int getWarningCount(Category category) {
        // Includes INFO messages for the category, which share this counter.
        return warningCounts.get(category).get();
    }

    /**
     * Parse existing StringBuffer content and copy it to the logger.
     *
     * @param buffer The StringBuffer to parse
     */
    public synchronized void parseFromStringBuffer(StringBuffer buffer) {
        // Null or empty input adds nothing to the report.
        if (buffer == null || buffer.length() == 0) {
            return;
        }

        // Simple parsing: severity is taken from ERROR/WARNING/INFO markers contained in each line
        String content = buffer.toString();
        // Splits on line feeds only; a trailing carriage return from Windows line endings is
        // removed by the trim below.
        String[] lines = content.split("\\n");

        // ERROR is tested before WARNING, so a line that holds both markers counts as an error; a
        // line with no marker goes in whole to info under GENERAL.
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // Categorize based on content
            if (line.contains("** ERROR **") || line.contains("ERROR:")) {
                parseAndLogLine(line, Severity.ERROR);
            } else if (line.contains("** WARNING **") || line.contains("WARNING:")) {
                parseAndLogLine(line, Severity.WARNING);
            } else if (line.contains("** INFO **")) {
                // Only the starred form marks INFO; a plain "INFO:" line falls to the unmarked
                // branch and keeps its prefix.
                parseAndLogLine(line, Severity.INFO);
            } else {
                // General info
                info(Category.GENERAL, line);
            }
        }
    }

    /**
     * Parse a line and log it at the appropriate level and category.
     */
    private void parseAndLogLine(String line, Severity severity) {
        // Try to determine category from content
        Category category;
        // The keyword tests are case-sensitive and the first match wins, e.g. "invalid value read
        // at grid point" becomes INTERPOLATION, not FILE_IO or VALIDATION.
        if (line.contains("interpol") || line.contains("grid point")) {
            category = Category.INTERPOLATION;
        } else if (line.contains("file") || line.contains("write") || line.contains("read")) {
            category = Category.FILE_IO;
        } else if (line.contains("validat") || line.contains("invalid")) {
            category = Category.VALIDATION;
        } else if (line.contains("missing") || line.contains("not found")) {
            category = Category.DATA_MISSING;
        } else if (line.contains("out of range") || line.contains("exceeds")) {
            category = Category.OUT_OF_RANGE;
        } else if (line.contains("calculat")) {
            category = Category.CALCULATION;
        } else {
            category = Category.GENERAL;
        }

        // Clean up the message
        String message = line.replaceFirst("\\*\\* ERROR \\*\\*", "")
                .replaceFirst("\\*\\* WARNING \\*\\*", "")
                .replaceFirst("\\*\\* INFO \\*\\*", "")
                .replaceFirst("ERROR:", "")
                .replaceFirst("WARNING:", "")
                .trim();

        // Log the parsed message
        if (severity == Severity.ERROR) {
            // Each marker has been removed at most once and the text trimmed. Going through the
            // public methods counts and rate-limits the message like a direct call and forwards it
            // to the logger.
            error(category, message);
        } else if (severity == Severity.WARNING) {
            warning(category, message);
        } else {
            info(category, message);
        }
    }

    /**
     * Append a simple string message without categorization.
     *
     * @param message The message to append
     */
    public synchronized void append(String message) {
        // The text is appended verbatim, with no timestamp or newline, and is not counted,
        // rate-limited or forwarded to the logger.
        if (message != null && !message.isEmpty()) {
            logBuffer.append(message);
        }
    }
}
