/*
 * Reads runs of twelve monthly values from split text columns into floats and writes them into
 * month-major grids indexed as [month][point]. parseAndStore chains the two steps.
 * parseMonthlyValues converts twelve consecutive columns, mapping blank or unreadable cells to a
 * replacement value. storeMonthlyValues checks the shapes, then copies one value per month into
 * the point's column. The remaining helpers check a row's column count and build a matching error
 * message.
 */
package fenravo.util;

import java.util.Locale;

public final class MonthlyDataParser {

    private MonthlyDataParser() {
        throw new UnsupportedOperationException("Utility class - do not instantiate");
    }

    /**
     * Uses NaN as the replacement for unreadable cells.
     */
    public static float[] parseMonthlyValues(String[] columns, int startIndex) {
        return parseMonthlyValues(columns, startIndex, Float.NaN);
    }

    public static float[] parseMonthlyValues(String[] columns, int startIndex, float invalidReplacement) {
        if (columns == null) {
            throw new IllegalArgumentException("Columns array cannot be null");
        }

        // Example: startIndex 3 requires at least 15 columns and reads columns 3 through 14.
        int requiredLength = startIndex + 12;
        if (columns.length < requiredLength) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Array too short: expected at least %d elements, got %d",
                    requiredLength, columns.length));
        }

        float[] values = new float[12];
        for (int i = 0; i < 12; i++) {
            values[i] = parseFloatWithNaN(columns[startIndex + i], invalidReplacement);
        }
        return values;
    }

    public static float parseFloatWithNaN(String value) {
        return parseFloatWithNaN(value, Float.NaN);
    }

    public static float parseFloatWithNaN(String value, float invalidReplacement) {
        if (value == null || value.trim().isEmpty()) {
            return invalidReplacement;
        }

        // The substring checks are case-sensitive, so any text containing Inf or NA, such as -Inf,
        // counts as invalid, while NaN matches in any case only as the whole value.
        if (value.contains("Inf") || value.contains("NA") || value.equalsIgnoreCase("NaN")) {
            return invalidReplacement;
        }

        // Float.parseFloat tolerates surrounding whitespace; anything else it rejects yields the
        // replacement instead of an exception.
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return invalidReplacement;
        }
    }

    public static void storeMonthlyValues(float[][] target, float[] monthlyValues, int pointIndex) {
        if (target == null || monthlyValues == null) {
            throw new IllegalArgumentException("Arrays cannot be null");
        }

        if (monthlyValues.length != 12) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Monthly values must have %d elements, got %d", 12, monthlyValues.length));
        }

        if (target.length != 12) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Target array must have %d rows (months), got %d", 12, target.length));
        }

        // The point bound comes from row 0 only, so all twelve rows are expected to share that
        // length.
        if (pointIndex < 0 || pointIndex >= target[0].length) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Point index %d out of bounds [0, %d)", pointIndex, target[0].length));
        }

        for (int month = 0; month < 12; month++) {
            target[month][pointIndex] = monthlyValues[month];
        }
    }

    public static void parseAndStore(float[][] target, String[] columns, int startIndex, int pointIndex) {
        parseAndStore(target, columns, startIndex, pointIndex, Float.NaN);
    }

    public static void parseAndStore(float[][] target, String[] columns, int startIndex, int pointIndex, float invalidReplacement) {
        float[] monthlyValues = parseMonthlyValues(columns, startIndex, invalidReplacement);
        storeMonthlyValues(target, monthlyValues, pointIndex);
    }

    public static boolean validateMonthlyFormat(String[] columns, int expectedColumns, int monthStartIndex) {
        if (columns == null) {
            return false;
        }

        // The count must match exactly; the next check then confirms that monthStartIndex plus
        // twelve fits within it.
        if (columns.length != expectedColumns) {
            return false;
        }

        int requiredLength = monthStartIndex + 12;
        return columns.length >= requiredLength;
    }

    public static String getFormatErrorMessage(String[] columns, int expectedColumns, int actualColumns) {
        return String.format(Locale.ROOT,
                "Invalid monthly data format: expected %d columns, got %d. " +
                "Monthly data requires %d consecutive values for all months.",
                expectedColumns, actualColumns, 12);
    }

}
