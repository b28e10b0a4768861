/*
 * Defines the two SolarQC modes, each with a display label returned by toString and a CLI token.
 * parse maps user text back to a mode.
 */
package fenravo.solarqc;

import java.util.Locale;

/** User-facing SolarQC responsibility mode. */
public enum SolarQcMode {
  AUTOMATIC("Automatic SolarQC", "automatic"),
  ASSESS_ONLY("Assess only (no corrections)", "assess-only");

  private final String label;
  private final String token;

  SolarQcMode(String label, String token) {
    this.label = label;
    this.token = token;
  }

  public String cliToken() { return token; }

  @Override
  public String toString() { return label; }

  public static SolarQcMode parse(String value) {
    // Input is trimmed, lowercased and has underscores turned into hyphens, so "ASSESS_ONLY"
    // becomes "assess-only". Null becomes an empty string and is rejected.
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
        .replace('_', '-');
    // "auto" is accepted as an alias that is not a token.
    if ("auto".equals(normalized)) return AUTOMATIC;
    for (SolarQcMode mode : values()) {
      if (mode.token.equals(normalized)) return mode;
    }
    throw new IllegalArgumentException("Unknown SolarQC mode: " + value
        + ". Choose automatic or assess-only.");
  }
}
