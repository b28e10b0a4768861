/*
 * Computes, for every interval of an EPW time axis, solar geometry and clearness predictors
 * derived from global horizontal radiation, then passes them with station pressure to the
 * decomposition engine. The constructor makes two passes. The first works out hourly clearness and
 * per-day totals keyed by data period and solar-time date. The second copies each day's result to
 * its intervals and forms persistence from neighbouring hourly clearness. A day gets a daily value
 * only when it has exactly 24 valid, contiguous, on-the-hour one-hour intervals starting at hour
 * 0. decompose picks the daily value its model needs and returns a failure result when that value
 * is missing.
 */
package fenravo.solarqc;

import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.epw.EpwTimeAxis;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarIntervalGeometry;
import fenravo.solarqc.decomposition.Engerer2ReferencePredictors;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Daily clearness, persistence and decomposition inputs over one time axis. */
public final class SolarSeriesPredictors {
  public static final String METHOD =
      "fwg-solar-series-predictors-v6-epw-n1-n5-pb-midpoint-zenith-85";
  public static final double PB_MAXIMUM_MIDPOINT_ZENITH_DEGREES = 85.0;
  /**
   * Intervals whose midpoint cosine of zenith is at or below cos(85°) are left out of the Paulescu
   * daily mean.
   */
  private static final double PB_MINIMUM_MIDPOINT_COSINE =
      Math.cos(Math.toRadians(PB_MAXIMUM_MIDPOINT_ZENITH_DEGREES));

  private final List<EPW_Data_Fields> records;
  private final EpwTimeAxis axis;
  private final SolarIntervalGeometry[] geometry;
  private final double latitude, longitude, timeZone;
  private final double[] daily;
  private final double[] paulescuDaily;
  private final double[] persistence;
  private final boolean[] paulescuEligible;
  private final int[] paulescuEligibleCount;

  public SolarSeriesPredictors(
      List<EPW_Data_Fields> records, EpwTimeAxis axis, double latitude, double longitude,
      double timeZone) {
    if (records.size() != axis.size())
      throw new IllegalArgumentException("Solar records/time-axis mismatch");
    this.records = records;
    this.axis = axis;
    this.latitude = latitude;
    this.longitude = longitude;
    this.timeZone = timeZone;
    geometry = new SolarIntervalGeometry[axis.size()];
    daily = new double[axis.size()];
    paulescuDaily = new double[axis.size()];
    persistence = new double[axis.size()];
    paulescuEligible = new boolean[axis.size()];
    paulescuEligibleCount = new int[axis.size()];
    double[] hourly = new double[axis.size()];
    Map<Day, Aggregate> days = new HashMap<>();
    for (int i = 0; i < axis.size(); i++) {
      EpwInterval interval = axis.interval(i);
      geometry[i] = SolarGeometryCalculator.calculate(interval, latitude, longitude, timeZone);
      double ghi = records.get(i).getN13_global_horizontal_radiation().floatValue();
      double h0 = geometry[i].extraterrestrialHorizontalIrradiationWhM2();
      boolean valid = validGhi(ghi) && Double.isFinite(h0) && h0 >= 0.0;
      // Hourly clearness is clipped to [0, 1] and is NaN for invalid GHI or zero extraterrestrial
      // irradiation; for example, GHI 400 over h0 800 gives 0.5.
      hourly[i] = valid && h0 > 0.0 ? clip(ghi / h0) : Double.NaN;
      Aggregate a = days.computeIfAbsent(key(interval), ignored -> new Aggregate());
      // The &= makes any bad interval invalidate the whole day, and the chain check requires each
      // interval's solar start to equal the previous interval's solar end.
      a.valid &= valid && Math.abs(interval.durationHours() - 1.0) < 1.0e-9
          && interval.solarStartLST().getMinute() == 0
          && (a.last == null || a.last.solarEndLST().equals(interval.solarStartLST()));
      // Only the first interval seen for a day is checked for starting at hour 0.
      if (a.count == 0) a.valid &= interval.solarStartLST().getHour() == 0;
      a.last = interval;
      a.count++;
      paulescuEligible[i] = valid && h0 > 0.0 &&
          geometry[i].midpointCosZenith() > PB_MINIMUM_MIDPOINT_COSINE;
      // Valid night intervals still add to the GHI and h0 sums, while only zenith-eligible
      // intervals add to the Paulescu ratio sum.
      if (valid) {
        a.ghi += ghi;
        a.h0 += h0;
        if (paulescuEligible[i]) {
          a.ktSum += ghi / h0;
          a.daylightCount++;
        }
      }
    }
    for (int i = 0; i < axis.size(); i++) {
      Aggregate a = days.get(key(axis.interval(i)));
      // Daily clearness is a ratio of sums, clipped; for example, a day summing GHI 4000 and h0
      // 8000 gives 0.5 for all 24 of its intervals.
      daily[i] = a.valid && a.count == 24 && a.h0 > 0.0 ? clip(a.ghi / a.h0) : Double.NaN;
      // The Paulescu daily value is instead a mean of unclipped per-interval ratios over eligible
      // intervals.
      paulescuDaily[i] = a.valid && a.count == 24 && a.daylightCount > 0
          ? (a.ktSum / a.daylightCount) : Double.NaN;
      paulescuEligibleCount[i] = a.daylightCount;
      // Neighbours count only inside the same data period with matching clock and solar
      // boundaries; two finite neighbours 0.4 and 0.6 give 0.5, one finite neighbour is used
      // alone, and with neither the interval's own hourly value, possibly NaN, is kept.
      double left = i > 0 && contiguous(i - 1, i) ? hourly[i - 1] : Double.NaN;
      double right = i + 1 < axis.size() && contiguous(i, i + 1) ? hourly[i + 1] : Double.NaN;
      persistence[i] = Double.isFinite(left) && Double.isFinite(right) ? (left + right) / 2.0
          : Double.isFinite(left) ? left : Double.isFinite(right) ? right : hourly[i];
    }
  }

