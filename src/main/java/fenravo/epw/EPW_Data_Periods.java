/*
 * Holds the DATA PERIODS header line of an EPW file: the number of periods, the records per hour
 * shared by all of them, and for each period its description, start day of week and start and end
 * day as M/D text. The comma-split tokens are kept as read, so getString gives back the line
 * exactly. A count or records-per-hour value that is not a number, or a row whose length does not
 * match its count, leaves the count at -1 and no periods, so checkIntegrity fails and the
 * validator reports the header instead of the constructor throwing.
 */
package fenravo.epw;

public class EPW_Data_Periods {

	public static final String ID = "DATA PERIODS";

	private final String[] epw_data;
	private final int N1_number_of_data_periods;
	private final Data_Period[] An_data_periods;

	/** Element 1 is the count, element 2 the records per hour; period p occupies 3+4p to 6+4p. */
	public EPW_Data_Periods(String[] epw_data) {
		this.epw_data = epw_data.clone();
		int count = -1;
		int recordsPerHour = 0;
		try {
			count = Integer.parseInt(epw_data[1].trim());
			recordsPerHour = Integer.parseInt(epw_data[2].trim());
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
			count = -1;
		}
		if (count < 0 || count * 4 + 3 != epw_data.length) {
			N1_number_of_data_periods = -1;
			An_data_periods = new Data_Period[0];
		} else {
			N1_number_of_data_periods = count;
			An_data_periods = new Data_Period[count];
			for (int p = 0; p < count; p++) {
				int i = 3 + 4 * p;
				An_data_periods[p] = new Data_Period(recordsPerHour, epw_data[i], epw_data[i + 1],
						epw_data[i + 2], epw_data[i + 3]);
			}
		}
	}

	/** At least one period, and the count agrees with the periods read. */
	public boolean checkIntegrity() {
		return N1_number_of_data_periods > 0 && An_data_periods.length == N1_number_of_data_periods;
	}

	public String getString() {
		return String.join(",", epw_data) + System.lineSeparator();
	}

	public int getN1_number_of_data_periods() { return N1_number_of_data_periods; }

	public Data_Period[] getAn_data_periods() { return An_data_periods; }

	/** One data period; the records per hour is the header's shared value. */
	public static class Data_Period {
		private final int N2_number_of_records_per_hour;
		private final String A1_description;
		private final String A2_start_day_of_week;
		private final String A3_start_day;
		private final String A4_end_day;

		Data_Period(int recordsPerHour, String description, String startDayOfWeek, String startDay, String endDay) {
			this.N2_number_of_records_per_hour = recordsPerHour;
			this.A1_description = description;
			this.A2_start_day_of_week = startDayOfWeek;
			this.A3_start_day = startDay;
			this.A4_end_day = endDay;
		}

		public int getN2_number_of_records_per_hour() { return N2_number_of_records_per_hour; }

		public String getA1_description() { return A1_description; }

		public String getA2_start_day_of_week() { return A2_start_day_of_week; }

		/** Raw M/D text, possibly padded with spaces. */
		public String getA3_start_day() { return A3_start_day; }

		public String getA4_end_day() { return A4_end_day; }
	}
}
