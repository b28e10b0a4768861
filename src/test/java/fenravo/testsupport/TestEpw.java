/*
 * Writes synthetic EPW weather files for tests, so no real weather file has to be committed. The
 * file has the eight header lines and hourly records starting on 1 January 2001, either a full
 * year (8760 rows) or a given number of days. Values follow simple, physically consistent cycles:
 * dry bulb with an annual and a daily cycle, dew point below dry bulb, RH from both (with the
 * MoistureState saturation the serialized moisture check uses), pressure from the elevation,
 * radiation from the sun at the given site (shared AstronomicalGeometry; beam from air mass and a
 * daily cloud cover, diffuse from the cover, global = diffuse + beam), illuminance from radiation,
 * sky infrared from temperature, dew point and cover, wind, rain on overcast days. Every value is
 * written in the program's canonical EPW format, so reading and writing the file gives the same
 * bytes.
 */
package fenravo.testsupport;

import fenravo.functions.solar.AstronomicalGeometry;
import fenravo.morphing.MoistureState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Random;

public final class TestEpw {
    /** Source/uncertainty pairs for the 22 flagged fields, in EpwFlaggedVariable order. */
    public static final String FLAGS = "A7A7A7A7E8E8E8E8I9I9I9I9A7A7A7A7A7A7A7A7A7A7";
    private static final LocalDate START = LocalDate.of(2001, 1, 1);
    private static final double ELEVATION = 50.0;

    private TestEpw() {
    }

    /** A full non-leap year of 8760 hourly records. */
    public static Path fullYear(Path file, double latitude, double longitude, double utcOffset) throws IOException {
        return write(file, latitude, longitude, utcOffset, 365, 0);
    }

    /** The first {@code days} days of the year. */
    public static Path days(Path file, double latitude, double longitude, double utcOffset, int days) throws IOException {
        return write(file, latitude, longitude, utcOffset, days, 0);
    }

    /**
     * solarOffsetMinutes displaces every solar column (N10, N11, N13-N19): each record holds the
     * solar values of the interval that starts that many minutes later (+60 puts the sun an hour
     * early on the file's clock).
     */
    public static Path write(Path file, double latitude, double longitude, double utcOffset, int days,
                             int solarOffsetMinutes) throws IOException {
        Files.writeString(file, text(latitude, longitude, utcOffset, days, solarOffsetMinutes), StandardCharsets.UTF_8);
        return file;
    }

