/*
 * Checks weather as it is, or will be, written. validateAll serializes every in-memory record as
 * EPW text, which fails for values EPW cannot represent, checks its moisture fields with
 * SerializedMoistureValidator, and hands the records as read back from that text to the file's
 * monthly audit, which renders from the exported rows. validateWritten reads a written EPW file
 * strictly and requires the same records as in memory: the same count and, for every record, the
 * same timestamp and weather fields (N6-N34) once written at EPW precision. Source flags (A1) are
 * not compared, since protected writers may keep the source's. Any failure is a RuntimeException.
 */
package fenravo.epw;

import fenravo.morphing.SerializedMoistureValidator;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class SerializedWeatherValidator {

    private SerializedWeatherValidator() {
    }

    public static void validateAll(EPW epw) {
        List<EPW_Data_Fields> exported = new ArrayList<>(epw.getEpw_data_fields().size());
        for (EPW_Data_Fields record : epw.getEpw_data_fields()) {
            String line = record.getString();
            try {
                SerializedMoistureValidator.validate(line);
            } catch (IOException ex) {
                // Not an I/O fault: the record's moisture is inconsistent, which no retry repairs.
                throw new IllegalStateException(ex.getMessage());
            }
            exported.add(new EPW_Data_Fields(line.trim().split(",", -1)));
        }
        epw.recordWrittenMonthlyAudit(exported);
    }

    public static void validateWritten(EPW epw, Path written) {
        EpwReadResult read;
        try {
            read = new EpwReader().readStrict(written);
        } catch (EpwParseException ex) {
            throw new IllegalStateException("Written EPW fails strict validation: " + ex.getMessage(), ex);
        }
        List<EPW_Data_Fields> expected = epw.getEpw_data_fields();
        List<EPW_Data_Fields> actual = read.getDataFields();
        if (expected.size() != actual.size()) {
            throw new IllegalStateException("Written EPW has " + actual.size() + " records but "
                    + expected.size() + " are in memory");
        }
        for (int i = 0; i < expected.size(); i++) {
            if (!weather(expected.get(i)).equals(weather(actual.get(i)))) {
                throw new IllegalStateException("Written EPW differs from memory at record " + (i + 1));
            }
        }
    }

    /** The serialized record without its A1 field. */
    private static String weather(EPW_Data_Fields record) {
        String[] tokens = record.getString().trim().split(",", -1);
        tokens[5] = "";
        return String.join(",", tokens);
    }
}
