/*
 * Gathers file helpers for the generator: ZIP extraction through SecureZipExtractor, stream
 * copying, recursive deletion, and text readers that decompress files ending in ".gz". The main
 * work is readGridFile, which reads a climate grid CSV in one pass. The header gives the
 * dimensions and steps, and each record is checked for range, duplicate indices and, when a
 * manifest declares a row order, its exact storage position. After reading, it checks the record
 * count and that the x and y index sets each form a contiguous zero- or one-based range, plus the
 * manifest's declared origin if one is given. Every failure becomes a GridException that carries a
 * "file:line" location.
 */
package fenravo;

import fenravo.climate.ClimateGridMetadata;
import fenravo.climate.GridIndexing;
import fenravo.climate.GridRowOrder;
import fenravo.exceptions.ErrorCode;
import fenravo.exceptions.GridException;
import fenravo.io.SecureZipExtractor;
import fenravo.io.ZipExtractionPolicy;
import fenravo.models.Grid;
import fenravo.models.GridData;
import fenravo.models.GridPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Provides utility methods for file and stream operations.
 *
 * <p>This class contains static methods for reading files, handling
 * archives, and performing file system operations.</p>
 */
public class File {

    /**
     * The extraction policy is read from system properties on every call, so changing those
     * properties affects the next extraction.
     */
    public static void unzip(InputStream in, java.io.File file) throws IOException {
        SecureZipExtractor.extract(in, file.toPath(), ZipExtractionPolicy.fromSystemProperties());
    }

    /**
     * Safely extracts a ZIP stream using an explicit caller-supplied policy.
     */
    public static SecureZipExtractor.ExtractionResult unzip(
            InputStream in, java.io.File file, ZipExtractionPolicy policy,
            String expectedSha256) throws IOException {
        // The policy and expected SHA-256 value are passed through unchanged, and the extractor's
        // result is returned to the caller.
        return SecureZipExtractor.extract(in, file.toPath(), policy, expectedSha256);
    }

    /**
     * Neither stream is closed or flushed here. The caller owns both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[4096];
        int nextCount;

        // read returns -1 only at end of stream, and a zero-byte read simply writes nothing and
        // loops again.
        while ((nextCount = in.read(buffer)) >= 0)
            out.write(buffer, 0, nextCount);
    }

    /**
     * Deletes depth first, emptying each directory before deleting it.
     */
    public static void deleteDirectory(java.io.File directoryToBeDeleted) {

        // listFiles returns null for a regular file or when listing fails. Either way the
        // recursion stops and only a delete is attempted.
        java.io.File[] allContents = directoryToBeDeleted.listFiles();

        if (allContents != null) {
            for (java.io.File file : allContents) {
                deleteDirectory(file);
            }
        }

        //noinspection ResultOfMethodCallIgnored
        directoryToBeDeleted.delete();
    }

    /**
     * Reads the first two comma-separated values of each line as a float pair, in file order. Gzip
     * input is handled by openTextReader.
     */
    public static float[][] readFile(String filename) {

        Path path = Paths.get(filename);

        // A missing file and a read failure are both reported as UnsupportedOperationException
        // rather than as an I/O exception.
        if (!Files.exists(path))
            throw new UnsupportedOperationException(" ** ERROR ** Unknown grid file name: " + filename);

        List<Float[]> listOfFloats = new ArrayList<>();

        try (BufferedReader reader = openTextReader(path)) {

            String line;

            while ((line = reader.readLine()) != null) {
                // A line with fewer than two fields throws ArrayIndexOutOfBoundsException, and a
                // blank or non-numeric field throws NumberFormatException. Neither is caught by
                // the IOException handler.
                String[] coordinates = line.split(",");
                listOfFloats.add(new Float[]{Float.valueOf(coordinates[0]), Float.valueOf(coordinates[1])});
            }

        } catch (IOException ex) {
            throw new UnsupportedOperationException(" ** ERROR ** Failed to read file: " + filename);
        }

        // The boxed rows are copied into a primitive array with one row per line and two columns.
        float[][] floats = new float[listOfFloats.size()][2];

        for (int i = 0; i < listOfFloats.size(); i++) {
            floats[i][0] = listOfFloats.get(i)[0];
            floats[i][1] = listOfFloats.get(i)[1];
        }

        return floats;
    }

    /**
     * An empty path makes substring throw StringIndexOutOfBoundsException. A path that already
     * ends in a forward or back slash is returned as it is.
     */
    public static String verifyAndAddTrailingRightSlash(String path) {

        String lastChar = path.substring(path.length() - 1);

        return switch (lastChar) {
            case "\\", "/" -> path;
            default -> path + "/";
        };
    }

