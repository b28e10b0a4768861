/*
 * Fixed catalogue of numbered error kinds shared by the coded exceptions and ErrorReporter. Each
 * constant pairs a code with a description. The hundreds digit groups codes into categories that
 * getCategory, isFileError and isValidationError read, while isCritical uses an explicit list
 * instead of a range. toString gives the form that ErrorReporter prints in its reports and
 * summaries.
 */
package fenravo.exceptions;

import java.util.Locale;

/**
 * Centralized error code definitions for the Future Weather Generator.
 */
public enum ErrorCode {
    
    // ========== GRID ERRORS (100-199) ==========
    GRID_FILE_NOT_FOUND(101, "Grid file not found"),
    GRID_FILE_READ_ERROR(102, "Error reading grid file"),
    GRID_INVALID_FORMAT(103, "Invalid grid file format"),
    GRID_INVALID_HEADER(104, "Invalid grid header format"),
    GRID_INVALID_DIMENSIONS(105, "Invalid grid dimensions"),
    GRID_POINT_NOT_FOUND(106, "Grid point not found"),
    GRID_CELL_NOT_FOUND(107, "Enclosing grid cell not found"),
    GRID_INTERPOLATION_FAILED(108, "Grid interpolation failed"),
    GRID_LOCATION_OUTSIDE_DOMAIN(109, "Location outside climate-model domain"),
    
    // ========== EPW FILE ERRORS (200-299) ==========
    EPW_FILE_NOT_FOUND(201, "EPW file not found"),
    EPW_FILE_READ_ERROR(202, "Error reading EPW file"),
    EPW_PARSING_ERROR(203, "EPW file parsing error"),
    EPW_INVALID_FORMAT(204, "Invalid EPW file format"),
    EPW_INVALID_ENCODING(205, "Unsupported EPW file encoding"),
    EPW_MISSING_HEADER(206, "Missing required EPW header"),
    EPW_INVALID_LOCATION(207, "Invalid location data in EPW"),
    EPW_INVALID_DATA(208, "Invalid data in EPW file"),
    EPW_WRITE_ERROR(209, "Error writing EPW file"),
    
    // ========== GCM DATA ERRORS (300-399) ==========
    GCM_FILE_NOT_FOUND(301, "GCM data file not found"),
    GCM_FILE_READ_ERROR(302, "Error reading GCM file"),
    GCM_INVALID_FORMAT(303, "Invalid GCM file format"),
    GCM_MODEL_NOT_FOUND(304, "Climate model not found"),
    GCM_VARIABLE_NOT_FOUND(305, "Climate variable not found"),
    GCM_TIMEFRAME_ERROR(306, "Invalid timeframe specification"),
    GCM_SCENARIO_ERROR(307, "Invalid scenario specification"),
    GCM_MONTHLY_DATA_ERROR(308, "Error processing monthly data"),
    GCM_ENSEMBLE_ERROR(309, "Error creating ensemble"),
    
    // ========== MORPHING ERRORS (400-499) ==========
    MORPH_INITIALIZATION_ERROR(401, "Morphing initialization failed"),
    MORPH_PROCESSING_ERROR(402, "Error during morphing process"),
    MORPH_INVALID_PARAMETERS(403, "Invalid morphing parameters"),
    MORPH_TEMPERATURE_ERROR(404, "Error processing temperature data"),
    MORPH_SMOOTHING_ERROR(405, "Error during smoothing operation"),
    
    // ========== FILE I/O ERRORS (600-699) ==========
    FILE_NOT_FOUND(601, "File not found"),
    FILE_READ_ERROR(602, "Error reading file"),
    FILE_WRITE_ERROR(603, "Error writing file"),
    FILE_CREATE_ERROR(604, "Error creating file"),
    FILE_DELETE_ERROR(605, "Error deleting file"),
    DIRECTORY_CREATE_ERROR(606, "Error creating directory"),
    DIRECTORY_DELETE_ERROR(607, "Error deleting directory"),
    FILE_UNZIP_ERROR(608, "Error extracting zip file"),
    
