/*
 * Walks the weather records period by period against the DATA PERIODS header, checks that each
 * record's month, day, hour and minute follow the sequence the declared dates and resolution
 * imply, and collects errors and warnings into a report. For each period it first locates the
 * period's last record in the data. It then picks a reference year whose calendar matches the
 * observed February 29 and the record count, and steps an expected clock through the records,
 * building one interval per record. A shared cursor moves through the record list so each period
 * starts where the previous one ended. The time axis is built only when no error was recorded.
 */
package fenravo.epw;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Validates EPW-specific chronological rules and creates the shared time model.
 */
public final class EpwFormatValidator {

    /**
     * Caps the per-record sequence errors written in full; later ones are only counted and
     * reported as one summary issue.
     */
    private static final int MAX_DETAILED_SEQUENCE_ERRORS = 50;
    /**
     * Same cap idea for invalid N1-N3 source dates: after five, the rest are only counted.
     */
    private static final int MAX_SOURCE_DATE_ERRORS = 5;
    /**
     * Compared with the header day name after spaces are removed and it is lower-cased, so
     * 'Sunday' and ' SUNDAY' both match.
     */
    private static final Set<String> VALID_DAY_NAMES = Set.of(
            "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"
    );

    /**
     * Returns a report whose axis is null when any ERROR issue exists; missing periods or missing
     * records end the check at once with a single error.
     */
    public EpwValidationReport validate(EPW_Data_Periods dataPeriods, List<EPW_Data_Fields> records) {
        List<EpwValidationIssue> issues = new ArrayList<>();
        List<EpwInterval> intervals = new ArrayList<>();
        List<EpwTimePeriod> normalizedPeriods = new ArrayList<>();
        if (dataPeriods == null || !dataPeriods.checkIntegrity()) {
            issues.add(EpwValidationIssue.error("DATA_PERIODS_INVALID", "DATA PERIODS is missing or malformed", null, null, "DATA PERIODS"));
            return new EpwValidationReport(issues, null);
        }
        if (records == null || records.isEmpty()) {
            issues.add(EpwValidationIssue.error("WEATHER_RECORDS_MISSING", "No weather records are available", null, null, "weather data"));
            return new EpwValidationReport(issues, null);
        }

        // Scans the whole file, not one period; used only for the fallback normalized year and
        // passed to the time axis.
        boolean sourceHasFeb29 = records.stream().anyMatch(record -> record.getN2_month() == 2 && record.getN3_day() == 29);
        // Index of the first record of the current period; it advances after the sequence walk or
        // on the too-few-records path, while periods skipped earlier leave it unchanged.
        int recordCursor = 0;
        // Sum of the record counts the header implies over every period that got a calendar span;
        // compared with the file size at the end.
        int expectedRecords = 0;
        int detailedSequenceErrors = 0;
        int omittedSequenceErrors = 0;
        int sourceDateErrors = 0;
        int omittedSourceDateErrors = 0;

        EPW_Data_Periods.Data_Period[] periods = dataPeriods.getAn_data_periods();
        for (int periodIndex = 0; periodIndex < periods.length; periodIndex++) {
            EPW_Data_Periods.Data_Period period = periods[periodIndex];
            int recordsPerHour = period.getN2_number_of_records_per_hour();
            // A divisor of 60 keeps each step a whole number of minutes: 4 gives 15-minute steps,
            // while 7 is rejected and the period is skipped.
            if (recordsPerHour <= 0 || 60 % recordsPerHour != 0) {
                issues.add(EpwValidationIssue.error("RECORDS_PER_HOUR_INVALID",
                        "Records per hour must be a positive divisor of 60; found " + recordsPerHour,
                        periodIndex, null, "DATA PERIODS N2"));
                continue;
            }

            // Only a warning, so an unknown day name does not block the time axis.
            String dayName = normalize(period.getA2_start_day_of_week());
            if (!VALID_DAY_NAMES.contains(dayName)) {
                issues.add(EpwValidationIssue.warning("START_DAY_OF_WEEK_UNRECOGNIZED",
                        "Unrecognized start day of week: " + period.getA2_start_day_of_week(),
                        periodIndex, null, "DATA PERIODS A2"));
            }

            MonthDay start = parseMonthDay(period.getA3_start_day(), periodIndex, "DATA PERIODS A3", issues);
            MonthDay end = parseMonthDay(period.getA4_end_day(), periodIndex, "DATA PERIODS A4", issues);
            if (start == null || end == null) {
                continue;
            }

            // -1 when no end-of-period record is found, in which case the Feb 29 scan covers every
            // remaining record instead.
            int sourcePeriodCount = detectSourcePeriodRecordCount(records, recordCursor, end, recordsPerHour);
            boolean periodUsesFeb29 = containsFeb29(records, recordCursor, sourcePeriodCount > 0 ? sourcePeriodCount : records.size() - recordCursor);
            CalendarSpan span = chooseCalendarSpan(start, end, periodUsesFeb29, sourcePeriodCount, recordsPerHour, periodIndex, issues);
            if (span == null) {
                continue;
            }

            // Example: a full non-leap year at 1 record per hour gives 365 × 24 × 1 = 8760
            // records; at 4 per hour it gives 35040.
            int normalizedCount = span.dayCount() * 24 * recordsPerHour;
            expectedRecords += normalizedCount;
            // The detected count decides how far the cursor moves, so a miscounted period still
            // lines the next one up with the data actually present.
            int physicalCount = sourcePeriodCount > 0 ? sourcePeriodCount : normalizedCount;
            if (sourcePeriodCount > 0 && sourcePeriodCount != normalizedCount) {
                issues.add(EpwValidationIssue.error("PERIOD_RECORD_COUNT_MISMATCH",
                        "Data period contains " + sourcePeriodCount + " records but its declared dates and resolution require " + normalizedCount,
                        periodIndex, null, "weather data"));
            }
            // When the header needs more records than exist, no intervals are built for this
            // period, but the cursor still moves past it.
            if (recordCursor + physicalCount > records.size()) {
                issues.add(EpwValidationIssue.error("RECORD_COUNT_TOO_SMALL",
                        "Data period requires records through index " + (recordCursor + physicalCount - 1) + ", but the file contains only " + records.size() + " records",
                        periodIndex, null, "weather data"));
                recordCursor += physicalCount;
                continue;
            }

            LocalDate expectedDate = span.startDate();
            // Labels mark interval ends: a day's first record is hour 1 with minute equal to one
            // step, e.g. minute 60 hourly or 15 at 4 per hour.
            int expectedHour = 1;
            Duration duration = Duration.ofMinutes(60L / recordsPerHour);
            int minuteStep = Math.toIntExact(duration.toMinutes());
            int expectedMinute = minuteStep;
            // Walks only the records both counts cover, so the walk never reads past this period's
            // share.
            int comparableCount = Math.min(normalizedCount, physicalCount);
            for (int localIndex = 0; localIndex < comparableCount; localIndex++) {
                int globalIndex = recordCursor + localIndex;
                EPW_Data_Fields record = records.get(globalIndex);
                EpwTimestamp sourceTimestamp = EpwTimestamp.from(record);
                // All four fields must match exactly; the year in N1 is not part of the sequence
                // check.
                boolean matches = record.getN2_month() == expectedDate.getMonthValue()
                        && record.getN3_day() == expectedDate.getDayOfMonth()
                        && record.getN4_hour() == expectedHour
                        && record.getN5_minute() == expectedMinute;
                if (!matches) {
                    if (detailedSequenceErrors < MAX_DETAILED_SEQUENCE_ERRORS) {
                        String code = classifyTimestampError(record, expectedDate, expectedHour, expectedMinute);
                        issues.add(EpwValidationIssue.error(code,
                                "Expected " + expectedDate.getMonthValue() + "/" + expectedDate.getDayOfMonth() +
                                        " hour " + expectedHour + " minute " + expectedMinute +
                                        " but found " + record.getN2_month() + "/" + record.getN3_day() +
                                        " hour " + record.getN4_hour() + " minute " + record.getN5_minute(),
                                periodIndex, globalIndex, "N2-N5"));
                        detailedSequenceErrors++;
                    } else {
                        omittedSequenceErrors++;
                    }
                }
                // Checks the source year, month and day as a real date apart from the sequence
                // check; a DateTimeException from the timestamp marks it invalid.
                try {
                    sourceTimestamp.date();
                } catch (DateTimeException exception) {
                    if (sourceDateErrors < MAX_SOURCE_DATE_ERRORS) {
                        issues.add(EpwValidationIssue.error("SOURCE_DATE_INVALID",
                                "Invalid source date in N1\u2013N3: " + sourceTimestamp.year() + "-" +
                                        sourceTimestamp.month() + "-" + sourceTimestamp.day(),
                                periodIndex, globalIndex, "N1-N3"));
                        sourceDateErrors++;
                    } else {
                        omittedSourceDateErrors++;
                    }
                }

                // End is day start plus hour-1 hours plus the minute label: hour 1 minute 60 spans
                // 00:00–01:00, and hour 24 minute 60 ends at the next day's 00:00.
                LocalDateTime dayStart = expectedDate.atStartOfDay();
                LocalDateTime legacyEnd = dayStart.plusHours(expectedHour - 1L).plusMinutes(expectedMinute);
                LocalDateTime legacyStart = legacyEnd.minus(duration);
                // The bounds come from the expected clock, not the record, so an interval is added
                // even for a mismatching record.
                intervals.add(new EpwInterval(globalIndex, periodIndex, sourceTimestamp, legacyStart, legacyEnd, duration));

                // At 4 per hour the minutes run 15, 30, 45, 60; then 75 > 60 resets to 15 and
                // moves to the next hour, and past hour 24 the date moves on one day.
                expectedMinute += minuteStep;
                if (expectedMinute > 60) {
                    expectedMinute = minuteStep;
                    expectedHour++;
                    if (expectedHour > 24) {
                        expectedHour = 1;
                        expectedDate = expectedDate.plusDays(1);
                    }
                }
            }

            // If the walk stopped at the start of a fresh day, the last record ended the previous
            // day, so the end date steps back one day; otherwise the walk stopped mid-day and that
            // day is the end.
            LocalDate normalizedEnd = expectedDate;
            if (expectedHour == 1 && expectedMinute == minuteStep) {
                normalizedEnd = expectedDate.minusDays(1);
            }
            // Stores the header-derived count even when the detected count differs; that mismatch
            // has already raised an error.
            normalizedPeriods.add(new EpwTimePeriod(periodIndex, period.getA1_description(), recordsPerHour,
                    recordCursor, normalizedCount, span.startDate(), normalizedEnd));
            recordCursor += physicalCount;
        }

        // One summary issue stands in for every mismatch beyond the cap.
        if (omittedSequenceErrors > 0) {
            issues.add(EpwValidationIssue.error("TIMESTAMP_SEQUENCE_ADDITIONAL_ERRORS",
                    omittedSequenceErrors + " additional timestamp sequence errors were omitted from the report",
                    null, null, "N2-N5"));
        }
        if (omittedSourceDateErrors > 0) {
            issues.add(EpwValidationIssue.error("SOURCE_DATE_ADDITIONAL_ERRORS",
                    omittedSourceDateErrors + " additional invalid source dates were omitted",
                    null, null, "N1"));
        }
        // File-wide check, so extra trailing records and skipped periods both show up here.
        if (records.size() != expectedRecords) {
            issues.add(EpwValidationIssue.error("RECORD_COUNT_MISMATCH",
                    "Record count " + records.size() + " does not match DATA PERIODS expectation " + expectedRecords,
                    null, null, "weather data"));
        }

        boolean fatal = issues.stream().anyMatch(issue -> issue.severity() == EpwValidationIssue.Severity.ERROR);
        // Taken from the first period's chosen start year; the 2000 or 2001 fallback follows the
        // file-wide Feb 29 flag when no period got through.
        int normalizedYear = normalizedPeriods.isEmpty()
                ? (sourceHasFeb29 ? 2000 : 2001)
                : normalizedPeriods.get(0).normalizedStartDate().getYear();
        // Warnings alone still allow the axis to be built.
        EpwTimeAxis axis = fatal ? null : new EpwTimeAxis(intervals, normalizedPeriods, sourceHasFeb29, normalizedYear);
        return new EpwValidationReport(issues, axis);
    }

