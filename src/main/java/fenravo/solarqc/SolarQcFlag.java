/*
 * Lists the scientific flags that SolarQC timing and physical correction can raise. Each flag is
 * bound to a fixed severity, which callers read through severity(). The CSV writer prints both the
 * flag name and its severity.
 */
package fenravo.solarqc;

/** Severity-ranked scientific flags emitted by SolarQC timing and physical correction. */
public enum SolarQcFlag {
  TIMESTAMP_NONCOMPLIANT(SolarQcFlagSeverity.ERROR),
  MISSING_SOLAR_COMPONENT(SolarQcFlagSeverity.ERROR),
  EXTRATERRESTRIAL_RADIATION_MISMATCH(SolarQcFlagSeverity.WARNING),
  NIGHTTIME_RADIATION(SolarQcFlagSeverity.WARNING),
  GHI_EXTRATERRESTRIAL_EXCEEDANCE(SolarQcFlagSeverity.WARNING),
  COMPONENT_PROJECTION_UNCERTAIN(SolarQcFlagSeverity.INFORMATION),
  COMPONENT_CLOSURE_FAILURE(SolarQcFlagSeverity.WARNING),
  MISSING_PHOTOMETRY(SolarQcFlagSeverity.WARNING),
  PHOTOMETRIC_CLOSURE_FAILURE(SolarQcFlagSeverity.WARNING),
  TIMESTAMP_NORMALIZED(SolarQcFlagSeverity.INFORMATION),
  EXTRATERRESTRIAL_REFERENCE_REGENERATED(SolarQcFlagSeverity.INFORMATION),
  SOLAR_PACKAGE_REMAPPED(SolarQcFlagSeverity.INFORMATION),
  RADIATION_DECOMPOSED(SolarQcFlagSeverity.INFORMATION),
  ILLUMINANCE_REGENERATED(SolarQcFlagSeverity.INFORMATION),
  LOW_SUN_DIFFUSE_ONLY(SolarQcFlagSeverity.INFORMATION),
  EXTRATERRESTRIAL_DNI_CAPPED(SolarQcFlagSeverity.INFORMATION);

  /**
   * Set once per constant, so one flag always carries the same severity.
   */
  private final SolarQcFlagSeverity severity;

  SolarQcFlag(SolarQcFlagSeverity severity) {
    this.severity = severity;
  }

  public SolarQcFlagSeverity severity() {
    return severity;
  }
}
