/*
 * Builds a human-readable report of one processing run in an in-memory buffer and emits it to
 * standard output or to a file. The constructor records the run parameters and start time. The
 * first logging call writes a header from those parameters, and each later call appends a line
 * stamped with the current time; warning and error calls also bump counters, and file-creation
 * calls also remember the file name. flush or saveToFile appends a summary once, choosing a status
 * from the counters and listing the remembered files, then emits the whole buffer. All methods
 * that change the buffer are synchronized on the instance, so several threads can log into one
 * transcript.
 */
package fenravo.logging;

import fenravo.output.OutputRuntime;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Handles creation and management of processing transcripts.
 *
 * This class collects processing output (progress messages, warnings, errors,
 * summary information) and can write it to a text file in the processing
 * transcripts directory.
 *
 * The transcript is formatted for readability with:
 * - Header with run parameters and timestamp
 * - Chronological processing log
 * - Summary of results and file counts
 * - Error/warning aggregation
 */
public class ProcessingTranscript {

    private static Logger logger;

    /**
     * Fetches the class logger from FWGLogger on the first call and reuses it afterwards.
     */
    private static Logger getLogger() {
        if (logger == null) {
            logger = FWGLogger.getLogger(ProcessingTranscript.class);
        }
        return logger;
    }

    /**
     * Time-only stamps prefix each log line; the full date-time format is used for the header and
     * summary.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final LocalDateTime startTime;
    private final String inputEpw;
    private final String outputFolder;
    private final String models;
    private final String scenarios;
    private final String timeframes;

    /**
     * Holds the whole report in order: header, then log lines, then summary. Text is only ever
     * appended.
     */
    private final StringBuilder transcript;
    /**
     * File names passed to logFileCreated, kept in call order so the summary can list them again.
     */
    private final List<String> filesCreated;
    /**
     * Incremented by logWarning and replaceable through setMorphingCounts; generateSummary reads
     * it once.
     */
    private final AtomicInteger warningCount;
    private final AtomicInteger errorCount;

    private LocalDateTime endTime;
    private boolean headerWritten = false;
    /**
     * These two flags make the header and the summary each appear at most once.
     */
    private boolean summaryGenerated = false;

    /**
     * Create a new processing transcript with default scenario and timeframe
     *
     * @param inputEpw Path to the input EPW file
     * @param outputFolder Path to the output folder
     * @param models Comma-separated list of GCM models or preset code
     */
    public ProcessingTranscript(String inputEpw, String outputFolder, String models) {
        // Uses "SSP2-4.5" as the scenario and "2050" as the timeframe when only the input, output
        // and models are given.
        this(inputEpw, outputFolder, models, "SSP2-4.5", "2050");
    }

    /**
     * Create a new processing transcript with all parameters
     *
     * @param inputEpw Path to the input EPW file
     * @param outputFolder Path to the output folder
     * @param models Comma-separated list of GCM models or preset code
     * @param scenarios Comma-separated list of SSP scenarios
     * @param timeframes Comma-separated list of timeframes
     */
    public ProcessingTranscript(String inputEpw, String outputFolder, String models,
                                String scenarios, String timeframes) {
        this.startTime = LocalDateTime.now();
        // Null parameters become "Unknown", so the header never prints the word null.
        this.inputEpw = inputEpw != null ? inputEpw : "Unknown";
        this.outputFolder = outputFolder != null ? outputFolder : "Unknown";
        this.models = models != null ? models : "Unknown";
        this.scenarios = scenarios != null ? scenarios : "Unknown";
        this.timeframes = timeframes != null ? timeframes : "Unknown";

        this.transcript = new StringBuilder();
        this.filesCreated = new ArrayList<>();
        this.warningCount = new AtomicInteger(0);
        this.errorCount = new AtomicInteger(0);
    }

    /**
     * Write the header section to the transcript
     */
    private synchronized void writeHeader() {
        if (headerWritten) {
            return;
        }

        // Locale.ROOT keeps formatting independent of the user's locale, and %n writes the
        // platform line separator.
        String header = String.format(Locale.ROOT,
                "================================================================================%n" +
                "              FUTURE WEATHER GENERATOR - PROCESSING TRANSCRIPT%n" +
                "================================================================================%n" +
                "%n" +
                "Run Date:           %s%n" +
                "Input EPW:          %s%n" +
                "Output Folder:      %s%n" +
                "Models:             %s%n" +
                "Scenarios:          %s%n" +
                "Timeframes:         %s%n" +
                "%n" +
                "================================================================================%n" +
                "                              PROCESSING LOG%n" +
                "================================================================================%n" +
                "%n",
                startTime.format(DATETIME_FORMAT), inputEpw, outputFolder,
                models, scenarios, timeframes
        );

        transcript.append(header);
        headerWritten = true;
    }