    // ========== VALIDATION ERRORS (700-799) ==========
    VALIDATION_INVALID_ARGUMENT(701, "Invalid argument"),
    VALIDATION_MISSING_ARGUMENT(702, "Missing required argument"),
    VALIDATION_OUT_OF_RANGE(703, "Value out of valid range"),
    VALIDATION_INVALID_TYPE(704, "Invalid data type"),
    VALIDATION_CONSTRAINT_VIOLATION(705, "Constraint violation"),
    
    // ========== CONFIGURATION ERRORS (800-899) ==========
    CONFIG_LOAD_ERROR(801, "Error loading configuration"),
    CONFIG_INVALID_VALUE(802, "Invalid configuration value"),
    CONFIG_MISSING_VALUE(803, "Missing required configuration"),
    
    // ========== CALCULATION ERRORS (900-999) ==========
    CALC_DIVISION_BY_ZERO(901, "Division by zero"),
    CALC_INVALID_INPUT(902, "Invalid calculation input"),
    CALC_OVERFLOW(903, "Numerical overflow"),
    CALC_UNDERFLOW(904, "Numerical underflow"),
    CALC_CONVERGENCE_FAILED(905, "Calculation failed to converge"),
    
    // ========== GENERAL ERRORS (1000-1099) ==========
    UNKNOWN_ERROR(1000, "Unknown error"),
    /**
     * The general codes start at 1000, so their category is 10, not 1: 1001 / 100 = 10 in integer
     * division.
     */
    INTERNAL_ERROR(1001, "Internal error"),
    NOT_IMPLEMENTED(1002, "Feature not implemented"),
    OPERATION_CANCELLED(1003, "Operation cancelled");
    
    /**
     * Nothing checks that codes are unique or fall inside their section's range; the category
     * methods trust the number alone.
     */
    private final int code;
    private final String description;
    
    /**
     * Creates an error code enum value.
     * @param code the numeric code representing this error type
     * @param description human-readable description of the error
     */
    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }
    
    /**
     * Gets the numeric error code.
     * @return the error code number
     */
    public int getCode() {
        return code;
    }
    
    /**
     * Gets the error description.
     * @return human-readable error description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Gets the error category based on code range.
     * @return category number (100s, 200s, etc.)
     */
    public int getCategory() {
        // Integer division drops the last two digits: 602 / 100 = 6, and 1003 / 100 = 10.
        return code / 100;
    }
    
    /**
     * Checks if this error is in the file I/O category.
     * @return true if file error
     */
    public boolean isFileError() {
        // Only the 600 range counts, so EPW_FILE_READ_ERROR (202) and GCM_FILE_NOT_FOUND (301) are
        // not file errors here even though they concern files.
        return getCategory() == 6;
    }
    
    /**
     * Checks if this error is in the validation category.
     * @return true if validation error
     */
    public boolean isValidationError() {
        // True only for codes 701 to 705.
        return getCategory() == 7;
    }
    
    /**
     * Checks if this error is critical.
     * @return true if critical error
     */
    public boolean isCritical() {
        // Matching is by identity, so a new constant is critical only if it is added here; the
        // list takes the four not-found codes from different sections, which no single category
        // could pick out.
        return this == FILE_NOT_FOUND ||
               this == EPW_FILE_NOT_FOUND ||
               this == GCM_FILE_NOT_FOUND ||
               this == GRID_FILE_NOT_FOUND ||
               this == INTERNAL_ERROR ||
               this == UNKNOWN_ERROR;
    }
    
    /**
     * Returns a formatted error message with code and description.
     * @return formatted error string
     */
    @Override
    public String toString() {
        // Locale.ROOT keeps the number in ASCII digits whatever the default locale; FILE_NOT_FOUND
        // prints as [601] File not found.
        return String.format(Locale.ROOT, "[%d] %s", code, description);
    }
}