    /**
     * Tries start years 2001, 2000 and 1999, keeps those whose span includes February 29 exactly
     * when the records do, and prefers them in that order. Example: 12/1–3/1 with a Feb 29 record
     * fits only 1999, whose span from 1999-12-01 to 2000-03-01 holds 92 days.
     */
    private CalendarSpan chooseCalendarSpan(MonthDay start, MonthDay end, boolean sourceHasFeb29,
                                            int detectedPhysicalCount, int recordsPerHour, int periodIndex,
                                            List<EpwValidationIssue> issues) {
        List<CalendarSpan> candidates = new ArrayList<>();
        for (int candidateStartYear : new int[]{2001, 2000, 1999}) {
            CalendarSpan candidate = createSpan(start, end, candidateStartYear);
            if (candidate == null || candidate.containsFeb29() != sourceHasFeb29) {
                continue;
            }
            candidates.add(candidate);
        }
        if (detectedPhysicalCount > 0) {
            int recordsPerDay = 24 * recordsPerHour;
            // Skipped when no end record was found, so the choice then rests on the leap-day test
            // alone.
            candidates.removeIf(candidate -> candidate.dayCount() * recordsPerDay != detectedPhysicalCount);
        }
        if (candidates.isEmpty()) {
            issues.add(EpwValidationIssue.error("LEAP_PERIOD_INCONSISTENT",
                    "The declared data-period dates cannot be reconciled with the observed February 29 and record count",
                    periodIndex, null, "DATA PERIODS"));
            return null;
        }
        candidates.sort(Comparator
                .comparingInt((CalendarSpan span) -> preferredYearRank(span.startDate().getYear()))
                .thenComparing(CalendarSpan::startDate));
        return candidates.get(0);
    }

