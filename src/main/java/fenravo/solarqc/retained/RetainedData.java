/*
 * Loads an EPW weather file into an immutable snapshot of its eight header lines, its 35-field
 * weather rows and a ReferenceGeometry built from the LOCATION line, and derives further snapshots
 * that share those headers and field arrays. read validates DATA PERIODS and N1–N5 and gives each
 * Row a preceding-interval start in seconds. onAxis, numberedHourHypothesis, withFixedOffset and
 * subset each build a new instance rather than changing this one. completeHourly checks the hourly
 * annual shape that numberedHourHypothesis depends on. The static helpers number, valid and
 * checkCancelled supply parsing, range and cancellation checks for the rest of the package.
 */
package fenravo.solarqc.retained;

import fenravo.epw.EpwInterval;
import fenravo.epw.EpwTimeAxis;
import fenravo.epw.EpwTimestamp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Already-validated, immutable-facing EPW time-series data used by the retained solar workflow. Derived views keep the original source header and calendar rows.
 */
public final class RetainedData {
    /**
     * One EPW weather row retained by value, with precomputed preceding-interval fields.
     *
     * @param fields all 35 source fields, after the validation performed by {@link RetainedData}
     * @param start preceding-interval start timestamp, in seconds
     * @param ghi global horizontal radiation in the file's model units
     * @param dni direct normal radiation in the file's model units
     * @param dhi diffuse horizontal radiation in the file's model units
     */
    public record Row(String[] fields, int month, int day, int hour, int minute, double start, double ghi, double dni, double dhi) {
        /** Solar epoch day for matching against reanalysis-day bounds. */
        public long solarEpochDay() { return Math.floorDiv((long) start, 86400L); }
    /**
     * Copy of this row with a different interval start.
     */
    Row withStart(double seconds) { return new Row(fields, month, day, hour, minute, seconds, ghi, dni, dhi); }
    }
    /**
     * Index 0 is the LOCATION line and index 7 the DATA PERIODS line, which withFixedOffset and
     * completeHourly parse again.
     */
    public final List<String> headers;

    /**
     * Validated source weather rows.
     */
    public final List<Row> rows;
    /**
     * Site geometry from LOCATION fields 6 and 7 plus an offset: field 8 after read, or the
     * caller's value after withFixedOffset.
     */
    public final ReferenceGeometry geometry;

    /**
     * List.copyOf makes both public lists unmodifiable, but the Row field arrays inside them are
     * shared between views, not copied.
     */
    private RetainedData(List<String> headers, List<Row> rows, ReferenceGeometry geometry) {
        /**
         * The original eight-line EPW source header; never rewritten in this view.
         */
        this.headers = List.copyOf(headers);
        this.rows = List.copyOf(rows);
        this.geometry = geometry;
    }

    /** Builds an alignment view whose row start times come from the given time axis. */
    public static RetainedData onAxis(Path path, Charset charset, EpwTimeAxis axis) throws IOException {
        // The axis must describe exactly one interval per parsed weather row; a count difference
        // is reported as an IOException rather than truncated.
        RetainedData raw = read(path, charset); if (raw.rows.size() != axis.size()) throw new IOException("Timing evidence row count mismatch");
        // Rows come out in axis order, each picked by its interval's recordIndex and given that
        // interval's local-standard-time start, turned into seconds as if it were UTC so it stays
        // comparable with the starts computed by read.
        List<Row> effective = new ArrayList<>(axis.size()); for (EpwInterval interval : axis.intervals()) effective.add(raw.rows.get(interval.recordIndex()).withStart(interval.solarStartLST().toEpochSecond(ZoneOffset.UTC)));
        return new RetainedData(raw.headers, effective, raw.geometry);
    }

    /**
     * Display/evidence view for the observed numbered-hour convention. The source rows remain immutable; callers using this view explicitly choose the numbered-hour
     * interpretation of the preserved N1–N5 calendar integers.
     */
    public RetainedData numberedHourHypothesis() {
        // An empty view has no minute label to test, so it is returned unchanged.
        if (rows.isEmpty()) return this;
        int label = rows.get(0).minute();
        // The reinterpretation applies only when every row carries the same minute label, 0 or 30,
        // on a complete hourly year; otherwise this same instance is returned, meaning the
        // hypothesis did not apply.
        if (label != 0 && label != 30 || !completeHourly() || rows.stream().anyMatch(row -> row.minute() != label)) return this;
        return new RetainedData(headers, rows.stream().map(row -> {
            // Each row is rebuilt as minute 60 of its stated hour, with the year from field 0, so
            // the preserved minute label no longer moves the interval.
            EpwTimestamp numbered = new EpwTimestamp(Integer.parseInt(row.fields()[0].trim()), row.month(), row.day(), row.hour(), 60);
            // The start is one hour before that interval end, matching the one-hour step that
            // completeHourly has just confirmed.
            return row.withStart(numbered.intervalEndLST().minusHours(1).toEpochSecond(ZoneOffset.UTC));
        }).toList(), geometry);
    }

    /** Returns a derived view whose geometry uses the given fixed site offset. */
    public RetainedData withFixedOffset(double hours) {
        // Latitude and longitude are re-read from LOCATION fields 6 and 7 of the stored header;
        // only the offset differs from the geometry built by read.
        String[] location = headers.get(0).split(",", -1);
        return new RetainedData(headers, rows, new ReferenceGeometry(number(location[6]), number(location[7]), hours));
    }

