/*
 * Selects which of the four Perez outputs apply writes into each record.
 */
package fenravo.solarqc.illuminance;

/**
 * Output fields selectable for one illuminance model run.
 */
public enum PerezOutputField {
    GLOBAL_HORIZONTAL,
    DIRECT_NORMAL,
    DIFFUSE_HORIZONTAL,
    ZENITH_LUMINANCE
}
