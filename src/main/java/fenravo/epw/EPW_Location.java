/*
 * Holds the LOCATION header line of an EPW file: city, region, country, data source, WMO number,
 * latitude, longitude, fixed UTC offset and elevation. The comma-split tokens are kept as read, so
 * getString gives back the line exactly; the numeric getters parse their token on each call and
 * give NaN for a missing or unreadable number.
 */
package fenravo.epw;

public class EPW_Location {

	public static final String ID = "LOCATION";

	/** Element 0 is the keyword; elements 1-9 are the fields A1-A4, N1-N5. */
	private final String[] epw_data;

	public EPW_Location(String[] epw_data) {
		this.epw_data = epw_data.clone();
	}

	public String getString() {
		return String.join(",", epw_data) + System.lineSeparator();
	}

	public String getA1_city() { return text(1); }

	public String getA2_region() { return text(2); }

	public String getA3_country() { return text(3); }

	public String getA4_source() { return text(4); }

	public String getN1_WMO() { return text(5); }

	public float getN2_latitude() { return (float) latitudeDegrees(); }

	public float getN3_longitude() { return (float) longitudeDegrees(); }

	public float getN4_time_zone() { return (float) fixedUtcOffsetHours(); }

	public float getN5_elevation() { return (float) number(9); }

	/** Degrees north; south is negative. */
	public double latitudeDegrees() { return number(6); }

	/** Degrees east; west is negative. */
	public double longitudeDegrees() { return number(7); }

	/** Hours from UTC of the file's local standard time. */
	public double fixedUtcOffsetHours() { return number(8); }

	private String text(int index) {
		return index < epw_data.length ? epw_data[index].trim() : "";
	}

	private double number(int index) {
		try {
			return Double.parseDouble(text(index));
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}
}
