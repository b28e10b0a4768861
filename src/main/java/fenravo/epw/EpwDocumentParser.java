/*
 * Splits decoded EPW text into its eight header sections and its records, then validates the
 * records against DATA PERIODS with EpwFormatValidator. Blank lines are skipped. The header lines
 * must come in the EPW order, each starting with its keyword; a missing or unreadable header line
 * makes the file unparseable and throws EpwParseException naming the line and section. A record
 * line that cannot be read (wrong number of fields, a value that is not a number) does not stop
 * the read: it is left out and reported as a RECORD_MALFORMED error issue.
 */
package fenravo.epw;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class EpwDocumentParser {

    private static final String[] HEADERS = {EPW_Location.ID, EPW_Design_Conditions.ID,
            EPW_Typical_Extreme_Periods.ID, EPW_Ground_Temperatures.ID, EPW_Holidays_Daylight_Savings.ID,
            EPW_Comment.ID + " 1", EPW_Comment.ID + " 2", EPW_Data_Periods.ID};

    EpwReadResult parse(Path source, String text, Charset charset) throws EpwParseException {
        Iterator<String> lines = text.lines().iterator();
        int lineNumber = 0;
        Object[] sections = new Object[HEADERS.length];
        for (int h = 0; h < HEADERS.length; h++) {
            String line = "";
            while (line.isBlank() && lines.hasNext()) {
                line = lines.next();
                lineNumber++;
            }
            if (line.isBlank()) {
                throw new EpwParseException(source, lineNumber, HEADERS[h], "The file ends before the " + HEADERS[h] + " header line");
            }
            String[] tokens = line.split(",", -1);
            String keyword = tokens[0].trim().toUpperCase(Locale.ROOT);
            if (!keyword.equals(HEADERS[h])) {
                throw new EpwParseException(source, lineNumber, HEADERS[h], "Expected the " + HEADERS[h] + " header line but found: " + tokens[0]);
            }
            try {
                sections[h] = switch (h) {
                    case 0 -> new EPW_Location(tokens);
                    case 1 -> new EPW_Design_Conditions(tokens);
                    case 2 -> new EPW_Typical_Extreme_Periods(tokens);
                    case 3 -> new EPW_Ground_Temperatures(tokens);
                    case 4 -> new EPW_Holidays_Daylight_Savings(tokens);
                    case 5, 6 -> new EPW_Comment(keyword.substring(EPW_Comment.ID.length()).trim(), tokens);
                    default -> new EPW_Data_Periods(tokens);
                };
            } catch (RuntimeException ex) {
                throw new EpwParseException(source, lineNumber, HEADERS[h], "Unreadable header line: " + ex.getMessage(), ex);
            }
        }

        List<EPW_Data_Fields> records = new ArrayList<>();
        List<EpwReadIssue> issues = new ArrayList<>();
        while (lines.hasNext()) {
            String line = lines.next();
            lineNumber++;
            if (line.isBlank()) continue;
            try {
                records.add(new EPW_Data_Fields(line.split(",", -1)));
            } catch (RuntimeException ex) {
                issues.add(new EpwReadIssue(EpwReadIssue.Severity.ERROR, "RECORD_MALFORMED",
                        "Line " + lineNumber + " is not a readable weather record and was skipped: " + ex.getMessage()));
            }
        }
        EPW_Data_Periods periods = (EPW_Data_Periods) sections[7];
        EpwValidationReport report = new EpwFormatValidator().validate(periods, records);
        return new EpwReadResult((EPW_Location) sections[0], (EPW_Design_Conditions) sections[1],
                (EPW_Typical_Extreme_Periods) sections[2], (EPW_Ground_Temperatures) sections[3],
                (EPW_Holidays_Daylight_Savings) sections[4],
                List.of((EPW_Comment) sections[5], (EPW_Comment) sections[6]), periods, records, report,
                issues, List.of(), charset);
    }
}
