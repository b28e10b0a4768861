/*
 * Resolves a latitude/longitude pair to an IANA zone name using a text resource that is read once
 * when the class initialises. The first line of the resource is an encoded quadtree map, and every
 * later line is a zone name. lookup scales the coordinates onto a 48 by 24 top-level grid and
 * reads a two-character cell value. It keeps subdividing by halves until that value indexes into
 * the zone list.
 */
package fenravo.solarqc.timezone;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Offline IANA zone lookup using the frozen upstream tz-lookup 11.7.0 map. */
public final class CoordinateTimeZone {
    private static final List<String> DATA = load();
    private static final String MAP = DATA.get(0);
    private static final List<String> ZONES = DATA.subList(1, DATA.size());

    private CoordinateTimeZone() {}

    /**
     * A missing resource or a read failure becomes ExceptionInInitializerError, so class
     * initialisation fails and the first use surfaces as a LinkageError, which DonorMonthZones
     * catches.
     */
    private static List<String> load() {
        try (InputStream input = CoordinateTimeZone.class
                .getResourceAsStream("tz-lookup-11.7.0.txt")) {
            if (input == null) throw new IOException("Timezone map is unavailable");
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Combines the characters at position and position + 1 into one integer, since every table
     * entry is two characters wide.
     */
    private static int decode(int position) {
        return 56 * MAP.charAt(position) + MAP.charAt(position + 1) - 1995;
    }

    public static String lookup(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90
                || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Invalid coordinates");
        }
        if (latitude >= 90) return "Etc/GMT";
        int offset = -1;
        double xDegree = 180 + longitude;
        double yDegree = 90 - latitude;
        // The divisors sit just above 360 and 180, so longitude 180 and latitude -90 land just
        // under 48 and 24, keeping xi in 0–47 and yi in 0–23. Example: latitude 0 and longitude 0
        // give x just under 24 and y just under 12, so xi is 23, yi is 11, and the position is 11
        // * 96 + 23 * 2 = 1102.
        double x = 48 * xDegree / 360.00000000000006;
        double y = 24 * yDegree / 180.00000000000003;
        int xi = (int) x;
        int yi = (int) y;
        int value = decode(yi * 96 + xi * 2);
        // Descend the quadtree until the value points into the zone list.
        while (value + ZONES.size() < 3136) {
            // Deeper nodes start after the 24 * 96 = 2304 characters of the top grid and take 8
            // characters each (2 by 2 children of two characters), and offset accumulates value +
            // 1 to locate the next node.
            offset += value + 1;
            // Doubling the fractional cell position gives a value from 0 to under 2, so yi and xi
            // pick the lower or upper half at this level.
            y = (y - yi) * 2 % 2;
            yi = (int) y;
            x = (x - xi) * 2 % 2;
            xi = (int) x;
            value = decode(2304 + yi * 4 + xi * 2 + offset * 8);
        }
        return ZONES.get(value + ZONES.size() - 3136);
    }
}