    public static String text(double latitude, double longitude, double utcOffset, int days, int solarOffsetMinutes) {
        String nl = System.lineSeparator();
        double north = latitude >= 0 ? 0 : 182.5;
        double mean = 26 - 0.35 * Math.abs(latitude), annual = 3 + 0.18 * Math.abs(latitude);
        StringBuilder b = new StringBuilder(days * 24 * 150);
        b.append(f("LOCATION,Testville,TS,Testland,Synthetic test data,999999,%.2f,%.2f,%.1f,%.1f", latitude, longitude,
                utcOffset, ELEVATION)).append(nl);
        b.append("DESIGN CONDITIONS,0").append(nl);
        b.append("TYPICAL/EXTREME PERIODS,6,Summer - Week Nearest Max Temperature For Period,Extreme,7/16,7/22,")
                .append("Summer - Week Nearest Average Temperature For Period,Typical,7/ 2,7/ 8,")
                .append("Winter - Week Nearest Min Temperature For Period,Extreme,1/15,1/21,")
                .append("Winter - Week Nearest Average Temperature For Period,Typical,1/ 1,1/ 7,")
                .append("Autumn - Week Nearest Average Temperature For Period,Typical,10/15,10/21,")
                .append("Spring - Week Nearest Average Temperature For Period,Typical,4/15,4/21").append(nl);
        b.append("GROUND TEMPERATURES,1,.5,,,");
        for (int m = 0; m < 12; m++) {
            b.append(f(",%.2f", mean - 0.7 * annual * Math.cos(2 * Math.PI * (m * 30.4 - 35 - north) / 365)));
        }
        b.append(nl).append("HOLIDAYS/DAYLIGHT SAVINGS,No,0,0,0").append(nl);
        b.append("COMMENTS 1,\"Synthetic weather written by test code\"").append(nl);
        b.append("COMMENTS 2,\"Daily and annual cycles, sun at the site\"").append(nl);
        LocalDate last = START.plusDays(days - 1);
        b.append(f("DATA PERIODS,1,1,Data,Monday,%2d/%2d,%2d/%2d", 1, 1, last.getMonthValue(), last.getDayOfMonth())).append(nl);

        AstronomicalGeometry sun = new AstronomicalGeometry(latitude, longitude, utcOffset);
        Random random = new Random(Math.round(latitude * 1000 + longitude));
        double pressure = 101325 * Math.pow(1 - 2.25577e-5 * ELEVATION, 5.25588);
        for (int d = 0; d < days; d++) {
            LocalDate date = START.plusDays(d);
            int cover = random.nextInt(11);
            double season = mean - annual * Math.cos(2 * Math.PI * (d - 20 - north) / 365);
            for (int hour = 1; hour <= 24; hour++) {
                double daily = Math.cos(2 * Math.PI * (hour - 0.5 - 15) / 24);
                double dry = r1(season + (5.5 - 0.35 * cover) * daily);
                double dew = Math.min(dry, r1(dry - 2 - 0.6 * (10 - cover) - 1.5 * daily));
                double rh = Math.round(100 * MoistureState.saturationPressure(dew) / MoistureState.saturationPressure(dry));
                int opaque = (int) Math.round(0.7 * cover);
                double emissivity = (0.787 + 0.764 * Math.log((dew + 273.15) / 273.0))
                        * (1 + 0.0224 * opaque - 0.0035 * opaque * opaque + 0.00028 * opaque * opaque * opaque);
                double infrared = Math.round(emissivity * 5.6697e-8 * Math.pow(dry + 273.15, 4));
                long start = date.atStartOfDay().plusHours(hour - 1).toEpochSecond(ZoneOffset.UTC);
                AstronomicalGeometry.Interval g = sun.integrate(start + solarOffsetMinutes * 60.0, 3600, false);
                double n10 = Math.round(g.n10()), n11 = Math.round(g.n11());
                double dni = 0, dhi = 0, ghi = 0;
                if (n10 > 0) {
                    // Clear-sky beam transmittance falls with air mass; cloud cuts the beam and adds diffuse.
                    double airMass = 1 / Math.max(0.04, g.sunlitMean()), sky = cover / 10.0;
                    dni = Math.round(n11 * Math.pow(0.7, Math.pow(airMass, 0.678)) * Math.pow(1 - sky, 1.5));
                    dhi = Math.round(n10 * (0.1 + 0.22 * sky * (1 - 0.7 * sky)));
                    ghi = Math.round(dhi + dni * g.projection());
                }
                double rain = cover >= 9 && (hour + d) % 3 == 0 ? 0.4 + 0.1 * (hour % 5) : 0;
                b.append(f("2001,%d,%d,%d,60,%s,%.1f,%.1f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,%.0f,",
                        date.getMonthValue(), date.getDayOfMonth(), hour, FLAGS, dry, dew, rh,
                        (double) Math.round(pressure + 500 * Math.sin(d * 0.7)), n10, n11, infrared, ghi, dni, dhi,
                        (double) Math.round(ghi * 110), (double) Math.round(dni * 95), (double) Math.round(dhi * 120),
                        (double) Math.round(dhi * 8)));
                b.append(f("%.0f,%.1f,%d,%d,%d,%d,9,999999999,%.0f,0.120,0.00,88,0.200,%.2f,1.00",
                        (double) Math.floorMod(200 + 7 * hour + 37 * d, 360),
                        r1(Math.max(0, 3 + 2 * daily + 0.2 * cover)), cover, opaque, cover >= 8 ? 10 : 30,
                        cover >= 6 ? 1500 : 77777, (double) Math.round(10 * Math.exp(0.07 * dew - 0.1)), rain)).append(nl);
            }
        }
        return b.toString();
    }

    private static double r1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static String f(String pattern, Object... values) {
        return String.format(Locale.ROOT, pattern, values);
    }
}
