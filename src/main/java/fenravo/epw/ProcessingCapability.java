/*
 * Four processing levels, ranging from full morphing to unsupported.
 */
package fenravo.epw;

public enum ProcessingCapability { FULL_MORPHING, SOLAR_QC_ONLY, READ_WRITE_ONLY, UNSUPPORTED; }
