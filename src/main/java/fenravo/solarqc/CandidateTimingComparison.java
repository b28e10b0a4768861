/*
 * Decides by two-way held-out validation whether a per-month clock shift can be chosen for the
 * solar data. select first finds disputed months from the native per-month shifts, the monthly GHI
 * fits and the source component timing. It then builds candidate vectors: ORIGINAL (all zero),
 * MONTHLY (the native shifts) and, when the months agree, COMMON (one shared shift). scoreFold
 * fits on even or odd days and scores each candidate on the other parity. A candidate resolves
 * only if it wins both folds and maps to a single distinct vector; the result and the per-fold
 * evidence go into a Selection.
 */
package fenravo.solarqc;

import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N13Metrics;
import fenravo.solarqc.retained.N13Search;
import fenravo.solarqc.retained.ReferenceGeometry;
import fenravo.solarqc.retained.RetainedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

final class CandidateTimingComparison {
  static final String METHOD = "fwg-held-out-solar-timing-r010-v1";
  /**
   * Twelve zero minutes, used as the ORIGINAL candidate, which applies no shift in any month.
   */
  private static final List<Integer> ZERO = Collections.nCopies(12, 0);
  /**
   * Minutes by which a winner's mean held-out phase error must undercut each rival whose vector
   * differs.
   */
  private static final double MIN_GAIN = 3.0;

  private CandidateTimingComparison() {}

  /**
   * choice is a candidate label or UNRESOLVED; minutes is null exactly when unresolved, which
   * resolved() tests; months holds the 1-based disputed months.
   */
  record Selection(
      String choice, List<Integer> minutes, List<Integer> months, Map<String, Object> evidence) {
    boolean resolved() {
      return minutes != null;
    }
  }

  /**
   * Means over the held-out months that were scored; bit i of monthMask is set when month i+1
   * counted, so candidates are compared only over identical month sets.
   */
  private record Score(
      double phase, double night, double geometry, double beam, int count, int monthMask) {}

  private record Fold(List<String> winners, Map<String, Object> evidence) {}

  /**
   * Returns null when there is nothing to decide: fewer than three disputed months and no
   * conflict, or still no disputed months after the conflict widening.
   */
  static Selection select(
      RetainedData data,
      List<MonthlyGhiTiming.Month> ghi,
      SourceComponentTiming.Result components,
      List<Integer> nativeShift,
      boolean rejected) {
    // Distinct signs of the nonzero native shifts; e.g. shifts of 0, 30 and 60 give [1], while a
    // mix of +30 and -30 gives [1, -1] and disables the disputed-month search below.
    var signs = nativeShift.stream().filter(x -> x != 0).map(Integer::signum).distinct().toList();
    var disputed = new ArrayList<Integer>();
    // A month with zero native shift is disputed when its GHI fit is stable and both fold fits and
    // the estimate lie at least 20 minutes in the common direction; e.g. sign -1 with fits -25 and
    // -30 and estimate -22 gives min(25, 30, 22) = 22 >= 20.
    if (signs.size() == 1 && nativeShift.contains(0)) {
      int sign = signs.get(0);
      for (var m : ghi) {
        if (nativeShift.get(m.month() - 1) == 0
            && m.stableFit()
            && Math.min(Math.min(sign * m.fit(0), sign * m.fit(1)), sign * m.estimate()) >= 20) {
          disputed.add(m.month());
        }
      }
    }
    boolean zeroComponents =
        components.months().size() == 12
            && components.months().stream()
                .allMatch(c -> c.stable() && c.hours() > 0 && c.offset() == 0);
    // The components report no shift in all twelve months while native shifts or a rejection say
    // otherwise.
    boolean conflict = zeroComponents && (!signs.isEmpty() || rejected);
    if (disputed.size() < 3 && !conflict) {
      return null;
    }
    // Under conflict, each month with a native shift, or each material GHI month when rejected, is
    // added without duplicates.
    if (conflict) {
      for (int i = 0; i < 12; i++) {
        if ((nativeShift.get(i) != 0 || rejected && ghi.get(i).material())
            && !disputed.contains(i + 1)) {
          disputed.add(i + 1);
        }
      }
    }
    if (disputed.isEmpty()) {
      return null;
    }
    Collections.sort(disputed);
    // Passing -1 makes common use the stable full-record estimates rather than one fold's fits.
    var fullCommon = common(ghi, -1);
    Map<String, List<Integer>> full = vectors(nativeShift, fullCommon);
    var first = scoreFold(data, ghi, full, 0);
    var second = scoreFold(data, ghi, full, 1);
    // The intersection keeps labels that won both folds; distinct vectors are counted, so MONTHLY
    // and COMMON with identical minutes still form a single alternative.
    var winners = new ArrayList<>(first.winners());
    winners.retainAll(second.winners());
    var alternatives = winners.stream().map(full::get).distinct().toList();
    String choice = alternatives.size() == 1 ? winners.get(0) : "UNRESOLVED";
    List<Integer> selected = alternatives.size() == 1 ? alternatives.get(0) : null;
    String reason = "Candidates must win both held-out splits on common observations.";
    // A nonzero selection under conflict is withdrawn unless the component origin is declared
    // measured.
    if (selected != null
        && conflict
        && selected.stream().anyMatch(v -> v != 0)
        && !ReferenceOnlySeven.componentOrigin(data).equals("declared measured")) {
      choice = "UNRESOLVED";
      selected = null;
      reason = "Original component timing and radiation-profile timing disagree.";
    }
    var ev =
        Evidence.map(
            "method", METHOD, "choice", choice, "reason", reason,
            "disputedMonths", disputed, "candidateMonthlyMinutes", full,
            "selectedMonthlyMinutes", selected, "minimumPhaseGainMinutes", MIN_GAIN,
            "componentOrigin", ReferenceOnlySeven.componentOrigin(data),
            "allOriginalComponentsZero", zeroComponents, "folds", List.of(first.evidence(), second.evidence()));
    return new Selection(choice, selected, List.copyOf(disputed), ev);
  }