    /**
     * Lower ranks sort first; any other year ranks last.
     */
    private int preferredYearRank(int year) {
        return switch (year) {
            case 2001 -> 0;
            case 2000 -> 1;
            case 1999 -> 2;
            default -> 3;
        };
    }

    /**
     * Returns null for a date that does not exist in the chosen year, such as 2/29 in 2001, or for
     * a span outside 1 to 366 days.
     */
    private CalendarSpan createSpan(MonthDay start, MonthDay end, int candidateStartYear) {
        try {
            LocalDate startDate = LocalDate.of(candidateStartYear, start.month(), start.day());
            // An end before the start means the period wraps into the next year, e.g. 12/1–2/28.
            boolean wraps = end.month() < start.month() || (end.month() == start.month() && end.day() < start.day());
            LocalDate endDate = LocalDate.of(wraps ? candidateStartYear + 1 : candidateStartYear, end.month(), end.day());
            // Both ends count, so 1/1 to 12/31 of 2001 gives 364 + 1 = 365 days.
            int dayCount = Math.toIntExact(ChronoUnit.DAYS.between(startDate, endDate) + 1L);
            if (dayCount < 1 || dayCount > 366) {
                return null;
            }
            boolean containsLeapDay = containsDate(startDate, endDate, LocalDate.of(2000, 2, 29));
            return new CalendarSpan(startDate, endDate, dayCount, containsLeapDay);
        } catch (DateTimeException exception) {
            return null;
        }
    }

