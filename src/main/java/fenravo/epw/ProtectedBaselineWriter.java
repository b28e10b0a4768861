package fenravo.epw;

import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarIntervalGeometry;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ProtectedBaselineWriter {
    public static final String METHOD = "fwg-protected-baseline-v1";
    private ProtectedBaselineWriter() {}

    /**
     * Blank lines are dropped, so every index below counts non-blank lines only: indexes 0–7 are
     * the header and data starts at index 8.
     */
    private static List<String> lines(Path path) throws IOException {
        try {
            return new EpwTextDecoder().decode(path, Files.readAllBytes(path)).text().lines()
                    .filter(line -> !line.isBlank()).toList();
        } catch (EpwParseException ex) {
            throw new IOException("Cannot decode protected baseline source", ex);
        }
    }

    public static String merge(Path source, String proposed, Set<Integer> authorized) throws IOException {
        return merge(source, proposed, authorized, null);
    }

    public static String merge(Path source, String proposed, Set<Integer> authorized,
                                Set<Integer> n13Months) throws IOException {
        // Only columns 4, 5 and 10–19 may be corrected.
        for (int column : authorized)
            if (column < 4 || column > 19 || column == 6 || column == 7 || column == 8 || column == 9)
                throw new IOException("Unauthorized baseline correction scope: column " + column);
        List<String> original = lines(source), candidate = proposed.lines()
                .filter(line -> !line.isBlank()).toList();
        // Both texts need at least one data row after the eight header lines, and the same number
        // of non-blank lines.
        if (original.size() < 9 || original.size() != candidate.size())
            throw new IOException("Baseline correction changed the row count");
        List<String> result = new ArrayList<>(original);
        result.set(5, candidate.get(5));
        result.set(6, candidate.get(6));
        // Every data row starts from the original tokens, and only authorized columns are copied
        // from the candidate.
        for (int i = 8; i < original.size(); i++) {
            String[] raw = original.get(i).split(",", -1), edited = candidate.get(i).split(",", -1);
            if (raw.length != 35 || edited.length != 35)
                throw new IOException("Expected 35 fields at record " + (i - 7));
            for (int column : authorized) {
                // raw[1] is the month. Column 13 edits in other months are dropped when n13Months
                // is given.
                if (column == 13 && n13Months != null
                        && !n13Months.contains(Integer.parseInt(raw[1].trim()))) continue;
                raw[column] = edited[column];
            }
            result.set(i, String.join(",", raw));
        }
        // Lines are rejoined with "\n" and end with a newline, whatever line endings the source
        // used.
        return String.join("\n", result) + "\n";
    }

    /** Keeps the original flag character pairs of columns outside the scope; column 13 only changes when GHI changed. */
    public static String preserveFlagPairs(String original, String regenerated, Set<Integer> scope, boolean ghiChanged) {
        // Each listed column owns two characters of the flag string, in this order. Column 13 is
        // index 5, so it owns characters 10 and 11.
        int[] columns = {6, 7, 8, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31};
        // Starts from the first 44 characters of the regenerated flags, so any longer tail is
        // dropped here.
        StringBuilder result = new StringBuilder(regenerated.substring(0, Math.min(regenerated.length(), 2 * columns.length)));
        // Restores a column's pair from the original when the column is out of scope, or when it
        // is column 13 and GHI did not change.
        for (int j = 0; j < columns.length; j++)
            if (!scope.contains(columns[j]) || columns[j] == 13 && !ghiChanged)
                for (int k = 2 * j; k < 2 * j + 2 && k < original.length() && k < result.length(); k++)
                    result.setCharAt(k, original.charAt(k));
        // Characters past the 44-character block are always taken from the original.
        if (original.length() > 2 * columns.length) result.append(original.substring(2 * columns.length));
        return result.toString();
    }

    public static void verifyFlagPairs(Path source, Path saved, Set<Integer> scope,
                                        Set<Integer> ghiMonths) throws IOException {
        List<String> sourceLines = lines(source), savedLines = lines(saved);
        if (sourceLines.size() != savedLines.size()) throw new IOException("A1 lineage row count changed");
        for (int i = 8; i < sourceLines.size(); i++) {
            String[] before = sourceLines.get(i).split(",", -1), after = savedLines.get(i).split(",", -1);
            // Field 5 holds the flag string. GHI counts as changed for the row when its month is
            // in ghiMonths.
            String expected = preserveFlagPairs(before[5], after[5], scope,
                    ghiMonths.contains(Integer.valueOf(before[1].trim())));
            if (!expected.equals(after[5]))
                throw new IOException("Protected A1 characters changed at record " + (i - 7));
        }
    }

    public static void writeWorking(Path source, EpwReadResult read, List<EPW_Comment> comments,
                                    List<EPW_Data_Fields> records, Set<Integer> authorized, Path target) throws IOException {
        writeWorking(source, read, comments, records, authorized, target, null);
    }

    public static void writeWorking(Path source, EpwReadResult read, List<EPW_Comment> comments,
                                    List<EPW_Data_Fields> records, Set<Integer> authorized, Path target,
                                    Set<Integer> n13Months) throws IOException {
        // Serialize, merge, write and verify run in this order. Verification re-reads the
        // published target, so it catches any drift introduced by writing.
        StringWriter text = new StringWriter();
        new EpwDocumentSerializer().write(read, comments, records, text);
        String merged = merge(source, text.toString(), authorized, n13Months);
        new AtomicEpwFileWriter().write(target, writer -> writer.write(merged));
        verify(source, target, authorized, n13Months);
    }

    public static void verify(Path source, Path target, Set<Integer> authorized) throws IOException {
        verify(source, target, authorized, null);
    }

    public static void verify(Path source, Path target, Set<Integer> authorized,
                              Set<Integer> n13Months) throws IOException {
        List<String> original = lines(source), output = lines(target);
        if (original.size() != output.size()) throw new IOException("Protected baseline row count changed");
        // Header lines other than 6 and 7 must match exactly.
        for (int i = 0; i < 8; i++) if (i != 5 && i != 6 && !original.get(i).equals(output.get(i)))
            throw new IOException("Protected header changed: " + (i + 1));
        for (int i = 8; i < original.size(); i++) {
            String[] originalFields = original.get(i).split(",", -1),
                    outputFields = output.get(i).split(",", -1);
            if (originalFields.length != 35 || outputFields.length != 35)
                throw new IOException("Invalid baseline row shape");
            for (int c = 0; c < 35; c++) {
                // A column is protected when it is unauthorized, or when it is column 13 in a
                // month outside n13Months. Any change to a protected token fails.
                if ((!authorized.contains(c) || (c == 13 && n13Months != null
                        && !n13Months.contains(Integer.parseInt(originalFields[1].trim()))))
                        && !originalFields[c].equals(outputFields[c]))
                    throw new IOException("Protected token changed at record " + (i - 7) + ", column " + c);
            }
        }
    }

    public static void verifyReferences(Path target) throws IOException {
        try {
            // A strict re-read is required, and orElseThrow fails when the file yields no time
            // axis.
            EpwReadResult read = new EpwReader().readStrict(target);
            EPW_Location loc = read.getLocation();
            for (EpwInterval interval : read.getTimeAxis().orElseThrow().intervals()) {
                SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
                        loc.latitudeDegrees(), loc.longitudeDegrees(), loc.fixedUtcOffsetHours());
                EPW_Data_Fields row = read.getDataFields().get(interval.recordIndex());
                // Exported extraterrestrial values must equal the rounded shared geometry values.
                double horizontal = row.getN10_extraterrestrial_horizontal_radiation().floatValue();
                double normal = row.getN11_extraterrestrial_direct_normal_radiation().floatValue();
                // The float values are compared exactly to the rounded geometry values, so NaN or
                // a value off by one fails the record.
                if (Double.isFinite(horizontal) && Double.isFinite(normal)
                        && horizontal == Math.round(geometry.extraterrestrialHorizontalIrradiationWhM2())
                        && normal == Math.round(geometry.extraterrestrialDirectNormalIrradiationWhM2())) continue;
                throw new IOException("Exported reference disagrees with shared geometry at record "
                        + (interval.recordIndex() + 1));
            }
        } catch (EpwParseException ex) {
            throw new IOException("Protected baseline failed strict re-read", ex);
        }
    }
}
