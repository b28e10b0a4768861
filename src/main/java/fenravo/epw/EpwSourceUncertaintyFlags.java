/*
 * The A1 field of a record read as 22 (source, uncertainty) character pairs, one per flagged
 * weather field in EpwFlaggedVariable order; characters after the 44th are kept as they are, so
 * format gives back exactly the text that was parsed until a pair is changed. setModeledSolar
 * marks a radiation field as modelled: its source becomes E (modelled solar radiation) and its
 * uncertainty character is kept.
 */
package fenravo.epw;

public final class EpwSourceUncertaintyFlags {

    private static final char MODELED_SOLAR = 'E';

    private final StringBuilder flags;

    private EpwSourceUncertaintyFlags(String flags) {
        this.flags = new StringBuilder(flags);
    }

    /** A null field reads as empty. */
    public static EpwSourceUncertaintyFlags parse(String a1) {
        return new EpwSourceUncertaintyFlags(a1 == null ? "" : a1);
    }

    public String format() {
        return flags.toString();
    }

    /** The variable's two characters, or fewer when the field is shorter. */
    public String get(EpwFlaggedVariable variable) {
        int start = 2 * variable.ordinal();
        return flags.substring(Math.min(start, flags.length()), Math.min(start + 2, flags.length()));
    }

    /**
     * A field too short to hold the pair is first filled up with "?9" pairs (source unknown,
     * uncertainty unknown).
     */
    public void setModeledSolar(EpwFlaggedVariable variable) {
        if (!variable.allowsSource(MODELED_SOLAR)) {
            throw new IllegalArgumentException(variable + " does not take a modelled solar source flag");
        }
        int start = 2 * variable.ordinal();
        while (flags.length() < start + 2) {
            flags.append(flags.length() % 2 == 0 ? '?' : '9');
        }
        flags.setCharAt(start, MODELED_SOLAR);
    }
}
