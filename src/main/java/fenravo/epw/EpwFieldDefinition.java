/*
 * Describes how each EPW column is read from text and written back: a display name, the token
 * written for missing data, a printf pattern, and the numbers that mean missing on input. parse
 * turns a token into a Float with NaN for missing, and format turns a Float back into text.
 * isMissing, comparisonValue and canonical apply the same missing-value test to numbers and raw
 * tokens. Columns for which PhotometricEncoding.isPhotometric is true also get a threshold and
 * validity check from that class, on top of the sentinel list.
 */
package fenravo.epw;

import java.util.Locale;

/** Canonical metadata for the EPW fields emitted by this project. */
public enum EpwFieldDefinition {
    N6_DRY_BULB_TEMPERATURE(6, "Dry Bulb Temperature", "99.9", "%.1f", 99.9),
    N7_DEW_POINT_TEMPERATURE(7, "Dew Point Temperature", "99.9", "%.1f", 99.9),
    N8_RELATIVE_HUMIDITY(8, "Relative Humidity", "999.", "%.0f", 999),
    N9_ATMOSPHERIC_STATION_PRESSURE(9, "Atmospheric Station Pressure", "999999.", "%.0f", 999999),
    N10_EXTRATERRESTRIAL_HORIZONTAL_RADIATION(10, "Extraterrestrial Horizontal Radiation", "9999.", "%.0f", 9999),
    N11_EXTRATERRESTRIAL_DIRECT_NORMAL_RADIATION(11, "Extraterrestrial Direct Normal Radiation", "9999.", "%.0f", 9999),
    N12_HORIZONTAL_INFRARED_RADIATION_INTENSITY(12, "Horizontal Infrared Radiation Intensity", "9999.", "%.0f", 9999),
    N13_GLOBAL_HORIZONTAL_RADIATION(13, "Global Horizontal Radiation", "9999.", "%.0f", 9999),
    N14_DIRECT_NORMAL_RADIATION(14, "Direct Normal Radiation", "9999.", "%.0f", 9999),
    N15_DIFFUSE_HORIZONTAL_RADIATION(15, "Diffuse Horizontal Radiation", "9999.", "%.0f", 9999),
    N16_GLOBAL_HORIZONTAL_ILLUMINANCE(16, "Global Horizontal Illuminance", "999999.", "%.0f", 999999),
    N17_DIRECT_NORMAL_ILLUMINANCE(17, "Direct Normal Illuminance", "999999.", "%.0f", 999999),
    N18_DIFFUSE_HORIZONTAL_ILLUMINANCE(18, "Diffuse Horizontal Illuminance", "999999.", "%.0f", 999999),
    /**
     * Zenith luminance accepts both 9999 and 99999 as missing on input but writes only the single
     * token "9999." for missing output.
     */
    N19_ZENITH_LUMINANCE(19, "Zenith Luminance", "9999.", "%.0f", 9999, 99999),
    N20_WIND_DIRECTION(20, "Wind Direction", "999.", "%.0f", 999),
    N21_WIND_SPEED(21, "Wind Speed", "999.", "%.1f", 999),
    N22_TOTAL_SKY_COVER(22, "Total Sky Cover", "99", "%.0f", 99),
    N23_OPAQUE_SKY_COVER(23, "Opaque Sky Cover", "99", "%.0f", 99),
    N24_VISIBILITY(24, "Visibility", "9999", "%.0f", 9999),
    N25_CEILING_HEIGHT(25, "Ceiling Height", "99999", "%.0f", 99999),
    N26_PRESENT_WEATHER_OBSERVATION(26, "Present Weather Observation", "9", "%.0f", 9),
    N28_PRECIPITABLE_WATER(28, "Precipitable Water", "999", "%.0f", 999),
    /**
     * Aerosol optical depth treats both 0.999 and 999 as missing on input and writes 0.999 for
     * missing output.
     */
    N29_AEROSOL_OPTICAL_DEPTH(29, "Aerosol Optical Depth", "0.999", "%.3f", 0.999, 999),
    N30_SNOW_DEPTH(30, "Snow Depth", "999", "%.2f", 999),
    N31_DAYS_SINCE_LAST_SNOWFALL(31, "Days Since Last Snowfall", "99", "%.0f", 99),
    N32_ALBEDO(32, "Albedo", "999", "%.3f", 999),
    N33_LIQUID_PRECIPITATION_DEPTH(33, "Liquid Precipitation Depth", "999", "%.2f", 999),
    N34_LIQUID_PRECIPITATION_QUANTITY(34, "Liquid Precipitation Quantity", "99", "%.2f", 99);

