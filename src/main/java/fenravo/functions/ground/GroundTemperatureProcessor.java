/*
 * Computes ground temperatures and writes them into an EPW. apply is the entry point: for
 * LAWRIE_2003 it delegates to Ground_Temperatures.morph and records a fixed audit. Otherwise
 * calculate integrates dry-bulb temperature over one normalized year into twelve time-weighted
 * monthly means, fits a harmonic with KusudaAchenbach.fit and evaluates
 * KusudaAchenbach.monthlyMean at each configured depth. apply then replaces the EPW's ground rows
 * and sets the audit and configuration. Both methods poll the thread's interrupt flag and abort
 * with CancellationException.
 */
package fenravo.functions.ground;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Ground_Temperatures;
import fenravo.epw.EPW_Ground_Temperatures_Depth;
import fenravo.epw.EpwInterval;
import fenravo.epw.EpwTimeAxis;
import fenravo.functions.Ground_Temperatures;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GroundTemperatureProcessor {
    private GroundTemperatureProcessor() {}

    public static GroundResult calculate(EPW target, ResolvedGroundConfiguration config) {
        if (config.options().method() != GroundModel.KUSUDA_ACHENBACH_1965) {
            throw new IllegalArgumentException("Kusuda calculation requires its explicit model identifier");
        }
        EpwTimeAxis axis = target.getEpwTimeAxis();
        int year = axis.syntheticStartYear();
        LocalDateTime start = LocalDate.of(year, 1, 1).atStartOfDay();
        LocalDateTime end = start.plusYears(1);
        LocalDateTime cursor = start;
        // These hold per-month sums of temperature times seconds and the seconds covered, so each
        // mean is weighted by time even when intervals differ in length.
        double[] sums = new double[12];
        double[] seconds = new double[12];
        for (EpwInterval interval : axis.intervals()) {
            checkCancelled();
            // Each interval must start where the previous one ended, have positive length and not
            // pass the next January 1, so together the intervals tile the year exactly.
            if (!interval.startLST().equals(cursor) || !interval.endLST().isAfter(cursor)
                    || interval.endLST().isAfter(end)) {
                throw new IllegalArgumentException(
                        "Kusuda–Achenbach requires a complete, contiguous normalized annual cycle");
            }
            // The cursor advances even when the reading below is skipped, so a skipped record
            // shows up as missing coverage, not as a contiguity error.
            cursor = interval.endLST();
            var data = target.getEpw_data_fields().get(interval.recordIndex());
            float temperature = data.getN6_dry_bulb_temperature();
            // Non-finite readings and readings of exactly 99.9 add no seconds to their month,
            // which makes the coverage check fail later.
            if (!Float.isFinite(temperature) || Float.compare(temperature, 99.9F) == 0) continue;
            // Split the interval at month boundaries so each month gets its exact share of seconds.
            var sub = interval.startLST();
            while (sub.isBefore(cursor)) {
                // For example, an interval from 31 Jan 23:30 to 1 Feb 00:30 gives 1800 s to
                // January and 1800 s to February.
                var nextMonth = sub.toLocalDate().withDayOfMonth(1).plusMonths(1).atStartOfDay();
                if (nextMonth.isAfter(cursor)) nextMonth = cursor;
                // Converting from nanoseconds keeps sub-second interval lengths exact to the
                // nanosecond.
                double duration = Duration.between(sub, nextMonth).toNanos() / 1_000_000_000.0;
                int month = sub.getMonthValue() - 1;
                sums[month] += duration * temperature;
                seconds[month] += duration;
                sub = nextMonth;
            }
        }
        // This catches a series that stops before the next January 1; the loop already rejects one
        // that runs past it.
        if (!cursor.equals(end)) {
            throw new IllegalArgumentException(
                    "Kusuda–Achenbach requires a complete annual cycle ending on January 1");
        }
        double[] means = new double[12];
        for (int m = 0; m < 12; m++) {
            // Every month must be covered to within 1 ms. For example, February of a leap year
            // needs 29 × 86400 = 2505600 s, so a single skipped reading fails here.
            double expected = LocalDate.of(year, m + 1, 1).lengthOfMonth() * 86_400.0;
            if (Math.abs(seconds[m] - expected) > 1e-3) {
                throw new IllegalArgumentException(
                        "Insufficient valid dry-bulb coverage for ground model in month " + (m + 1));
            }
            means[m] = sums[m] / seconds[m];
        }
        // Depths are evaluated with config.diffusivityM2S() from the resolved configuration rather
        // than with the options field, which may be null.
        KusudaAchenbach.Harmonic harmonic = KusudaAchenbach.fit(year, means, config.options().surfaceOffsetC());
        var temperatures = new ArrayList<GroundResult.Depth>();
        for (double depth : config.options().depthsM()) {
            var monthly = new ArrayList<Double>();
            for (int month = 1; month <= 12; month++) {
                monthly.add(KusudaAchenbach.monthlyMean(
                        harmonic, depth, config.diffusivityM2S(), month));
            }
            temperatures.add(new GroundResult.Depth(depth, monthly));
        }
        return new GroundResult(config, harmonic, java.util.Arrays.stream(means).boxed().toList(),
                temperatures);
    }

    public static void apply(EPW target, ResolvedGroundConfiguration config) {
        checkCancelled();
        // The legacy branch never calls calculate, so it does not need a complete annual cycle.
        if (config.options().method() == GroundModel.LAWRIE_2003) {
            Ground_Temperatures.morph(target);
            LinkedHashMap<String, Object> audit = new LinkedHashMap<>(config.toMap());
            audit.put("schema", "fwg-ground-temperature-v1");
            audit.put("methodRevision", "fwg-legacy-unchanged-v1");
            audit.put("forcing",
                    "Existing legacy monthly air-temperature and coldest-record-month convention; numerically unchanged.");
            target.setGroundAudit(audit);
            target.setGroundConfiguration(config);
            return;
        }
        GroundResult result = calculate(target, config);
        checkCancelled();
        // One row is written per depth, in configured order, with January to December at indices 0
        // to 11. Soil properties are written as text, empty when not supplied, and temperatures
        // are narrowed to float.
        EPW_Ground_Temperatures_Depth[] rows =
                new EPW_Ground_Temperatures_Depth[result.temperatures().size()];
        for (int i = 0; i < rows.length; i++) {
            GroundResult.Depth depth = result.temperatures().get(i);
            List<Double> t = depth.monthlyC();
            rows[i] = new EPW_Ground_Temperatures_Depth(
                    (float) depth.depthM(),
                    text(config.conductivityWMK()), text(config.densityKgM3()),
                    text(config.specificHeatJKgK()),
                    t.get(0).floatValue(), t.get(1).floatValue(), t.get(2).floatValue(),
                    t.get(3).floatValue(), t.get(4).floatValue(), t.get(5).floatValue(),
                    t.get(6).floatValue(), t.get(7).floatValue(), t.get(8).floatValue(),
                    t.get(9).floatValue(), t.get(10).floatValue(), t.get(11).floatValue());
        }
        // All three setters run only after calculate has returned, so an exception from it leaves
        // them uncalled.
        target.setEpw_ground_temperatures(new EPW_Ground_Temperatures(rows.length, rows));
        target.setGroundAudit(result.toMap());
        target.setGroundConfiguration(config);
    }

    private static String text(Double value) { return value == null ? "" : value.toString(); }

    /**
     * The interrupt flag is read without being cleared; calling this once per interval lets long
     * inputs stop promptly.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new java.util.concurrent.CancellationException(
                    "Ground-temperature calculation canceled");
        }
    }
}
