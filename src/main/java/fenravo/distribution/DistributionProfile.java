/*
 * Everything a distribution declares about itself: identity and version, the climate source and
 * domain, the data set and its generator, branding, the scenario family with its scenarios and
 * future timeframes in display order, the climate reference period and the engine versions it
 * works with. DistributionManifestLoader builds it from distribution-manifest.json; the lists are
 * copied and unmodifiable.
 */
package fenravo.distribution;

import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.List;
import java.util.Objects;

public record DistributionProfile(
        String id,
        String name,
        String shortName,
        String version,
        String displayVersion,
        String status,
        String artifactBaseName,
        ClimateSourceProfile climateSource,
        DomainProfile domain,
        DatasetProfile dataset,
        ClimateDataGeneratorProfile climateDataGenerator,
        BrandingProfile branding,
        String scenarioFamily,
        List<ClimateScenario> scenarios,
        List<ClimateTimeframe> timeframes,
        int referenceStartYear,
        int referenceEndYear,
        EngineCompatibility engine
) {
    public DistributionProfile {
        Objects.requireNonNull(climateSource, "climateSource");
        Objects.requireNonNull(domain, "domain");
        Objects.requireNonNull(dataset, "dataset");
        Objects.requireNonNull(climateDataGenerator, "climateDataGenerator");
        Objects.requireNonNull(branding, "branding");
        Objects.requireNonNull(engine, "engine");
        scenarios = List.copyOf(scenarios);
        timeframes = List.copyOf(timeframes);
    }
}
