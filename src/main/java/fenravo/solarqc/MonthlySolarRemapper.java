/*
 * Shifts hourly GHI within each month by that month's offset while keeping its energy. remap
 * spreads each hour over the hours it overlaps after the shift and fills uncovered month edges
 * from the mean daily profile. It then rescales to the source total and rounds so that integer
 * values keep the rounded total. apply selects each month's records from the time axis, remaps
 * them, writes the GHI field and returns one evidence map per changed month.
 */
package fenravo.solarqc;

import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.epw.EpwTimeAxis;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Strictly monthly overlap remapping for irradiation quantities. */
public final class MonthlySolarRemapper {
    public static final String METHOD = "fwg-month-local-overlap-v1";

    private MonthlySolarRemapper() { }

    public record Result(double[] values, double originalTotal, double physicalTotal, long encodedTotal,
                         int boundaryRecords) { }

    /** Conserves monthly source energy, then rounds to integers while keeping the rounded total. */
    public static Result remap(double[] input, double offsetHours) {
        // Only whole days and at most 1.5 hours of shift are accepted; any value that is not
        // finite, is negative or reaches 9999 rejects the month.
        if (input.length < 24 || input.length % 24 != 0 || !Double.isFinite(offsetHours)
                || Math.abs(offsetHours) > 1.5)
            throw new IllegalArgumentException("Remapping requires complete hourly months and an offset within 90 minutes");
        double original = 0.0;
        double[] template = new double[24];
        int[] count = new int[24];
        for (int i = 0; i < input.length; i++) {
            if (!Double.isFinite(input[i]) || input[i] < 0 || input[i] >= 9999) {
                throw new IllegalArgumentException("Remapping requires complete valid GHI");
            }
            original += input[i];
            template[i % 24] += input[i];
            count[i % 24]++;
        }
        for (int hour = 0; hour < 24; hour++) template[hour] /= count[hour];
        double[] output = new double[input.length], coverage = new double[input.length];
        for (int source = 0; source < input.length; source++) {
            // With offset 0.25, source 10 covers 10.25 to 11.25 and gives 0.75 of its value to
            // target 10 and 0.25 to target 11; shares falling outside the month are dropped.
            double start = source + offsetHours, end = start + 1;
            for (int target = (int) Math.floor(start); target < Math.ceil(end); target++) {
                if (target < 0 || target >= input.length) continue;
                double overlap = Math.max(0, Math.min(end, target + 1) - Math.max(start, target));
                output[target] += input[source] * overlap;
                coverage[target] += overlap;
            }
        }
        // Fill uncovered edges of the month from the mean daily profile.
        int boundaries = 0;
        for (int target = 0; target < input.length; target++) {
            // With offset +0.25, target 0 gets 0.75 from source 0; the missing 0.25 comes from
            // source -1, read as template hour 23.
            if (coverage[target] >= 0.999999999999) continue;
            double start = target - offsetHours, end = start + 1;
            for (int source = (int) Math.floor(start); source < Math.ceil(end); source++) {
                if (source >= 0 && source < input.length) continue;
                double overlap = Math.max(0, Math.min(end, source + 1) - Math.max(start, source));
                output[target] += overlap * template[Math.floorMod(source, 24)];
            }
            boundaries++;
        }
        double total = Arrays.stream(output).sum();
        // Rejects a positive source whose shifted total is not positive, including NaN; an
        // all-zero source scales to all zeros.
        if (original > 0 && !(total > 0)) throw new IllegalArgumentException("No same-month remapping support");
        for (int i = 0; i < output.length; i++) output[i] *= total > 0 ? original / total : 0.0;
        double physicalTotal = Arrays.stream(output).sum();
        java.util.ArrayList<Integer> order = new java.util.ArrayList<>();
        double[] fraction = new double[output.length];
        long floorTotal = 0;
        for (int i = 0; i < output.length; i++) {
            if (output[i] >= 9999) throw new IllegalArgumentException("Remapped GHI exceeds the EPW representable range");
            order.add(i);
            fraction[i] = output[i] - Math.floor(output[i]);
            output[i] = Math.floor(output[i]);
            floorTotal += (long) output[i];
        }
        order.sort(Comparator.comparingDouble((Integer index) -> fraction[index]).reversed()
                .thenComparingInt(index -> index));
        // Floors every value, then adds one to the budget count of entries with the largest
        // fractions, lower index first on ties. For example, fractions 0.7, 0.2, 0.6 with a budget
        // of 2 raise entries 0 and 2.
        long budget = Math.round(original) - floorTotal;
        if (budget < 0 || budget > output.length) throw new IllegalArgumentException("Invalid remapping rounding budget");
        for (int i = 0; i < budget; i++) output[order.get(i)]++;
        // Rounding up can lift a floored 9998 to 9999, so the range is checked again.
        for (double value : output) {
            if (value >= 9999) throw new IllegalArgumentException("Rounded GHI collides with the EPW missing code");
        }
        return new Result(output, original, physicalTotal, Math.round(Arrays.stream(output).sum()), boundaries);
    }

    /** Applies independent month offsets, in hours, to the GHI of the records. */
    static List<Map<String, Object>> apply(Path source, Charset charset,
            List<EPW_Data_Fields> records, EpwTimeAxis axis, double[] offsetsHours) throws IOException {
        if (offsetsHours.length != 12) throw new IllegalArgumentException("Twelve independent monthly offsets are required");
        RetainedData raw = RetainedData.onAxis(source, charset, axis);
        List<Map<String, Object>> evidence = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            double offsetHours = offsetsHours[month - 1];
            if (offsetHours == 0.0) continue;
            List<Integer> indexes = new ArrayList<>();
            // Record indexes come from intervals whose local-standard-time start falls in the
            // month; raw rows are read at those same indexes.
            for (EpwInterval interval : axis.intervals()) {
                if (interval.startLST().getMonthValue() == month) indexes.add(interval.recordIndex());
            }
            // A throw here stops apply partway, leaving the months already written changed.
            Result result = remap(indexes.stream().mapToDouble(i -> raw.rows.get(i).ghi()).toArray(), offsetHours);
            for (int i = 0; i < indexes.size(); i++) records.get(indexes.get(i))
                    .setN13_global_horizontal_radiation((float) result.values[i]);
            evidence.add(Evidence.map("month", month, "offsetMinutes", offsetHours * 60.0,
                    "sourceEnergyWhM2", result.originalTotal, "physicalEnergyWhM2", result.physicalTotal,
                    "encodedEnergyWhM2", result.encodedTotal,
                    "reconstructedBoundaryRecords", result.boundaryRecords));
        }
        return evidence;
    }
}
