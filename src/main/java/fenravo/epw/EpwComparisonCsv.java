/*
 * Writes a CSV of monthly differences (target minus reference) between two weather inputs whose
 * time axes must match record for record. `write` first checks the axes with `requireAligned`. It
 * then makes one pass over the records, placing each by the month its interval starts in local
 * standard time. In that pass it sums per-column differences and valid-pair counts, and feeds the
 * precipitation columns to one `PairedPrecipitation` per month. Rows are then added to a single
 * `StringBuilder` in a fixed order: comment header, ground temperatures, per-field means, then
 * precipitation totals. The finished text goes to `AtomicEpwFileWriter` in one write, so nothing
 * is written if any earlier step throws.
 */
package fenravo.epw;

import java.io.IOException;
import java.nio.file.Path;
import java.time.MonthDay;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.IntToDoubleFunction;

public final class EpwComparisonCsv {
	private EpwComparisonCsv() {
	}

	/**
	 * Index 0 to 11 is month value minus one, the same index used by every monthly array and by
	 * the lambdas passed to `row`.
	 */
	private static final List<String> MONTHS = List.of("Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

	public static void write(EpwComparisonInput reference, EpwComparisonInput target, Path destination)
			throws IOException {
		EpwTimeAxis before = reference.axis;
		EpwTimeAxis after = target.axis;
		requireAligned(before, after);

		// The two 35-wide arrays are indexed directly by EPW column number (0 to 34), so
		// `getColumnNumber()` needs no offset. Only the columns listed in `FIELDS` are ever
		// filled.
		int[] expected = new int[12];
		int[][] valid = new int[35][12];
		double[][] differences = new double[35][12];
		PairedPrecipitation[] rain = new PairedPrecipitation[12];
		for (int m = 0; m < 12; m++) {
			rain[m] = new PairedPrecipitation();
		}

		for (int i = 0; i < before.size(); i++) {
			EpwInterval interval = before.interval(i);
			// The month comes from the interval start, so an hourly interval starting 31 Jan 23:00
			// counts toward January even though it ends on 1 Feb.
			int m = interval.startLST().getMonthValue() - 1;
			expected[m]++;
			double[] left = reference.rows[i];
			double[] right = target.rows[i];
			for (EpwFieldDefinition field : EpwComparisonInput.FIELDS) {
				int column = field.getColumnNumber();
				// A pair counts only when both values are finite. For column 33, both must also be
				// at least zero, so a negative depth in either file drops that record from the
				// mean for that month.
				if (Double.isFinite(left[column]) && Double.isFinite(right[column])
						&& (column != 33 || Math.min(left[column], right[column]) >= 0)) {
					valid[column][m]++;
					differences[column][m] += right[column] - left[column];
				}
			}
			// Every interval is passed on, whether or not its values are valid, along with both
			// N33 and N34 values. `PairedPrecipitation` decides what is usable.
			rain[m].add(interval, left[33], right[33], left[34], right[34]);
		}

		StringBuilder csv = new StringBuilder(8000);
		csv.append("# Monthly differences = target minus reference\n");
		// Line breaks in a label are escaped so the label stays inside its single comment line.
		csv.append("# Reference EPW = ").append(singleLine(reference.label)).append('\n');
		csv.append("# Target EPW = ").append(singleLine(target.label)).append('\n');
		csv.append("# Months use local standard time. Empty numeric cells indicate unavailable values.\n");
		csv.append("# Precipitation accumulation status");
		for (int m = 0; m < 12; m++) {
			csv.append(m == 0 ? ": " : ", ").append(MONTHS.get(m)).append('=')
					.append(rain[m].status());
		}
		csv.append("\nVariable,Unit,Description,").append(String.join(",", MONTHS)).append('\n');

		// This is the sorted union of depths from both files. A depth missing from one side, or
		// stored as null because it is duplicated, gives NaN and so empty cells.
		TreeSet<Double> depths = new TreeSet<>(reference.ground.keySet());
		depths.addAll(target.ground.keySet());
		for (double depth : depths) {
			double[] left = reference.ground.get(depth);
			double[] right = target.ground.get(depth);
			String at = "depth " + depth + " m";
			// Both roles can add text, for example " (absent in reference) (duplicate depth in
			// target)".
			String status = depthStatus(reference, depth, "reference") + depthStatus(target, depth, "target");
			row(csv, "Ground Temperatures", "∆°C", at + status, "%.2f",
					month -> left != null && right != null ? right[month] - left[month] : Double.NaN);
			row(csv, "Ground Temperatures", "values", "Paired header values at " + at + " (1 expected)",
					"%.0f", month -> left != null && right != null && Double.isFinite(left[month])
							&& Double.isFinite(right[month]) ? 1 : 0);
		}

		row(csv, "Expected weather records", "records", "Aligned reporting intervals", "%.0f",
				month -> expected[month]);
		for (EpwFieldDefinition field : EpwComparisonInput.FIELDS) {
			int column = field.getColumnNumber();
			String name = "N" + column + ' ' + field.getDisplayName();
			String description = column == 33 ? "Mean reported depth change per paired record"
					: "Mean change per paired record";
			// The mean is the summed difference over the paired count. For example, a sum of 12.0
			// over 4 pairs prints 3.0000. A zero count gives NaN, which prints as an empty cell.
			row(csv, name, unit(column), description, "%.4f", month -> valid[column][month] == 0
					? Double.NaN : differences[column][month] / valid[column][month]);
			row(csv, name, "records", "Paired valid records", "%.0f", month -> valid[column][month]);
		}

		String total = "N33 Accumulated Liquid Precipitation";
		// The complete-total row and the partial-subtotal row are mutually exclusive per month. A
		// month that is neither complete nor available leaves both cells empty.
		row(csv, total, "∆mm", "Complete monthly total", "%.4f", month -> rain[month].complete()
				? rain[month].targetTotal() - rain[month].referenceTotal() : Double.NaN);
		row(csv, total, "∆mm", "Partial subtotal", "%.4f", month -> rain[month].available()
				&& !rain[month].complete() ? rain[month].targetTotal() - rain[month].referenceTotal()
						: Double.NaN);
		row(csv, total, "records", "Paired reports with compatible N34", "%.0f",
				month -> rain[month].reports());
		row(csv, total, "h", "Verified accumulation hours", "%.4f",
				month -> rain[month].coveredHours());
		row(csv, total, "h", "Expected calendar hours", "%.0f",
				month -> rain[month].expectedHours());

		new AtomicEpwFileWriter().write(destination, writer -> writer.write(csv.toString()));
	}

	/**
	 * `EpwComparisonInput` stores null for a depth seen more than once, so `containsKey` separates
	 * an absent depth from a duplicated one.
	 */
	private static String depthStatus(EpwComparisonInput input, double depth, String role) {
		if (!input.ground.containsKey(depth)) {
			return " (absent in " + role + ")";
		}
		return input.ground.get(depth) == null ? " (duplicate depth in " + role + ")" : "";
	}

	/**
	 * Compares month-day, time of day, duration and each start year's offset from the axis's
	 * `syntheticStartYear`. Two files with different base years still align when the offsets
	 * match. For example, record year 2001 with synthetic start 2001 pairs with year 2050 with
	 * synthetic start 2050. The record number in the message counts from 1.
	 */
	private static void requireAligned(EpwTimeAxis before, EpwTimeAxis after) throws IOException {
		if (before.size() != after.size()) {
			throw new IOException("Incompatible EPW time axes: reference has " + before.size()
					+ " intervals and target has " + after.size() + '.');
		}
		for (int i = 0; i < before.size(); i++) {
			EpwInterval referenceInterval = before.interval(i);
			EpwInterval targetInterval = after.interval(i);
			if (!MonthDay.from(referenceInterval.startLST()).equals(MonthDay.from(targetInterval.startLST()))
					|| !referenceInterval.startLST().toLocalTime()
							.equals(targetInterval.startLST().toLocalTime())
					|| !referenceInterval.duration().equals(targetInterval.duration())
					|| referenceInterval.startLST().getYear() - before.syntheticStartYear() != targetInterval
							.startLST().getYear() - after.syntheticStartYear()) {
				throw new IOException("Incompatible EPW time axes at record " + (i + 1)
						+ ": reference " + referenceInterval.startLST() + " ("
						+ referenceInterval.duration() + "), target "
						+ targetInterval.startLST() + " (" + targetInterval.duration()
						+ ") on the normalized calendar.");
			}
		}
	}

	private static String singleLine(String label) {
		return label.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Every column in `FIELDS` needs a case here. A new field without one makes `write` throw
	 * `IllegalArgumentException` after the data has been summed.
	 */
	private static String unit(int column) {
		return switch (column) {
		case 6, 7 -> "∆°C";
		case 8 -> "percentage points";
		case 9 -> "∆Pa";
		case 10, 11, 12, 13, 14, 15 -> "∆Wh/m²";
		case 16, 17, 18 -> "∆lux";
		case 19 -> "∆cd/m²";
		case 21 -> "∆m/s";
		case 22, 23 -> "tenths";
		case 30 -> "∆cm";
		case 33 -> "∆mm";
		default -> throw new IllegalArgumentException("Unreported field N" + column);
		};
	}

	/**
	 * Always writes exactly 12 month cells after the three label cells. A non-finite value still
	 * gets its comma, so the columns stay aligned. `Locale.ROOT` keeps '.' as the decimal
	 * separator so numbers never add commas.
	 */
	private static void row(StringBuilder csv, String name, String unit, String description,
			String format, IntToDoubleFunction value) {
		csv.append(name).append(',').append(unit).append(',').append(description);
		for (int m = 0; m < 12; m++) {
			csv.append(',');
			double number = value.applyAsDouble(m);
			if (Double.isFinite(number)) {
				csv.append(String.format(Locale.ROOT, format, number));
			}
		}
		csv.append('\n');
	}

}
