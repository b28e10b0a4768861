/*
 * Fills EPW columns 16 to 19 (global, direct and diffuse illuminance and zenith luminance) by
 * taking the ratio of illuminance to irradiance in a record-aligned source photometry snapshot and
 * multiplying it into the corrected radiation fields. apply works in two passes. The first pass
 * computes a local efficacy or zenith ratio for each record. The second pass builds monthly and
 * annual medians of those values, then fills each record from its local value, else the monthly
 * median, else the annual median, and tags each column with a calculation state. assess counts
 * usable source observations under nearly the same filters to decide whether this model is
 * eligible.
 */
package fenravo.solarqc.illuminance;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarIntervalGeometry;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarPhotometrySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Calibrates luminous efficacy from source photometry and applies it to the corrected radiation fields. */
public final class SourceCalibratedEfficacyModel implements IlluminanceAlgorithm {
    /**
     * Efficacies above this ceiling are rejected.
     */
    private static final double MAX_LUMINOUS_EFFICACY = 400.0;
    /**
     * Irradiance floor in W/m² below which no efficacy is formed, so a tiny denominator cannot
     * inflate the ratio.
     */
    private static final double MIN_EFFICACY_IRRADIANCE_WM2 = 5.0;
    /**
     * Zenith-to-diffuse ratios above this, or below zero, are discarded as local values.
     */
    private static final double MAX_ZENITH_TO_DIFFUSE_RATIO = 10.0;

    @Override public IlluminanceModel model() { return IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY; }

