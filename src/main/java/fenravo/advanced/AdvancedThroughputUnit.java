/*
 * Maps each throughput granularity to the unit text shown beside a rate. NONE has an empty label,
 * so appending it adds no visible unit.
 */
package fenravo.advanced;

/**
 * Visible unit attached to Advanced execution throughput.
 */
public enum AdvancedThroughputUnit {
    NONE(""),
    CLIMATE_VARIABLES_PER_SECOND("climate variables/s"),
    SCENARIO_CASES_PER_MINUTE("scenario-period cases/min"),
    BASELINES_PER_HOUR("baseline EPWs/h");

    private final String label;

    AdvancedThroughputUnit(String label) {
        this.label = label;
    }

    /**
     * @return visible throughput unit
     */
    public String label() {
        return label;
    }
}
