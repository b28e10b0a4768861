/*
 * Runs the N13 offset search separately on each calendar month's rows and judges how well the
 * monthly optima agree with a global offset. analyze walks months 1 to 12, runs a monthly-mode
 * N13Search on each month's subset and grades each month. It then compares neighbouring months as
 * seams, with December wrapping to January. Supported months are summarized into a Support, and
 * combined merges that Support with the global confidence. screenedSeven and sourceMaterialCount
 * adjust an existing Support afterwards.
 */
package fenravo.solarqc.retained;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class N13Monthly {
    private N13Monthly() {}
    public record Month(int month, N13Search.Result search, double deltaFromN10, double deltaFromGlobal, String status) {
        /**
         * A month counts as supported only if its search found a best candidate with high or
         * moderate confidence. Low, indeterminate or undetermined months count only toward the raw
         * month total.
         */
        public boolean supported() { return search.best() != null && List.of("high","moderate").contains(search.confidence()); }
        public Map<String,Object> toMap() { return Evidence.map("month", month, "search", search.toMap(), "confidence", Evidence.map("level", search.confidence()), "optimumEffectiveOffsetMinutes", search.best()==null?null:search.best().offset(), "deltaFromN10Minutes", deltaFromN10, "deltaFromGlobalN13Minutes", deltaFromGlobal, "status", status); }
    }
    public record Support(boolean assessed, String level, int informativeMonths, int rawMonths, int weakMonths, int materialMonths, int materialSeams, double spread, double maximumDeviation, List<String> reasons) {
        public Map<String,Object> toMap() {
            Map<String,Object> out = Evidence.map("assessed", assessed, "level", level, "informativeMonthCount", informativeMonths, "rawInformativeMonthCount", rawMonths, "weakEvidenceMonthCount", weakMonths, "reasons", reasons);
            // Material counts, spread and deviation are written out only when assessed. With no
            // supported months, spread and deviation are NaN.
            if (assessed) out.putAll(Evidence.map("materialMonthCount", materialMonths, "materialSeamCount", materialSeams, "spreadMinutes", spread, "maximumAbsoluteDeviationMinutes", maximumDeviation));
            return out;
        }
    }
    public record Result(List<Month> months, List<Map<String,Object>> seams, Support support) {
        public Map<String,Object> toMap() { return Evidence.map("months", months.stream().map(Month::toMap).toList(), "seams", seams, "support", support.toMap()); }
    }
    /**
     * Unknown or null levels rank 0, the same as indeterminate.
     */
    public static int rank(String level) { return "high".equals(level)?3:"moderate".equals(level)?2:"low".equals(level)?1:0; }
    /**
     * The result is the weaker of the two levels. For example, global "high" (3) with monthly
     * "moderate" (2) gives index 2, "moderate". An unassessed monthly Support leaves the global
     * level unchanged.
     */
    public static String combined(String global, Support monthly) { if (!monthly.assessed) return global; return new String[]{"indeterminate","low","moderate","high"}[Math.min(rank(global), rank(monthly.level))]; }
    /**
     * The global offset is offered to the search as an extra candidate beside 0.
     * analyzeIndependent offers only 0, so global plays no part in finding the monthly optimum.
     */
    public static Result analyze(RetainedData data, double basis, double global) { return analyze(data, basis, global, true); }
    public static Result analyzeIndependent(RetainedData data, double basis, double global) { return analyze(data, basis, global, false); }
    private static Result analyze(RetainedData data, double basis, double global, boolean useGlobalAnchor) {
        List<Month> months = new ArrayList<>();
        for (int m=1;m<=12;m++) {
            RetainedData.checkCancelled();
            List<Integer> idx = new ArrayList<>();
            for (int i=0;i<data.rows.size();i++) if (data.rows.get(i).month()==m) idx.add(i);
            N13Search.Result s = new N13Search(data.subset(idx), basis, true).run(useGlobalAnchor ? new double[]{global,0.0} : new double[]{0.0});
            // A month with no best candidate gets NaN, so its delta is NaN too.
            double seleased = s.best()==null ? Double.NaN : s.best().offset();
            double delta = seleased - global;
            // Consistent needs both the month's own offset and its difference from global within 2
            // minutes. For example, offset 20 with global 5 gives |20|<30 and |15|<30, so
            // "near-consistent". An offset of 40 is "materially-different" whatever global is.
            String status = s.best()==null ? "indeterminate" : !List.of("high","moderate").contains(s.confidence()) ? "weak-evidence" : Math.abs(seleased)<=2 && Math.abs(delta)<=2 ? "consistent" : Math.abs(seleased)<30 && Math.abs(delta)<30 ? "near-consistent" : "materially-different";
            months.add(new Month(m, s, seleased, delta, status));
        }
        List<Map<String,Object>> seams = new ArrayList<>(); int materialSeams=0;
        // The deltaFromN10 field holds each month's own best offset, so jump is the change in
        // optimum across the junction. For example, offsets 5 and 40 give a jump of 35. That jump
        // counts as material only if one side is a supported materially-different month.
        for (int i=0;i<12;i++) { Month a=months.get(i), b=months.get((i+1)%12); if (a.search.best()==null||b.search.best()==null) continue; double jump=b.deltaFromN10-a.deltaFromN10; boolean material=Math.abs(jump)>=30 && ((a.status.equals("materially-different")&&a.supported())||(b.status.equals("materially-different")&&b.supported())); if(material)materialSeams++; seams.add(Evidence.map("fromMonth",a.month,"toMonth",b.month,"jumpMinutes",jump,"material",material)); }
        List<Month> supported = months.stream().filter(Month::supported).toList();
        // raw counts every month with a best candidate, while material months are counted only
        // among supported months.
        int raw = (int)months.stream().filter(m->m.search.best()!=null).count(), informative = supported.size(), material=(int)supported.stream().filter(m->m.status.equals("materially-different")).count();
        double min = supported.stream().mapToDouble(Month::deltaFromN10).min().orElse(Double.NaN), max = supported.stream().mapToDouble(Month::deltaFromN10).max().orElse(Double.NaN);
        // Spread is the range of supported monthly optima, and deviation is their largest absolute
        // distance from global. Both are NaN when nothing is supported.
        double deviation = supported.stream().mapToDouble(m -> Math.abs(m.deltaFromGlobal)).max().orElse(Double.NaN), spread=max-min;
        // At least eight informative months are required before a level is assigned; otherwise
        // level stays null.
        List<String> reasons = new ArrayList<>(); String level=null; boolean assessed=informative>=8;
        if (!assessed) reasons.add("Only "+informative+" month(s) contained moderate-or-high independent N13 evidence.");
        else { level=level(informative, deviation, spread, material, materialSeams); if(material>0)reasons.add(material+" month(s) have a materially different N13 optimum."); if(materialSeams>0)reasons.add(materialSeams+" TMY month junction(s) have a material N13 timing jump."); if(level.equals("indeterminate"))reasons.add("Monthly N13 consistency exceeds the calibrated acceptance limits."); }
        // weakMonths is the number of months that found an optimum without reaching moderate
        // confidence.
        return new Result(List.copyOf(months), List.copyOf(seams), new Support(assessed,level,informative,raw,raw-informative,material,materialSeams,spread,deviation,List.copyOf(reasons)));
    }
    /**
     * Tiers are tried from strictest down, and only high also requires ten or more months. For
     * example, count 9, deviation 12, spread 25 and no material months or seams fails high on
     * count alone and returns "moderate".
     */
    private static String level(int count, double deviation, double spread, int material, int seams) { if (count>=10&&deviation<=15&&spread<=30&&material==0&&seams==0)return "high"; if(deviation<=30&&spread<=60&&material<=1&&seams<=2)return "moderate"; if(deviation<=45&&spread<=90&&material<=3&&seams<=4)return "low"; return "indeterminate"; }
    /**
     * Promotes an unassessed Support with exactly seven informative months and no material months
     * or seams to an assessed one. Because level is called with count 7, the result can never be
     * "high". Reasons are cleared. Any other input throws.
     */
    public static Support screenedSeven(Support screen) { if (screen.assessed()||screen.informativeMonths()!=7||screen.materialMonths()!=0||screen.materialSeams()!=0) throw new IllegalArgumentException("Seven stable months required"); return new Support(true,level(7,screen.maximumDeviation(),screen.spread(),0,0),7,screen.rawMonths(),screen.weakMonths(),0,0,screen.spread(),screen.maximumDeviation(),List.of()); }
    /**
     * When a mismatch is recognized, the material count is recounted from independent months that
     * are supported and have a finite delta, counting those at least 30 minutes from global. The
     * recount is used only if it covers at least as many months as the primary informative count;
     * otherwise the primary count is kept.
     */
    public static int sourceMaterialCount(boolean recognizedMismatch, Support primary, List<Month> independent) { if(!recognizedMismatch||!primary.assessed)return primary.materialMonths; List<Month> paired=independent.stream().filter(m->m.supported()&&Double.isFinite(m.deltaFromGlobal)).toList(); return !paired.isEmpty()&&paired.size()>=primary.informativeMonths?(int)paired.stream().filter(m->Math.abs(m.deltaFromGlobal)>=30).count():primary.materialMonths; }
}
