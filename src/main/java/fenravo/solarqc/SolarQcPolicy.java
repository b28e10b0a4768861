/*
 * Wraps a required SolarQcMode and derives the user-facing summary and the EPW input time policy
 * from it.
 */
package fenravo.solarqc;

import fenravo.epw.EpwInputTimePolicy;

import java.util.Objects;

/** SolarQC policy selecting the responsibility mode. */
public record SolarQcPolicy(SolarQcMode mode) {
  public static final String ASSESS_ONLY_WARNING =
      "SolarQC: assessment only. Findings will be saved for inspection. "
      + "Generation will use the original EPW without SolarQC corrections, "
      + "including when potential inconsistencies are identified. "
      + "Essential input requirements still apply.";

  public static final SolarQcPolicy AUTOMATIC = new SolarQcPolicy(SolarQcMode.AUTOMATIC);

  public SolarQcPolicy {
    Objects.requireNonNull(mode, "SolarQC mode is required");
  }

  /** Returns the user responsibility mode without technical engine details. */
  public String summary() {
    return "SolarQC: " + mode;
  }

  /** Returns the parser policy allowed for this SolarQC responsibility. */
  public EpwInputTimePolicy inputTimePolicy() {
    // Assess-only parsing tolerates uniform hourly labels, while automatic mode parses strictly.
    return mode == SolarQcMode.ASSESS_ONLY
        ? EpwInputTimePolicy.ALLOW_UNIFORM_HOURLY_LABELS
        : EpwInputTimePolicy.STRICT;
  }
}