    /**
     * Parses a numeric EPW field. @param text source field text @return parsed value, or {@code NaN} for blank or unparseable text
     */
    public static double number(String text) {
        // Blank text is tested first so it maps to NaN without an exception; other unparseable
        // text also yields NaN, which fails every Double.isFinite test and comparison used by
        // callers here.
        try { return text.isBlank() ? Double.NaN : Double.parseDouble(text); } catch (NumberFormatException ex) { return Double.NaN; }
    }

    /**
     * Reads and validates a retained UTF-8 EPW sufficiently for retained fields and declared geometry. No resampling, units repair or interpolation is performed. @param
     * path source EPW path @return immutable retained EPW data @throws IOException on unreadable or malformed EPW fields
     */
    public static RetainedData read(Path path) throws IOException { return read(path, StandardCharsets.UTF_8); }

    /**
     * Reads and validates a retained EPW sufficiently for retained fields and declared geometry. No resampling, units repair or interpolation is performed. @param path
     * source EPW path @return immutable retained EPW data @throws IOException on unreadable or malformed EPW fields
     */
    public static RetainedData read(Path path, Charset charset) throws IOException {
        // Eight header lines plus at least one more line are required; a file holding only headers
        // fails here.
        List<String> lines = Files.readAllLines(path, charset); if (lines.size() < 9) throw new IOException("Incomplete EPW");
        String[] location = lines.get(0).split(",", -1), periods = lines.get(7).split(",", -1);
        if (periods.length < 3) throw new IOException("Missing DATA PERIODS resolution");
        // Records per hour must be a whole positive divisor of 60: 4 gives 15-minute intervals,
        // while 7 (60 % 7 != 0), 2.5 (cast to 2, then unequal) and a blank field (NaN cast to 0)
        // are rejected.
        int perHour = (int) number(periods[2]); if (perHour <= 0 || 60 % perHour != 0 || perHour != number(periods[2])) throw new IOException("Invalid DATA PERIODS records per hour");
        // Geometry comes from LOCATION fields 6, 7 and 8, parsed leniently, so a blank field
        // becomes NaN instead of failing the read.
        ReferenceGeometry geometry = new ReferenceGeometry(number(location[6]), number(location[7]), number(location[8])); List<Row> rows = new ArrayList<>();
        // Weather rows start after the eight header lines and blank lines are skipped; i - 7
        // numbers lines from 1 at the ninth line, blank ones included, for error messages.
        for (int i = 8; i < lines.size(); i++) if (!lines.get(i).isBlank()) {
            // The -1 limit keeps trailing empty fields, so a row ending in commas still counts all
            // its columns.
            String[] f = lines.get(i).split(",", -1); if (f.length != 35) throw new IOException("Expected 35 EPW columns at row " + (i - 7));
            try {
                // EpwTimestamp takes N1–N5 as year, month, day, hour, minute; its
                // DateTimeException or a non-integer field becomes an IOException naming the row.
                EpwTimestamp stamp = new EpwTimestamp(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                        Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()));
                // The start is one interval length before the interval end: with 4 records per
                // hour, 15 minutes earlier.
                double start = stamp.intervalEndLST().minusMinutes(60 / perHour).toEpochSecond(ZoneOffset.UTC);
                // Columns 13, 14 and 15 are kept as parsed, sentinels included; valid is the range
                // test that separates real radiation from them.
                rows.add(new Row(f, stamp.month(), stamp.day(), stamp.hour(), stamp.minute(), start, number(f[13]), number(f[14]), number(f[15])));
            } catch (DateTimeException | NumberFormatException ex) {
                throw new IOException("Invalid EPW N1–N5 at weather row " + (i - 7) + ": " + ex.getMessage(), ex);
            }
        }
        // Only the first eight lines are kept as headers; the constructor copies them out of the
        // file's line list.
        return new RetainedData(lines.subList(0, 8), rows, geometry);
    }

    /**
     * Creates a same-geometry view containing only the selected rows, in the requested order.
     */
    public RetainedData subset(List<Integer> indexes) { return new RetainedData(headers, indexes.stream().map(rows::get).toList(), geometry); }

    /** True only for a complete, strictly contiguous hourly annual time axis. */
    public boolean completeHourly() {
        // Only 8760 or 8784 rows can form a complete hourly year.
        if (rows.size() != 8760 && rows.size() != 8784) return false;
        String[] periods = headers.get(7).split(",", -1);
        // DATA PERIODS must declare one period at one record per hour.
        if (periods.length < 3 || number(periods[1]) != 1 || number(periods[2]) != 1) return false;
        // A leap reference year is used for 8784 rows so February 29 is expected, a non-leap year
        // for 8760; the rows' own year field is never compared.
        LocalDate expected = LocalDate.of(rows.size() == 8784 ? 2000 : 2001, 1, 1);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // Hours must run 1 to 24 in file order: row index 23 must be hour 24 on January 1 and
            // index 24 hour 1 on January 2.
            if (row.month() != expected.getMonthValue() || row.day() != expected.getDayOfMonth() || row.hour() != (i % 24) + 1) return false;
            // The expected date advances only after hour 24, so any gap, repeat or reordering
            // fails on a later row.
            if (row.hour() == 24) expected = expected.plusDays(1);
        }
        return true;
    }

    /** Finite non-negative value below the EPW ordinary radiation missing sentinel. */
    public static boolean valid(double value) { return Double.isFinite(value) && value >= 0 && value < 9999; }

    /**
     * Throws a runtime {@link CancellationException} at a cooperative checkpoint once its thread is interrupted.
     */
    public static void checkCancelled() { if (Thread.currentThread().isInterrupted()) throw new CancellationException("SolarQC cancelled"); }
}
