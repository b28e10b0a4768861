/*
 * Compares an EPW with its workbench candidate month by month. Records are paired by position and
 * must carry identical year, month, day, hour and minute. Per month, the code sums GHI, counts
 * changed hours and tracks the largest hourly change. Any size or timestamp mismatch abandons the
 * whole comparison, returning a note and no months. automaticShifts pulls per-month applied shifts
 * from a SolarQC report in the twelve-slot form that read expects.
 */
package fenravo.solarqc;

import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInputTimePolicy;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Compares monthly source GHI with the GHI of a workbench candidate EPW. */
public final class SolarQcCandidateComparison {

	public record Month(int number, Integer shift, int hours, double sourceWh, double candidateWh,
			int changedHours, double largestChangeWh) {
	}

	public record Comparison(String note, List<Month> months) {
	}

	private SolarQcCandidateComparison() {
	}

	public static Comparison read(Path source, Path candidate, List<Integer> shifts) throws IOException {
		EpwReader reader = new EpwReader();
		EpwReadResult original, saved;
		try {
			original = reader.read(source, EpwInputTimePolicy.ALLOW_UNIFORM_HOURLY_LABELS);
			saved = reader.read(candidate, EpwInputTimePolicy.ALLOW_UNIFORM_HOURLY_LABELS);
		} catch (EpwParseException e) {
			throw new IOException("Unable to read the comparison EPWs.", e);
		}
		List<EPW_Data_Fields> originalRecords = original.getDataFields();
		List<EPW_Data_Fields> savedRecords = saved.getDataFields();
		String unmatched = "Source and candidate timestamps could not be paired. Hourly differences are unavailable.";
		if (originalRecords.size() != savedRecords.size() || originalRecords.isEmpty()) {
			return new Comparison(unmatched, List.of());
		}
		int[] hours = new int[12], changed = new int[12];
		double[] sourceTotals = new double[12], candidateTotals = new double[12], largest = new double[12];
		for (int i = 0; i < originalRecords.size(); i++) {
			EPW_Data_Fields sourceRecord = originalRecords.get(i), candidateRecord = savedRecords.get(i);
			// The month comes from the source record. A month outside 1..12 or any differing
			// timestamp field stops the whole comparison rather than skipping that record.
			int monthIndex = sourceRecord.getN2_month() - 1;
			if (monthIndex < 0 || monthIndex >= 12
					|| sourceRecord.getN1_year() != candidateRecord.getN1_year()
					|| sourceRecord.getN2_month() != candidateRecord.getN2_month()
					|| sourceRecord.getN3_day() != candidateRecord.getN3_day()
					|| sourceRecord.getN4_hour() != candidateRecord.getN4_hour()
					|| sourceRecord.getN5_minute() != candidateRecord.getN5_minute()) {
				return new Comparison(unmatched, List.of());
			}
			Float sourceGhi = sourceRecord.getN13_global_horizontal_radiation();
			Float candidateGhi = candidateRecord.getN13_global_horizontal_radiation();
			// An hour is skipped when either GHI is null, non-finite, negative or at least 9999,
			// so both totals for a month cover the same hours.
			if (!valid(sourceGhi) || !valid(candidateGhi)) continue;
			hours[monthIndex]++;
			sourceTotals[monthIndex] += sourceGhi;
			candidateTotals[monthIndex] += candidateGhi;
			// For example, a source of 120 and a candidate of 150 counts one changed hour and
			// raises the month's largest change to 30 if it was lower.
			if (sourceGhi.floatValue() != candidateGhi.floatValue()) changed[monthIndex]++;
			largest[monthIndex] = Math.max(largest[monthIndex],
					Math.abs((double) candidateGhi - (double) sourceGhi));
		}
		List<Month> rows = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			// Twelve rows are always built, and months with no valid hours keep zero totals.
			// Shifts are attached only to a list of exactly twelve entries, which automaticShifts
			// returns whenever the report has a timing audit.
			rows.add(new Month(i + 1, shifts.size() == 12 ? shifts.get(i) : null, hours[i],
					sourceTotals[i], candidateTotals[i], changed[i], largest[i]));
		}
		String note = "GHI is paired by donor date and numbered local hour. Totals use hours "
				+ "with valid GHI in both EPWs.";
		if (EpwReader.hasHourlyLabelCompatibility(original) || EpwReader.hasHourlyLabelCompatibility(saved)) {
			note += " A complete annual file with uniform N5=0 or 30 was paired using numbered-hour ends.";
		}
		if (original.getLocation().getN4_time_zone() != saved.getLocation().getN4_time_zone()) {
			note += " The corrected UTC offset differs. Paired labels represent different UTC intervals.";
		}
		return new Comparison(note, List.copyOf(rows));
	}

	private static boolean valid(Float value) {
		return value != null && Float.isFinite(value) && value >= 0.0f && value < 9999.0f;
	}

	/**
	 * Fills twelve null slots from rows whose month is 1..12 and whose appliedMinutes is numeric,
	 * truncating with intValue; a repeated month keeps its last row. Arrays.asList is used because
	 * List.of and List.copyOf reject the nulls left for missing months. A report without
	 * monthlyTimingAudit.months yields an empty list.
	 */
	public static List<Integer> automaticShifts(Map<String, Object> report) {
		if (report.get("monthlyTimingAudit") instanceof Map<?, ?> audit
				&& audit.get("months") instanceof List<?> months) {
			Integer[] values = new Integer[12];
			for (var item : months) {
				if (item instanceof Map<?, ?> row && row.get("month") instanceof Number n
						&& n.intValue() >= 1 && n.intValue() <= 12
						&& row.get("appliedMinutes") instanceof Number lag) {
					values[n.intValue() - 1] = lag.intValue();
				}
			}
			return Collections.unmodifiableList(Arrays.asList(values));
		}
		return List.of();
	}
}
