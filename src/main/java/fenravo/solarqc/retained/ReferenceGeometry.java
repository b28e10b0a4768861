/*
 * Adapter that forwards epoch seconds to one AstronomicalGeometry built for the site and copies
 * its results field by field into local records, so retained-data code uses only these types.
 */
package fenravo.solarqc.retained;

import fenravo.functions.solar.AstronomicalGeometry;

public final class ReferenceGeometry {
    private final AstronomicalGeometry shared;
    public ReferenceGeometry(double latitude, double longitude, double timeZoneHours) {
        shared = new AstronomicalGeometry(latitude,longitude,timeZoneHours);
    }
    public record Position(double cosine, double normal, double hourAngle) {}
    public record Interval(double n10, double n11, double projection, double midpoint,
            double sunlitMean, double rising, double falling, double hourAngle) {}
    public Position position(double epochSeconds) {
        var p = shared.position(epochSeconds);
        return new Position(p.cosine(),p.normal(),p.hourAngle());
    }
    /**
     * The screening flag passes straight through; N13Search sets it for sampled coarse and fine
     * evaluations only.
     */
    public Interval integrate(double epochSeconds, boolean screening) {
        var i = shared.integrate(epochSeconds,screening);
        return new Interval(i.n10(),i.n11(),i.projection(),i.midpoint(),
                i.sunlitMean(),i.rising(),i.falling(),i.hourAngle());
    }
}
