/*
 * Holds the DESIGN CONDITIONS header line of an EPW file. The program does not interpret design
 * conditions, so the comma-split tokens are kept as read and written back unchanged.
 */
package fenravo.epw;

public class EPW_Design_Conditions {

	public static final String ID = "DESIGN CONDITIONS";

	/** Element 0 is the keyword, element 1 the number of design conditions. */
	private final String[] epw_data;

	public EPW_Design_Conditions(String[] epw_data) {
		this.epw_data = epw_data.clone();
	}

	public String getString() {
		return String.join(",", epw_data) + System.lineSeparator();
	}
}