  public double dailyClearness(int index) { return daily[index]; }
  public double paulescuDailyClearness(int index) { return paulescuDaily[index]; }
  public boolean paulescuPredictorEligible(int index) { return paulescuEligible[index]; }
  public int paulescuEligibleRecordCount(int index) { return paulescuEligibleCount[index]; }
  /** Unclipped interval clearness ghi/h0, without the Paulescu midpoint-zenith filter. */
  public double paulescuRawIntervalClearness(int index) {
    double ghi = records.get(index).getN13_global_horizontal_radiation().floatValue();
    double h0 = geometry[index].extraterrestrialHorizontalIrradiationWhM2();
    return validGhi(ghi) && h0 > 0.0 ? ghi / h0 : Double.NaN;
  }
  public double persistenceClearness(int index) { return persistence[index]; }
  public SolarIntervalGeometry geometry(int index) { return geometry[index]; }

  public SolarDecompositionResult decompose(SolarDecompositionModel model, int index) {
    return decompose(model, index, null);
  }

  public SolarDecompositionResult decompose(
      SolarDecompositionModel model, int index, Consumer<Map<String, Object>> trace) {
    // Paulescu-Blaga uses the mean-of-ratios daily value; every other model uses the clipped ratio
    // of sums.
    double selectedDaily = model == SolarDecompositionModel.PAULESCU_BLAGA_2019
        ? paulescuDaily[index] : daily[index];
    double ghi = records.get(index).getN13_global_horizontal_radiation().floatValue();
    // A missing daily value is fatal only for positive GHI under a model that needs it; the
    // no-eligible reason is chosen when the ordinary daily value shows the day was otherwise
    // complete.
    if (validGhi(ghi) && ghi > 0.0 && requiresDaily(model) && !Double.isFinite(selectedDaily))
      return new SolarDecompositionResult(false,
          model == SolarDecompositionModel.PAULESCU_BLAGA_2019 &&
              paulescuEligibleCount[index] == 0 && Double.isFinite(daily[index]) ?
              "no-eligible-paulescu-daily-records" : "incomplete-daily-ghi-context",
          model, ghi, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
          Double.NaN, 0.0, false, 0, Double.NaN);
    SolarIntervalGeometry g = geometry[index];
    double pressure = records.get(index).getN9_atmospheric_station_pressure().floatValue();
    // Non-finite pressure or pressure outside 31,000–120,000 Pa falls back to standard atmospheric
    // pressure.
    if (!Double.isFinite(pressure) || pressure < 31_000.0 || pressure > 120_000.0)
      pressure = 101325.0;
    return SolarDecompositionEngine.decompose(
        model, ghi, g.extraterrestrialHorizontalIrradiationWhM2(), g.meanPositiveCosZenith(),
        g.midpointCosZenith(),
        g.extraterrestrialDirectNormalIrradiationWhM2(),
        pressure, axis.interval(index).durationHours(),
        g.sunlitFraction() > 0.0 && g.sunlitFraction() < 0.999999, selectedDaily,
        g.apparentSolarTimeAtMidpointHours(), persistence[index], 20.0, 0.065, 1.0, 5.0, 10.0, 1.0,
        model == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY
            ? Engerer2ReferencePredictors.calculate(axis.interval(index), latitude, longitude, timeZone)
            : null,
        trace);
  }

  private boolean contiguous(int left, int right) {
    return axis.interval(left).dataPeriodIndex() == axis.interval(right).dataPeriodIndex()
        && axis.interval(left).endLST().equals(axis.interval(right).startLST())
        && axis.interval(left).solarEndLST().equals(axis.interval(right).solarStartLST());
  }
  private static boolean requiresDaily(SolarDecompositionModel model) {
    return model == SolarDecompositionModel.RIDLEY_BOLAND_LAURET_2010
        || model == SolarDecompositionModel.PAULESCU_BLAGA_2019;
  }
  /** GHI is usable when finite, non-negative and below the 9999 missing-value marker. */
  private static boolean validGhi(double value) {
    return Double.isFinite(value) && value >= 0.0 && value < 9_999.0;
  }
  private static double clip(double value) { return Math.max(0.0, Math.min(1.0, value)); }
  /**
   * Including the data period keeps identical calendar dates from different periods in separate
   * days.
   */
  private static Day key(EpwInterval interval) {
    return new Day(interval.dataPeriodIndex(), interval.solarStartLST().toLocalDate());
  }

  private record Day(int period, LocalDate date) {}
  /**
   * Running per-day totals; last holds the previous interval for the contiguity check.
   */
  private static final class Aggregate {
    private int count;
    private boolean valid = true;
    private double ghi;
    private double h0;
    private double ktSum;
    private int daylightCount;
    private EpwInterval last;
  }
}
