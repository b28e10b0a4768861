/*
 * One finding of EpwFormatValidator: its severity, a stable code, a message and, where known, the
 * data period, record index and field it concerns.
 */
package fenravo.epw;

public record EpwValidationIssue(Severity severity, String code, String message, Integer dataPeriodIndex,
                                 Integer recordIndex, String field) {

    public enum Severity { WARNING, ERROR }

    public static EpwValidationIssue error(String code, String message, Integer dataPeriodIndex,
                                           Integer recordIndex, String field) {
        return new EpwValidationIssue(Severity.ERROR, code, message, dataPeriodIndex, recordIndex, field);
    }

    public static EpwValidationIssue warning(String code, String message, Integer dataPeriodIndex,
                                             Integer recordIndex, String field) {
        return new EpwValidationIssue(Severity.WARNING, code, message, dataPeriodIndex, recordIndex, field);
    }
}
