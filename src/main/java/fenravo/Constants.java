package fenravo;

/**
 * Centralized constants for the Future Weather Generator application.
 *
 * <p>This class eliminates magic numbers throughout the codebase by providing
 * named constants with clear documentation of their purpose and usage.</p>
 */
public final class Constants {

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private Constants() {
        // The private modifier already blocks ordinary construction. Throwing here also stops an
        // instance from being created reflectively after the constructor has been made accessible.
        throw new UnsupportedOperationException("Constants class - do not instantiate");
    }

    // ===== Solar Radiation Constants =====

    /**
     * Minimum sky clearness value, the upper boundary of the first sky clearness category.
     */
    public static final float SKY_CLEARNESS_MINIMUM = 1.065f;

    /**
     * Upper boundary for sky clearness category 2.
     * Used to determine the coefficient set.
     */
    public static final float SKY_CLEARNESS_CATEGORY_2 = 1.23f;

    /**
     * Upper boundary for sky clearness category 3.
     * Used to determine the coefficient set.
     */
    public static final float SKY_CLEARNESS_CATEGORY_3 = 1.50f;

    /**
     * Upper boundary for sky clearness category 4.
     * Used to determine the coefficient set.
     */
    public static final float SKY_CLEARNESS_CATEGORY_4 = 1.95f;

    /**
     * Upper boundary for sky clearness category 5.
     * Used to determine the coefficient set.
     */
    public static final float SKY_CLEARNESS_CATEGORY_5 = 2.80f;

    /**
     * Upper boundary for sky clearness category 6.
     * Used to determine the coefficient set.
     */
    public static final float SKY_CLEARNESS_CATEGORY_6 = 4.50f;

    /**
     * Upper boundary for sky clearness category 7.
     * Used to determine the coefficient set.
     */
    public static final float SKY_CLEARNESS_CATEGORY_7 = 6.20f;

    /**
     * Number of sky clearness categories.
     * Categories range from 1 to 8, with category 8 covering all values >= 6.20.
     */
    public static final int SKY_CLEARNESS_CATEGORY_COUNT = 8;

    /**
     * Minimum solar altitude angle (degrees).
     */
    public static final double SOLAR_ALTITUDE_MINIMUM_DEGREES = 0.0;

    /**
     * Maximum solar altitude angle (degrees).
     * A solar altitude of 90° represents the sun directly overhead (zenith).
     */
    public static final double SOLAR_ALTITUDE_MAXIMUM_DEGREES = 90.0;

    /**
     * Exponent in the air mass calculation.
     */
    public static final double AIR_MASS_EXPONENT = -1.6364;

    /**
     * Coefficient in the air mass calculation.
     */
    public static final double AIR_MASS_COEFFICIENT = 0.50572;

    /**
     * Offset angle in the air mass calculation (degrees).
     */
    public static final double AIR_MASS_OFFSET = 6.07995;

    // ===== Time-Based Constants =====

    /**
     * Number of months in a year.
     */
    public static final int MONTHS_PER_YEAR = 12;

    /**
     * Number of hours in a day.
     */
    public static final int HOURS_PER_DAY = 24;

    /**
     * Number of days in a standard year (365-day calendar without leap years).
     */
    public static final int DAYS_PER_YEAR = 365;

    /**
     * Number of hours in a standard year (365 days × 24 hours).
     */
    public static final int HOURS_PER_YEAR = DAYS_PER_YEAR * HOURS_PER_DAY;

    /**
     * Number of days in a leap year.
     */
    public static final int DAYS_PER_LEAP_YEAR = 366;

    /**
     * Number of hours in a leap year.
     */
    public static final int HOURS_PER_LEAP_YEAR = DAYS_PER_LEAP_YEAR * HOURS_PER_DAY;

    /**
     * Number of minutes in an hour.
     */
    public static final int MINUTES_PER_HOUR = 60;

    /**
     * Number of seconds in a minute.
     */
    public static final int SECONDS_PER_MINUTE = 60;

    /**
     * Number of seconds in an hour.
     */
    public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;

    /**
     * Number of milliseconds in a second.
     */
    public static final int MILLISECONDS_PER_SECOND = 1000;

    /**
     * Number of nanoseconds in a millisecond.
     */
    public static final int NANOSECONDS_PER_MILLISECOND = 1_000_000;

    // ===== Geographic and Coordinate Constants =====

    /**
     * Minimum longitude value in degrees (western hemisphere boundary).
     */
    public static final double LONGITUDE_MIN_DEGREES = -180.0;

    /**
     * Maximum longitude value in degrees (eastern hemisphere boundary).
     */
    public static final double LONGITUDE_MAX_DEGREES = 180.0;

    /**
     * Total longitude range in degrees (full circle).
     */
    public static final double LONGITUDE_RANGE_DEGREES = 360.0;

    /**
     * Minimum latitude value in degrees (southern hemisphere boundary).
     */
    public static final double LATITUDE_MIN_DEGREES = -90.0;

