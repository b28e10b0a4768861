package fenravo.solarqc.timezone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import org.junit.jupiter.api.Test;

/** The shipped coordinate map and zone-territory table at known places. */
class CoordinateTimeZoneTest {

    @Test
    void knownPlacesResolveToTheirZones() {
        assertEquals("Europe/Lisbon", CoordinateTimeZone.lookup(38.7, -9.1));
        assertEquals("Australia/Sydney", CoordinateTimeZone.lookup(-33.87, 151.21));
        // Open ocean gets the nautical zone of its longitude; the pole itself is GMT.
        assertEquals("Etc/GMT+2", CoordinateTimeZone.lookup(0, -30));
        assertEquals("Etc/GMT", CoordinateTimeZone.lookup(90, 0));
    }

    @Test
    void donorMonthsCompareTheHeaderOffsetWithTheZoneOfTheStationsTerritory() {
        var months = Collections.nCopies(12, new DonorMonth(2001, "test year"));
        assertEquals("MATCH", DonorMonthZones.assess("PRT", 38.7, -9.1, 0.0, months).get("status"));
        // Oslo is listed only in zone.tab, not in zone1970.tab.
        assertEquals("MATCH", DonorMonthZones.assess("NOR", 59.91, 10.75, 1.0, months).get("status"));
        assertEquals("DIFFERS", DonorMonthZones.assess("PRT", 38.7, -9.1, 1.0, months).get("status"));
        assertEquals("Coordinate zone and station territory disagree",
                DonorMonthZones.assess("ESP", 38.7, -9.1, 0.0, months).get("locationFinding"));
    }
}
