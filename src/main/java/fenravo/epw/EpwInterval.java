/*
 * Pairs one record's normalized interval with its source timestamp; the constructor rejects any
 * interval whose end is not its start plus a positive duration, and the solar bounds are measured
 * back from the timestamp's interval end.
 */
package fenravo.epw;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * An EPW record interval on the normalized timeline.
 *
 * <p>The LST fields hold the normalized interval bounds; the solar bounds are
 * derived from the record's {@link EpwTimestamp}.</p>
 */
public record EpwInterval(int recordIndex, int dataPeriodIndex, EpwTimestamp sourceTimestamp,
                          LocalDateTime startLST, LocalDateTime endLST, Duration duration) {

    /**
     * Example: a start of 00:00 with 60 minutes must end at 01:00; any other end throws.
     */
    public EpwInterval {
        if (recordIndex < 0) {
            throw new IllegalArgumentException("recordIndex must be nonnegative");
        }
        if (dataPeriodIndex < 0) {
            throw new IllegalArgumentException("dataPeriodIndex must be nonnegative");
        }
        if (sourceTimestamp == null || startLST == null || endLST == null || duration == null) {
            throw new IllegalArgumentException("EPW interval values cannot be null");
        }
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("EPW interval duration must be positive");
        }
        if (!startLST.plus(duration).equals(endLST)) {
            throw new IllegalArgumentException("EPW interval end must equal start plus duration");
        }
    }

    /**
     * Uses the same duration as the normalized interval, so both intervals have equal length.
     */
    public LocalDateTime solarStartLST() {
        return solarEndLST().minus(duration);
    }

    public LocalDateTime solarEndLST() {
        return sourceTimestamp.intervalEndLST();
    }

    /**
     * Half the duration back from the end: for 60 minutes, this is 30 minutes before solarEndLST.
     */
    public LocalDateTime solarMidpointLST() {
        return solarEndLST().minusNanos(duration.toNanos() / 2L);
    }

    public LocalDateTime midpointLST() {
        return startLST.plusNanos(duration.toNanos() / 2L);
    }

    /**
     * True for an hour-24 record, whose interval ends at 00:00 of the next day.
     */
    public boolean crossesMidnight() {
        return !startLST.toLocalDate().equals(endLST.toLocalDate());
    }

    /**
     * toSeconds drops sub-second parts; 15 minutes gives 0.25.
     */
    public double durationHours() {
        return duration.toSeconds() / 3600.0;
    }
}
