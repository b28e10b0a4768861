/*
 * The twenty climate-model variables a product provides per scenario and period: ten monthly
 * change signals and, for each, the model-spread standard deviation file named "<central>-sd".
 * The abbreviation is the token in the CSV file names, mask lists and manifest keys; declaration
 * order is the order the required-file matrix and the manifests are written in.
 */
package fenravo.models;

public enum ClimateVariable {
    TAS("tas", false),
    TAS_SD("tas-sd", true),
    TASMAX("tasmax", false),
    TASMAX_SD("tasmax-sd", true),
    TASMIN("tasmin", false),
    TASMIN_SD("tasmin-sd", true),
    PR("pr", false),
    PR_SD("pr-sd", true),
    RSDS("rsds", false),
    RSDS_SD("rsds-sd", true),
    CLT("clt", false),
    CLT_SD("clt-sd", true),
    SND("snd", false),
    SND_SD("snd-sd", true),
    HUSS("huss", false),
    HUSS_SD("huss-sd", true),
    PSL("psl", false),
    PSL_SD("psl-sd", true),
    SFCWIND("sfcWind", false),
    SFCWIND_SD("sfcWind-sd", true);

    private final String abbreviation;
    private final boolean standardDeviation;

    ClimateVariable(String abbreviation, boolean standardDeviation) {
        this.abbreviation = abbreviation;
        this.standardDeviation = standardDeviation;
    }

    public String abbreviation() { return abbreviation; }

    /** True for the model-spread twins ("tas-sd", ...). */
    public boolean standardDeviation() { return standardDeviation; }

    /**
     * Matches the abbreviation exactly (after trimming), since it is part of file names:
     * "sfcWind-sd" is accepted, "SFCWIND" is not. Unknown text throws IllegalArgumentException.
     */
    public static ClimateVariable parse(String abbreviation) {
        String text = abbreviation == null ? "" : abbreviation.trim();
        for (ClimateVariable variable : values()) {
            if (variable.abbreviation.equals(text)) return variable;
        }
        throw new IllegalArgumentException("Unknown climate variable: " + abbreviation);
    }
}