    /**
     * Moves 2000-02-29 forward four years at a time until it is not before the start, then tests
     * it against the end; for these candidate years it lands on 2000-02-29 or 2004-02-29.
     */
    private boolean containsDate(LocalDate startDate, LocalDate endDate, LocalDate candidate) {
        LocalDate current = candidate;
        while (current.isBefore(startDate)) {
            current = current.plusYears(4);
        }
        return !current.isAfter(endDate);
    }

    /**
     * Searches from the cursor through at most one leap year of records for the first record
     * labelled with the end month/day and hour 24 whose successor differs in month, day or hour.
     * It returns the number of records up to and including it, or -1; at 4 per hour, the fourth
     * hour-24 record ends the run.
     */
    private int detectSourcePeriodRecordCount(List<EPW_Data_Fields> records, int cursor, MonthDay end, int recordsPerHour) {
        int maximumCount = Math.min(records.size(), cursor + 366 * 24 * recordsPerHour);
        for (int index = cursor; index < maximumCount; index++) {
            EPW_Data_Fields record = records.get(index);
            if (record.getN2_month() == end.month() && record.getN3_day() == end.day() && record.getN4_hour() == 24) {
                boolean lastOfSourceHour = index + 1 >= records.size()
                        || records.get(index + 1).getN2_month() != record.getN2_month()
                        || records.get(index + 1).getN3_day() != record.getN3_day()
                        || records.get(index + 1).getN4_hour() != record.getN4_hour();
                if (lastOfSourceHour) {
                    return index - cursor + 1;
                }
            }
        }
        return -1;
    }

