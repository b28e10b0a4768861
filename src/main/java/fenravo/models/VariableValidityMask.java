/*
 * The loaded validity flags of one variable mask: one flag per grid record, indexed by the
 * record's zero-based position in the grid file (GridPoint.getId()), together with the manifest
 * declaration that names the mask file and the variables it covers. ClimateVariableMaskFile builds
 * it after checking the file; ClimateModel asks it which candidate points a masked variable may
 * use.
 */
package fenravo.models;

import fenravo.climate.ClimateVariableMaskMetadata;

import java.util.Objects;

public final class VariableValidityMask {
    private final ClimateVariableMaskMetadata metadata;
    private final boolean[] validByRecord;
    private final int invalidCount;

    public VariableValidityMask(ClimateVariableMaskMetadata metadata, boolean[] validByRecord) {
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        this.validByRecord = Objects.requireNonNull(validByRecord, "validByRecord").clone();
        int invalid = 0;
        for (boolean valid : this.validByRecord) {
            if (!valid) invalid++;
        }
        this.invalidCount = invalid;
    }

    public ClimateVariableMaskMetadata metadata() {
        return metadata;
    }

    /**
     * A record outside the mask's range is reported invalid.
     */
    public boolean isValid(int recordIndex) {
        return recordIndex >= 0 && recordIndex < validByRecord.length && validByRecord[recordIndex];
    }

    public boolean isValid(GridPoint point) {
        return isValid(point.getId());
    }

    public boolean appliesTo(ClimateVariable variable) {
        return metadata.appliesTo(variable);
    }

    public int recordCount() {
        return validByRecord.length;
    }

    public int invalidCount() {
        return invalidCount;
    }
}
