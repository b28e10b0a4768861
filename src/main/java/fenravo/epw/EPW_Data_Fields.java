/*
 * One hourly weather record of an EPW file. The fields, getters and setters live in
 * EpwDataRecordFields; this class reads a record from its comma-split tokens and writes it back.
 * N1-N5 are integers, A1 and N27 stay raw text, and N6-N34 go through EpwFieldDefinition, so every
 * missing sentinel becomes NaN on input and the canonical missing token on output. A legacy row
 * of 32 tokens (no albedo or precipitation) reads with N32-N34 missing. The record also carries,
 * in memory only, the photometry calculation state of columns 16-19, which starts as
 * NOT_RECONSTRUCTED.
 */
package fenravo.epw;

import java.util.Arrays;

public class EPW_Data_Fields extends EpwDataRecordFields {

	private static final String NOT_RECONSTRUCTED = "NOT_RECONSTRUCTED";
	/**
	 * EpwFieldDefinition and EpwField both list columns 6-34 without 27 in the same order, so
	 * index i of one describes the same column as index i of the other.
	 */
	private static final EpwFieldDefinition[] DEFINITIONS = EpwFieldDefinition.values();
	private static final EpwField[] FIELDS = EpwField.values();

	/** States of columns 16, 17, 18 and 19, in that order. */
	private final String[] photometryStates = new String[4];

	/**
	 * Parses a row split with split(",", -1). A token that is not a number, or a row of the wrong
	 * length, throws NumberFormatException or IllegalArgumentException naming the problem.
	 */
	public EPW_Data_Fields(String[] tokens) {
		if (tokens.length != 35 && tokens.length != 32) {
			throw new IllegalArgumentException("Expected 35 fields but found " + tokens.length);
		}
		N1_year = Integer.parseInt(tokens[0].trim());
		N2_month = Integer.parseInt(tokens[1].trim());
		N3_day = Integer.parseInt(tokens[2].trim());
		N4_hour = Integer.parseInt(tokens[3].trim());
		N5_minute = Integer.parseInt(tokens[4].trim());
		A1_data_source_and_uncertainty_flag = tokens[5];
		for (int i = 0; i < DEFINITIONS.length; i++) {
			int column = DEFINITIONS[i].getColumnNumber();
			FIELDS[i].set(this, column < tokens.length ? DEFINITIONS[i].parse(tokens[column]) : Float.NaN);
		}
		N27_present_weather_code = tokens[27];
		Arrays.fill(photometryStates, NOT_RECONSTRUCTED);
	}

	private EPW_Data_Fields(EPW_Data_Fields source) {
		N1_year = source.N1_year;
		N2_month = source.N2_month;
		N3_day = source.N3_day;
		N4_hour = source.N4_hour;
		N5_minute = source.N5_minute;
		A1_data_source_and_uncertainty_flag = source.A1_data_source_and_uncertainty_flag;
		for (EpwField field : FIELDS) {
			field.set(this, field.get(source));
		}
		N27_present_weather_code = source.N27_present_weather_code;
		System.arraycopy(source.photometryStates, 0, photometryStates, 0, photometryStates.length);
	}

	/** Independent copy, photometry states included. */
	public EPW_Data_Fields copy() {
		return new EPW_Data_Fields(this);
	}

	/**
	 * The 35 tokens joined by commas and ended by the platform line separator. Values that EPW
	 * cannot represent (infinite, or invalid photometry) throw IllegalArgumentException.
	 */
	public String getString() {
		StringBuilder line = new StringBuilder(160);
		line.append(N1_year).append(',').append(N2_month).append(',').append(N3_day).append(',')
				.append(N4_hour).append(',').append(N5_minute).append(',')
				.append(A1_data_source_and_uncertainty_flag);
		for (int i = 0; i < DEFINITIONS.length; i++) {
			if (DEFINITIONS[i].getColumnNumber() == 28) {
				line.append(',').append(N27_present_weather_code);
			}
			line.append(',').append(DEFINITIONS[i].format(FIELDS[i].get(this)));
		}
		return line.append(System.lineSeparator()).toString();
	}

	/**
	 * Runs every limit rule on this record; violations are reported to errorsAndWarnings and, when
	 * applyLimits is true, replaced by the limit.
	 */
	public void applyFieldLimits(boolean applyLimits, StringBuffer errorsAndWarnings) {
		String action = applyLimits ? "limit applied" : "value kept";
		for (EpwFieldLimitRule rule : EpwFieldLimitRules.ALL) {
			rule.apply(this, applyLimits, action, errorsAndWarnings);
		}
	}

	public String getPhotometryCalculationState(int column) {
		return photometryStates[photometryIndex(column)];
	}

	public void setPhotometryCalculationState(int column, String state) {
		photometryStates[photometryIndex(column)] = state;
	}

	private static int photometryIndex(int column) {
		if (!PhotometricEncoding.isPhotometric(column)) {
			throw new IllegalArgumentException("Not a photometric column: " + column);
		}
		return column - 16;
	}
}