    @Override public void apply(EPW epw, SolarPhotometrySnapshot source) {
        // Records are matched by index between source and EPW, so a size mismatch rejects the
        // whole snapshot rather than pairing the wrong records.
        if (source == null || source.size() != epw.getEpw_data_fields().size()) {
            throw new IllegalArgumentException("Source-calibrated luminous efficacy requires a matching source photometry snapshot.");
        }
        int records = epw.getEpw_data_fields().size();
        // NaN marks records that get no local value, such as direct efficacy when the sun is low.
        // statistics skips these records and fallback fills them in.
        double[] gloEfficacy = initialized(records), dirEfficacy = initialized(records), difEfficacy = initialized(records), zenitRatio = initialized(records);
        double latitude = epw.getEpw_location().latitudeDegrees(), longitude = epw.getEpw_location().longitudeDegrees(), offset = epw.getEpw_location().fixedUtcOffsetHours();
        // Direct efficacy is only trusted when the interval is not partly sunlit and the sun is at least 10 degrees high.
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            int r = interval.recordIndex(); double duration = interval.durationHours(); EPW_Data_Fields fields = epw.getEpw_data_fields().get(r);
            // Efficacy is source illuminance over source irradiance, but the corrected radiation
            // must also reach 5 W/m². Example: 50000 lux with a source GHI of 500 Wh/m² over 1 h
            // gives 100.
            gloEfficacy[r] = efficacy(source.globalIlluminance(r), source.ghi(r), finite(fields.getN13_global_horizontal_radiation()), duration);
            difEfficacy[r] = efficacy(source.diffuseIlluminance(r), source.dhi(r), finite(fields.getN15_diffuse_horizontal_radiation()), duration);
            SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval, latitude, longitude, offset);
            // Clamping cos zenith to [0,1] gives elevation 0 at night and keeps asin inside its
            // domain when rounding pushes the value past 1.
            double apparentElevation = Math.toDegrees(Math.asin(clamp(geometry.midpointCosZenith(), 0.0, 1.0)));
            // True only for intervals that are fully dark or fully sunlit, which excludes sunrise
            // and sunset intervals. The negated comparisons make a NaN fraction count as not
            // partly sunlit.
            boolean directReliable = (!(geometry.sunlitFraction() > 0.0) || !(geometry.sunlitFraction() < .999999)) && apparentElevation >= 10.0;
            if (directReliable) dirEfficacy[r] = efficacy(source.directIlluminance(r), source.dni(r), finite(fields.getN14_direct_normal_radiation()), duration);
            // The 100 lux floor on diffuse illuminance keeps the ratio's denominator from being
            // tiny.
            if (source.diffuseIlluminance(r) > 100.0 && validZenithLuminance(source.zenithLuminance(r)))
                zenitRatio[r] = source.zenithLuminance(r) / source.diffuseIlluminance(r);
            // Comparisons with NaN are false, so an unset ratio passes through unchanged and only
            // finite out-of-range ratios are reset.
            if (zenitRatio[r] < 0.0 || zenitRatio[r] > MAX_ZENITH_TO_DIFFUSE_RATIO) zenitRatio[r] = Double.NaN;
        }
        // Medians are taken over finite values only, grouped by the interval's starting month and
        // over the whole year.
        Statistics globalEfficacy = statistics(epw, gloEfficacy), directEfficacy = statistics(epw, dirEfficacy), diffuseEfficacy = statistics(epw, difEfficacy), zenithRatio = statistics(epw, zenitRatio);
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            // The month comes from the interval start in local standard time, the same key that
            // statistics groups by.
            int r = interval.recordIndex(), month = interval.startLST().getMonthValue(); double duration = interval.durationHours();
            EPW_Data_Fields fields = epw.getEpw_data_fields().get(r);
            double ghi = finiteNonnegative(fields.getN13_global_horizontal_radiation());
            double dni = finiteNonnegative(fields.getN14_direct_normal_radiation());
            double dhi = finiteNonnegative(fields.getN15_diffuse_horizontal_radiation());
            // Example: a GHI of 300 Wh/m² over 0.5 h is 600 W/m². With no local efficacy and a
            // monthly median of 110, this gives 66000 lux.
            double correctedGlobal = correctedIlluminance(ghi, duration, fallback(gloEfficacy[r], globalEfficacy, month));
            double correctedDirect = correctedIlluminance(dni, duration, fallback(dirEfficacy[r], directEfficacy, month));
            double correctedDiffuse = correctedIlluminance(dhi, duration, fallback(difEfficacy[r], diffuseEfficacy, month));
            double ratio = fallback(zenitRatio[r], zenithRatio, month);
            // Zero diffuse illuminance yields zero zenith luminance whatever the ratio is. A NaN
            // diffuse value or a missing ratio yields NaN.
            double correctedZenith = !Double.isFinite(correctedDiffuse) ? Double.NaN : correctedDiffuse > 0.0 ? (Double.isFinite(ratio) ? correctedDiffuse * ratio : Double.NaN) : 0.0;
            // Each label follows the same local, monthly, annual order as fallback. The zenith
            // label joins the ratio tier and the diffuse tier, for example MONTHLY_RATIO_LOCAL.
            String[] basis = { fallbackBasis(gloEfficacy[r],globalEfficacy,month), fallbackBasis(dirEfficacy[r],directEfficacy,month), fallbackBasis(difEfficacy[r],diffuseEfficacy,month), fallbackBasis(zenitRatio[r],zenithRatio,month)+"_RATIO_"+fallbackBasis(difEfficacy[r],diffuseEfficacy,month) };
            // The zenith column is checked against DHI because it is derived from diffuse
            // illuminance.
            double[] corrected = { correctedGlobal, correctedDirect, correctedDiffuse, correctedZenith }, source4 = { ghi, dni, dhi, dhi };
            for (int column = 16; column <= 19; column++) {
                int i = column - 16;
                // Precedence runs as follows: invalid radiation, then no usable efficacy, then
                // exact zero, then calibrated. When all tiers are NaN the basis label reads
                // ANNUAL, but the NaN result routes that record to SOURCE_CALIBRATION_UNAVAILABLE.
                String state = !Double.isFinite(source4[i]) ? "MISSING_OR_INVALID_RADIATION"
                    : !Double.isFinite(corrected[i]) ? "SOURCE_CALIBRATION_UNAVAILABLE"
                    : source4[i] == 0.0 ? "VALID_ZERO" : "SOURCE_CALIBRATED_" + basis[i];
                fields.setPhotometryCalculationState(column, state);
            }
            // Values are narrowed to float, and NaN stays NaN.
            fields.setN16_global_horizontal_illuminance((float) correctedGlobal); fields.setN17_direct_normal_illuminance((float) correctedDirect);
            fields.setN18_diffuse_horizontal_illuminance((float) correctedDiffuse); fields.setN19_zenith_luminance((float) correctedZenith);
        }
    }

    public Assessment assess(EPW epw, SolarPhotometrySnapshot source) {
        // A missing or misaligned snapshot reports ineligible with zero counts instead of
        // throwing, unlike apply.
        if (source == null || source.size() != epw.getEpw_data_fields().size()) return new Assessment(false,0,0,0,0,"No record-aligned source photometry snapshot is available.");
        // Direct observations only count when the interval is not partly sunlit and the sun is at least 10 degrees high.
        int global=0, direct=0, diffuse=0, zenith=0; double latitude=epw.getEpw_location().latitudeDegrees(), longitude=epw.getEpw_location().longitudeDegrees(), offset=epw.getEpw_location().fixedUtcOffsetHours();
        for (EpwInterval interval : epw.getEpwTimeAxis().intervals()) {
            int r=interval.recordIndex(); double hours=interval.durationHours();
            // Unlike the efficacy helper, validEfficacyPair checks only the source irradiance, not
            // the corrected radiation. As a result, apply can end up with fewer local values than
            // assess counts.
            if (validEfficacyPair(source.globalIlluminance(r), source.ghi(r), hours)) global++;
            if (validEfficacyPair(source.diffuseIlluminance(r), source.dhi(r), hours)) diffuse++;
            SolarIntervalGeometry geometry=SolarGeometryCalculator.calculate(interval,latitude,longitude,offset);
            double apparentElevation=Math.toDegrees(Math.asin(clamp(geometry.midpointCosZenith(),0.0,1.0)));
            boolean directReliable=(!(geometry.sunlitFraction()>0.0) || !(geometry.sunlitFraction()<.999999)) && apparentElevation >= 10.0;
            if (directReliable && validEfficacyPair(source.directIlluminance(r),source.dni(r),hours)) direct++;
            // Only the upper ratio bound is tested here, because zenith luminance of 0 or more
            // over diffuse illuminance above 100 can never give a negative ratio.
            if (source.diffuseIlluminance(r)>100 && validZenithLuminance(source.zenithLuminance(r)) && source.zenithLuminance(r)/source.diffuseIlluminance(r)<=MAX_ZENITH_TO_DIFFUSE_RATIO) zenith++;
        }
        // All four thresholds must be met. The direct threshold is lower because the direct count
        // is further limited by sun geometry.
        boolean eligible=global>=100 && diffuse>=100 && direct>=50 && zenith>=100;
        String message = eligible ? "Source photometry is sufficient for luminous-efficacy calibration." : "Source-calibrated luminous efficacy requires at least 100 valid global, 100 diffuse, 50 direct, and 100 zenith source observations; found "+global+", "+diffuse+", "+direct+", and "+zenith+". Select Perez (1990) for a fully generative method.";
        return new Assessment(eligible,global,direct,diffuse,zenith,message);
    }
    private static String fallbackBasis(double local,Statistics stats,int month){return Double.isFinite(local)?"LOCAL":Double.isFinite(stats.monthly[month-1])?"MONTHLY":"ANNUAL";}
    public record Assessment(boolean eligible,int globalObservations,int directObservations,int diffuseObservations,int zenithObservations,String message) {}
    private static double[] initialized(int size){double[] values=new double[size];Arrays.fill(values,Double.NaN);return values;}
    /**
     * Example: 20000 lux with 100 Wh/m² over 0.5 h gives 200 W/m² and an efficacy of 100, which is
     * accepted.
     */
    private static boolean validEfficacyPair(double illuminance,double energyWhM2,double hours){if(!validPhotometric(illuminance)||!(hours>0)||!Double.isFinite(energyWhM2))return false;double irradiance=energyWhM2/hours;if(!(irradiance>=MIN_EFFICACY_IRRADIANCE_WM2))return false;double efficacy=illuminance/irradiance;return efficacy>0&&efficacy<=MAX_LUMINOUS_EFFICACY;}
    /**
     * Zenith luminance of 9999 or more is rejected.
     */
    private static boolean validZenithLuminance(double value){return Double.isFinite(value)&&value>=0&&value<9999.0;}
    private static double efficacy(double illuminance,double sourceEnergy,double correctedEnergy,double hours){
        if(!validPhotometric(illuminance)||!(hours>0)||!Double.isFinite(sourceEnergy)||!Double.isFinite(correctedEnergy))return Double.NaN;
        double sourceIrradiance=sourceEnergy/hours,correctedIrradiance=correctedEnergy/hours;
        // The `!(x >= min)` form also rejects NaN irradiance.
        if(!(sourceIrradiance>=MIN_EFFICACY_IRRADIANCE_WM2)||!(correctedIrradiance>=MIN_EFFICACY_IRRADIANCE_WM2))return Double.NaN;
        double value=illuminance/sourceIrradiance;return value>0&&value<=MAX_LUMINOUS_EFFICACY?value:Double.NaN;
    }
    /**
     * Returns NaN for missing or negative energy or a non-positive duration.
     */
    private static double correctedIlluminance(double energyWhM2,double hours,double efficacy){
        if(!Double.isFinite(energyWhM2)||energyWhM2<0||!(hours>0))return Double.NaN;
        // Zero energy returns exactly zero before efficacy is checked, so dark records stay valid
        // even when no efficacy is available.
        if(energyWhM2==0)return 0.0;
        if(!Double.isFinite(efficacy))return Double.NaN;
        return (energyWhM2/hours)*efficacy;
    }
    private static Statistics statistics(EPW epw,double[] values){
        List<Double> all=new ArrayList<>();List<List<Double>> monthly=new ArrayList<>(12);for(int i=0;i<12;i++)monthly.add(new ArrayList<>());
        // Records with NaN values contribute to neither the annual list nor the monthly lists.
        for(EpwInterval interval:epw.getEpwTimeAxis().intervals()){double value=values[interval.recordIndex()];if(Double.isFinite(value)){all.add(value);monthly.get(interval.startLST().getMonthValue()-1).add(value);}}
        double[] monthlyValues=new double[12];for(int i=0;i<12;i++)monthlyValues[i]=median(monthly.get(i));return new Statistics(median(all),monthlyValues);
    }
    /**
     * The month is clamped into 1 to 12 before indexing. The result can still be NaN when the
     * annual median is NaN.
     */
    private static double fallback(double local,Statistics stats,int month){if(Double.isFinite(local))return local;double monthly=stats.monthly[Math.max(1,Math.min(12,month))-1];return Double.isFinite(monthly)?monthly:stats.annual;}
    /**
     * An even count averages the two middle values, so [90,100,110,130] gives 105. An empty list
     * gives NaN.
     */
    private static double median(List<Double> values){List<Double> finite=new ArrayList<>();for(Double value:values)if(value!=null&&Double.isFinite(value))finite.add(value);if(finite.isEmpty())return Double.NaN;Collections.sort(finite);int middle=finite.size()/2;return finite.size()%2==0?(finite.get(middle-1)+finite.get(middle))/2.0:finite.get(middle);}
    /**
     * Photometric values must be finite, 0 or more, and below 999900.
     */
    private static boolean validPhotometric(double value){return Double.isFinite(value)&&value>=0&&value<999900;}
    /**
     * Null and non-finite inputs both become NaN, so later checks handle a single case.
     */
    private static double finite(Number value){if(value==null)return Double.NaN;double v=value.doubleValue();return Double.isFinite(v)?v:Double.NaN;}
    private static double finiteNonnegative(Number value){double v=finite(value);return Double.isFinite(v)&&v>=0?v:Double.NaN;}
    private static double clamp(double value,double minimum,double maximum){return Math.max(minimum,Math.min(maximum,value));}
    /**
     * Index 0 of the monthly array holds January.
     */
    private record Statistics(double annual,double[] monthly) {}
}