    /**
     * Log a progress message
     *
     * @param message The progress message to log
     */
    public synchronized void logProgress(String message) {
        ensureHeaderWritten();
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        // A message "Reading EPW" logged at 14:05:09 becomes the line "[14:05:09] Reading EPW".
        String line = String.format(Locale.ROOT, "[%s] %s%n", timestamp, message);
        transcript.append(line);
    }

    /**
     * Log file creation
     *
     * @param filename Relative path to the created file
     */
    public synchronized void logFileCreated(String filename) {
        ensureHeaderWritten();
        filesCreated.add(filename);
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        // File entries are indented with an arrow so they stand apart from ordinary progress
        // lines.
        String line = String.format(Locale.ROOT, "[%s]   \u2192 %s%n", timestamp, filename);
        transcript.append(line);
    }

    /**
     * Log a warning message
     *
     * @param message The warning message
     */
    public synchronized void logWarning(String message) {
        ensureHeaderWritten();
        warningCount.incrementAndGet();
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String line = String.format(Locale.ROOT, "[%s] \u26A0 WARNING: %s%n", timestamp, message);
        transcript.append(line);
    }

    /**
     * Log an error message
     *
     * @param message The error message
     */
    public synchronized void logError(String message) {
        ensureHeaderWritten();
        errorCount.incrementAndGet();
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String line = String.format(Locale.ROOT, "[%s] \u2717 ERROR: %s%n", timestamp, message);
        transcript.append(line);
    }

    /**
     * Log a success message
     *
     * @param message The success message
     */
    public synchronized void logSuccess(String message) {
        ensureHeaderWritten();
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String line = String.format(Locale.ROOT, "[%s] \u2713 %s%n", timestamp, message);
        transcript.append(line);
    }

    /**
     * Append messages from a StringBuffer (used for bulk message transfer)
     *
     * @param buffer The StringBuffer containing messages to append
     */
    public synchronized void appendFromStringBuffer(StringBuffer buffer) {
        if (buffer == null || buffer.length() == 0) {
            return;
        }

        ensureHeaderWritten();

        String content = buffer.toString();

        // Add timestamps to lines that don't have them, skipping blank lines
        String[] lines = content.split("\\n");
        for (String line : lines) {
            // Whitespace-only lines are dropped rather than copied into the transcript.
            if (!line.trim().isEmpty()) {
                // Check if line already has timestamp (starts with [HH:MM:SS])
                if (!line.matches("^\\[\\d{2}:\\d{2}:\\d{2}\\].*")) {
                    String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
                    line = String.format(Locale.ROOT, "[%s] %s", timestamp, line);
                }
                transcript.append(line).append("\n");
            }
        }
    }

    /**
     * Ensure the header has been written before any other content
     */
    private void ensureHeaderWritten() {
        // Called only from synchronized methods, and writeHeader checks the flag again under the
        // lock, so the header is written once.
        if (!headerWritten) {
            writeHeader();
        }
    }

