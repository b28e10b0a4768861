/*
 * The N1-N5 label of one record exactly as the file gives it. Building one checks nothing, so the
 * validator can hold labels it will then report (minute 0, February 29 in a common year); date and
 * intervalEndLST throw DateTimeException for a label that is not a real date.
 */
package fenravo.epw;

import java.time.LocalDate;
import java.time.LocalDateTime;

public record EpwTimestamp(int year, int month, int day, int hour, int minute) {

    public static EpwTimestamp from(EPW_Data_Fields record) {
        return new EpwTimestamp(record.getN1_year(), record.getN2_month(), record.getN3_day(),
                record.getN4_hour(), record.getN5_minute());
    }

    public LocalDate date() {
        return LocalDate.of(year, month, day);
    }

    /**
     * Hour h, minute m ends at h-1 hours plus m minutes after the day starts: hour 1 minute 60 ends
     * at 01:00, and hour 24 minute 60 at 00:00 of the next day.
     */
    public LocalDateTime intervalEndLST() {
        return date().atStartOfDay().plusHours(hour - 1L).plusMinutes(minute);
    }
}
