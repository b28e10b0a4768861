/*
 * Reads an EPW file's raw bytes to judge its clock metadata: the LOCATION time-zone offset, the
 * coordinates, the year on each month's rows and per-month donor-year evidence. The constructor
 * decodes once and records the byte span of the offset field. It then scans the header comments,
 * the data-period line and every data row, and derives month donors and, for typical-year files,
 * leap-day evidence. writeOffset later splices a new offset into the original bytes without
 * re-encoding anything else, checking the result against a precomputed SHA-256 before and after
 * writing. Instances come only from read.
 */
package fenravo.epw;

import fenravo.solarqc.timezone.DonorMonth;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class EpwClockInput {
    private final byte[] bytes; public final String sha256; private final Charset charset; private final String[] location;
    public final String rawOffset, comments; public final Double offset, latitude, longitude; public final List<DonorMonth> months;
    /**
     * offsetStart and offsetEnd are byte positions in the original file, byte order mark included,
     * not character positions.
     */
    public final Map<String, Object> leapCalendar; private final int offsetStart, offsetEnd;
    private static final Pattern SYNTHETIC_YEAR = Pattern.compile("(?i)\\b(?:synthetic|artificial|dummy|placeholder|normalized) (?:calendar )?years?\\b|\\bmorphed weather file generated using\\b");
    private static final Pattern PERIOD = Pattern.compile("(?i)period of record\\s*=\\s*(\\d{4})\\s*[-–]\\s*(\\d{4})");

    private EpwClockInput(byte[] bytes, EpwTextDecoder.DecodedText decoded) {
        this.bytes = bytes; sha256 = digest(bytes); charset = decoded.charset();
        var lines = decoded.text().lines().iterator(); String first = lines.hasNext() ? lines.next() : "";
        location = first.split(",", -1);
        // The offset is taken only when the first line starts with LOCATION and has at least nine
        // fields. It stays untrimmed so its exact bytes can be replaced.
        boolean stamped = location.length > 0 && "LOCATION".equalsIgnoreCase(location[0].trim());
        rawOffset = stamped && location.length > 8 ? location[8] : null;
        offset = numeric(rawOffset); latitude = numeric(field(6)); longitude = numeric(field(7));
        // start is the character index where field 8 begins: the length of fields 0-7 plus one
        // comma each. For example, in "LOCATION,A,B,C,D,E,1,2,0" that is 9+5*2+2*2 = 23.
        int start = 0; if (rawOffset != null) for (int i = 0; i < 8; i++) start += location[i].length() + 1;
        // Byte length of the byte order mark preceding the LOCATION line
        int prefix = decoded.charset().name().startsWith("UTF-32") ? 4 : decoded.charset().name().startsWith("UTF-16") ? 2
                : bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF ? 3 : 0;
        // The character prefix is re-encoded in the file's charset, so multi-byte characters in
        // earlier fields shift the byte offset correctly.
        offsetStart = prefix + first.substring(0, start).getBytes(charset).length;
        offsetEnd = offsetStart + (rawOffset == null ? 0 : rawOffset.getBytes(charset).length);
        StringBuilder revisions = new StringBuilder(); String periods = "";
        for (int i = 1; i < 8 && lines.hasNext(); i++) { String line = lines.next(); if (i == 7) periods = line;
            if (i == 5 || i == 6) revisions.append(line).append(' '); } comments = revisions.toString();
        // Each month keeps a set of the years seen on its rows, so a set of size 1 means every row
        // of that month carries the same year.
        List<Set<Integer>> years = new ArrayList<>(); for (int i = 0; i < 12; i++) years.add(new TreeSet<>());
        boolean tmyx = field(4).toUpperCase(java.util.Locale.ROOT).contains("TMYX");
        var dataPeriod = periods.split(",", -1);
        // Only a header starting "DATA PERIODS,1,1" can be treated as a regular single-period
        // year.
        boolean completeRegularYear = dataPeriod.length >= 3
                && dataPeriod[0].trim().equalsIgnoreCase("DATA PERIODS")
                && dataPeriod[1].trim().equals("1") && dataPeriod[2].trim().equals("1");
        int expectedHour = 0;
        while (lines.hasNext()) {
            String line = lines.next(); if (line.isBlank()) continue;
            String[] value = line.split(",", 5);
            try {
                int month = Integer.parseInt(value[1].trim());
                if (month < 1 || month > 12) throw new NumberFormatException("invalid month");
                // An unparseable year is recorded as 0 rather than dropping the row, and it later
                // counts as unusable.
                int year; try { year = Integer.parseInt(value[0].trim()); } catch (NumberFormatException unusable) { year = 0; }
                years.get(month - 1).add(year);
                if (completeRegularYear) {
                    int day = Integer.parseInt(value[2].trim());
                    int hour = Integer.parseInt(value[3].trim());
                    int length = java.time.Month.of(month).length(false);
                    if (day < 1 || day > length || hour < 1 || hour > 24) completeRegularYear = false;
                    else {
                        // This is the zero-based hour of the year for the row. For example, Feb 1
                        // hour 1 gives (32+1-2)*24+0 = 744, which must equal the 744 January rows
                        // already counted.
                        int actual = (java.time.Month.of(month).firstDayOfYear(false) + day - 2) * 24 + hour - 1;
                        completeRegularYear = actual == expectedHour++;
                    }
                }
            } catch (NumberFormatException | IndexOutOfBoundsException unparseable) { completeRegularYear = false; }
        }
        // A regular non-leap year must have exactly 8760 rows in order.
        completeRegularYear = completeRegularYear && expectedHour == 8760;
        // Real years means at least two distinct years in 1000-9998 among months that each carry a
        // single year.
        boolean realYears = years.stream().filter(value -> value.size() == 1).map(value -> value.iterator().next())
                .filter(year -> year >= 1000 && year < 9999).distinct().limit(2).count() == 2;
        boolean amy = Pattern.compile("(?i)\\bAMY\\b|actual meteorological year").matcher(field(4) + " " + comments).find();
        boolean monthComposite = completeRegularYear && realYears && !amy;
        // A canonical typical year must be complete and regular, not documented as AMY, and either
        // marked TMYx in LOCATION field 4 or composed of several real years.
        boolean canonicalTypical = completeRegularYear && !amy && (tmyx || monthComposite);
        leapCalendar = canonicalTypical ? leapEvidence(years, comments) : Map.of();
        List<DonorMonth> monthList = new ArrayList<>();
        for (int month = 1; month <= 12; month++)
            monthList.add(donor(month, years.get(month - 1), comments, tmyx && realYears, amy));
        months = List.copyOf(monthList);
    }

    /** Derives leap-day metadata for March through December from the hourly years. */
    private static Map<String, Object> leapEvidence(List<Set<Integer>> years, String comments) {
        List<Map<String, Integer>> pending = new ArrayList<>(); List<Integer> unresolved = new ArrayList<>();
        boolean synthetic = SYNTHETIC_YEAR.matcher(comments).find();
        var declared = PERIOD.matcher(comments); boolean limited = declared.find();
        int first = limited ? Integer.parseInt(declared.group(1)) : 1000;
        int last = limited ? Integer.parseInt(declared.group(2)) : 9998;
        for (int month = 3; month <= 12; month++) {
            var labels = years.get(month - 1); int year = labels.size() == 1 ? labels.iterator().next() : 0;
            // Without a declared period of record, the allowed range is 1000-9998. Months with a
            // synthetic-year note, an unusable year or a year outside the period go to
            // unresolvedMonths, and leap donor years are listed with their month.
            if (synthetic || year < 1000 || year >= 9999 || year < first || year > last) unresolved.add(month);
            else if (Year.isLeap(year)) pending.add(Map.of("month", month, "donorYear", year));
        }
        return Map.of("method", "epw-n1-post-february-leap-v1", "blocking", false,
                "months", List.copyOf(pending), "unresolvedMonths", List.copyOf(unresolved));
    }

    public static EpwClockInput read(Path input) throws IOException {
        byte[] bytes = Files.readAllBytes(input);
        try { return new EpwClockInput(bytes, new EpwTextDecoder().decode(input, bytes)); }
        catch (EpwParseException exception) { throw new IOException(exception.getMessage(), exception); }
    }
    public String field(int index) { return index < location.length ? location[index].trim() : ""; }
    /**
     * BigDecimal rejects forms such as "NaN", and an overflow to infinity returns null. For
     * example, " -5.0 " gives -5.0 and a blank string gives null.
     */
    public static Double numeric(String value) { try { if (value == null || value.isBlank()) return null;
        double result = new BigDecimal(value.trim()).doubleValue(); return Double.isFinite(result) ? result : null; }
        catch (NumberFormatException exception) { return null; } }
    /**
     * Accepts offsets from -12 to 14 inclusive.
     */
    public static boolean supported(Double value) { return value != null && value >= -12 && value <= 14; }
    /**
     * The checks run in order: missing or mixed years, an unusable year, a conflict with the
     * period of record, then explicit month assignments in the comments, then AMY, then
     * multi-source evidence. The first rule that matches decides the result.
     */
    public static DonorMonth donor(int month, Set<Integer> years, String comments, boolean multipleSources, boolean amy) {
        if (years.size() != 1) return new DonorMonth(null, "missing or conflicting hourly years");
        int year = years.iterator().next(); if (year < 1 || year >= 9999)
            return new DonorMonth(null, "unusable hourly year");
        var period = PERIOD.matcher(comments); boolean limited = period.find();
        if (limited && (year < Integer.parseInt(period.group(1)) || year > Integer.parseInt(period.group(2))))
            return new DonorMonth(null, "hourly year conflicts with period of record");
        String name = java.time.Month.of(month).getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.US);
        // This matches assignments such as "Jan = 1995". Every match must equal the hourly year,
        // or the month gets no donor.
        var assignment = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(\\d{4})\\b").matcher(comments);
        boolean declared = false;
        while (assignment.find()) { declared = true;
            if (year != Integer.parseInt(assignment.group(1))) return new DonorMonth(null, "donor comment conflicts with hourly year"); }
        if (declared) return new DonorMonth(year, "donor comment and hourly year");
        if (amy) return new DonorMonth(year, "documented actual-year weather");
        return multipleSources && !SYNTHETIC_YEAR.matcher(comments).find()
                ? new DonorMonth(year, limited ? "multiple source years and documented period" : "consistent hourly N1 in a month-composite EPW")
                : new DonorMonth(null, "unverified source calendar");
    }
    public static String digest(byte[] input) { try { return java.util.HexFormat.of()
            .formatHex(MessageDigest.getInstance("SHA-256").digest(input)); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); } }
    /** Writes a header-only copy with the LOCATION offset replaced and verifies it against the reviewed hash. */
    public void writeOffset(Path output, String replacement, String verifiedIntermediateHash) throws IOException {
        // Both the current and the replacement offset must parse into the -12 to 14 range.
        if (!supported(offset) || !supported(numeric(replacement)) || rawOffset == null)
            throw new IOException("Unusable LOCATION offset");
        // The new length is the original length plus the replacement bytes minus the old field
        // bytes. For example, replacing "-5" with "-5.5" grows the file by 2 bytes, and copyOf
        // already holds the unchanged prefix.
        byte[] raw = replacement.getBytes(charset); byte[] next = Arrays.copyOf(bytes,
                bytes.length + raw.length - (offsetEnd - offsetStart));
        System.arraycopy(raw, 0, next, offsetStart, raw.length);
        // This shifts the tail after the old field to follow the replacement.
        System.arraycopy(bytes, offsetEnd, next, offsetStart + raw.length, bytes.length - offsetEnd);
        if (!digest(next).equals(verifiedIntermediateHash))
            throw new IOException("Reviewed header-only intermediate SHA-256 differs");
        // CREATE_NEW fails if the output already exists, and the read-back compares every written
        // byte with the verified array.
        Files.write(output,next,StandardOpenOption.CREATE_NEW);
        if (!MessageDigest.isEqual(next,Files.readAllBytes(output))) throw new IOException("Serialized header-only copy differs");
    }
}
