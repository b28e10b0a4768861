/*
 * What reading one EPW file gives: the header sections, the comments, the data periods and the
 * hourly records, the validation report with its time axis when there is one, every read issue
 * and the charset the file was decoded with. Issues found while splitting the text (records that
 * could not be read) are kept apart from the validator's, so a relabelled processing view can
 * replace the latter and keep the former. Built only by EpwDocumentParser and EpwReader.
 */
package fenravo.epw;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class EpwReadResult {
    private final EPW_Location location;
    private final EPW_Design_Conditions designConditions;
    private final EPW_Typical_Extreme_Periods typicalExtremePeriods;
    private final EPW_Ground_Temperatures groundTemperatures;
    private final EPW_Holidays_Daylight_Savings holidaysDaylightSavings;
    private final List<EPW_Comment> comments;
    private final EPW_Data_Periods dataPeriods;
    private final List<EPW_Data_Fields> dataFields;
    private final EpwValidationReport validationReport;
    /** Issues found while reading the records, before validation. */
    final List<EpwReadIssue> readIssues;
    private final List<EpwReadIssue> issues;
    private final Charset charset;

    EpwReadResult(EPW_Location location, EPW_Design_Conditions designConditions,
                  EPW_Typical_Extreme_Periods typicalExtremePeriods, EPW_Ground_Temperatures groundTemperatures,
                  EPW_Holidays_Daylight_Savings holidaysDaylightSavings, List<EPW_Comment> comments,
                  EPW_Data_Periods dataPeriods, List<EPW_Data_Fields> dataFields,
                  EpwValidationReport validationReport, List<EpwReadIssue> readIssues,
                  List<EpwReadIssue> extraIssues, Charset charset) {
        this.location = location;
        this.designConditions = designConditions;
        this.typicalExtremePeriods = typicalExtremePeriods;
        this.groundTemperatures = groundTemperatures;
        this.holidaysDaylightSavings = holidaysDaylightSavings;
        this.comments = List.copyOf(comments);
        this.dataPeriods = dataPeriods;
        this.dataFields = List.copyOf(dataFields);
        this.validationReport = validationReport;
        this.readIssues = List.copyOf(readIssues);
        List<EpwReadIssue> all = new ArrayList<>(readIssues);
        for (EpwValidationIssue issue : validationReport.issues()) {
            // The record number counts from 1, as in messages about file lines.
            String where = issue.recordIndex() == null ? "" : "Record " + (issue.recordIndex() + 1) + ": ";
            all.add(new EpwReadIssue(issue.severity() == EpwValidationIssue.Severity.ERROR
                    ? EpwReadIssue.Severity.ERROR : EpwReadIssue.Severity.WARNING,
                    issue.code(), where + issue.message()));
        }
        all.addAll(extraIssues);
        this.issues = List.copyOf(all);
        this.charset = charset;
    }

    public EPW_Location getLocation() { return location; }

    public EPW_Design_Conditions getDesignConditions() { return designConditions; }

    public EPW_Typical_Extreme_Periods getTypicalExtremePeriods() { return typicalExtremePeriods; }

    public EPW_Ground_Temperatures getGroundTemperatures() { return groundTemperatures; }

    public EPW_Holidays_Daylight_Savings getHolidaysDaylightSavings() { return holidaysDaylightSavings; }

    public List<EPW_Comment> getComments() { return comments; }

    public EPW_Data_Periods getDataPeriods() { return dataPeriods; }

    public List<EPW_Data_Fields> getDataFields() { return dataFields; }

    public EpwValidationReport getValidationReport() { return validationReport; }

    public Optional<EpwTimeAxis> getTimeAxis() { return validationReport.timeAxis(); }

    /** Read issues first, then validation issues in the validator's order. */
    public List<EpwReadIssue> getIssues() { return issues; }

    public List<EpwReadIssueSummary> getIssueSummaries() { return EpwReadIssueSummary.summarize(issues); }

    public boolean hasErrors() {
        return issues.stream().anyMatch(issue -> issue.severity() == EpwReadIssue.Severity.ERROR);
    }

    public Charset getCharset() { return charset; }
}