    /**
     * Generate the summary section
     */
    private synchronized void generateSummary() {
        if (summaryGenerated) {
            return;
        }

        endTime = LocalDateTime.now();
        // getSeconds drops the fractional part, so a run of 2 minutes 5.9 seconds reports 125
        // seconds.
        long durationSeconds = Duration.between(startTime, endTime).getSeconds();

        String status;
        String statusSymbol;
        // Errors take precedence over warnings: one error and three warnings still give "COMPLETED
        // WITH ERRORS".
        if (errorCount.get() > 0) {
            status = "COMPLETED WITH ERRORS";
            statusSymbol = "\u2717";
        } else if (warningCount.get() > 0) {
            status = "COMPLETED WITH WARNINGS";
            statusSymbol = "\u26A0";
        } else {
            status = "COMPLETED SUCCESSFULLY";
            statusSymbol = "\u2713";
        }

        String summary = String.format(Locale.ROOT,
                "%n" +
                "================================================================================%n" +
                "                              SUMMARY%n" +
                "================================================================================%n" +
                "%n" +
                "Status:             %s %s%n" +
                "Start Time:         %s%n" +
                "End Time:           %s%n" +
                "Total Duration:     %d seconds%n" +
                "Files Created:      %d%n" +
                "Warnings:           %d%s%n" +
                "Errors:             %d%n" +
                "%n" +
                "Output Location:    %s%n" +
                "%n",
                statusSymbol, status,
                startTime.format(DATETIME_FORMAT),
                endTime.format(DATETIME_FORMAT),
                durationSeconds,
                filesCreated.size(),
                warningCount.get(),
                warningCount.get() > 0 ? " (see morphing_errors_and_warnings/)" : "",
                errorCount.get(),
                outputFolder
        );

        // Add files summary if we have files
        if (!filesCreated.isEmpty()) {
            // The file list is added only when at least one file was logged; otherwise the summary
            // ends after the output location.
            summary += "Files Created:\n";
            for (String file : filesCreated) {
                summary += String.format(Locale.ROOT, "  \u2192 %s%n", file);
            }
            summary += "\n";
        }

        summary += String.format(Locale.ROOT,
                "================================================================================%n");

        // Once appended, the summary is never rebuilt, so later logging calls add lines after it
        // and a second flush or saveToFile reuses the same figures.
        transcript.append(summary);
        summaryGenerated = true;
    }

    /**
     * Complete the transcript and print it to standard output
     */
    public synchronized void flush() {
        // Prints the entire buffer, header and summary included; calling it again prints
        // everything again.
        ensureHeaderWritten();
        generateSummary();
        System.out.print(transcript.toString());
    }

    /**
     * Save the transcript to a file in the processing transcripts directory.
     *
     * @param filename Name of the transcript file; any directory part is dropped
     * @return true if successful
     */
    public synchronized boolean saveToFile(String filename) {
        try {
            ensureHeaderWritten();
            generateSummary();

            // The target directory comes from the current OutputRuntime and is created, along with
            // missing parents, if absent.
            Path transcriptDir = OutputRuntime.current().directories().processingTranscripts();
            Files.createDirectories(transcriptDir);
            Path outputPath;
            // Any directory part is stripped, so "out/run1.txt" or "out\run1.txt" is saved as
            // run1.txt inside the transcript directory.
            if (filename.contains("/") || filename.contains("\\")) {
                outputPath = transcriptDir.resolve(Paths.get(filename.replace('\\', '/')).getFileName());
            } else {
                outputPath = transcriptDir.resolve(filename);
            }

            // UTF-8 keeps the arrow, check and warning symbols intact whatever the platform
            // encoding; FileOutputStream replaces an existing file of the same name.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(outputPath.toFile()), StandardCharsets.UTF_8)) {
                writer.write(transcript.toString());
            }

            // The path is recorded with OutputRuntime only after the write has completed without
            // an exception.
            OutputRuntime.recordArtifact(outputPath);
            getLogger().info("Saved processing transcript to: " + outputPath);
            return true;

        } catch (IOException e) {
            // An I/O failure goes to both the logger and standard error and becomes a false
            // return; the summary has already been appended to the buffer by this point.
            getLogger().severe("Failed to save processing transcript: " + e.getMessage());
            System.err.println("ERROR: Failed to save processing transcript: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the full transcript content
     *
     * @return The complete transcript as a string
     */
    public synchronized String getTranscriptContent() {
        return transcript.toString();
    }

    /**
     * Get the count of files created
     *
     * @return Number of files logged as created
     */
    public int getFileCount() {
        return filesCreated.size();
    }

    /**
     * Get the count of warnings
     *
     * @return Number of warnings logged
     */
    public int getWarningCount() {
        return warningCount.get();
    }

    /**
     * Get the count of errors
     *
     * @return Number of errors logged
     */
    public int getErrorCount() {
        return errorCount.get();
    }

    /**
     * Check if processing was successful (no errors)
     *
     * @return true if no errors occurred
     */
    public boolean isSuccessful() {
        // Follows errorCount, so a later setMorphingCounts call can change the answer.
        return errorCount.get() == 0;
    }

    /**
     * Set error and warning counts directly from external sources
     *
     * @param morphingWarnings Number of morphing warnings
     * @param morphingErrors Number of morphing errors
     */
    public synchronized void setMorphingCounts(int morphingWarnings, int morphingErrors) {
        // Replace the logged counts with the morphing results
        warningCount.set(morphingWarnings);
        // The summary reads these counters only the first time it is generated, so values set
        // after flush or saveToFile do not change the text already written.
        errorCount.set(morphingErrors);
    }
}
