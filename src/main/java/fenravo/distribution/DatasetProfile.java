/*
 * Identifies the climate-resource data set a distribution was built for. Its version must equal
 * the resourceVersion of the installed climate-model catalog.
 */
package fenravo.distribution;

public record DatasetProfile(String id, String version) {
}
