/*
 * Stages that a SolarQcProgress event can report, from reading the input to completion.
 */
package fenravo.solarqc;

/** Stages exposed by the SolarQC preparation engine. */
public enum SolarQcProgressStage {
  READING_INPUT,
  VALIDATING_STRUCTURE,
  ASSESSING_SOLAR_DATA,
  APPLYING_CORRECTIONS,
  WRITING_BASELINE,
  REVALIDATING_BASELINE,
  COMPLETED
}
