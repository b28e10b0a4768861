/*
 * Static helpers that read text files line by line and wrap failures in FileOperationException.
 * Every entry point first checks Files.exists and reports FILE_NOT_FOUND, then turns any
 * IOException during reading into FILE_READ_ERROR. The charset defaults to UTF-8. readAllLines
 * loads everything at once; readAndParse and processLines stream through a BufferedReader. readCSV
 * and readFromLine are built on processLines and collect results through the callback. Elapsed
 * time is logged at fine level.
 */
package fenravo.io;

import fenravo.exceptions.ErrorCode;
import fenravo.exceptions.FileOperationException;
import fenravo.logging.FWGLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class OptimizedFileReader {

    /**
     * Created on the first getLogger call.
     */
    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = FWGLogger.getLogger(OptimizedFileReader.class);
        }
        return logger;
    }

    /**
     * Reads all lines from a file.
     *
     * @param filename the file path to read
     * @return list of all lines in the file
     * @throws FileOperationException if file cannot be read
     */
    public static List<String> readAllLines(String filename) throws FileOperationException {
        return readAllLines(filename, StandardCharsets.UTF_8);
    }

    /**
     * Reads all lines from a file with specific charset.
     *
     * @param filename the file path to read
     * @param charset  the character encoding to use
     * @return list of all lines in the file
     * @throws FileOperationException if file cannot be read
     */
    public static List<String> readAllLines(String filename, Charset charset)
            throws FileOperationException {
        Path path = Paths.get(filename);

        // The existence check lets a missing file be reported as FILE_NOT_FOUND instead of a
        // generic read failure.
        if (!Files.exists(path)) {
            throw new FileOperationException(
                    ErrorCode.FILE_NOT_FOUND,
                    "File not found",
                    filename
            );
        }

        try {
            long startTime = System.nanoTime();
            // Files.readAllLines throws MalformedInputException, an IOException, when the bytes
            // are not valid in the charset; that ends up as FILE_READ_ERROR.
            List<String> lines = Files.readAllLines(path, charset);
            long readTime = System.nanoTime() - startTime;

            getLogger().fine(String.format(Locale.ROOT, "Read %d lines from %s in %.3f ms",
                    lines.size(), filename, readTime / 1_000_000.0));

            return lines;

        } catch (IOException e) {
            throw new FileOperationException(
                    ErrorCode.FILE_READ_ERROR,
                    "Failed to read file",
                    filename,
                    e
            );
        }
    }

    /**
     * Reads file and processes each line with a parser function.
     * Streams the file to avoid loading entire content into memory.
     *
     * @param filename the file to read
     * @param parser   function to parse each line
     * @param <T>      the result type
     * @return list of parsed results
     * @throws FileOperationException if file cannot be read
     */
    public static <T> List<T> readAndParse(String filename, Function<String, T> parser)
            throws FileOperationException {
        return readAndParse(filename, StandardCharsets.UTF_8, parser);
    }

    /**
     * Reads file and processes each line with a parser function.
     * Streams the file to avoid loading entire content into memory.
     *
     * @param filename the file to read
     * @param charset  the character encoding
     * @param parser   function to parse each line
     * @param <T>      the result type
     * @return list of parsed results
     * @throws FileOperationException if file cannot be read
     */
    public static <T> List<T> readAndParse(String filename, Charset charset,
                                           Function<String, T> parser)
            throws FileOperationException {
        Path path = Paths.get(filename);

        if (!Files.exists(path)) {
            throw new FileOperationException(
                    ErrorCode.FILE_NOT_FOUND,
                    "File not found",
                    filename
            );
        }

        List<T> results = new ArrayList<>();
        long startTime = System.nanoTime();
        int lineCount = 0;

        // The reader's decoder also reports bytes invalid for the charset as an IOException, so
        // they are wrapped as FILE_READ_ERROR.
        try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A null from the parser drops the line, but lineCount still counts it. A runtime
                // exception from the parser propagates unwrapped after the reader is closed.
                T parsed = parser.apply(line);
                if (parsed != null) {
                    results.add(parsed);
                }
                lineCount++;
            }

            long readTime = System.nanoTime() - startTime;
            getLogger().fine(String.format(Locale.ROOT, "Read and parsed %d lines from %s in %.3f ms",
                    lineCount, filename, readTime / 1_000_000.0));

            return results;

        } catch (IOException e) {
            throw new FileOperationException(
                    ErrorCode.FILE_READ_ERROR,
                    "Failed to read file",
                    filename,
                    e
            );
        }
    }

    /**
     * Processes file line-by-line with a callback.
     * Memory efficient - doesn't store all lines in memory.
     *
     * @param filename the file to read
     * @param processor callback to process each line
     * @throws FileOperationException if file cannot be read
     */
    public static void processLines(String filename, LineProcessor processor)
            throws FileOperationException {
        processLines(filename, StandardCharsets.UTF_8, processor);
    }

    /**
     * Processes file line-by-line with a callback.
     * Memory efficient - doesn't store all lines in memory.
     *
     * @param filename the file to read
     * @param charset  the character encoding
     * @param processor callback to process each line
     * @throws FileOperationException if file cannot be read
     */
    public static void processLines(String filename, Charset charset, LineProcessor processor)
            throws FileOperationException {
        Path path = Paths.get(filename);

        if (!Files.exists(path)) {
            throw new FileOperationException(
                    ErrorCode.FILE_NOT_FOUND,
                    "File not found",
                    filename
            );
        }

        long startTime = System.nanoTime();
        int lineCount = 0;

        try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The index is passed before incrementing, so the first line is number 0, as the
                // readCSV and readFromLine callbacks expect.
                processor.processLine(line, lineCount);
                lineCount++;
            }

            long readTime = System.nanoTime() - startTime;
            getLogger().fine(String.format(Locale.ROOT, "Processed %d lines from %s in %.3f ms",
                    lineCount, filename, readTime / 1_000_000.0));

        } catch (IOException e) {
            throw new FileOperationException(
                    ErrorCode.FILE_READ_ERROR,
                    "Failed to read file",
                    filename,
                    e
            );
        }
    }

    /**
     * Reads CSV file and parses into objects.
     * Skips header if specified.
     * Skips empty lines.
     *
     * @param filename the CSV file to read
     * @param hasHeader whether first line is a header
     * @param parser function to parse each CSV row
     * @param <T> the result type
     * @return list of parsed objects
     * @throws FileOperationException if file cannot be read
     */
    public static <T> List<T> readCSV(String filename, boolean hasHeader,
                                      Function<String[], T> parser)
            throws FileOperationException {
        List<T> results = new ArrayList<>();

        // The callback appends to the captured list, which is returned once processLines has read
        // the whole file.
        processLines(filename, (line, lineNum) -> {
            // Skip header
            if (hasHeader && lineNum == 0) {
                return;
            }

            // Skip empty lines
            if (line.trim().isEmpty()) {
                return;
            }

            // Split by comma
            String[] parts = line.split(",", -1);

            // Parse row
            T parsed = parser.apply(parts);
            if (parsed != null) {
                results.add(parsed);
            }
        });

        return results;
    }

    /**
     * Reads file and returns all lines starting from a specific line number.
     *
     * @param filename the file to read
     * @param skipLines number of lines to skip
     * @return list of remaining lines
     * @throws FileOperationException if file cannot be read
     */
    public static List<String> readFromLine(String filename, int skipLines)
            throws FileOperationException {
        List<String> results = new ArrayList<>();

        processLines(filename, (line, lineNum) -> {
            // Line numbers are 0-based, so skipLines 2 drops the first two lines; zero or a
            // negative value keeps every line.
            if (lineNum >= skipLines) {
                results.add(line);
            }
        });

        return results;
    }

    /**
     * Counts lines in a file.
     * Doesn't load entire file into memory.
     *
     * @param filename the file to count
     * @return number of lines
     * @throws FileOperationException if file cannot be read
     */
    public static int countLines(String filename) throws FileOperationException {
        Path path = Paths.get(filename);

        if (!Files.exists(path)) {
            throw new FileOperationException(
                    ErrorCode.FILE_NOT_FOUND,
                    "File not found",
                    filename
            );
        }

        // Files.lines always decodes as UTF-8, and the stream is closed by try-with-resources when
        // counting ends.
        try (Stream<String> lines = Files.lines(path)) {
            return (int) lines.count();
        } catch (IOException e) {
            throw new FileOperationException(
                    ErrorCode.FILE_READ_ERROR,
                    "Failed to count lines",
                    filename,
                    e
            );
        } catch (UncheckedIOException e) {
            throw new FileOperationException(
                    ErrorCode.FILE_READ_ERROR,
                    "Failed to count lines",
                    filename,
                    e.getCause()
            );
        }
    }

    /**
     * Functional interface for line processing.
     */
    @FunctionalInterface
    public interface LineProcessor {
        /**
         * Processes a single line.
         *
         * @param line the line content
         * @param lineNumber the line number (0-based)
         */
        void processLine(String line, int lineNumber);
    }
}
