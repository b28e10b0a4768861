/*
 * One period of the TYPICAL/EXTREME PERIODS header: its name, its type (Typical or Extreme) and
 * its start and end day as M/D text, kept exactly as written.
 */
package fenravo.epw;

public class EPW_Typical_Extreme_Period {

	private final String A1_Name;
	private final String A2_Type;
	private final String A3_start_day;
	private final String A4_end_day;

	public EPW_Typical_Extreme_Period(String name, String type, String startDay, String endDay) {
		this.A1_Name = name;
		this.A2_Type = type;
		this.A3_start_day = startDay;
		this.A4_end_day = endDay;
	}

	public String getA1_Name() { return A1_Name; }

	public String getA2_Type() { return A2_Type; }

	public String getA3_start_day() { return A3_start_day; }

	public String getA4_end_day() { return A4_end_day; }
}
