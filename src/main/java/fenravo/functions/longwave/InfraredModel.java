/*
 * Names the two selectable infrared methods, each with a display label, and parses user text into
 * one of them, accepting FWG_CURRENT as an alias for the Brutsaert model.
 */
package fenravo.functions.longwave;

import java.util.Locale;

public enum InfraredModel
{
    BRUTSAERT_1975_LINEAR_CLOUD("Brutsaert (1975) + linear total-cloud correction"),
    CLARK_ALLEN_WALTON("Clark & Allen (1978) + Walton (1983) (EnergyPlus reference)");

    public static final InfraredModel FWG_CURRENT = BRUTSAERT_1975_LINEAR_CLOUD;
    private final String label;

    InfraredModel(final String label)
    {
        this.label = label;
    }

    public String displayName()
    {
        return label;
    }

    /**
     * toString returns the label, which valueOf in parse does not accept; identifiers come from
     * name().
     */
    @Override
    public String toString()
    {
        return label;
    }

    public static InfraredModel parse(final String value)
    {
        try
        {
            final String id = value.trim().toUpperCase(Locale.ROOT);
            // Trimming and Locale.ROOT upper-casing make input case-insensitive; a null value or
            // unknown name throws inside the try and is rewrapped with the list of accepted names.
            return "FWG_CURRENT".equals(id) ? FWG_CURRENT : valueOf(id);
        }
        catch (RuntimeException ex)
        {
            throw new IllegalArgumentException("Unsupported infrared method: " + value
                    + ". Use BRUTSAERT_1975_LINEAR_CLOUD or CLARK_ALLEN_WALTON"
                    + " (FWG_CURRENT is accepted as an alias).", ex);
        }
    }
}
