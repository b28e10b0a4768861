/*
 * Holds flat lists of string tokens for each section of a weather statistics report and reshapes
 * them into titled tables of labeled rows, mostly with one column per month. Each section record
 * copies its token list when it is built. Its table() method then cuts that list into runs of
 * twelve at fixed offsets, using the shared slice, paired and buildTable helpers. Some sections
 * also read extremum annotations or annual totals from fixed offsets after the table data. The
 * values helper turns the tail of an argument array into the immutable list these constructors
 * take.
 */
package fenravo.epw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class EpwStatSectionModels {
    /**
     * Column headers for the month tables; its size of twelve is also the row width passed to
     * every table helper.
     */
    static final List<String> MONTHS =
            List.of("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

    /**
     * Sixteen compass-point row labels, 22.5° apart, used by both wind tables; the inner padding
     * keeps the bearings aligned.
     */
    static final List<String> DIRECTIONS = List.of(
            "N      0.0\u00b0",
            "NNE   22.5\u00b0",
            "NE    45.0\u00b0",
            "ENE   67.5\u00b0",
            "E     90.0\u00b0",
            "ESE  112.5\u00b0",
            "SE   135.0\u00b0",
            "SSE  157.5\u00b0",
            "S    180.0\u00b0",
            "SSW  202.5\u00b0",
            "SW   225.0\u00b0",
            "WSW  247.5\u00b0",
            "W    270.0\u00b0",
            "WNW  292.5\u00b0",
            "NW   315.0\u00b0",
            "NNW  337.5\u00b0");

    /**
     * Never instantiated; the class only groups nested types and static helpers.
     */
    private EpwStatSectionModels() {
    }

    /**
     * The label must be non-null; copy turns the cells into an immutable list and rejects a null
     * list or null cells.
     */
    record Row(String label, List<String> cells) {
        Row {
            label = Objects.requireNonNull(label, "label");
            cells = copy(cells);
        }
    }

    /**
     * Null units become an empty string, so readers of units never get null; rows are copied
     * immutably, and a null rows list fails with the message "rows".
     */
    record Table(String title, String units, List<String> columns, List<Row> rows) {
        Table {
            title = Objects.requireNonNull(title, "title");
            units = units == null ? "" : units;
            columns = copy(columns);
            rows = List.copyOf(Objects.requireNonNull(rows, "rows"));
        }
    }

    /**
     * Built by annotation() from five consecutive tokens; every field is required.
     */
    record ExtremumAnnotation(String variable, String value, String units, String month, String day) {
        ExtremumAnnotation {
            variable = Objects.requireNonNull(variable, "variable");
            value = Objects.requireNonNull(value, "value");
            units = Objects.requireNonNull(units, "units");
            month = Objects.requireNonNull(month, "month");
            day = Objects.requireNonNull(day, "day");
        }
    }

    /**
     * Filled by DegreeDaySection.annualValues from tokens 84 to 87, in field order.
     */
    record AnnualDegreeDays(
            String coolingBase10,
            String heatingBase10,
            String coolingBase18,
            String heatingBase18) {
        AnnualDegreeDays {
            coolingBase10 = Objects.requireNonNull(coolingBase10, "coolingBase10");
            heatingBase10 = Objects.requireNonNull(heatingBase10, "heatingBase10");
            coolingBase18 = Objects.requireNonNull(coolingBase18, "coolingBase18");
            heatingBase18 = Objects.requireNonNull(heatingBase18, "heatingBase18");
        }
    }

    record SeasonRange(String startMonth, String endMonth, String averageTemperature) {
        SeasonRange {
            startMonth = Objects.requireNonNull(startMonth, "startMonth");
            endMonth = Objects.requireNonNull(endMonth, "endMonth");
            averageTemperature = Objects.requireNonNull(averageTemperature, "averageTemperature");
        }
    }

    /**
     * Six consecutive tokens taken by position; the field names carry no meaning beyond their
     * order.
     */
    record WeekSelection(
            String firstToken,
            String secondToken,
            String thirdToken,
            String fourthToken,
            String averageTemperature,
            String deviation) {
        WeekSelection {
            firstToken = Objects.requireNonNull(firstToken, "firstToken");
            secondToken = Objects.requireNonNull(secondToken, "secondToken");
            thirdToken = Objects.requireNonNull(thirdToken, "thirdToken");
            fourthToken = Objects.requireNonNull(fourthToken, "fourthToken");
            averageTemperature = Objects.requireNonNull(averageTemperature, "averageTemperature");
            deviation = Objects.requireNonNull(deviation, "deviation");
        }
    }

    /**
     * Extreme is deliberately unchecked and may be null for seasons without an extreme week; range
     * and typical are required.
     */
    record SeasonPeriod(SeasonRange range, WeekSelection extreme, WeekSelection typical) {
        SeasonPeriod {
            range = Objects.requireNonNull(range, "range");
            typical = Objects.requireNonNull(typical, "typical");
        }
    }

    /**
     * Title and units are not checked here. The values are laid out row by row, twelve per depth
     * label, so table() needs at least 12 × depthLabels.size() tokens.
     */
    record GroundTemperatureSection(String title, String units, List<String> monthlyDepthValues, List<String> depthLabels) {
        GroundTemperatureSection {
            monthlyDepthValues = copy(monthlyDepthValues);
            depthLabels = copy(depthLabels);
        }

        Table table() {
            return buildTable(
                    title,
                    units,
                    MONTHS,
                    monthlyDepthValues,
                    MONTHS.size(),
                    depthLabels);
        }
    }

    /**
     * Token layout: 0–11 maxima, 12–35 day/hour pairs for the maxima, 36–47 minima, 48–71 day/hour
     * pairs for the minima, 72–83 daily averages, 84–88 maximum annotation, 89–93 minimum
     * annotation.
     */
    record MonthlyVariableSection(String title, String units, List<String> monthlyStatistics) {
        MonthlyVariableSection {
            monthlyStatistics = copy(monthlyStatistics);
        }

        /**
         * Each Day:Hour cell joins two tokens; for example, January's maximum cell joins tokens 12
         * and 13, and February's joins tokens 14 and 15.
         */
        Table table() {
            return new Table(
                    title,
                    units,
                    MONTHS,
                    List.of(
                            new Row("Maximum ", slice(monthlyStatistics, 0, MONTHS.size())),
                            new Row(" Day:Hour", paired(monthlyStatistics, 12, MONTHS.size(), ":")),
                            new Row("Minimum ", slice(monthlyStatistics, 36, MONTHS.size())),
                            new Row(" Day:Hour", paired(monthlyStatistics, 48, MONTHS.size(), ":")),
                            new Row("Daily Avg", slice(monthlyStatistics, 72, MONTHS.size()))));
        }

        ExtremumAnnotation maximumAnnotation() {
            return annotation(monthlyStatistics, 84);
        }

        ExtremumAnnotation minimumAnnotation() {
            return annotation(monthlyStatistics, 89);
        }
    }

    /**
     * Uses the same table layout as MonthlyVariableSection but has no annotations, so only tokens
     * 0–83 are read.
     */
    record MonthlyRelativeHumiditySection(String title, String units, List<String> monthlyStatistics) {
        MonthlyRelativeHumiditySection {
            monthlyStatistics = copy(monthlyStatistics);
        }

        Table table() {
            return new Table(
                    title,
                    units,
                    MONTHS,
                    List.of(
                            new Row("Maximum ", slice(monthlyStatistics, 0, MONTHS.size())),
                            new Row(" Day:Hour", paired(monthlyStatistics, 12, MONTHS.size(), ":")),
                            new Row("Minimum ", slice(monthlyStatistics, 36, MONTHS.size())),
                            new Row(" Day:Hour", paired(monthlyStatistics, 48, MONTHS.size(), ":")),
                            new Row("Daily Avg", slice(monthlyStatistics, 72, MONTHS.size()))));
        }
    }

    /**
     * Token layout: five runs of twelve starting at 0, 12, 24, 36 and 48, in row order, followed
     * by the maximum annotation at tokens 60–64.
     */
    record MonthlySolarSection(String title, String units, List<String> monthlyStatistics) {
        MonthlySolarSection {
            monthlyStatistics = copy(monthlyStatistics);
        }

        Table table() {
            return new Table(
                    title,
                    units,
                    MONTHS,
                    List.of(
                            new Row("Direct Avg ", slice(monthlyStatistics, 0, MONTHS.size())),
                            new Row("Direct Max ", slice(monthlyStatistics, 12, MONTHS.size())),
                            new Row("     Day   ", slice(monthlyStatistics, 24, MONTHS.size())),
                            new Row("Diffuse Avg", slice(monthlyStatistics, 36, MONTHS.size())),
                            new Row("Global Avg ", slice(monthlyStatistics, 48, MONTHS.size()))));
        }

        ExtremumAnnotation maximumAnnotation() {
            return annotation(monthlyStatistics, 60);
        }
    }

    /**
     * Needs 48 counts: four runs of twelve, in the order of the row labels.
     */
    record MonthlyExtremeTemperatureSection(String title, String units, List<String> monthlyCounts) {
        MonthlyExtremeTemperatureSection {
            monthlyCounts = copy(monthlyCounts);
        }

        Table table() {
            return buildTable(
                    title,
                    units,
                    MONTHS,
                    monthlyCounts,
                    MONTHS.size(),
                    List.of("Max >= 32", "Max <=  0", "Min <=  0", "Min <=-18"));
        }
    }

    /**
     * Needs 24 tokens: twelve monthly totals followed by twelve hourly maxima.
     */
    record MonthlyPrecipitationSection(String title, String units, List<String> monthlyStatistics) {
        MonthlyPrecipitationSection {
            monthlyStatistics = copy(monthlyStatistics);
        }

        Table table() {
            return buildTable(
                    title,
                    units,
                    MONTHS,
                    monthlyStatistics,
                    MONTHS.size(),
                    List.of("  Total    ", "Max Hourly "));
        }
    }

    /**
     * Has no units field, so the table always gets empty units; needs twelve tokens.
     */
    record MonthlyAlbedoSection(String title, List<String> monthlyAverages) {
        MonthlyAlbedoSection {
            monthlyAverages = copy(monthlyAverages);
        }

        Table table() {
            return buildTable(
                    title,
                    "",
                    MONTHS,
                    monthlyAverages,
                    MONTHS.size(),
                    List.of("  Average  "));
        }
    }

    /**
     * Tokens 0–83 fill seven rows of twelve, and tokens 84–87 hold the annual values read by
     * annualValues().
     */
    record DegreeDaySection(List<String> monthlyAndAnnualValues) {
        DegreeDaySection {
            monthlyAndAnnualValues = copy(monthlyAndAnnualValues);
        }

        Table table() {
            return buildTable(
                    "Monthly Weather File Heating/Cooling Degree Days/Hours",
                    "",
                    MONTHS,
                    monthlyAndAnnualValues,
                    MONTHS.size(),
                    List.of("HDD base10C", "HDD base18C", "CDD base10C", "CDD base18C", "CDH base20C", "CDH base23C", "CDH base27C"));
        }

        AnnualDegreeDays annualValues() {
            return new AnnualDegreeDays(
                    monthlyAndAnnualValues.get(84),
                    monthlyAndAnnualValues.get(85),
                    monthlyAndAnnualValues.get(86),
                    monthlyAndAnnualValues.get(87));
        }
    }

    /**
     * All four seasons are required, even though autumn and spring may lack an extreme week.
     */
    record TypicalExtremePeriodSection(
            SeasonPeriod summer,
            SeasonPeriod winter,
            SeasonPeriod autumn,
            SeasonPeriod spring) {
        TypicalExtremePeriodSection {
            summer = Objects.requireNonNull(summer, "summer");
            winter = Objects.requireNonNull(winter, "winter");
            autumn = Objects.requireNonNull(autumn, "autumn");
            spring = Objects.requireNonNull(spring, "spring");
        }

        /**
         * Layout: summer range 0–2, extreme week 3–8, typical week 9–14; winter 15–17, 18–23,
         * 24–29; autumn range 30–32 and typical week 33–38; spring range 39–41 and typical week
         * 42–47. At least 48 tokens are needed.
         */
        TypicalExtremePeriodSection(List<String> values) {
            this(
                    season(values, 0, 3, 9),
                    season(values, 15, 18, 24),
                    season(values, 30, -1, 33),
                    season(values, 39, -1, 42));
        }
    }

    /**
     * Needs 192 tokens: one run of twelve monthly values for each of the sixteen directions.
     */
    record MonthlyWindDirectionSection(String title, String units, List<String> directionPercentages) {
        MonthlyWindDirectionSection {
            directionPercentages = copy(directionPercentages);
        }

        Table table() {
            return buildTable(
                    title,
                    units,
                    MONTHS,
                    directionPercentages,
                    MONTHS.size(),
                    DIRECTIONS);
        }
    }

    /**
     * The twelve columns here are speed bins, not months; the MONTHS.size() width still fits
     * because there are also twelve of them. Seventeen rows need 204 tokens.
     */
    record WindFrequencySection(String title, String units, List<String> frequencyPercentages) {
        WindFrequencySection {
            frequencyPercentages = copy(frequencyPercentages);
        }

        Table table() {
            // Copied into a mutable list because DIRECTIONS is immutable and the Total row must be
            // appended.
            List<String> labels = new ArrayList<>(DIRECTIONS);
            labels.add("Total     ");
            return buildTable(
                    title,
                    units,
                    List.of("<=.5", "<=2", "<=4", "<=6", "<=8", "<=10", "<=12", "<=14", "<=16", "<=18", ">18", "Total"),
                    frequencyPercentages,
                    MONTHS.size(),
                    labels);
        }
    }

    /**
     * Needs 312 tokens: 24 hourly rows, then the maximum-hour row and the minimum-hour row, each
     * twelve wide.
     */
    record HourlyVariableSection(String title, String units, List<String> hourlyAndExtremaValues) {
        HourlyVariableSection {
            hourlyAndExtremaValues = copy(hourlyAndExtremaValues);
        }

        Table table() {
            List<String> labels = new ArrayList<>(26);
            for (int hour = 0; hour < 24; hour++) {
                // Locale.ROOT keeps the digits independent of the default locale; hour 0 gives "
                // 0:01- 1:00", and hour 23 gives "23:01-24:00".
                labels.add(String.format(Locale.ROOT, "%2d:01-%2d:00", hour, hour + 1));
            }
            labels.add(" Max Hour  ");
            labels.add(" Min Hour  ");
            return buildTable(title, units, MONTHS, hourlyAndExtremaValues, MONTHS.size(), labels);
        }
    }

    /**
     * Maps the five tokens from start to start+4 onto the annotation fields, in order; a list that
     * is too short throws IndexOutOfBoundsException.
     */
    private static ExtremumAnnotation annotation(List<String> values, int start) {
        return new ExtremumAnnotation(
                values.get(start),
                values.get(start + 1),
                values.get(start + 2),
                values.get(start + 3),
                values.get(start + 4));
    }

    // A negative extremeStart means the season has no extreme week.
    private static SeasonPeriod season(List<String> values, int rangeStart, int extremeStart, int typicalStart) {
        // The range is three consecutive tokens: start month, end month and average temperature.
        var range = new SeasonRange(values.get(rangeStart), values.get(rangeStart + 1), values.get(rangeStart + 2));
        // The null passes on unchecked, because SeasonPeriod does not validate extreme.
        WeekSelection extreme = extremeStart < 0 ? null : week(values, extremeStart);
        return new SeasonPeriod(range, extreme, week(values, typicalStart));
    }

    /**
     * Reads six consecutive tokens; for example, a start of 3 reads tokens 3 through 8.
     */
    private static WeekSelection week(List<String> values, int start) {
        return new WeekSelection(
                values.get(start),
                values.get(start + 1),
                values.get(start + 2),
                values.get(start + 3),
                values.get(start + 4),
                values.get(start + 5));
    }

    /**
     * Copies the arguments from startIndex to the end; a length of 5 with startIndex 2 gives three
     * elements, and startIndex equal to the length gives an empty list. A startIndex past the end
     * makes the capacity negative, and ArrayList then throws.
     */
    static List<String> values(String[] arguments, int startIndex) {
        List<String> values = new ArrayList<>(arguments.length - startIndex);
        for (int index = startIndex; index < arguments.length; index++) {
            values.add(arguments[index]);
        }
        return List.copyOf(values);
    }

    private static Table buildTable(
            String title,
            String units,
            List<String> columns,
            List<String> values,
            int width,
            List<String> labels) {
        // Only the total count is checked, and extra tokens beyond width × rows are ignored; for
        // example, four labels with width 12 need at least 48 tokens.
        if (values.size() < width * labels.size()) {
            throw new IllegalArgumentException("Insufficient table values for " + title);
        }

        List<Row> rows = new ArrayList<>(labels.size());
        for (int row = 0; row < labels.size(); row++) {
            // Row r takes tokens r*width through r*width+width-1; with width 12, row 2 covers
            // tokens 24–35.
            rows.add(new Row(labels.get(row), slice(values, row * width, width)));
        }
        return new Table(title, units, columns, rows);
    }

    /**
     * Each cell uses two tokens, so count cells read 2*count tokens from start; a count of 12
     * starting at 12 reads tokens 12–35.
     */
    private static List<String> paired(List<String> values, int start, int count, String separator) {
        List<String> cells = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            cells.add(values.get(start + index * 2) + separator + values.get(start + index * 2 + 1));
        }
        return List.copyOf(cells);
    }

    /**
     * Copying keeps the row from being a view of the source list; a list that is too short throws
     * IndexOutOfBoundsException.
     */
    private static List<String> slice(List<String> values, int start, int length) {
        return List.copyOf(values.subList(start, start + length));
    }

    /**
     * A null list fails with the message "values", and List.copyOf also rejects null elements.
     */
    private static <T> List<T> copy(List<T> values) {
        return List.copyOf(Objects.requireNonNull(values, "values"));
    }
}
