/*
 * One depth block of the GROUND TEMPERATURES header: the depth in metres, the soil conductivity,
 * density and specific heat (text, empty when the file gives none) and twelve monthly
 * temperatures. The sixteen tokens are held as text, so a block read from a file is written back
 * exactly; the float constructor formats depth and temperatures itself.
 */
package fenravo.epw;

import java.math.BigDecimal;
import java.util.Locale;

public class EPW_Ground_Temperatures_Depth {

	/** Depth, the three soil properties, then January to December. */
	private final String[] tokens;

	public EPW_Ground_Temperatures_Depth(float depthM, String conductivity, String density, String specificHeat,
			float jan, float feb, float mar, float apr, float may, float jun,
			float jul, float aug, float sep, float oct, float nov, float dec) {
		float[] months = {jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec};
		tokens = new String[16];
		// A depth of 2.0 is written "2" and 0.5 as "0.5".
		tokens[0] = new BigDecimal(Float.toString(depthM)).stripTrailingZeros().toPlainString();
		tokens[1] = conductivity;
		tokens[2] = density;
		tokens[3] = specificHeat;
		for (int m = 0; m < 12; m++) {
			tokens[4 + m] = String.format(Locale.ROOT, "%.2f", months[m]);
		}
	}

	/** Takes tokens[start] to tokens[start + 15]; a temperature that is not a number throws. */
	EPW_Ground_Temperatures_Depth(String[] epw_data, int start) {
		tokens = java.util.Arrays.copyOfRange(epw_data, start, start + 16);
		Float.parseFloat(tokens[0].trim());
		for (int m = 0; m < 12; m++) {
			Float.parseFloat(tokens[4 + m].trim());
		}
	}

	public float getN1_depth() { return Float.parseFloat(tokens[0].trim()); }

	public String getN2_soil_conductivity() { return tokens[1]; }

	public String getN3_soil_density() { return tokens[2]; }

	public String getN4_soil_specific_heat() { return tokens[3]; }

	/** Month 1 is January. */
	public float getMonthlyTemperature(int month) { return Float.parseFloat(tokens[3 + month].trim()); }

	String getString() {
		return String.join(",", tokens);
	}
}
