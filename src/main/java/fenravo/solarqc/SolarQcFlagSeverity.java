/*
 * Severity levels attached to each SolarQcFlag and printed by name in the flag CSV.
 */
package fenravo.solarqc;

/** Severity levels for SolarQC flags. */
public enum SolarQcFlagSeverity {
  INFORMATION,
  WARNING,
  ERROR
}
