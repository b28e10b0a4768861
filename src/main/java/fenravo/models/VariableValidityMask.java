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

    public VariableValidityMask(ClimateVariableMaskMetadata metadata, boolean[] validByRecord) {
        this.metadata = Objects.requireNonNull(metadata, "metadata");
        this.validByRecord = Objects.requireNonNull(validByRecord, "validByRecord").clone();
    }

    public ClimateVariableMaskMetadata metadata() {
        return metadata;
    }

    /**
     * A record outside the mask's range is reported invalid.
     */
    public boolean isValid(GridPoint point) {
        int record = point.getId();
        return record >= 0 && record < validByRecord.length && validByRecord[record];
    }
}
