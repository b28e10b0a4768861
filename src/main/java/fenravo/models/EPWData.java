/*
 * The hourly weather series of one EPW file as the scenario comparison report charts it: the
 * printed timestamp of every record (year, month, day, hour, minute), the nine charted variables
 * (missing values are NaN) and, from the LOCATION header, the latitude that picks the chart
 * palette and the fixed UTC offset. Two series show the same weather intervals when their UTC
 * offsets and all printed timestamps agree, record by record.
 */
package fenravo.models;

import java.util.List;

final class EPWData {

    /** One record; temperatures in °C, humidity in %, radiation in Wh/m², wind in m/s and degrees. */
    record Hour(int year, int month, int day, int hour, int minute,
                float temp, float dew, float rh, float pressure,
                float ghi, float dni, float dhi, float windDir, float wind) {
    }

    final double latitude;
    final double utcOffset;
    final List<Hour> hours;

    EPWData(double latitude, double utcOffset, List<Hour> hours) {
        this.latitude = latitude;
        this.utcOffset = utcOffset;
        this.hours = List.copyOf(hours);
    }

    boolean matchesWeatherIntervals(EPWData other) {
        if (Double.compare(utcOffset, other.utcOffset) != 0 || hours.size() != other.hours.size()) {
            return false;
        }
        for (int i = 0; i < hours.size(); i++) {
            Hour a = hours.get(i);
            Hour b = other.hours.get(i);
            if (a.year() != b.year() || a.month() != b.month() || a.day() != b.day()
                    || a.hour() != b.hour() || a.minute() != b.minute()) {
                return false;
            }
        }
        return true;
    }
}
