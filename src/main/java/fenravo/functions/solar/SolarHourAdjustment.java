/*
 * Legacy solar hour adjustment modes (none, one shift per month, one shift per day). They are
 * still accepted and carried through requests for compatibility but are deprecated and ignored.
 */
package fenravo.functions.solar;

public enum SolarHourAdjustment {
    None,
    By_Month,
    By_Day
}
