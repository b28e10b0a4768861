/*
 * Writes SolarQC record flags to a UTF-8 CSV with a fixed header, one line per flag in list order.
 * Integers print as plain digits, optional numbers with eight decimals, and free text as quoted
 * cells.
 */
package fenravo.solarqc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Serializes the standalone SolarQC scientific-confidence artefact. */
public final class SolarQcFlagCsvWriter {
  private SolarQcFlagCsvWriter() {}

  public static void write(Path path, List<SolarQcRecordFlag> rows) throws IOException {
    // With default options, newBufferedWriter creates the file or truncates an existing one.
    try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
      writer.write("recordIndex,year,month,day,hour,minute,flag,severity,fields,"
          + "observed,expected,residual,detail\n");
      for (SolarQcRecordFlag row : rows) {
        // Values are written in the same order as the header; enum names go unquoted because they
        // contain no commas or quotes.
        writer.write(Integer.toString(row.recordIndex()));
        writer.write(',');
        writer.write(Integer.toString(row.year()));
        writer.write(',');
        writer.write(Integer.toString(row.month()));
        writer.write(',');
        writer.write(Integer.toString(row.day()));
        writer.write(',');
        writer.write(Integer.toString(row.hour()));
        writer.write(',');
        writer.write(Integer.toString(row.minute()));
        writer.write(',');
        writer.write(row.flag().name());
        writer.write(',');
        writer.write(row.flag().severity().name());
        writer.write(',');
        writer.write(csv(row.fields()));
        writer.write(',');
        writer.write(number(row.observed()));
        writer.write(',');
        writer.write(number(row.expected()));
        writer.write(',');
        writer.write(number(row.residual()));
        writer.write(',');
        writer.write(csv(row.detail()));
        writer.write('\n');
      }
    }
  }

  /**
   * Null, NaN and infinite values become an empty cell. Locale.ROOT keeps a decimal point, so 1.5
   * becomes 1.50000000.
   */
  private static String number(Double value) {
    return value == null || !Double.isFinite(value)
        ? "" : String.format(Locale.ROOT, "%.8f", value);
  }

  /**
   * Null gives an empty unquoted cell. Other text is always quoted with inner quotes doubled, so
   * a"b becomes "a""b", and commas or newlines stay inside one cell.
   */
  private static String csv(String value) {
    if (value == null) return "";
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }
}
