/*
 * The weather-file formats a generation can write: the EnergyPlus EPW itself, the Spanish MET
 * format and the Portuguese CSV format. The CLI matches constant names case-insensitively.
 */
package fenravo.epw.otherfiles;

public enum FileType {
    EPW,
    SPAIN_MET,
    PORTUGAL_CSV
}
