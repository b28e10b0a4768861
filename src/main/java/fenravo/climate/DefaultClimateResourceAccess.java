/*
 * Default resource access that passes every relative path straight to DistributionResources.open
 * and keeps the interface's exists check.
 */
package fenravo.climate;

import fenravo.distribution.DistributionResources;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultClimateResourceAccess implements ClimateResourceAccess {
    @Override
    public InputStream open(String relativePath) throws IOException {
        return DistributionResources.open(relativePath);
    }
}