  /**
   * Keeps the fixed order ORIGINAL, MONTHLY, COMMON, which sets the order of the evidence and of
   * the winners; COMMON is omitted when common is null.
   */
  private static Map<String, List<Integer>> vectors(List<Integer> local, Integer common) {
    var result = new LinkedHashMap<String, List<Integer>>();
    result.put("ORIGINAL", ZERO);
    result.put("MONTHLY", List.copyOf(local));
    if (common != null) {
      result.put("COMMON", Collections.nCopies(12, common));
    }
    return result;
  }

  /**
   * A negative training value uses each stable month's estimate; otherwise it uses the fold fit of
   * months with at least 7 samples in that fold. At least 8 values are needed, and the median is
   * returned only if it is within 90 minutes, at least 8 values lie within 15 of it and all lie
   * within 20; otherwise null.
   */
  private static Integer common(List<MonthlyGhiTiming.Month> months, int training) {
    var values =
        months.stream()
            .filter(m -> training < 0 ? m.stableFit() : m.samples(training) >= 7)
            .map(m -> training < 0 ? m.estimate() : m.fit(training))
            .sorted()
            .toList();
    if (values.size() < 8) {
      return null;
    }
    int n = values.size();
    // Median rounded to the nearest 5 minutes.
    int med = (int) Math.round((values.get((n - 1) / 2) + values.get(n / 2)) / 10.0) * 5;
    return Math.abs(med) <= 90
            && values.stream().filter(v -> Math.abs(v - med) <= 15).count() >= 8
            && values.stream().allMatch(v -> Math.abs(v - med) <= 20)
        ? med
        : null;
  }