    private final int columnNumber;
    private final String displayName;
    private final String outputMissingToken;
    private final String formatPattern;
    private final double[] acceptedMissingValues;

    EpwFieldDefinition(int columnNumber, String displayName, String outputMissingToken, String formatPattern, double... acceptedMissingValues) {
        this.columnNumber = columnNumber;
        this.displayName = displayName;
        this.outputMissingToken = outputMissingToken;
        this.formatPattern = formatPattern;
        // The varargs array is cloned so each constant owns its sentinel list.
        this.acceptedMissingValues = acceptedMissingValues.clone();
    }

    public Float parse(String token) {
        // Blank or null input is rejected with a message naming the column rather than read as
        // missing; non-numeric text then fails in parseDouble with its own NumberFormatException.
        if (token == null || token.trim().isEmpty()) throw new NumberFormatException("Empty value for EPW N" + columnNumber + " " + displayName);
        String trimmed = token.trim();
        double numeric = Double.parseDouble(trimmed);
        // For photometric columns, any finite value at or above the column's threshold counts as
        // missing, not just an exact sentinel.
        if (PhotometricEncoding.isPhotometric(columnNumber)
                && Double.isFinite(numeric)
                && numeric >= PhotometricEncoding.missingThreshold(columnNumber)) {
            return Float.NaN;
        }
        // Double.compare needs an exact match. For N8, both "999" and "999." parse to 999.0 and
        // return NaN, while 998 is kept.
        for (double sentinel : acceptedMissingValues) if (Double.compare(numeric, sentinel) == 0) return Float.NaN;
        return Float.valueOf((float) numeric);
    }

    public String format(Float value) {
        // For photometric columns classifyPhysical decides the result: "VALID" is formatted,
        // "INVALID_PHYSICAL_VALUE" throws, and any other result writes the missing token.
        if (PhotometricEncoding.isPhotometric(columnNumber)) {
            String s = PhotometricEncoding.classifyPhysical(columnNumber, value);
            if (s.equals("INVALID_PHYSICAL_VALUE")) throw new IllegalArgumentException("Invalid EPW " + displayName);
            return s.equals("VALID") ? String.format(Locale.ROOT, formatPattern, value) : outputMissingToken;
        }
        if (isMissing(value)) return outputMissingToken;
        // Infinities are not missing and cannot be written as EPW numbers, so they throw instead.
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite EPW " + displayName);
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale; for N6,
        // 21.37f gives "21.4".
        return String.format(Locale.ROOT, formatPattern, value);
    }

    public boolean isMissing(Number value) {
        if (value == null || Double.isNaN(value.doubleValue())) return true;
        double number = value.doubleValue();
        if (PhotometricEncoding.isPhotometric(columnNumber)
                && Double.isFinite(number)
                && number >= PhotometricEncoding.missingThreshold(columnNumber)) {
            return true;
        }
        for (double sentinel : acceptedMissingValues) {
            // The Float branch catches sentinels that do not survive float rounding. 99.9f widened
            // to double is not equal to 99.9, but 99.9f == (float) 99.9, so a stored 99.9f still
            // counts as missing for N6.
            if (number == sentinel || (value instanceof Float && value.floatValue() == (float) sentinel)) return true;
        }
        return false;
    }

    public double comparisonValue(String token) {
        try {
            double number = Double.parseDouble(token);
            // Text that parses to infinity, to NaN or to a missing value yields NaN, so every
            // absent or unusable form maps to the same result.
            if (!Double.isFinite(number) || isMissing(number)) return Double.NaN;
            return PhotometricEncoding.isPhotometric(columnNumber)
                    && !PhotometricEncoding.validEncoded(columnNumber, number)
                    ? Double.NaN : number;
        } catch (NumberFormatException ex) {
            // Unparsable text also gives NaN instead of propagating the exception.
            return Double.NaN;
        }
    }

    public float canonical(Number value) {
        // Folds every missing form, including null and exact sentinels such as 999 for N8, into
        // NaN; other values are narrowed to float.
        return isMissing(value) ? Float.NaN : value.floatValue();
    }

    public int getColumnNumber() { return columnNumber; }
    public String getDisplayName() { return displayName; }
    public String getOutputMissingToken() { return outputMissingToken; }
}
