/*
 * Builds one timing assessment from retained hourly rows. It runs a reference evidence pass over
 * the whole record and over each month, plus a GHI offset search with its monthly analysis, and
 * caches the search results by data content. The accessors then combine the global search with
 * monthly support to give a confidence label, whether the displacement is supported and material,
 * per-month remap offsets in hours, and whether material timing stays unresolved. toMap gathers
 * all of it into one ordered evidence map.
 */
package fenravo.solarqc;

import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwTimeAxis;
import fenravo.output.ArtifactNames;
import fenravo.solarqc.retained.Evidence;
import fenravo.solarqc.retained.N10ReferenceEvidence;
import fenravo.solarqc.retained.N13Metrics;
import fenravo.solarqc.retained.N13Monthly;
import fenravo.solarqc.retained.N13Search;
import fenravo.solarqc.retained.RetainedData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Canonical independent-interval solar timing assessment. */
final class GeneralSolarAssessment {
    static final String METHOD = "fwg-general-timing-monthly-v2-independent-search";

    final N10ReferenceEvidence.Result n10;
    final N13Search.Result n13;
    final N13Monthly.Result monthly;
    final N13Metrics selected;

    /**
     * Holds one entry per month that has rows, in month order; months with no rows are left out,
     * so the list can hold fewer than twelve.
     */
    private final java.util.List<Map<String, Object>> n10Months;

    private GeneralSolarAssessment(RetainedData data) {
        n10 = N10ReferenceEvidence.assess(data);
        n10Months = new ArrayList<>();
        for (int m = 1; m <= 12; m++) {
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < data.rows.size(); i++) if (data.rows.get(i).month() == m) indexes.add(i);
            if (!indexes.isEmpty()) {
                n10Months.add(Evidence.map("month", m, "evidence", N10ReferenceEvidence.assess(data.subset(indexes)).toMap()));
            }
        }
        // The cache key text is the first header, then each row's start and exact GHI bits in hex,
        // so a change to a single value gives a different digest and a fresh search.
        StringBuilder identity = new StringBuilder(data.headers.get(0));
        for (RetainedData.Row r : data.rows) identity.append('|').append(r.start()).append(':').append(Double.toHexString(r.ghi()));
        String key = ArtifactNames.digest(identity.toString());
        GhiEvidence cached;
        synchronized (GHI_CACHE) {
            cached = GHI_CACHE.get(key);
        }
        // On a miss the search runs outside the lock. The monthly analysis is anchored at zero and
        // gets the global best offset only for comparison, or NaN when the search found none.
        if (cached == null) {
            N13Search search = new N13Search(data, 0.0, false);
            N13Search.Result result = search.run(0.0);
            cached = new GhiEvidence(result, search.selectedMetrics(), N13Monthly.analyzeIndependent(data, 0.0,
                    result.best() == null ? Double.NaN : result.best().offset()));
            synchronized (GHI_CACHE) {
                // Bounded cache: drop the oldest entry once eight are held.
                if (GHI_CACHE.size() >= 8) GHI_CACHE.remove(GHI_CACHE.keySet().iterator().next());
                GHI_CACHE.put(key, cached);
            }
        }
        n13 = cached.search;
        selected = cached.selected;
        monthly = cached.monthly;
    }

    static GeneralSolarAssessment assess(Path source, EpwReadResult read, EpwTimeAxis axis) throws IOException {
        return new GeneralSolarAssessment(RetainedData.onAxis(source, read.getCharset(), axis));
    }

    /**
     * Returns NaN when the search found no best offset; NaN fails every >= 30 test below, so
     * material() is then false.
     */
    double offset() {
        return n13.best() == null ? Double.NaN : n13.best().offset();
    }

    /**
     * Monthly disagreement overrides the global label: an assessed spread of 75 gives
     * "indeterminate" whatever the search reported; otherwise the search's own confidence passes
     * through.
     */
    String confidence() {
        N13Monthly.Support support = monthly.support();
        return support.assessed() && (support.maximumDeviation() > 30.0 || support.spread() > 60.0)
                ? "indeterminate" : n13.confidence();
    }

    boolean supported() {
        return ("high".equals(confidence()) || "moderate".equals(confidence()))
                && !n13.atBoundary() && !n13.uncertainty().multimodal();
    }

    boolean material() {
        return supported() && Math.abs(offset()) >= 30.0;
    }

    /** Equivalent clock-hour source offsets, proven independently for each month. */
    double[] remapOffsetsHours() {
        // Months that are unsupported, below 30 minutes of delta, or absent stay at 0.0; a
        // supported delta of -45 minutes becomes -0.75 hours at index month-1.
        double[] offsets = new double[12];
        for (N13Monthly.Month m : monthly.months()) {
            if (m.supported() && Math.abs(m.deltaFromN10()) >= 30.0) {
                offsets[m.month() - 1] = m.deltaFromN10() / 60.0;
            }
        }
        return offsets;
    }

    boolean hasMonthRemapping() {
        return Arrays.stream(remapOffsetsHours()).anyMatch(x -> x != 0.0);
    }

    boolean unresolvedMaterialTiming() {
        if (n13.best() == null) return false;
        // A large global offset counts as unresolved when it sits on the search boundary or is
        // multimodal, even if unsupported; a supported material offset counts as unresolved when
        // any month fails support.
        if (Math.abs(offset()) >= 30.0
                && (n13.atBoundary() || n13.uncertainty().multimodal())) return true;
        return material() && monthly.months().stream().anyMatch(m -> !m.supported());
    }

    /**
     * Every derived accessor is evaluated afresh at call time; Evidence.map takes alternating keys
     * and values.
     */
    Map<String, Object> toMap() {
        return Evidence.map("method", METHOD, "basis", "canonical numbered-hour intervals; fixed EPW offset",
                "calendar", "source N1\u2013N5 in fixed local standard time; monthly subsets preserve the original intervals",
                "monthlySearchAnchors", "fixed zero anchor; global estimate used only for comparison",
                "n10", n10.toMap(), "n10Monthly", n10Months,
                "n13", n13.toMap(),
                "n13Monthly", monthly.toMap(),
                "selectedBasisMetrics", selected.toMap(),
                "combinedConfidence", confidence(),
                "supportedMaterialDisplacement", material(),
                "monthlyRemapOffsetsHours", Arrays.stream(remapOffsetsHours()).boxed().toList(),
                "unresolvedMaterialTiming", unresolvedMaterialTiming(),
                "n10Limit", "Native reference screen; N10 bootstrap equivalence is not claimed",
                "n13Bootstrap", "Mulberry32 initialized at 1714 (base seed 1701 + stream offset 13); day blocks; 240 global / 160 monthly");
    }

    private record GhiEvidence(N13Search.Result search, N13Metrics selected, N13Monthly.Result monthly) { }
    /**
     * Shared by all instances and guarded by synchronizing on itself; LinkedHashMap keeps
     * insertion order, so the first key iterated is the oldest entry.
     */
    private static final java.util.Map<String, GhiEvidence> GHI_CACHE = new LinkedHashMap<>();
}
