/*
 * Holds the GROUND TEMPERATURES header record of an EPW file: a count of depths followed by
 * sixteen fields per depth (depth, conductivity, density, specific heat, January to December).
 * Like EPW_Typical_Extreme_Periods, a row whose length does not match its count leaves the count
 * at -1 and no depths instead of the constructor throwing; such a row is still written back as it
 * was read. A count or temperature that is not a number throws NumberFormatException.
 */
package fenravo.epw;

public class EPW_Ground_Temperatures {

	public static final String ID = "GROUND TEMPERATURES";

	private final int N1_number_of_ground_temperature_depths;
	private final EPW_Ground_Temperatures_Depth[] Nn_ground_temperatures_depth;
	/** The tokens of a row whose length did not match its count, else null. */
	private final String[] unmatched;

	public EPW_Ground_Temperatures(int numberOfDepths, EPW_Ground_Temperatures_Depth[] depths) {
		this.N1_number_of_ground_temperature_depths = numberOfDepths;
		this.Nn_ground_temperatures_depth = depths;
		this.unmatched = null;
	}

	/** Element 1 is the count; depth d occupies elements 2+16d to 17+16d. */
	public EPW_Ground_Temperatures(String[] epw_data) {
		int count = epw_data.length < 2 ? -1 : Integer.parseInt(epw_data[1].trim());
		if (count < 0 || count * 16 + 2 != epw_data.length) {
			N1_number_of_ground_temperature_depths = -1;
			Nn_ground_temperatures_depth = new EPW_Ground_Temperatures_Depth[0];
			unmatched = epw_data.clone();
		} else {
			unmatched = null;
			N1_number_of_ground_temperature_depths = count;
			Nn_ground_temperatures_depth = new EPW_Ground_Temperatures_Depth[count];
			for (int d = 0; d < count; d++) {
				Nn_ground_temperatures_depth[d] = new EPW_Ground_Temperatures_Depth(epw_data, 2 + 16 * d);
			}
		}
	}

	/** May be null, and may hold null entries. */
	public EPW_Ground_Temperatures_Depth[] getNn_ground_temperatures_depth() {
		return Nn_ground_temperatures_depth;
	}

	/** Null depth entries are skipped, so the row only parses back when count and array agree. */
	public String getString() {
		if (unmatched != null) {
			return String.join(",", unmatched) + System.lineSeparator();
		}
		StringBuilder line = new StringBuilder(ID).append(',').append(N1_number_of_ground_temperature_depths);
		if (Nn_ground_temperatures_depth != null) {
			for (EPW_Ground_Temperatures_Depth depth : Nn_ground_temperatures_depth) {
				if (depth != null) {
					line.append(',').append(depth.getString());
				}
			}
		}
		return line.append(System.lineSeparator()).toString();
	}
}