    /**
     * Maximum latitude value in degrees (northern hemisphere boundary).
     */
    public static final double LATITUDE_MAX_DEGREES = 90.0;

    /**
     * Total latitude range in degrees (pole to pole).
     */
    public static final double LATITUDE_RANGE_DEGREES = 180.0;

    /**
     * Minimum meaningful distance threshold for geographic calculations.
     */
    public static final float DISTANCE_EPSILON = 1.0e-9f;

    /**
     * Small epsilon for near-zero comparisons.
     */
    public static final double EPSILON = 1.0e-10;

    /**
     * Small value for avoiding division by very small denominators.
     */
    public static final double SMALL_VALUE = 1.0e-6;

    // ===== Buffer and File Size Constants =====

    /**
     * Default buffer size for file I/O operations (8 KB).
     */
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Number of first/last lines to show for truncated debug output.
     */
    public static final int DEBUG_SAMPLE_LINES = 5;

    /**
     * Number of columns in grid file records.
     * Format: x index, y index, longitude, latitude
     */
    public static final int GRID_FILE_COLUMNS_NEW = 4;

    /**
     * Number of columns in the grid file header.
     * Format: numX, numY, xStep, yStep
     */
    public static final int GRID_FILE_HEADER_COLUMNS = 4;

    /**
     * Number of columns in variable files (new format).
     */
    public static final int VARIABLE_FILE_COLUMNS_NEW = 14;

    /**
     * Number of columns in variable files (old format).
     */
    public static final int VARIABLE_FILE_COLUMNS_OLD = 12;

    /**
     * Number of neighboring grid points used in interpolation.
     */
    public static final int FOUR_POINT_INTERPOLATION = 4;

    /**
     * Number of points in a grid cell for spatial interpolation.
     * Must match FOUR_POINT_INTERPOLATION for consistency.
     */
    public static final int GRID_CELL_POINT_COUNT = FOUR_POINT_INTERPOLATION;

    // ===== Weather Data Validation Constants =====

    /**
     * Default value indicating invalid/missing data.
     */
    public static final float DEFAULT_INVALID_VALUE = 1.0f;

    /**
     * Marker value indicating missing data.
     */
    public static final int MISSING_DATA_MARKER = 9999;

    /**
     * Missing data marker for floating-point weather values.
     */
    public static final float MISSING_FLOAT_VALUE = 99.9f;

    /**
     * Replacement value for NaN results in solar calculations.
     */
    public static final float NAN_REPLACEMENT = 1.0f;

    /**
     * Minimum reasonable temperature (degrees C).
     */
    public static final double TEMPERATURE_MIN_REASONABLE_CELSIUS = -90.0;

    /**
     * Maximum reasonable temperature (degrees C).
     */
    public static final double TEMPERATURE_MAX_REASONABLE_CELSIUS = 60.0;

    /**
     * Minimum humidity (percent).
     */
    public static final double HUMIDITY_MIN_PERCENT = 0.0;

    /**
     * Maximum humidity (percent).
     */
    public static final double HUMIDITY_MAX_PERCENT = 100.0;

    /**
     * Minimum wind speed (m/s).
     */
    public static final double WIND_SPEED_MIN_MS = 0.0;

    /**
     * Maximum reasonable wind speed (m/s).
     */
    public static final double WIND_SPEED_MAX_REASONABLE_MS = 50.0;

    /**
     * Minimum wind direction (degrees).
     */
    public static final double WIND_DIRECTION_MIN_DEGREES = 0.0;

    /**
     * Maximum wind direction (degrees).
     */
    public static final double WIND_DIRECTION_MAX_DEGREES = 360.0;

    // ===== Climate Projection Timeframe Constants =====

    /**
     * Climate projection timeframe 2050.
     */
    public static final int CLIMATE_TIMEFRAME_2050 = 2050;

    /**
     * Length of a climate period in years.
     */
    public static final int CLIMATE_PERIOD_YEARS = 30;

    // ===== Literal Number Replacements =====

    /**
     * Zero value used for array indexing, initialization, and default values.
     */
    public static final int ZERO = 0;

    /**
     * Unit value used for array indexing, counting, and increments.
     */
    public static final int ONE = 1;

    /**
     * Value two used for array indexing, scaling, and calculations.
     */
    public static final int TWO = 2;

    /**
     * Percentage multiplier for converting fractions (0.0-1.0) to percentages (0-100).
     */
    public static final double PERCENTAGE_MULTIPLIER = 100.0;

    /**
     * Half value used for averaging, midpoint calculations, and scaling.
     */
    public static final double HALF = 0.5;

    /**
     * Spain MET-file measurement field 1 value.
     * Field meaning is not documented.
     */
    public static final int SPAIN_MET_UNKNOWN_FIELD_1 = 0;

