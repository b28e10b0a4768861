/*
 * Holds the pending audit report for one write. A one-shot reader computes the report from the
 * rows written, and a one-shot recipient receives a copy of those rows.
 */
package fenravo.epw;

import fenravo.models.InterpolatedVariablesScenario;

import java.util.List;
import java.util.function.Function;

final class MonthlyAuditState {
    InterpolatedVariablesScenario central;
    MonthlyAuditState controlRecipient;
    List<EPW_Data_Fields> verifiedControl;
    Function<List<EPW_Data_Fields>, String> reader;
    private String report;

    /**
     * Setting a report directly drops any pending reader, so a later write cannot overwrite this
     * value.
     */
    void reset(String value) {
        report = value;
        reader = null;
    }

    String report() {
        // If no rows were ever written, the reader is applied to null and its result is cached.
        if (report == null && reader != null) {
            report = reader.apply(null);
            reader = null;
        }
        return report;
    }

    /**
     * Each hook fires at most once, because it is cleared after use. The recipient receives an
     * immutable snapshot of the rows.
     */
    void written(List<EPW_Data_Fields> rows) {
        if (reader != null) {
            report = reader.apply(rows);
            reader = null;
        }
        if (controlRecipient != null) {
            controlRecipient.verifiedControl = List.copyOf(rows);
            controlRecipient = null;
        }
    }
}
