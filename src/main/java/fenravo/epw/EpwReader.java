/*
 * Reads EPW files: decodes the bytes (EpwTextDecoder), splits and validates the text
 * (EpwDocumentParser) and returns everything as an EpwReadResult. Validation problems are issues
 * in the result; only a file that cannot be read or parsed at all throws EpwParseException, and
 * I/O failures are wrapped into it. processingView applies an input time policy to a strict read:
 * the relaxed policy reads a complete hourly year whose minutes are all 0 or all 30 as
 * hour-numbered interval ends (N5=60), on copies of the records, with a warning saying so.
 */
package fenravo.epw;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class EpwReader {

    private static final String COMPATIBILITY = "HOURLY_NUMBERED_END_COMPATIBILITY";

    public EpwReadResult read(Path path) throws EpwParseException {
        EpwTextDecoder.DecodedText decoded = new EpwTextDecoder().decodeFile(path);
        return new EpwDocumentParser().parse(path, decoded.text(), decoded.charset());
    }

    public EpwReadResult read(Path path, EpwInputTimePolicy policy) throws EpwParseException {
        return processingView(read(path), policy);
    }

    /** A strict read that must have no error; the first error is thrown. */
    public EpwReadResult readStrict(Path path) throws EpwParseException {
        EpwReadResult result = read(path);
        for (EpwReadIssue issue : result.getIssues()) {
            if (issue.severity() == EpwReadIssue.Severity.ERROR) {
                throw new EpwParseException(path, 0, "weather data", issue.code() + ": " + issue.message());
            }
        }
        return result;
    }

    /** The decoded text of the file, without a byte order mark. */
    public String readSourceText(Path path) throws EpwParseException {
        return new EpwTextDecoder().decodeFile(path).text();
    }

    /**
     * STRICT, or a read that already has a time axis, gives the read itself. Otherwise, for one
     * hourly data period of 8760 or 8784 records that all carry the same minute 0 or 30, the
     * records are copied with minute 60 and validated again; if that gives an axis, the result
     * holds the copies, the new validation, the record-reading issues of the original and a
     * HOURLY_NUMBERED_END_COMPATIBILITY warning. In every other case the read is returned as it is.
     */
    public static EpwReadResult processingView(EpwReadResult read, EpwInputTimePolicy policy) {
        if (policy == EpwInputTimePolicy.STRICT || read.getTimeAxis().isPresent()) return read;
        EPW_Data_Periods periods = read.getDataPeriods();
        List<EPW_Data_Fields> records = read.getDataFields();
        if (periods == null || !periods.checkIntegrity() || periods.getN1_number_of_data_periods() != 1
                || periods.getAn_data_periods()[0].getN2_number_of_records_per_hour() != 1
                || (records.size() != 8760 && records.size() != 8784)) return read;
        int minute = records.get(0).getN5_minute();
        if ((minute != 0 && minute != 30) || records.stream().anyMatch(record -> record.getN5_minute() != minute)) {
            return read;
        }
        List<EPW_Data_Fields> relabelled = new ArrayList<>(records.size());
        for (EPW_Data_Fields record : records) {
            EPW_Data_Fields copy = record.copy();
            copy.setN5_minute(60);
            relabelled.add(copy);
        }
        EpwValidationReport report = new EpwFormatValidator().validate(periods, relabelled);
        if (report.timeAxis().isEmpty()) return read;
        EpwReadIssue notice = new EpwReadIssue(EpwReadIssue.Severity.WARNING, COMPATIBILITY,
                "Uniform hourly N5=" + minute + " labels were read as hour-numbered interval ends (N5=60); "
                        + "each record keeps its hour.");
        return new EpwReadResult(read.getLocation(), read.getDesignConditions(), read.getTypicalExtremePeriods(),
                read.getGroundTemperatures(), read.getHolidaysDaylightSavings(), read.getComments(), periods,
                relabelled, report, read.readIssues, List.of(notice), read.getCharset());
    }

    public static boolean hasHourlyLabelCompatibility(EpwReadResult read) {
        return read.getIssues().stream().anyMatch(issue -> issue.code().equals(COMPATIBILITY));
    }
}
