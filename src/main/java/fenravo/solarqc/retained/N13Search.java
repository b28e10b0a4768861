/*
 * Finds the minute offset, clamped to ±90 around basis, that minimizes the N13Metrics score over
 * RetainedData rows. run first scores a 15-minute coarse grid on a sample of rows using screening
 * integration. It refines around the two best coarse offsets, then scores a few chosen offsets on
 * every row at full precision. The winner's confidence comes from its score, its separation from a
 * rival at least 10 minutes away, the width of the near-optimal fine band and a seeded day-block
 * bootstrap. Monthly mode lowers thresholds and budgets and widens the fine step.
 */
package fenravo.solarqc.retained;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class N13Search {
    private final RetainedData data; private final double basis; private final boolean monthly; private final int minRecords,minPairs,budget,fineStep,fineWindow;
    /**
     * Monthly against whole-data settings: minimum records 30 against 300, minimum pairs 4 against
     * 24, sample budget 72 against 480, fine step 5 against 1 minute, fine window ±15 against ±12
     * minutes.
     */
    public N13Search(RetainedData data,double basis,boolean monthly){this.data=data;this.basis=basis;this.monthly=monthly;minRecords=monthly?30:300;minPairs=monthly?4:24;budget=monthly?72:480;fineStep=monthly?5:1;fineWindow=monthly?15:12;}
    public static int[] all(int n){int[]v=new int[n];for(int i=0;i<n;i++)v[i]=i;return v;}
    /**
     * Picks evenly spaced positions that always include the first and last. For example, size 10
     * and want 4 give positions 0, 3, 6 and 9. Rounding collisions are dropped by the set, so the
     * result can hold fewer than want. want 1 picks position 0 because the divisor is clamped to
     * 1.
     */
    private static List<Integer> sample(List<Integer>source,int want){if(source.size()<=want)return source;Set<Integer>s=new LinkedHashSet<>();for(int i=0;i<want;i++)s.add(source.get((int)Math.floor(i*(source.size()-1.0)/Math.max(1,want-1)+.5)));return new ArrayList<>(s);}
    /**
     * Builds the sample from three pools. The first is valid rows within two places of a GHI
     * crossing of 1 between consecutive valid rows. The second is each month's brightest rows, at
     * least 4 or budget/48. The third is all valid rows. With budget 72, transitions get
     * floor(25.2)=25, bright rows 18, and the uniform pool fills the remainder from actual sizes.
     * The TreeSet union sorts and deduplicates, so the total can fall below budget.
     */
    private int[] sampleIndexes(){List<Integer>valid=new ArrayList<>();Set<Integer>transitions=new TreeSet<>();List<List<Integer>>byMonth=new ArrayList<>();for(int i=0;i<12;i++)byMonth.add(new ArrayList<>());Boolean previous=null;for(int i=0;i<data.rows.size();i++){RetainedData.Row r=data.rows.get(i);if(RetainedData.valid(r.ghi())){valid.add(i);byMonth.get(r.month()-1).add(i);boolean positive=r.ghi()>1;if(previous!=null&&positive!=previous)for(int j=-2;j<=2;j++){int x=i+j;if(x>=0&&x<data.rows.size()&&RetainedData.valid(data.rows.get(x).ghi()))transitions.add(x);}previous=positive;}}Set<Integer>high=new TreeSet<>();for(List<Integer>m:byMonth){m.sort(Comparator.comparingDouble((Integer i)->data.rows.get(i).ghi()).reversed());high.addAll(m.subList(0,Math.min(m.size(),Math.max(4,budget/48))));}List<Integer>t=sample(new ArrayList<>(transitions),(int)Math.floor(budget*.35)),h=sample(new ArrayList<>(high),(int)Math.floor(budget*.25));Set<Integer>out=new TreeSet<>(t);out.addAll(h);out.addAll(sample(valid,Math.max(0,budget-t.size()-h.size())));return out.stream().mapToInt(Integer::intValue).toArray();}
    /**
     * basis and offset are in minutes, hence the ×60 added to the row start in seconds. Sampled
     * runs use screening integration and looser thresholds. For example, 72 samples give records
     * min(30, max(20, 10)) = 20 and pairs min(4, max(8, 3)) = 4.
     */
    private Candidate evaluate(double offset,int[]samples,boolean full){RetainedData.checkCancelled();double[]extra=new double[samples.length];for(int i=0;i<samples.length;i++)extra[i]=data.geometry.integrate(data.rows.get(samples[i]).start()+(basis+offset)*60,!full).n10();int rec=full?minRecords:Math.min(minRecords,Math.max(20,(int)Math.floor(samples.length*.15)));int pair=full?minPairs:Math.min(minPairs,Math.max(8,samples.length/24));return new Candidate(offset,N13Metrics.evaluate(data,samples,extra,basis+offset,rec,pair),extra);}
    /**
     * Offset 0 means the basis itself, scored on every row.
     */
    public N13Metrics selectedMetrics(){return evaluate(0,all(data.rows.size()),true).metrics;}
    /**
     * For full candidates, extra is built over all rows in order, so extra[i] belongs to row i;
     * the bootstrap indexes it that way.
     */
    public record Candidate(double offset,N13Metrics metrics,double[]extra){public Map<String,Object>toMap(){return Evidence.map("offsetMinutes",offset,"score",metrics.score(),"metrics",metrics.toMap());}}public record Uncertainty(boolean assessed,boolean multimodal,double support,List<Map<String,Object>>candidates,int dayCount,int iterations,int successes,double low,double median,double high){public Map<String,Object>toMap(){return Evidence.map("assessed",assessed,"method","deterministic day-block bootstrap","seed",1701,"multimodal",multimodal,"bestSupportFraction",support,"candidateSupport",candidates,"dayCount",dayCount,"iterations",iterations,"successfulIterations",successes,"intervalMinutes",assessed?Evidence.map("lower95",low,"median",median,"upper95",high):null);}}public record Result(Candidate best,List<Candidate>candidates,double separation,double width,Uncertainty uncertainty,String confidence,boolean atBoundary,int sampleCount){public Map<String,Object>toMap(){return Evidence.map("best",best==null?null:best.toMap(),"fullCandidates",candidates.stream().map(Candidate::toMap).toList(),"scoreSeparation",separation,"nearOptimalWidthMinutes",width,"uncertainty",uncertainty.toMap(),"confidence",confidence,"atBoundary",atBoundary,"sampleRecordCount",sampleCount);}}
    /**
     * Uninformative or non-finite candidates are dropped after each stage, and an empty stage
     * returns the empty result. Full offsets take up to two fine optima at least max(fineStep,10)
     * apart, plus the fine best ±10 in 5-minute steps. Each finite extra candidate is added
     * ±fineStep, and all are clamped to ±90. Separation is the rival's relative score gap, NaN
     * without a rival. Width spans fine offsets scoring within 3% of the fine best.
     */
    public Result run(double...extraCandidates){int[]samples=sampleIndexes();List<Candidate>coarse=new ArrayList<>();for(int off=-90;off<=90;off+=15)coarse.add(evaluate(off,samples,false));Comparator<Candidate>cmp=Comparator.comparingDouble(c->c.metrics.score());coarse.removeIf(c->!c.metrics.informative()||!Double.isFinite(c.metrics.score()));coarse.sort(cmp);if(coarse.isEmpty())return empty(samples.length);Set<Double>fineOffsets=new TreeSet<>();for(Candidate c:coarse.subList(0,Math.min(2,coarse.size()))){double low=Math.max(-90,c.offset-fineWindow),high=Math.min(90,c.offset+fineWindow);for(double off=low;off<=high;off+=fineStep)fineOffsets.add(off);fineOffsets.add(high);}List<Candidate>fine=new ArrayList<>();for(double off:fineOffsets)fine.add(evaluate(off,samples,false));fine.removeIf(c->!c.metrics.informative()||!Double.isFinite(c.metrics.score()));fine.sort(cmp);if(fine.isEmpty())return empty(samples.length);Set<Double>fullOffsets=new LinkedHashSet<>();for(Candidate c:fine){if(fullOffsets.stream().allMatch(v->Math.abs(v-c.offset)>=Math.max(fineStep,10)))fullOffsets.add(c.offset);if(fullOffsets.size()>=2)break;}for(int delta=-10;delta<=10;delta+=5)fullOffsets.add(Math.max(-90,Math.min(90,fine.get(0).offset+delta)));for(double candidate:extraCandidates)if(Double.isFinite(candidate))for(int d:new int[]{-fineStep,0,fineStep})fullOffsets.add(Math.max(-90,Math.min(90,candidate+d)));List<Candidate>full=new ArrayList<>();int[]all=all(data.rows.size());for(double off:fullOffsets){Candidate c=evaluate(off,all,true);if(c.metrics.informative())full.add(c);}full.sort(cmp);if(full.isEmpty())return empty(samples.length);Candidate best=full.get(0);Candidate second=full.stream().filter(c->Math.abs(c.offset-best.offset)>=10).findFirst().orElse(null);double separation=second==null?Double.NaN:(second.metrics.score()-best.metrics.score())/Math.max(second.metrics.score(),Math.ulp(1.0));List<Double>near=fine.stream().filter(c->c.metrics.score()<=fine.get(0).metrics.score()*1.03+1e-9).map(c->c.offset).toList();double width=near.stream().mapToDouble(Double::doubleValue).max().orElse(Double.NaN)-near.stream().mapToDouble(Double::doubleValue).min().orElse(Double.NaN);Uncertainty u=bootstrap(full);boolean boundary=best.offset==-90||best.offset==90;String confidence=confidence(best.metrics,separation,width,boundary,u);return new Result(best,List.copyOf(full),separation,width,u,confidence,boundary,samples.length);}
    /**
     * "undetermined" is not one of the ranked levels, so callers treat this result as unsupported.
     */
    private Result empty(int samples){return new Result(null,List.of(),Double.NaN,Double.NaN,new Uncertainty(false,false,Double.NaN,List.of(),0,0,0,Double.NaN,Double.NaN,Double.NaN),"undetermined",false,samples);}
    /**
     * Each limits row is maximum score, minimum separation, maximum width, minimum profile
     * correlation and minimum bootstrap support, tried high to low. The support test is skipped
     * when the bootstrap was not assessed. A NaN separation fails every tier and gives
     * "indeterminate".
     */
    private static String confidence(N13Metrics m,double separation,double width,boolean boundary,Uncertainty u){if(boundary||u.multimodal)return"indeterminate";double[][]limits={{.16,.08,8,.96,.7},{.28,.04,20,.9,.55},{.45,.015,40,.8,.4}};String[]names={"high","moderate","low"};for(int i=0;i<3;i++){double[]l=limits[i];if(m.score()<=l[0]&&separation>=l[1]&&width<=l[2]&&m.profileCorrelation()>=l[3]&&(!u.assessed||!Double.isFinite(u.support)||u.support>=l[4]))return names[i];}return"indeterminate";}
    /**
     * Rows are grouped by solar day, and each candidate is scored per day once, with small
     * thresholds of max(3, rows/8) records and 3 pairs. An uninformative day stores NaN. At least
     * two candidates and 20 days are needed. Runs use 240 iterations above 2000 rows, otherwise
     * 160.
     */
    private Uncertainty bootstrap(List<Candidate>candidates){Map<Long,List<Integer>>byDay=new LinkedHashMap<>();for(int i=0;i<data.rows.size();i++){RetainedData.Row r=data.rows.get(i);byDay.computeIfAbsent(r.solarEpochDay(),k->new ArrayList<>()).add(i);}List<List<Integer>>days=new ArrayList<>(byDay.values());int n=days.size(),iterations=data.rows.size()>2000?240:160;if(candidates.size()<2||n<20)return new Uncertainty(false,false,Double.NaN,List.of(),n,0,0,Double.NaN,Double.NaN,Double.NaN);double[][]scores=new double[candidates.size()][n];for(int c=0;c<candidates.size();c++){RetainedData.checkCancelled();Candidate cand=candidates.get(c);for(int d=0;d<n;d++){int[]rows=days.get(d).stream().mapToInt(Integer::intValue).toArray();double[]ex=Arrays.stream(rows).mapToDouble(i->cand.extra[i]).toArray();N13Metrics m=N13Metrics.evaluate(data,rows,ex,basis+cand.offset,Math.max(3,rows.length/8),3);scores[c][d]=m.informative()?m.score():Double.NaN;}}
        // Each iteration draws n days with replacement, and the lowest mean score wins among
        // candidates with at least max(5, n/2) finite draws. At least max(30, half the iterations)
        // wins are required. Equal win counts rank the smaller offset first. Multimodal means the
        // runner-up wins at least 20% and lies at least 10 minutes away. The interval gives the
        // 2.5%, 50% and 97.5% quantiles of the winning offsets.
        Mulberry rng=new Mulberry(1714);List<Double>winners=new ArrayList<>();for(int rep=0;rep<iterations;rep++){double[]sum=new double[candidates.size()];int[]count=new int[candidates.size()];for(int d=0;d<n;d++){int draw=(int)Math.floor(rng.next()*n);for(int c=0;c<candidates.size();c++)if(Double.isFinite(scores[c][draw])){sum[c]+=scores[c][draw];count[c]++;}}int winner=-1;double best=Double.POSITIVE_INFINITY;for(int c=0;c<candidates.size();c++)if(count[c]>=Math.max(5,n/2)){double avg=sum[c]/count[c];if(avg<best){best=avg;winner=c;}}if(winner>=0)winners.add(candidates.get(winner).offset);}if(winners.size()<Math.max(30,iterations*.5))return new Uncertainty(false,false,Double.NaN,List.of(),n,iterations,winners.size(),Double.NaN,Double.NaN,Double.NaN);Map<Double,Integer>counts=new LinkedHashMap<>();for(double w:winners)counts.merge(w,1,Integer::sum);List<Map.Entry<Double,Integer>>ranked=new ArrayList<>(counts.entrySet());ranked.sort(Comparator.<Map.Entry<Double,Integer>>comparingInt(Map.Entry::getValue).reversed().thenComparingDouble(Map.Entry::getKey));boolean multimodal=ranked.size()>1&&(double)ranked.get(1).getValue()/winners.size()>=.20&&Math.abs(ranked.get(1).getKey()-ranked.get(0).getKey())>=10;List<Map<String,Object>>support=ranked.stream().map(e->Evidence.map("offsetMinutes",e.getKey(),"count",e.getValue(),"fraction",(double)e.getValue()/winners.size())).toList();return new Uncertainty(true,multimodal,(double)ranked.get(0).getValue()/winners.size(),support,n,iterations,winners.size(),N13Metrics.quantile(winners,.025),N13Metrics.quantile(winners,.5),N13Metrics.quantile(winners,.975));}
    /**
     * Fixed-seed 32-bit generator, so the bootstrap repeats exactly. next divides an unsigned
     * 32-bit value by 2^32, giving [0,1).
     */
    private static final class Mulberry{private int value;Mulberry(int seed){value=seed;}double next(){value+=0x6D2B79F5;int t=value;t=(t^(t>>>15))*(t|1);t^=t+(t^(t>>>7))*(t|61);return Integer.toUnsignedLong(t^(t>>>14))/4294967296.0;}}
}