  /**
   * training is the day parity (day % 2) used for fitting; rows of the other parity are held out
   * for scoring.
   */
  private static Fold scoreFold(
      RetainedData data,
      List<MonthlyGhiTiming.Month> months,
      Map<String, List<Integer>> full,
      int training) {
    int held = 1 - training;
    var monthly = new ArrayList<Integer>();
    var indexes = new ArrayList<List<Integer>>();
    for (int m = 1; m <= 12; m++) {
      int month = m;
      var train =
          IntStream.range(0, data.rows.size())
              .filter(i -> data.rows.get(i).month() == month && data.rows.get(i).day() % 2 == training)
              .boxed()
              .toList();
      // The fitted offset is kept only with high or moderate confidence and a magnitude of 30 to
      // 90 minutes; otherwise the month gets 0.
      var fit = new N13Search(data.subset(train), 0.0, true).run(0.0);
      boolean informative =
          fit.best() != null
              && List.of("high", "moderate").contains(fit.confidence())
              && Math.abs(fit.best().offset()) >= 30.0
              && Math.abs(fit.best().offset()) <= 90.0;
      monthly.add(informative ? (int) Math.round(fit.best().offset()) : 0);
      // Held-out rows of this month with a valid GHI; every candidate is scored on exactly these
      // observations.
      indexes.add(
          IntStream.range(0, data.rows.size())
              .filter(
                  i ->
                      data.rows.get(i).month() == month
                          && data.rows.get(i).day() % 2 == held
                          && RetainedData.valid(data.rows.get(i).ghi()))
              .boxed()
              .toList());
    }
    var fitted = vectors(monthly, common(months, training));
    // Drops COMMON when the full-record run found no common shift, so each fold scores the same
    // labels as full.
    fitted.keySet().retainAll(full.keySet());
    var scores = new LinkedHashMap<String, Score>();
    var rows = new ArrayList<Map<String, Object>>();
    for (var entry : fitted.entrySet()) {
      var vector = entry.getValue();
      double phase = 0, night = 0, shape = 0, beam = 0;
      int count = 0, monthMask = 0;
      var evidence = new ArrayList<Map<String, Object>>();
      for (int i = 0; i < 12; i++) {
        var m = months.get(i);
        // Months with fewer than 7 held-out samples are skipped for every candidate, which keeps
        // the month masks comparable.
        if (m.samples(held) < 7) {
          continue;
        }
        int shift = vector.get(i);
        var obs = indexes.get(i).stream().mapToInt(Integer::intValue).toArray();
        double[] extra = new double[obs.length];
        double squared = 0;
        int beamCount = 0;
        for (int j = 0; j < obs.length; j++) {
          var row = data.rows.get(obs[j]);
          // The candidate minutes are multiplied by 60 to offset the row start in seconds; the
          // unshifted integration serves as the reference.
          var g = data.geometry.integrate(row.start() + shift * 60.0, true);
          var reference = data.geometry.integrate(row.start(), true);
          extra[j] = g.n10();
          // The beam residual uses only rows whose reference n10/n11 ratio exceeds 0.26, with DNI
          // above 50 and both DNI and DHI valid; it compares GHI minus DHI with DNI scaled by the
          // shifted n10/n11 ratio.
          if (reference.n11() > 0.0
              && reference.n10() / reference.n11() > 0.26
              && row.dni() > 50.0
              && RetainedData.valid(row.dni())
              && RetainedData.valid(row.dhi())) {
            double delta = row.ghi() - row.dhi() - row.dni() * (g.n11() > 0.0 ? extra[j] / g.n11() : 0.0);
            squared += delta * delta;
            beamCount++;
          }
          }
          var metric = N13Metrics.evaluate(data, obs, extra, shift, 40, 4);
          // A month whose metric is not informative adds nothing and leaves its mask bit clear.
          if (!metric.informative()) {
            continue;
          }
          double mae = m.heldError(held, shift);
          // rmse is NaN when no row qualified for the beam residual, and it is then added to the
          // beam sum as 0.
          double rmse = beamCount > 0 ? Math.sqrt(squared / beamCount) : Double.NaN;
          evidence.add(Evidence.map("month", i + 1, "minutes", shift, "days", m.samples(held),
              "phaseMaeMinutes", mae, "ghiGeometryScore", metric.score(),
              "nightEnergyFraction", metric.nighttimeEnergyFraction(), "originalBeamRmse", rmse));
          phase += mae;
          shape += metric.score();
          night += metric.nighttimeEnergyFraction();
          beam += Double.isFinite(rmse) ? rmse : 0.0;
          count++;
          monthMask |= 1 << i;
        }
        var score = new Score(phase / count, night / count, shape / count, beam / count, count, monthMask);
        scores.put(entry.getKey(), score);
        rows.add(Evidence.map("candidate", entry.getKey(), "trainingVector", vector,
            "heldMonths", evidence, "phaseMaeMinutes", score.phase(),
            "ghiGeometryScore", score.geometry(), "nightFraction", score.night()));
    }
    var winners = new ArrayList<String>();
    boolean measured = ReferenceOnlySeven.componentOrigin(data).equals("declared measured");
    for (var label : scores.keySet()) {
      var s = scores.get(label);
      // Needs at least 8 scored months. Against every candidate with a different vector it must
      // cover the same months and cut phase error by MIN_GAIN, without exceeding night by 0.002,
      // geometry by 0.015 or, for measured components, beam RMSE by 5.
      boolean pass = s.count() >= 8;
      var v = fitted.get(label);
      for (var e : scores.entrySet()) {
        if (!e.getKey().equals(label) && !fitted.get(e.getKey()).equals(v)) {
          var other = e.getValue();
          pass &= other.monthMask() == s.monthMask()
              && other.phase() - s.phase() >= MIN_GAIN
              && s.night() <= other.night() + 0.002
              && s.geometry() <= other.geometry() + 0.015
              && (!measured || s.beam() <= other.beam() + 5.0);
        }
      }
      // Vetoed when a stable month's held-out fit is 30 or more minutes from the candidate shift
      // and the candidate's held-out error is at least 10 minutes worse; e.g. fit 60, candidate 0,
      // errors 25 versus 12 gives 13 >= 10.
      for (var m : months) {
        if (m.samples(held) >= 7
            && Math.abs(m.fit(held) - v.get(m.month() - 1)) >= 30
            && m.stableFit()
            && m.heldError(held, v.get(m.month() - 1)) - m.heldError(held, m.fit(held)) >= 10.0) {
          pass = false;
        }
      }
      if (pass) {
        winners.add(label);
      }
    }
    return new Fold(winners, Evidence.map("trainingDates", training == 0 ? "even" : "odd",
        "heldOutDates", held == 0 ? "even" : "odd", "candidates", rows,
        "supportedCandidates", winners));
  }
}
