/*
 * Compares two EPW weather files record by record to audit what a processing step changed. read
 * parses each file into 35-field rows, plus the record length in hours and the raw
 * ground-temperature header. compare requires equal record counts, intervals and time stamps, then
 * builds annual and monthly statistics per EPW field through stats and a depth-by-depth
 * ground-temperature difference. writeRecordChanges walks the same aligned rows and streams one
 * CSV line per field whose text differs. compare turns any failure into an UNAVAILABLE status,
 * while writeRecordChanges lets exceptions reach its caller.
 */
package fenravo.audit;

import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReader;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class EpwProcessingComparison {
  private EpwProcessingComparison() {}

  /**
   * rows holds the data records after the header, hours is the length of one record in hours, and
   * groundHeader is the fourth non-blank line.
   */
  private record Document(List<String[]> rows, double hours, String groundHeader) {}

  /**
   * Blank lines are dropped before indexing, so header positions count non-blank lines only.
   */
  private static Document read(Path path) throws IOException {
    List<String> lines;
    try {
      lines =
          new EpwReader().readSourceText(path).lines().filter(line -> !line.isBlank()).toList();
    } catch (EpwParseException ex) {
      throw new IOException("Cannot decode " + path, ex);
    }
    // At least nine non-blank lines are needed: eight header lines and one record.
    if (lines.size() < 9) throw new IOException("Incomplete EPW: " + path);
    String[] period = lines.get(7).split(",", -1);
    // The third field of the eighth line is read as records per hour, so 4 gives 0.25 hours and 1
    // gives 1.0. A zero gives infinity, which is rejected below, and non-numeric text throws
    // NumberFormatException.
    double hours = 1.0 / Double.parseDouble(period[2]);
    if (!Double.isFinite(hours) || hours <= 0) throw new IOException("Invalid EPW interval");
    ArrayList<String[]> rows = new ArrayList<>();
    for (String line : lines.subList(8, lines.size())) {
      if (!line.isBlank()) {
        String[] f = line.split(",", -1);
        // Older records without the albedo and precipitation fields are padded with missing tokens.
        if (f.length == 32) {
          // Padding happens before the length check, so 32-field rows pass and every other count
          // except 35 is rejected.
          f = Arrays.copyOf(f, 35);
          f[32] = EpwFieldDefinition.N32_ALBEDO.getOutputMissingToken();
          f[33] = EpwFieldDefinition.N33_LIQUID_PRECIPITATION_DEPTH.getOutputMissingToken();
          f[34] = EpwFieldDefinition.N34_LIQUID_PRECIPITATION_QUANTITY.getOutputMissingToken();
        }
        if (f.length != 35) throw new IOException("Invalid EPW record");
        // Only the first five columns, used for time alignment, are trimmed; data fields keep
        // their raw text for the encoding comparisons.
        for (int column = 0; column < 5; column++) f[column] = f[column].trim();
        rows.add(f);
      }
    }
    return new Document(rows, hours, lines.get(3));
  }

  /**
   * Never throws. A null path, an unreadable file or misaligned records set status to UNAVAILABLE
   * with the exception message as the reason, and entries already added, such as checksums, stay
   * in the map.
   */
  public static Map<String, Object> compare(Path before, Path after, String relationship) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    out.put("relationship", relationship);
    out.put("beforePath", before == null ? null : before.toAbsolutePath().toString());
    out.put("afterPath", after == null ? null : after.toAbsolutePath().toString());
    try {
      if (before == null || after == null) throw new IOException("Matching artifact was not generated");
      out.put("beforeSha256", AuditChecksum.sha256(before));
      out.put("afterSha256", AuditChecksum.sha256(after));
      Document a = read(before), b = read(after);
      if (a.rows.size() != b.rows.size() || a.hours != b.hours)
        throw new IOException("Record counts or intervals differ");
      // Month, day and hour must match; the minute column is also checked for subhourly data.
      for (int i = 0; i < a.rows.size(); i++)
        for (int c = 1; c < (a.hours < 1 ? 5 : 4); c++)
          if (!a.rows.get(i)[c].equals(b.rows.get(i)[c]))
            throw new IOException("Month/day/hour alignment differs at record " + (i + 1));
      out.put("status", "COMPARED");
      out.put("recordCount", a.rows.size());
      out.put(
          "alignment",
          "Ordered month/day/hour; subhourly minutes also matched. Source-year labels ignored for TMYs.");
      ArrayList<Map<String, Object>> fields = new ArrayList<>();
      for (var f : EpwFieldDefinition.values()) {
        int c = f.getColumnNumber();
        LinkedHashMap<String, Object> field = new LinkedHashMap<>();
        field.put("field", "N" + c);
        field.put("name", f.getDisplayName());
        // Columns 10 to 15 except 12 are summed, column 12 is averaged as a flux, 20 uses a
        // circular mean, 26 reports counts only, and all others use the arithmetic mean. These
        // labels mirror the branches in stats.
        field.put(
            "aggregation",
            c >= 10 && c <= 15 && c != 12
                ? "SUM_KWH_M2"
                : c == 12 ? "MEAN_FLUX_W_M2" : c == 20 ? "CIRCULAR_MEAN_DEGREES" : c == 26 ? "COUNTS_ONLY" : "MEAN");
        // Month 0 selects every record, which gives the annual row.
        field.put("annual", stats(a, b, f, 0));
        ArrayList<Map<String, Object>> months = new ArrayList<>();
        for (int month = 1; month <= 12; month++) months.add(stats(a, b, f, month));
        field.put("monthly", months);
        fields.add(field);
      }
      out.put("fields", fields);
      // Parsed last, so a malformed ground header switches status to UNAVAILABLE even though the
      // field statistics were already stored.
      out.put("groundTemperatures", groundComparison(a.groundHeader(), b.groundHeader()));
    } catch (IOException | RuntimeException ex) {
      out.put("status", "UNAVAILABLE");
      out.put("reason", ex.getMessage());
    }
    return out;
  }

  private static Map<Double, List<Double>> groundValues(String header)
      throws IOException {
    String[] f = header.split(",", -1);
    TreeMap<Double, List<Double>> result = new TreeMap<>();
    // Field 1 is the number of depths; with 3 depths the header must have exactly 2 + 16×3 = 50
    // fields.
    int n = Integer.parseInt(f[1].trim());
    // Each depth block holds depth, three soil properties and twelve monthly temperatures.
    if (f.length != 2 + 16 * n) throw new IOException("Invalid ground-temperature header");
    for (int i = 0; i < n; i++) {
      int start = 2 + 16 * i;
      double depth = Double.parseDouble(f[start]);
      ArrayList<Double> months = new ArrayList<>();
      // Skips the depth and the three soil properties at offsets 1 to 3, then reads offsets 4 to
      // 15 as the twelve months.
      for (int m = 0; m < 12; m++) months.add(Double.parseDouble(f[start + 4 + m]));
      // A depth repeated in the header keeps only its last block.
      result.put(depth, months);
    }
    return result;
  }

  private static List<Map<String, Object>> groundComparison(String before, String after)
      throws IOException {
    Map<Double, List<Double>> a = groundValues(before), b = groundValues(after);
    // Sorted union of both files' depths, so rows run shallowest first and a depth found in only
    // one file is still listed.
    TreeSet<Double> depths = new TreeSet<>(a.keySet());
    depths.addAll(b.keySet());
    ArrayList<Map<String, Object>> results = new ArrayList<>();
    for (double depth : depths) {
      LinkedHashMap<String, Object> row = new LinkedHashMap<>();
      row.put("depthM", depth);
      row.put("beforeMonthlyC", a.get(depth));
      row.put("afterMonthlyC", b.get(depth));
      if (a.containsKey(depth) && b.containsKey(depth)) {
        ArrayList<Double> delta = new ArrayList<>();
        // Change is after minus before: 12.5 after and 11.0 before give 1.5.
        for (int m = 0; m < 12; m++) delta.add(b.get(depth).get(m) - a.get(depth).get(m));
        row.put("monthlyChangeC", delta);
      } else
        row.put(
            "comparison",
            "Depth absent in one artifact; no interpolated difference");
      results.add(row);
    }
    return results;
  }

  public static void writeRecordChanges(
      Path before, Path after, String relationship, Writer writer) throws IOException {
    // Parsing and alignment follow compare, but failures propagate as exceptions instead of being
    // reported in a map.
    Document a = read(before), b = read(after);
    if (a.rows.size() != b.rows.size() || a.hours != b.hours)
      throw new IOException("Record counts or intervals differ");
    for (int i = 0; i < a.rows.size(); i++) {
      String[] left = a.rows.get(i), right = b.rows.get(i);
      for (int c = 1; c < (a.hours < 1 ? 5 : 4); c++)
        if (!left[c].equals(right[c]))
          throw new IOException("Time alignment differs at record " + (i + 1));
      for (var f : EpwFieldDefinition.values()) {
        int c = f.getColumnNumber();
        // Compares raw text, so "1.0" against "1" is written out and then classed as
        // numeric_equivalent_encoding.
        if (!left[c].equals(right[c])) {
          double x = f.comparisonValue(left[c]);
          double y = f.comparisonValue(right[c]);
          // A non-finite comparisonValue counts as missing or invalid. The four outcomes separate
          // lost, gained and still-missing values from real numeric changes.
          String change =
              !Double.isFinite(x)
                  ? !Double.isFinite(y) ? "missing_encoding" : "missing_to_valid"
                  : !Double.isFinite(y)
                      ? "valid_to_missing_or_invalid"
                      : x == y ? "numeric_equivalent_encoding" : "numeric_change";
          // No header row is written. Each line holds both paths, the relationship, the 1-based
          // record number, month, day, hour, field, old and new text, the change class and a fixed
          // note. Paths and values go through csv, while time fields are written bare.
          writer.write(
              csv(before.toString())
                  + ","
                  + csv(after.toString())
                  + ","
                  + csv(relationship)
                  + ","
                  + (i + 1)
                  + ","
                  + left[1]
                  + ","
                  + left[2]
                  + ","
                  + left[3]
                  + ",N"
                  + c
                  + ","
                  + csv(left[c])
                  + ","
                  + csv(right[c])
                  + ","
                  + change
                  + ",serialized_stage_endpoints; internal cause requires operation trace\n");
        }
      }
    }
  }

  /**
   * Wraps the text in double quotes and doubles embedded quotes, so a"b becomes "a""b".
   */
  private static String csv(String text) {
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }

  /**
   * Aggregates one field over one month, or over all records when month is 0, and relies on the
   * two documents being aligned row by row.
   */
  private static Map<String, Object> stats(Document a, Document b, EpwFieldDefinition f, int month) {
    int n = 0, valid = 0, changed = 0, encodedChanged = 0, lost = 0, gained = 0, bothMissing = 0;
    double sumA = 0, sumB = 0, minA = Double.POSITIVE_INFINITY, minB = minA, maxA = -minA, maxB = -minA;
    double maxDiff = 0;
    double sinA = 0, sinB = 0, cosA = 0, cosB = 0;
    int c = f.getColumnNumber();
    for (int i = 0; i < a.rows.size(); i++) {
      // The month comes from the before file only; alignment ensures the after row has the same
      // month.
      if (month != 0 && Integer.parseInt(a.rows.get(i)[1]) != month) continue;
      n++;
      // Counts text values that parse to different doubles. Raw text that is not a number throws
      // NumberFormatException, which compare reports as UNAVAILABLE.
      if (Double.compare(
              Double.parseDouble(a.rows.get(i)[c]), Double.parseDouble(b.rows.get(i)[c]))
          != 0) encodedChanged++;
      double x = f.comparisonValue(a.rows.get(i)[c]);
      double y = f.comparisonValue(b.rows.get(i)[c]);
      // Only records valid in both files feed sums, extremes and differences, so the before and
      // after statistics always cover the same records.
      if (Double.isFinite(x) && Double.isFinite(y)) {
        valid++;
        // Wind direction differences wrap around the compass.
        double diff = c == 20 ? Math.abs(Math.IEEEremainder(y - x, 360)) : Math.abs(y - x);
        // Differences within 1e-9 count as unchanged.
        if (diff > 1e-9) changed++;
        maxDiff = Math.max(maxDiff, diff);
        sumA += x;
        sumB += y;
        minA = Math.min(minA, x);
        minB = Math.min(minB, y);
        maxA = Math.max(maxA, x);
        maxB = Math.max(maxB, y);
        if (c == 20) {
          sinA += Math.sin(Math.toRadians(x));
          cosA += Math.cos(Math.toRadians(x));
          sinB += Math.sin(Math.toRadians(y));
          cosB += Math.cos(Math.toRadians(y));
        }
      } else if (Double.isFinite(x)) lost++;
      else if (Double.isFinite(y)) gained++;
      else bothMissing++;
    }
    // The default is the arithmetic mean over the common valid records; the branches below replace
    // it for sum, flux, circular and count-only columns.
    Double x = valid == 0 ? null : sumA / valid, y = valid == 0 ? null : sumB / valid;
    // The sum is divided by 1000, so 8760 records averaging 150 give 1,314,000, reported as
    // 1314.0.
    if (valid > 0 && c >= 10 && c <= 15 && c != 12) {
      x = sumA / 1000.0;
      y = sumB / 1000.0;
    }
    // The sum is divided by the record count: four quarter-hour records of 100 give 400 / 4 =
    // 100.
    if (valid > 0 && c == 12) {
      x = sumA / valid;
      y = sumB / valid;
    }
    if (valid > 0 && c == 20) {
      // The vector mean direction is normalised into [0, 360), so readings of 350 and 10 average
      // to 0, not 180. When directions cancel, such as 90 and 270, the resultant is near zero and
      // the mean is null.
      x = Math.hypot(sinA, cosA) < 1e-9 ? null : (Math.toDegrees(Math.atan2(sinA, cosA)) + 360) % 360;
      y = Math.hypot(sinB, cosB) < 1e-9 ? null : (Math.toDegrees(Math.atan2(sinB, cosB)) + 360) % 360;
    }
    // Column 26 reports only record counts, so the before, after and change values are null.
    if (c == 26) {
      x = null;
      y = null;
    }
    LinkedHashMap<String, Object> s = new LinkedHashMap<>();
    s.put("month", month == 0 ? "ANNUAL" : month);
    s.put("records", n);
    s.put("commonValidRecords", valid);
    s.put("coverageFraction", n == 0 ? null : (double) valid / n);
    s.put("changedValidRecords", changed);
    s.put("changedEncodedValues", encodedChanged);
    s.put("validToMissingOrInvalid", lost);
    s.put("missingOrInvalidToValid", gained);
    s.put("bothMissingOrInvalid", bothMissing);
    s.put("before", x);
    s.put("after", y);
    // For direction this is the signed shortest turn: before 350 and after 10 give
    // IEEEremainder(-340, 360) = 20.
    s.put("absoluteChange", x == null || y == null ? null : (c == 20 ? Math.IEEEremainder(y - x, 360) : y - x));
    // Left null for direction, for columns 6 and 7, and when the before value is within 1e-9 of
    // zero.
    s.put(
        "relativeChangePercent",
        x == null || y == null || Math.abs(x) < 1e-9 || c == 20 || c == 6 || c == 7
            ? null
            : 100.0 * (y - x) / x);
    s.put("beforeMin", valid == 0 ? null : minA);
    s.put("beforeMax", valid == 0 ? null : maxA);
    s.put("afterMin", valid == 0 ? null : minB);
    s.put("afterMax", valid == 0 ? null : maxB);
    s.put("maximumAbsoluteRecordChange", valid == 0 ? null : maxDiff);
    return s;
  }
}