    /**
     * The model counts as present when "<modelName>-grid.csv" is a regular file with at least one
     * byte.
     */
    public static boolean isModelDataPresent(java.io.File modelDirectory, String modelName) {
        java.io.File gridFile = new java.io.File(modelDirectory, modelName + "-grid.csv");
        return gridFile.isFile() && gridFile.length() > 0;
    }

    /**
     * Decompression is chosen by file name alone, ignoring letter case, and the decoded text is
     * read as UTF-8.
     */
    private static BufferedReader openTextReader(Path path) throws IOException {
        var stream = Files.newInputStream(path);
        // If the GZIPInputStream constructor fails while reading the gzip header, the variable
        // still points to the raw stream, and that stream is closed before the exception is
        // rethrown. On success, the returned reader owns the stream.
        try {
            if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gz")) {
                stream = new GZIPInputStream(stream);
            }
            return new BufferedReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            stream.close();
            throw ex;
        }
    }

    /**
     * Parses a climate grid file into the immutable grid model.
     *
     * <p><strong>File Format:</strong> a header row with numX, numY, xStep and yStep, followed by
     * records of x index, y index, longitude and latitude, read in file order. The reader verifies
     * that the record count matches the header and that the x and y indices are unique, contiguous
     * and either zero- or one-based. Longitude is corrected with {@link Grid#correctLongitude}.</p>
     *
     * @param filename the grid file path to read
     * @return grid geometry and points in file order
     * @throws GridException if the file is missing, unreadable or malformed
     * @see Grid
     * @see GridData
     */
    public static GridData readGridFile(String filename) throws GridException {
        return readGridFile(filename, null);
    }

    /**
     * Reads a grid and reconciles it with manifest metadata.
     *
     * @param filename grid file path
     * @param expectedMetadata manifest declaration for the climate grid; may be null
     */
    public static GridData readGridFile(String filename, ClimateGridMetadata expectedMetadata)
            throws GridException {
        Path path = Paths.get(filename);
        // Checking for existence first gives a missing file the not-found error code instead of a
        // generic read error.
        if (!Files.exists(path)) {
            throw new GridException(ErrorCode.GRID_FILE_NOT_FOUND, "Grid file not found", filename);
        }

        try (BufferedReader reader = openTextReader(path)) {
            String headerLine = reader.readLine();
            if (headerLine == null || headerLine.isBlank()) {
                throw gridError(ErrorCode.GRID_INVALID_HEADER, filename, 1,
                    "Grid header is missing");
            }
            String[] header = splitCsv(headerLine);
            if (header.length != Constants.GRID_FILE_HEADER_COLUMNS) {
                throw gridError(ErrorCode.GRID_INVALID_HEADER, filename, 1,
                    "Expected four header values but found " + header.length);
            }

            int numX = parsePositiveInt(header[0], filename, 1, "numXPoints");
            int numY = parsePositiveInt(header[1], filename, 1, "numYPoints");
            float xStep = parseFiniteFloat(header[2], filename, 1, "xStep");
            float yStep = parseFiniteFloat(header[3], filename, 1, "yStep");
            // Steps of zero or less are rejected. Parsing has already ruled out NaN and infinity.
            if (xStep <= 0.0f || yStep <= 0.0f) {
                throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, 1,
                    "Grid increments must be positive");
            }
            // The product is computed in long so it cannot overflow. For example, 70000 × 70000 =
            // 4.9e9 exceeds Integer.MAX_VALUE and is rejected here instead of wrapping around.
            long expectedLong = (long) numX * numY;
            if (expectedLong > Integer.MAX_VALUE) {
                throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, 1,
                    "Grid point count exceeds supported array size: " + expectedLong);
            }
            int expected = (int) expectedLong;
            // A manifest value of zero or less means it was not declared, so that check is
            // skipped.
            if (expectedMetadata != null) {
                if (expectedMetadata.numX() > 0 && expectedMetadata.numX() != numX) {
                    throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, 1,
                        "Grid numX does not match manifest: declared=" + expectedMetadata.numX()
                            + ", file=" + numX);
                }
                if (expectedMetadata.numY() > 0 && expectedMetadata.numY() != numY) {
                    throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, 1,
                        "Grid numY does not match manifest: declared=" + expectedMetadata.numY()
                            + ", file=" + numY);
                }
                if (expectedMetadata.resource().recordCount() > 0
                        && expectedMetadata.resource().recordCount() != expected) {
                    throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, 1,
                        "Grid record count does not match manifest: declared="
                            + expectedMetadata.resource().recordCount() + ", file="
                            + expected);
                }
            }

            // Store points in their original file order.
            List<GridPoint> points = new ArrayList<>();
            Set<Long> indices = new HashSet<>();
            Set<Integer> xIndices = new HashSet<>();
            Set<Integer> yIndices = new HashSet<>();
            String line;
            int lineNumber = 1;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.isBlank()) {
                    throw gridError(ErrorCode.GRID_INVALID_FORMAT, filename, lineNumber,
                        "Blank grid records are not permitted");
                }
                String[] parts = splitCsv(line);
                if (parts.length != Constants.GRID_FILE_COLUMNS_NEW) {
                    throw gridError(ErrorCode.GRID_INVALID_FORMAT, filename, lineNumber,
                        "Expected four values but found " + parts.length);
                }

                int x = parseInt(parts[0], filename, lineNumber, "xIndex");
                int y = parseInt(parts[1], filename, lineNumber, "yIndex");
                // Either zero- or one-based indices are accepted.
                if (x < 0 || x > numX || y < 0 || y > numY) {
                    throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, lineNumber,
                        "Grid index outside supported zero- or one-based range: (" + x
                            + ", " + y + ")");
                }
                // points.size() is called before the point is added, so it gives this record's
                // zero-based row position in the file.
                validateDeclaredStoragePosition(expectedMetadata, points.size(), numX, x, y, filename, lineNumber);
                xIndices.add(x);
                yIndices.add(y);
                // Packs x into the high 32 bits and y into the low 32 bits, so every pair gets its
                // own key. For example, (3, 5) becomes 0x0000000300000005.
                long key = ((long) x << 32) ^ (y & 0xFFFF_FFFFL);
                if (!indices.add(key)) {
                    throw gridError(ErrorCode.GRID_INVALID_FORMAT, filename, lineNumber,
                        "Duplicate grid index: (" + x + ", " + y + ")");
                }
                float longitude = parseFiniteFloat(parts[2], filename, lineNumber, "longitude");
                float latitude = parseFiniteFloat(parts[3], filename, lineNumber, "latitude");
                if (longitude < -360.0f || longitude > 360.0f) {
                    throw gridError(ErrorCode.GRID_INVALID_FORMAT, filename, lineNumber,
                        "Longitude must range from -360 to 360: " + longitude);
                }
                if (latitude < -90.0f || latitude > 90.0f) {
                    throw gridError(ErrorCode.GRID_INVALID_FORMAT, filename, lineNumber,
                        "Latitude must range from -90 to 90: " + latitude);
                }
                // The point's id is its position in the file, and its longitude is normalised by
                // Grid.correctLongitude after the -360..360 range check.
                points.add(new GridPoint(points.size(), x, y,
                    Grid.correctLongitude(longitude), latitude));
                // The size is checked right after adding, so reading stops at the first extra
                // record and reports that record's line.
                if (points.size() > expected) {
                    throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, lineNumber,
                        "Grid contains more records than declared: " + expected);
                }
            }
            // Catches files with too few records. The reported line is the last one read.
            if (points.size() != expected) {
                throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, filename, lineNumber,
                    "Grid declares " + expected + " records but contains " + points.size());
            }
            // These axis checks need the complete index sets, so they run after the whole file has
            // been read.
            validateIndexAxis(xIndices, numX, "x", filename, lineNumber);
            validateIndexAxis(yIndices, numY, "y", filename, lineNumber);
            validateDeclaredIndexing(expectedMetadata, xIndices, yIndices, numX, numY, filename, lineNumber);

            return new GridData(numX, numY, xStep, yStep, points.toArray(GridPoint[]::new));
        } catch (GridException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new GridException(ErrorCode.GRID_FILE_READ_ERROR,
                "Failed to read grid file", filename, ex);
        }
    }

    /**
     * Checks that records appear with x changing fastest and then y. This applies only when a
     * manifest declares that order, which also requires an explicit index origin.
     */
    private static void validateDeclaredStoragePosition(ClimateGridMetadata metadata, int zeroBasedRow,
                                                        int numX, int x, int y, String file, int line)
            throws GridException {
        if (metadata == null || metadata.rowOrder() == GridRowOrder.UNSPECIFIED) {
            return; // No declared row order to check.
        }
        if (metadata.rowOrder() != GridRowOrder.NATIVE_X_FASTEST_THEN_Y) {
            throw gridError(ErrorCode.GRID_INVALID_FORMAT, file, line,
                "Unsupported manifest-declared grid row order: " + metadata.rowOrder());
        }
        GridIndexing indexing = metadata.indexing();
        if (!indexing.specified()) {
            throw gridError(ErrorCode.GRID_INVALID_FORMAT, file, line,
                "Manifest-declared row order requires an explicit index origin");
        }
        // Worked example: with origin 1, numX 3 and row 4, expectedX = 1 + 4 % 3 = 2 and expectedY
        // = 1 + 4 / 3 = 2.
        int expectedX = indexing.origin() + (zeroBasedRow % numX);
        int expectedY = indexing.origin() + (zeroBasedRow / numX);
        if (x != expectedX || y != expectedY) {
            throw gridError(ErrorCode.GRID_INVALID_FORMAT, file, line,
                "Grid storage-order mismatch: expected (" + expectedX + ", " + expectedY
                    + ") but found (" + x + ", " + y + ")");
        }
    }

    /**
     * The sets are never empty at this point, because both dimensions are positive and the record
     * count has been checked. So min and max cannot throw here.
     */
    private static void validateDeclaredIndexing(ClimateGridMetadata metadata, Set<Integer> xValues,
                                                 Set<Integer> yValues, int numX, int numY,
                                                 String file, int line) throws GridException {
        if (metadata == null || !metadata.indexing().specified()) return;
        int origin = metadata.indexing().origin();
        // The index extremes must match the declared origin exactly. For example, origin 0 with
        // numX 4 requires x indices 0..3.
        if (Collections.min(xValues) != origin
                || Collections.max(xValues) != origin + numX - 1
                || Collections.min(yValues) != origin
                || Collections.max(yValues) != origin + numY - 1) {
            throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, file, line,
                "Grid indices do not match manifest-declared "
                    + metadata.indexing().manifestValue() + " convention");
        }
    }

    /**
     * Runs three checks in order: the number of distinct values must equal the declared size, the
     * range must be exactly 0..n-1 or 1..n, and no value may be missing from that range.
     */
    private static void validateIndexAxis(Set<Integer> values, int declaredSize, String axis,
                                          String file, int line) throws GridException {
        if (values.size() != declaredSize) {
            throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, file, line,
                "Grid declares " + declaredSize + " " + axis + " indices but contains "
                    + values.size() + " distinct values");
        }
        int minimum = Collections.min(values);
        int maximum = Collections.max(values);
        // For example, a declared size of 3 accepts only minimum 0 with maximum 2, or minimum 1
        // with maximum 3.
        boolean zeroBased = minimum == 0 && maximum == declaredSize - 1;
        boolean oneBased = minimum == 1 && maximum == declaredSize;
        if (!zeroBased && !oneBased) {
            throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, file, line,
                "Grid " + axis + " indices must form either 0.." + (declaredSize - 1)
                    + " or 1.." + declaredSize + " but found " + minimum + ".." + maximum);
        }
        for (int value = minimum; value <= maximum; value++) {
            if (!values.contains(value)) {
                throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, file, line,
                    "Grid " + axis + " index range is not contiguous; missing " + value);
            }
        }
    }

    private static String[] splitCsv(String line) {
        // The -1 limit keeps trailing empty fields. "1,2,3," therefore counts as four values, and
        // the empty last one then fails number parsing.
        String[] values = line.split(",", -1);
        for (int index = 0; index < values.length; index++) values[index] = values[index].trim();
        return values;
    }

    private static int parsePositiveInt(String value, String file, int line, String label)
            throws GridException {
        int parsed = parseInt(value, file, line, label);
        if (parsed <= 0) {
            throw gridError(ErrorCode.GRID_INVALID_DIMENSIONS, file, line,
                label + " must be positive: " + parsed);
        }
        return parsed;
    }

    private static int parseInt(String value, String file, int line, String label)
            throws GridException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw gridError(ErrorCode.GRID_INVALID_FORMAT, file, line,
                "Invalid integer for " + label + ": " + value, ex);
        }
    }

    private static float parseFiniteFloat(String value, String file, int line, String label)
            throws GridException {
        try {
            float parsed = Float.parseFloat(value);
            // Float.parseFloat accepts "NaN" and "Infinity". Turning them into
            // NumberFormatException sends them through the same invalid-number error as
            // unparseable text.
            if (!Float.isFinite(parsed)) throw new NumberFormatException("non-finite");
            return parsed;
        } catch (NumberFormatException ex) {
            throw gridError(ErrorCode.GRID_INVALID_FORMAT, file, line,
                "Invalid finite number for " + label + ": " + value, ex);
        }
    }

    /**
     * The location is built as "file:line" so each message points at the exact record.
     */
    private static GridException gridError(ErrorCode code, String file, int line, String message) {
        return new GridException(code, message, file + ":" + line);
    }

    private static GridException gridError(ErrorCode code, String file, int line,
                                           String message, Throwable cause) {
        return new GridException(code, message, file + ":" + line, cause);
    }
}
