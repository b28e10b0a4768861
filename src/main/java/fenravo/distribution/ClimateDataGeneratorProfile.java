/*
 * Name and version of the tool that generated a climate-resource package. Catalogs, model
 * manifests and the distribution profile each carry one, and they must be equal. Both fields are
 * trimmed and must not be blank.
 */
package fenravo.distribution;

public record ClimateDataGeneratorProfile(String name, String version) {
    public ClimateDataGeneratorProfile {
        if (name == null || name.isBlank() || version == null || version.isBlank()) {
            throw new IllegalArgumentException("Climate-data generator name and version are required");
        }
        name = name.trim();
        version = version.trim();
    }
}
