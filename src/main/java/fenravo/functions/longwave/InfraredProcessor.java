/*
 * Fills the horizontal infrared radiation field of every EPW record and stores an audit of the
 * run. assess hashes all rows with SHA-256 and passes the rows, whether the time axis is
 * supported, and that hash to InfraredCapabilityAssessment. apply either hands the whole file to
 * the existing N12 calculation or computes each row with ClarkAllenWalton from dry bulb, dew point
 * and carried-forward opaque sky cover. It then counts the results into an InfraredAudit.
 */
package fenravo.functions.longwave;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.functions.N12_Horizontal_Infrared_Radiation_Intensity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

public final class InfraredProcessor {
    private InfraredProcessor() {}
    public static InfraredCapabilityAssessment assess(EPW baseline){return InfraredCapabilityAssessment.assess(baseline.getEpw_data_fields(),InfraredCapabilityAssessment.supported(baseline.getEpwTimeAxis()),contentHash(baseline.getEpw_data_fields()));}
    /**
     * Row strings are fed in order with no separator, so the digest changes if any row's text or
     * the row order changes.
     */
    private static String contentHash(List<EPW_Data_Fields>rows){try{MessageDigest d=MessageDigest.getInstance("SHA-256");for(EPW_Data_Fields r:rows)d.update(r.getString().getBytes(StandardCharsets.UTF_8));return HexFormat.of().formatHex(d.digest());}catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    public static void apply(EPW target, InfraredModel model, InfraredCapabilityAssessment assessment){
        // Clearing the audit before any check means a run that throws leaves no audit behind,
        // rather than the previous one.
        Objects.requireNonNull(model,"infrared model");target.setInfraredAudit(null);
        ArrayList<EPW_Data_Fields>rows=target.getEpw_data_fields();
        // This check comes before any row is written, so a rejected time axis leaves the data
        // unchanged.
        if(model==InfraredModel.CLARK_ALLEN_WALTON&&!InfraredCapabilityAssessment.supported(target.getEpwTimeAxis()))throw new IllegalArgumentException("UNSUPPORTED_TIME_AXIS: Clark & Allen requires one continuous hourly sequence");
        // Which rows already held a value is recorded before the calculation overwrites the field.
        boolean[]existing=new boolean[rows.size()];for(int i=0;i<rows.size();i++)existing[i]=!EpwFieldDefinition.N12_HORIZONTAL_INFRARED_RADIATION_INTENSITY.isMissing(rows.get(i).getN12_horizontal_infrared_radiation_intensity());
        // For opaque cover missing, 4, missing, missing, the counters end with seed 1, carry 2 and
        // longest 2.
        int calculated=0,seed=0,carry=0,gap=0,longest=0,replaced=0;
        // In the other branch, a row with a missing dew point gets NaN, and a validation error is
        // rethrown with its 1-based record number.
        if(model==InfraredModel.FWG_CURRENT)N12_Horizontal_Infrared_Radiation_Intensity.calculate(target);
        // Missing opaque sky cover reuses the last valid value, or 5 tenths before the first valid one
        else{double previous=5;boolean seen=false;for(int i=0;i<rows.size();i++){EPW_Data_Fields r=rows.get(i);try{float opaque=r.getN23_opaque_sky_cover();if(!InfraredCapabilityAssessment.validCloud(opaque,EpwFieldDefinition.N23_OPAQUE_SKY_COVER))throw new IllegalArgumentException("N23 opaque cover outside 0–10");if(EpwFieldDefinition.N23_OPAQUE_SKY_COVER.isMissing(opaque)){if(seen)carry++;else seed++;gap++;longest=Math.max(longest,gap);}else{previous=Double.parseDouble(EpwFieldDefinition.N23_OPAQUE_SKY_COVER.format(opaque));seen=true;gap=0;}float t=r.getN6_dry_bulb_temperature();float d=r.getN7_dew_point_temperature();if(EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE.isMissing(t)||!Float.isFinite(t)||t<-70||t>70)throw new IllegalArgumentException("N6 dry bulb is missing or invalid");if(EpwFieldDefinition.N7_DEW_POINT_TEMPERATURE.isMissing(d))r.setN12_horizontal_infrared_radiation_intensity(Float.NaN);else{if(!Float.isFinite(d)||d<-70||d>70)throw new IllegalArgumentException("N7 dew point is invalid");r.setN12_horizontal_infrared_radiation_intensity((float)ClarkAllenWalton.calculate(Double.parseDouble(EpwFieldDefinition.N6_DRY_BULB_TEMPERATURE.format(t)),Double.parseDouble(EpwFieldDefinition.N7_DEW_POINT_TEMPERATURE.format(d)),previous));}}catch(IllegalArgumentException e){throw new IllegalArgumentException("Infrared record "+(i+1)+": "+e.getMessage(),e);}}}
        // Replaced counts rows that held a value beforehand, even if the new value is NaN.
        for(int i=0;i<rows.size();i++){float v=rows.get(i).getN12_horizontal_infrared_radiation_intensity();if(!EpwFieldDefinition.N12_HORIZONTAL_INFRARED_RADIATION_INTENSITY.isMissing(v)&&Float.isFinite(v))calculated++;if(existing[i])replaced++;}
        target.setInfraredAudit(new InfraredAudit(model,rows.size(),calculated,seed,carry,longest,replaced,assessment));
    }
}
