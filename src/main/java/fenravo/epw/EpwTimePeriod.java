/*
 * One data period as placed on the normalized calendar by EpwFormatValidator: which header period
 * it is, its resolution, the range of records it covers and its first and last normalized day.
 */
package fenravo.epw;

import java.time.LocalDate;

public record EpwTimePeriod(int dataPeriodIndex, String description, int recordsPerHour, int firstRecordIndex,
                            int recordCount, LocalDate normalizedStartDate, LocalDate normalizedEndDate) {
}
