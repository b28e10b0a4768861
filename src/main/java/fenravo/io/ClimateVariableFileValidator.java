/*
 * Checks a per-variable monthly CSV against a grid and summarises it. validate pairs line i with
 * grid point i, splitting each line with splitCsv and checking it with parseSelectedRow.
 * parseSelectedRow checks the optional xIndex,yIndex prefix against that point, then
 * parseFiniteMonths returns the twelve months. The row count must equal the number of grid points.
 * Files from an external-grid package must use the indexed form on every row.
 */
package fenravo.io;

import fenravo.climate.ClimateGridMetadata;
import fenravo.models.GridData;
import fenravo.models.GridPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Validates weather-variable CSV files against their grid and package storage
 * contract and extracts selected points from the validated table.
 */
public final class ClimateVariableFileValidator {
    private ClimateVariableFileValidator() {
    }

    /**
     * Indexed rows hold two index columns plus the twelve months; legacy rows hold the twelve
     * months alone.
     */
    public static final int MONTH_COUNT = 12;
    public static final int INDEXED_COLUMN_COUNT = 14;
    public static final int LEGACY_COLUMN_COUNT = 12;

    public record ValidationSummary(int recordCount, boolean indexed,
                                    float minimum, float maximum) {
    }

    /**
     * Validates a variable row and returns its twelve finite monthly values.
     * Rows with an xIndex,yIndex prefix must match the expected grid point;
     * rows without it hold only the twelve months.
     */
    public static float[] parseSelectedRow(String[] columns, GridPoint expectedPoint, int rowIndex,
                                            String fileName) throws IOException {
        // rowIndex is zero-based, and messages report rowIndex + 1. An indexed row with no
        // expected point always fails, since its indices cannot be confirmed.
        if (columns == null) {
            throw new IOException("Null CSV row in " + fileName);
        }
        final int monthStart;
        if (columns.length == INDEXED_COLUMN_COUNT) {
            int xIndex = parseInt(columns[0], fileName, rowIndex + 1, "xIndex");
            int yIndex = parseInt(columns[1], fileName, rowIndex + 1, "yIndex");
            if (expectedPoint == null || xIndex != expectedPoint.getXIndex()
                    || yIndex != expectedPoint.getYIndex()) {
                throw new IOException("Variable/grid storage-order mismatch in " + fileName + " at row "
                        + (rowIndex + 1) + ": expected ["
                        + (expectedPoint == null ? "?" : expectedPoint.getXIndex()) + ","
                        + (expectedPoint == null ? "?" : expectedPoint.getYIndex()) + "] but found ["
                        + xIndex + "," + yIndex + "]");
            }
            monthStart = 2;
        } else if (columns.length == LEGACY_COLUMN_COUNT) {
            monthStart = 0;
        } else {
            throw new IOException("Unexpected variable column count in " + fileName + " at row "
                    + (rowIndex + 1) + ": expected " + MONTH_COUNT + " or "
                    + INDEXED_COLUMN_COUNT + ", found " + columns.length);
        }
        return parseFiniteMonths(columns, monthStart, fileName, rowIndex + 1);
    }

    public static ValidationSummary validate(Path csvFile, GridData gridData,
                                             ClimateGridMetadata gridMetadata) throws IOException {
        if (csvFile == null || !Files.isRegularFile(csvFile)) {
            throw new IOException("Variable file is missing: " + csvFile);
        }
        GridPoint[] points = gridData.getGridPoints();
        // Null metadata, or a grid resource that is not external, lets legacy and indexed rows mix
        // in the same file.
        boolean distributedPackage = gridMetadata != null && gridMetadata.resource().external();
        int rowIndex = 0;
        boolean observedIndexedRows = false;
        // With zero grid points and an empty file, the loop never runs and the count check passes.
        // The summary then keeps minimum at +Infinity and maximum at -Infinity.
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        try (BufferedReader reader = Files.newBufferedReader(csvFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Checked before parsing, so a surplus row fails at the first line past the grid
                // instead of indexing beyond points.
                if (rowIndex >= points.length) {
                    throw new IOException("Variable file contains more rows than its grid: " + csvFile);
                }
                if (line.isBlank()) {
                    throw new IOException("Blank variable row in " + csvFile + " at row " + (rowIndex + 1));
                }
                String[] columns = splitCsv(line);
                if (distributedPackage && columns.length != INDEXED_COLUMN_COUNT) {
                    throw new IOException("Schema 1.3 variable rows must contain xIndex,yIndex and "
                            + MONTH_COUNT + " months: " + csvFile + " row " + (rowIndex + 1));
                }
                float[] values = parseSelectedRow(columns, points[rowIndex], rowIndex,
                        csvFile.getFileName().toString());
                // The summary's indexed flag is true if any row carried indices, not necessarily
                // every row.
                observedIndexedRows |= columns.length == INDEXED_COLUMN_COUNT;
                for (float value : values) {
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                rowIndex++;
            }
        }
        if (rowIndex != points.length) {
            throw new IOException("Variable/grid record-count mismatch for " + csvFile
                    + ": expected " + points.length + ", found " + rowIndex);
        }
        return new ValidationSummary(rowIndex, observedIndexedRows, minimum, maximum);
    }

    /** Splits a comma-delimited line and trims each field. */
    public static String[] splitCsv(String line) {
        // The -1 limit keeps trailing empty fields, so "1,2," yields three fields; a trailing
        // comma changes the column count and the row is rejected.
        String[] fields = line.split(",", -1);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }

    private static float[] parseFiniteMonths(String[] columns, int start, String fileName,
                                             int rowNumber) throws IOException {
        float[] months = new float[MONTH_COUNT];
        for (int month = 0; month < MONTH_COUNT; month++) {
            String raw = columns[start + month];
            try {
                months[month] = Float.parseFloat(raw);
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid monthly value in " + fileName + " at row "
                        + rowNumber + ", month " + (month + 1) + ": " + raw, ex);
            }
            // Float.parseFloat accepts "NaN" and "Infinity", so finiteness has to be checked
            // separately after parsing.
            if (!Float.isFinite(months[month])) {
                throw new IOException("Non-finite monthly value in " + fileName + " at row "
                        + rowNumber + ", month " + (month + 1));
            }
        }
        return months;
    }

    private static int parseInt(String value, String fileName, int rowNumber, String name) throws IOException {
        try {
            // The value is trimmed again here, so the index columns parse even if the caller has
            // not trimmed them.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid " + name + " in " + fileName + " at row "
                    + rowNumber + ": " + value, ex);
        }
    }
}