    /**
     * Spain MET-file measurement field 2 value.
     * Field meaning is not documented.
     */
    public static final float SPAIN_MET_UNKNOWN_FIELD_2 = 1.0f;

    /**
     * Spain MET-file measurement field 3 value.
     * Field meaning is not documented.
     */
    public static final float SPAIN_MET_UNKNOWN_FIELD_3 = 0.0f;

    // ===== Physical Constants =====

    /**
     * Absolute zero temperature in degrees Celsius.
     */
    public static final double ABSOLUTE_ZERO_CELSIUS = -273.15;

    /**
     * Water freezing point at standard pressure (degrees Celsius).
     */
    public static final double WATER_FREEZING_CELSIUS = 0.0;

    /**
     * Water boiling point at standard pressure (degrees Celsius).
     */
    public static final double WATER_BOILING_CELSIUS = 100.0;

    /**
     * Standard atmospheric pressure (Pascals).
     */
    public static final double STANDARD_PRESSURE_PA = 101325.0;

    /**
     * Standard atmospheric pressure (kPa).
     */
    public static final double STANDARD_PRESSURE_KPA = 101.325;

    /**
     * Standard atmospheric pressure (millibars).
     */
    public static final double STANDARD_PRESSURE_MBAR = 1013.25;

    /**
     * Standard atmospheric pressure (atmospheres).
     */
    public static final double STANDARD_PRESSURE_ATM = 1.0;

    /**
     * Standard temperature in degrees Celsius.
     */
    public static final double STANDARD_TEMPERATURE_CELSIUS = 15.0;

    /**
     * Standard temperature in Kelvin.
     */
    public static final double STANDARD_TEMPERATURE_KELVIN = 288.15;

    // ===== Mathematical Conversion Constants =====

    /**
     * Conversion factor from degrees to radians.
     * Multiply by this value to convert degrees to radians.
     */
    public static final double DEGREES_TO_RADIANS = Math.PI / 180.0;

    /**
     * Conversion factor from radians to degrees.
     * Multiply by this value to convert radians to degrees.
     */
    public static final double RADIANS_TO_DEGREES = 180.0 / Math.PI;

    /**
     * Offset for converting Celsius to Kelvin.
     * Add this value to Celsius temperature to get Kelvin.
     */
    public static final double CELSIUS_TO_KELVIN_OFFSET = 273.15;

    /**
     * Conversion factor from Fahrenheit to Celsius.
     * Multiply by this value to convert Fahrenheit to Celsius.
     */
    public static final double FAHRENHEIT_TO_CELSIUS_MULTIPLIER = 5.0 / 9.0;

    /**
     * Offset for converting Fahrenheit to Celsius.
     * Subtract this value from Fahrenheit temperature to get Celsius.
     */
    public static final double FAHRENHEIT_TO_CELSIUS_OFFSET = 32.0;

    /**
     * Conversion factor from meters to feet.
     * Multiply by this value to convert meters to feet.
     */
    public static final double METERS_TO_FEET = 3.28084;

    /**
     * Conversion factor from kilometers to miles.
     * Multiply by this value to convert kilometers to miles.
     */
    public static final double KILOMETERS_TO_MILES = 0.621371;

    // ===== File Size Calculation Constants =====

    /**
     * Bytes per kilobyte for file size calculations.
     * Represents base-2 kilobyte (1024 bytes).
     */
    public static final int BYTES_PER_KB = 1024;

    /**
     * Bytes per megabyte for file size calculations.
     * Represents base-2 megabyte (1024 * 1024 bytes).
     */
    public static final int BYTES_PER_MB = 1024 * 1024;

    /**
     * Bytes per gigabyte for file size calculations.
     * Represents base-2 gigabyte (1024 * 1024 * 1024 bytes).
     */
    public static final long BYTES_PER_GB = 1024L * 1024L * 1024L;

    /**
     * Estimated bytes per grid point in memory calculations.
     */
    public static final int BYTES_PER_GRID_POINT = 24;

    /**
     * Estimated bytes of metadata per grid point in memory calculations.
     */
    public static final int BYTES_PER_GRID_METADATA = 24;

    // ===== EPW File Format Constants =====

    /**
     * Number of header lines in EnergyPlus Weather (EPW) files.
     */
    public static final int EPW_HEADER_LINES = 8;

    /**
     * Number of data fields per hour in EPW weather files.
     */
    public static final int EPW_DATA_FIELDS_PER_HOUR = 35;

    /**
     * Maximum number of data lines expected in an EPW file.
     * Represents 366 days (leap year) × 24 hours = 8,784 hourly records.
     */
    public static final int EPW_MAX_DATA_LINES = DAYS_PER_LEAP_YEAR * HOURS_PER_DAY; // 8,784

    // ===== Climate Projection Timeframe Constants (continued) =====

    /**
     * Climate projection timeframe 2080.
     */
    public static final int CLIMATE_TIMEFRAME_2080 = 2080;
}
