/*
 * Reads a per-cell validity mask for a climate model grid and accepts it only after checking it
 * against the manifest's mask and grid metadata. load first calls validateIdentity, which checks
 * existence, byte size, SHA-256 digest, dimensions and declared indexing without reading the rows.
 * It then opens the file, gunzipping it when the format says so, and reads one CSV row per grid
 * cell. Each row must carry the x and y index that row-major storage order predicts, plus a
 * validity token. The row total and the count of invalid cells must both match the metadata before
 * a VariableValidityMask is built from the flags.
 */
package fenravo.io;

import fenravo.climate.ClimateGridMetadata;
import fenravo.climate.ClimateVariableMaskMetadata;
import fenravo.models.VariableValidityMask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Loads indexed variable-specific validity records.
 */
public final class ClimateVariableMaskFile {

    private ClimateVariableMaskFile() {
    }

    /**
     * Loads and cross-validates an external mask against the expected grid order.
     *
     * @param path resolved mask path
     * @param mask expected mask metadata
     * @param grid model grid metadata
     * @return validated mask object
     * @throws IOException if the stream is malformed or fingerprints mismatch
     */
    public static VariableValidityMask load(Path path, ClimateVariableMaskMetadata mask, ClimateGridMetadata grid)
            throws IOException {
        validateIdentity(path, mask, grid);
        // Sized from the declared record count, which validateIdentity has already tied to numX *
        // numY, so each row index maps to exactly one grid cell.
        boolean[] values = new boolean[mask.recordCount()];
        int row = 0;
        int invalidCount = 0;
        // Both axes start from the same indexing origin, so with origin 1 the first row must be
        // [1,1] and with origin 0 it must be [0,0].
        int expectedX0 = grid.indexing().origin();
        int expectedY0 = grid.indexing().origin();
        int width = grid.numX();

        // try-with-resources closes the reader, and with it the file or gzip stream, even when a
        // row check throws partway through.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(path, mask), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    throw new IOException("Blank variable-mask row at " + (row + 1));
                }
                // Checked before parsing so that an extra row is reported as too many rows instead
                // of overrunning the values array.
                if (row >= values.length) {
                    throw new IOException("Variable mask has more rows than declared");
                }
                String[] fields = ClimateVariableFileValidator.splitCsv(line);
                if (fields.length != 3) {
                    throw new IOException("Variable-mask row must contain xIndex,yIndex,valid at row " + (row + 1));
                }
                int column = parseInt(fields[0], "xIndex", row);
                int y = parseInt(fields[1], "yIndex", row);
                // Row-major order with x varying fastest: with width 3 and origin 0, row 4 expects
                // column 0 + 4 % 3 = 1 and y 0 + 4 / 3 = 1, so the row must read [1,1].
                int expectedColumn = expectedX0 + (row % width);
                int expectedY = expectedY0 + (row / width);
                if (column != expectedColumn || y != expectedY) {
                    throw new IOException("Variable-mask storage-order mismatch at row " + (row + 1)
                            + ": expected [" + expectedColumn + "," + expectedY + "] but found ["
                            + column + "," + y + "]");
                }
                values[row] = parseValidity(fields[2], row);
                if (!values[row]) {
                    invalidCount++;
                }
                row++;
            }
        }
        // Catches a truncated file; without this, the unread trailing cells would stay at the
        // array default of false.
        if (row != values.length) {
            throw new IOException("Variable-mask record-count mismatch: expected "
                    + values.length + ", found " + row);
        }
        // Second content check besides order: the number of false flags must equal the manifest's
        // declared invalid count.
        if (invalidCount != mask.invalidCount()) {
            throw new IOException("Variable-mask invalid-count mismatch: expected "
                    + mask.invalidCount() + ", found " + invalidCount);
        }
        return new VariableValidityMask(mask, values);
    }

    /**
     * Performs preflight identity validation without consuming the data stream.
     *
     * @param path resolved mask path
     * @param mask expected mask metadata
     * @param grid model grid metadata
     * @throws IOException on identity mismatch
     */
    public static void validateIdentity(Path path, ClimateVariableMaskMetadata mask, ClimateGridMetadata grid)
            throws IOException {
        // isRegularFile is false for a missing path and for a directory, so both are reported as a
        // missing file.
        if (path == null || !Files.isRegularFile(path)) {
            throw new IOException("Variable-mask file is missing: " + path);
        }
        // The size comparison runs before the digest, so a file of the wrong length fails without
        // being hashed.
        if (Files.size(path) != mask.bytes()) {
            throw new IOException("Variable-mask byte-count mismatch for " + mask.file());
        }
        // Compared ignoring case so upper- and lower-case hex digests in the metadata both match.
        if (!FileChecksums.sha256(path).equalsIgnoreCase(mask.sha256())) {
            throw new IOException("Variable-mask checksum mismatch for " + mask.file());
        }
        // Non-positive dimensions are rejected first; multiplyExact throws ArithmeticException
        // instead of wrapping if numX * numY overflows int.
        if (grid.numX() <= 0 || grid.numY() <= 0 || Math.multiplyExact(grid.numX(), grid.numY()) != mask.recordCount()) {
            throw new IOException("Variable-mask dimensions do not match the model grid");
        }
        // load derives each row's expected indices from the origin and row order, so neither may
        // be left unspecified.
        if (!grid.indexing().specified() || !grid.rowOrder().specified()) {
            throw new IOException("Variable masks require explicit grid indexing and row order");
        }
    }

    /**
     * Only the exact format string INDEXED_VALIDITY_CSV_GZIP is decompressed; every other format
     * is read as raw bytes. The GZIPInputStream constructor reads the gzip header and can throw,
     * so the base stream is closed there to release the file handle.
     */
    private static InputStream open(Path path, ClimateVariableMaskMetadata mask) throws IOException {
        InputStream base = Files.newInputStream(path);
        if (mask.format().equals("INDEXED_VALIDITY_CSV_GZIP")) {
            try {
                return new GZIPInputStream(base);
            } catch (IOException e) {
                base.close();
                throw e;
            }
        }
        return base;
    }

    /**
     * Whitespace around the number is trimmed; messages use row + 1 so they show a 1-based row
     * number.
     */
    private static int parseInt(String value, String field, int row) throws IOException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Invalid " + field + " in variable mask at row " + (row + 1) + ": " + value, e);
        }
    }

    /**
     * Tokens are trimmed and matched case-insensitively; Locale.ROOT keeps lower-casing
     * independent of the default locale. Any token other than the listed ones is rejected.
     */
    private static boolean parseValidity(String value, int row) throws IOException {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "1", "true", "valid" -> true;
            case "0", "false", "invalid", "masked" -> false;
            default -> throw new IOException("Invalid validity token in variable mask at row "
                    + (row + 1) + ": " + value);
        };
    }
}
