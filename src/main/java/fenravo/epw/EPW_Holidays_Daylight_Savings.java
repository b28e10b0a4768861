/*
 * Holds the HOLIDAYS/DAYLIGHT SAVINGS header line of an EPW file. The program does not interpret
 * holidays or daylight saving periods, so the comma-split tokens are kept as read and written back
 * unchanged.
 */
package fenravo.epw;

public class EPW_Holidays_Daylight_Savings {

	public static final String ID = "HOLIDAYS/DAYLIGHT SAVINGS";

	/** Element 0 is the keyword; then leap year observed, DST start and end, holiday count. */
	private final String[] epw_data;

	public EPW_Holidays_Daylight_Savings(String[] epw_data) {
		this.epw_data = epw_data.clone();
	}

	public String getString() {
		return String.join(",", epw_data) + System.lineSeparator();
	}
}