    private boolean containsFeb29(List<EPW_Data_Fields> records, int cursor, int count) {
        // Clamps a negative count to zero and the range to the list size.
        int end = Math.min(records.size(), cursor + Math.max(0, count));
        for (int index = Math.max(0, cursor); index < end; index++) {
            EPW_Data_Fields record = records.get(index);
            if (record.getN2_month() == 2 && record.getN3_day() == 29) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts 'M/D' with surrounding spaces and checks it against the leap year 2000, so 2/29
     * passes here and its fit to a year is left to createSpan; every failure adds an error and
     * returns null.
     */
    private MonthDay parseMonthDay(String value, int periodIndex, String field, List<EpwValidationIssue> issues) {
        if (value == null) {
            issues.add(EpwValidationIssue.error("DATA_PERIOD_DATE_MISSING", "Missing month/day value", periodIndex, null, field));
            return null;
        }
        // The -1 limit keeps empty trailing parts, so '1/2/' splits into three parts and is
        // rejected instead of passing as two.
        String[] parts = value.trim().split("/", -1);
        if (parts.length != 2) {
            issues.add(EpwValidationIssue.error("DATA_PERIOD_DATE_INVALID", "Expected month/day but found: " + value, periodIndex, null, field));
            return null;
        }
        try {
            int month = Integer.parseInt(parts[0].trim());
            int day = Integer.parseInt(parts[1].trim());
            LocalDate.of(2000, month, day);
            return new MonthDay(month, day);
        } catch (NumberFormatException | DateTimeException exception) {
            issues.add(EpwValidationIssue.error("DATA_PERIOD_DATE_INVALID", "Invalid month/day value: " + value, periodIndex, null, field));
            return null;
        }
    }

    /**
     * Checks run in a fixed order, so a record with both an out-of-range minute and a wrong date
     * is reported as N5_OUT_OF_RANGE.
     */
    private String classifyTimestampError(EPW_Data_Fields record, LocalDate expectedDate, int expectedHour, int expectedMinute) {
        if (record.getN5_minute() < 1 || record.getN5_minute() > 60) {
            return "N5_OUT_OF_RANGE";
        }
        if (record.getN4_hour() < 1 || record.getN4_hour() > 24) {
            return "N4_OUT_OF_RANGE";
        }
        if (record.getN2_month() != expectedDate.getMonthValue() || record.getN3_day() != expectedDate.getDayOfMonth()) {
            return "DATE_SEQUENCE_MISMATCH";
        }
        if (record.getN4_hour() != expectedHour) {
            return "HOUR_SEQUENCE_MISMATCH";
        }
        if (record.getN5_minute() != expectedMinute) {
            return "MINUTE_SEQUENCE_MISMATCH";
        }
        return "TIMESTAMP_SEQUENCE_MISMATCH";
    }

    /**
     * Null becomes the empty string, which matches no day name and so yields the warning.
     */
    private String normalize(String value) {
        return value == null ? "" : value.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    private record MonthDay(int month, int day) {
    }

    private record CalendarSpan(LocalDate startDate, LocalDate endDate, int dayCount, boolean containsFeb29) {
    }
}
