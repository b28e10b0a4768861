/*
 * Renders the weather statistics (.stat) report of an EPW from its records on the normalized time
 * axis: a site header, then tab-separated tables built through EpwStatSectionModels. They cover
 * ground temperatures, monthly extremes with their Day:Hour and daily averages of dry bulb, dew
 * point, relative humidity and wind speed, 24-hour profiles, wind direction and speed frequencies,
 * daily solar totals and their hourly profiles, extreme temperature day counts, precipitation,
 * albedo, degree days and hours, and the seasons with the typical and extreme weeks the file's
 * TYPICAL/EXTREME PERIODS header names. Records are placed by the month, day and hour in which
 * their interval starts; missing values are left out of every statistic, and a cell with no value
 * shows "-".
 */
package fenravo.epw;

import fenravo.VersionInfo;

import fenravo.epw.EpwStatSectionModels.ExtremumAnnotation;
import fenravo.epw.EpwStatSectionModels.Row;
import fenravo.epw.EpwStatSectionModels.SeasonPeriod;
import fenravo.epw.EpwStatSectionModels.Table;
import fenravo.epw.EpwStatSectionModels.WeekSelection;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleBinaryOperator;

/**
 * Renders one report from the EPW it was built with; each render call refills the per-record
 * arrays and the day list below through index(), so the fields are only meaningful during and
 * after a render.
 */
final class EpwStatReportRenderer {
    private static final List<String> MONTHS = EpwStatSectionModels.MONTHS;
    private static final String NONE = "-";
    /**
     * Upper bounds of the wind speed bins: a speed goes into the first bin whose bound it does not
     * exceed, so the ten bounds make eleven bins, e.g. 2.0 m/s lands in bin 1, 3.0 m/s in bin 2
     * and anything above 18 in bin 10.
     */
    private static final double[] SPEED_BINS = {0.5, 2, 4, 6, 8, 10, 12, 14, 16, 18};

    private final EPW epw;
    /**
     * Parallel arrays, one slot per record of the time axis: month is 0-based, day 1-based, hour 0
     * to 23 of the interval start in local standard time, and hours the interval length.
     */
    private List<EPW_Data_Fields> rows;
    private int[] month;
    private int[] day;
    private int[] hour;
    private double[] hours;
    /** First and last record index of each day, in time order. */
    private final List<int[]> days = new ArrayList<>();
    /** The month of each day in days. */
    private int[] dayMonth;

    EpwStatReportRenderer(EPW epw) {
        this.epw = epw;
    }

    /** Names the file the EPW was read from. */
    String render() {
        // An EPW without a path is reported with an empty file name.
        return render(epw.getPath_EPW() == null ? "" : Path.of(epw.getPath_EPW()).getFileName().toString());
    }

    String render(String weatherFileName) {
        // Must run first, since every section reads month, day, hour, hours, days and dayMonth.
        index();
        StringBuilder out = new StringBuilder(40_000);
        header(out, weatherFileName);
        ground(out);
        // Each series is read once here and shared by all sections that use it.
        double[] dry = values(EpwField.DRY_BULB_TEMPERATURE);
        double[] dew = values(EpwField.DEW_POINT_TEMPERATURE);
        double[] rh = values(EpwField.RELATIVE_HUMIDITY);
        double[] speed = values(EpwField.WIND_SPEED);
        monthly(out, "Monthly Statistics for Dry Bulb temperatures", "[C]", "Dry Bulb temperature", "C", dry, "%.1f");
        table(out, hourly("Average Hourly Statistics for Dry Bulb temperatures", "[C]", dry, "%.1f"));
        monthly(out, "Monthly Statistics for Dew Point temperatures", "[C]", "Dew Point temperature", "C", dew, "%.1f");
        table(out, hourly("Average Hourly Statistics for Dew Point temperatures", "[C]", dew, "%.1f"));
        // Relative humidity gets the 84 monthly tokens only, without the yearly maximum and
        // minimum annotations the other monthly sections add.
        table(out, new EpwStatSectionModels.MonthlyRelativeHumiditySection(
                "Monthly Statistics for Relative Humidity", "[%]", extremes(rh, "%.0f")).table());
        table(out, hourly("Average Hourly Relative Humidity", "[%]", rh, "%.0f"));
        wind(out, values(EpwField.WIND_DIRECTION), speed);
        monthly(out, "Monthly Statistics for Wind Speed", "[m/s]", "Wind Speed", "m/s", speed, "%.1f");
        table(out, hourly("Average Hourly Statistics for Wind Speed", "[m/s]", speed, "%.1f"));
        solar(out);
        extremeDays(out, dry);
        precipitation(out);
        table(out, new EpwStatSectionModels.MonthlyAlbedoSection("Monthly Statistics for Albedo",
                cells(monthMeans(values(EpwField.ALBEDO), month), "%.3f")).table());
        degreeDays(out, dry);
        seasons(out, dry);
        return out.toString();
    }

    /**
     * Groups records into days by comparing each record's start date with the previous one, so
     * only consecutive records of one date share a day; e.g. starts at 23:00 on 1 January and
     * 00:00 on 2 January open two days.
     */
    private void index() {
        EpwTimeAxis axis = epw.getEpwTimeAxis();
        rows = epw.getEpw_data_fields();
        // values() reads rows.get(i) for every axis index, so the record list must hold at least
        // as many records as the axis.
        int n = axis.size();
        month = new int[n];
        day = new int[n];
        hour = new int[n];
        hours = new double[n];
        // Cleared so that a second render does not append to the days of the first.
        days.clear();
        for (int i = 0; i < n; i++) {
            LocalDateTime start = axis.interval(i).startLST();
            month[i] = start.getMonthValue() - 1;
            day[i] = start.getDayOfMonth();
            hour[i] = start.getHour();
            hours[i] = axis.interval(i).durationHours();
            if (i > 0 && start.toLocalDate().equals(axis.interval(i - 1).startLST().toLocalDate())) {
                days.get(days.size() - 1)[1] = i;
            } else {
                days.add(new int[] {i, i});
            }
        }
        // Each day takes the month of its first record.
        dayMonth = days.stream().mapToInt(range -> month[range[0]]).toArray();
    }

    private double[] values(EpwField field) {
        double[] values = new double[month.length];
        // A missing value arrives as NaN here, and every statistic below skips NaN.
        for (int i = 0; i < values.length; i++) values[i] = field.get(rows.get(i));
        return values;
    }

    private void header(StringBuilder out, String weatherFileName) {
        EPW_Location location = epw.getEpw_location();
        line(out, " Weather statistics for %s -- FWG Engine %s", weatherFileName, VersionInfo.tag());
        line(out, " Location -- %s %s %s", location.getA1_city(), location.getA2_region(), location.getA3_country());
        line(out, "     Latitude %.2f, longitude %.2f, standard time UTC%+.1f h", location.latitudeDegrees(),
                location.longitudeDegrees(), location.fixedUtcOffsetHours());
        line(out, " Elevation -- %.0f m above sea level", location.getN5_elevation());
        line(out, " Data Source -- %s", location.getA4_source());
        line(out, " WMO Station %s", location.getN1_WMO());
        line(out, " Records -- %d, local standard time, interval start months", month.length);
    }

    private void ground(StringBuilder out) {
        EPW_Ground_Temperatures ground = epw.getEpw_ground_temperatures();
        // Without ground temperature data the section is left out entirely.
        if (ground == null || ground.getNn_ground_temperatures_depth() == null) return;
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (EPW_Ground_Temperatures_Depth depth : ground.getNn_ground_temperatures_depth()) {
            if (depth == null) continue;
            labels.add(format("%.2f m", depth.getN1_depth()));
            // Twelve monthly values per depth, in depth order, matching the one label added per
            // depth; null depths add neither.
            for (int m = 1; m <= 12; m++) values.add(format("%.2f", depth.getMonthlyTemperature(m)));
        }
        if (!labels.isEmpty()) {
            table(out, new EpwStatSectionModels.GroundTemperatureSection("Monthly Ground Temperatures", "[C]",
                    values, labels).table());
        }
    }

    /** Maxima, their Day:Hour, minima, their Day:Hour and averages: the 84-token monthly layout. */
    private List<String> extremes(double[] v, String pattern) {
        // Token order is 12 maxima, 24 day/hour cells, 12 minima, 24 day/hour cells and 12 means,
        // 84 in all.
        List<String> max = new ArrayList<>(), maxAt = new ArrayList<>(), min = new ArrayList<>(),
                minAt = new ArrayList<>();
        for (int m = 0; m < 12; m++) {
            // A month with no valid record gets -1 for both, which shows as "-" in the value and
            // both Day:Hour cells.
            int hi = extreme(v, m, Math::max), lo = extreme(v, m, Math::min);
            max.add(hi < 0 ? NONE : format(pattern, v[hi]));
            min.add(lo < 0 ? NONE : format(pattern, v[lo]));
            dayHour(maxAt, hi);
            dayHour(minAt, lo);
        }
        List<String> tokens = new ArrayList<>(max);
        tokens.addAll(maxAt);
        tokens.addAll(min);
        tokens.addAll(minAt);
        tokens.addAll(cells(monthMeans(v, month), pattern));
        return tokens;
    }

    private void monthly(StringBuilder out, String title, String units, String variable, String unit,
                         double[] v, String pattern) {
        List<String> tokens = extremes(v, pattern);
        // Appends five tokens for the yearly maximum and five for the yearly minimum after the 84
        // monthly tokens.
        tokens.addAll(annotation(variable, unit, v, pattern, Math::max));
        tokens.addAll(annotation(variable, unit, v, pattern, Math::min));
        var section = new EpwStatSectionModels.MonthlyVariableSection(title, units, tokens);
        table(out, section.table());
        annotate(out, "Maximum", section.maximumAnnotation());
        annotate(out, "Minimum", section.minimumAnnotation());
    }

    /** Index of the month's record with the largest (or smallest) value, -1 when none is valid. */
    private int extreme(double[] v, int m, DoubleBinaryOperator pick) {
        int best = -1;
        // A negative month searches the whole year; a record only replaces the best one when
        // strictly larger (or smaller), so ties keep the earliest, e.g. values 5, 7, 7 give index
        // 1.
        for (int i = 0; i < v.length; i++) {
            if ((m < 0 || month[i] == m) && !Double.isNaN(v[i])
                    && (best < 0 || (v[i] != v[best] && pick.applyAsDouble(v[i], v[best]) == v[i]))) best = i;
        }
        return best;
    }

    private void dayHour(List<String> cells, int i) {
        cells.add(i < 0 ? NONE : Integer.toString(day[i]));
        // The hour is printed 1-based, so a record starting at 13:00 shows as 14.
        cells.add(i < 0 ? NONE : format("%02d", hour[i] + 1));
    }

    private List<String> annotation(String variable, String unit, double[] v, String pattern,
                                    DoubleBinaryOperator pick) {
        int i = extreme(v, -1, pick);
        // Five tokens: name, value, unit, month name and day of month of the first record holding
        // the extreme.
        return List.of(variable, i < 0 ? NONE : format(pattern, v[i]), unit,
                i < 0 ? NONE : MONTHS.get(month[i]), i < 0 ? NONE : Integer.toString(day[i]));
    }

    private static void annotate(StringBuilder out, String which, ExtremumAnnotation a) {
        line(out, "   - %s %s of %s %s on %s %s", which, a.variable(), a.value(), a.units(), a.month(), a.day());
    }

    /** 24 rows of hour-of-day means per month, then each month's hour with the highest and lowest mean. */
    private Table hourly(String title, String units, double[] v, String pattern) {
        // Indexed [hour of day][month]; the count array tells an empty cell apart from a mean of
        // zero.
        double[][] sum = new double[24][12];
        int[][] count = new int[24][12];
        for (int i = 0; i < v.length; i++) {
            if (Double.isNaN(v[i])) continue;
            sum[hour[i]][month[i]] += v[i];
            count[hour[i]][month[i]]++;
        }
        // 288 means followed by 12 highest-mean hours and 12 lowest-mean hours, 312 tokens.
        List<String> tokens = new ArrayList<>(312);
        String[] maxHour = new String[12], minHour = new String[12];
        for (int h = 0; h < 24; h++) {
            for (int m = 0; m < 12; m++) {
                tokens.add(count[h][m] == 0 ? NONE : format(pattern, sum[h][m] / count[h][m]));
            }
        }
        for (int m = 0; m < 12; m++) {
            int hi = -1, lo = -1;
            for (int h = 0; h < 24; h++) {
                if (count[h][m] == 0) continue;
                double mean = sum[h][m] / count[h][m];
                // Strict comparisons keep the earliest hour on ties; each mean is recomputed from
                // sum and count rather than stored.
                if (hi < 0 || mean > sum[hi][m] / count[hi][m]) hi = h;
                if (lo < 0 || mean < sum[lo][m] / count[lo][m]) lo = h;
            }
            maxHour[m] = hi < 0 ? NONE : Integer.toString(hi + 1);
            minHour[m] = lo < 0 ? NONE : Integer.toString(lo + 1);
        }
        tokens.addAll(List.of(maxHour));
        tokens.addAll(List.of(minHour));
        return new EpwStatSectionModels.HourlyVariableSection(title, units, tokens).table();
    }

    /** Direction shares per month (calm records left out), then the direction by speed-bin frequencies. */
    private void wind(StringBuilder out, double[] direction, double[] speed) {
        // Directions fall into 16 sectors of 22.5 degrees with sector 0 centred on north: 350
        // degrees gives 15.56, rounded to 16, folded back to 0; Math.round rounds 11.25 degrees
        // (0.5) up to sector 1.
        double[][] perMonth = new double[16][12];
        int[] monthTotal = new int[12];
        // Rows 0 to 15 are sectors and row 16 their totals; columns 0 to 10 are speed bins and
        // column 11 the row total.
        double[][] bins = new double[17][12];
        int total = 0;
        for (int i = 0; i < direction.length; i++) {
            // A record counts only when both direction and speed are valid.
            if (Double.isNaN(direction[i]) || Double.isNaN(speed[i])) continue;
            int sector = (int) Math.floorMod(Math.round(direction[i] / 22.5), 16L);
            int bin = 0;
            while (bin < SPEED_BINS.length && speed[i] > SPEED_BINS[bin]) bin++;
            bins[sector][bin]++;
            total++;
            // Records with speed zero or below enter the frequency table but not the monthly
            // direction shares.
            if (speed[i] > 0) {
                perMonth[sector][month[i]]++;
                monthTotal[month[i]]++;
            }
        }
        List<String> shares = new ArrayList<>(192);
        for (int d = 0; d < 16; d++) {
            for (int m = 0; m < 12; m++) {
                // Share of the month's non-calm records, so each month's column sums to about 100
                // apart from rounding.
                shares.add(monthTotal[m] == 0 ? NONE : format("%.0f", 100 * perMonth[d][m] / monthTotal[m]));
            }
        }
        table(out, new EpwStatSectionModels.MonthlyWindDirectionSection(
                "Monthly Wind Direction (share of non-calm records)", "[%]", shares).table());
        // Fills the total column and the total row; the corner cell bins[16][11] ends equal to
        // total.
        for (int d = 0; d < 16; d++) {
            for (int b = 0; b < 11; b++) {
                bins[d][11] += bins[d][b];
                bins[16][b] += bins[d][b];
            }
            bins[16][11] += bins[d][11];
        }
        List<String> frequencies = new ArrayList<>(204);
        for (double[] row : bins) {
            // 17 rows of 12 cells, each a percentage of all valid records, so the corner cell
            // reads 100.0 whenever any record is valid.
            for (double count : row) frequencies.add(total == 0 ? NONE : format("%.1f", 100 * count / total));
        }
        table(out, new EpwStatSectionModels.WindFrequencySection(
                "Wind Direction by Wind Speed (share of all records)", "[%] by [m/s]", frequencies).table());
    }

    private void solar(StringBuilder out) {
        double[] direct = values(EpwField.DIRECT_NORMAL_RADIATION);
        double[] diffuse = values(EpwField.DIFFUSE_HORIZONTAL_RADIATION);
        double[] global = values(EpwField.GLOBAL_HORIZONTAL_RADIATION);
        // Daily totals are plain sums of the day's valid record values; a day with none stays NaN
        // and drops out of the means.
        double[] directDays = dailyTotals(direct);
        List<String> tokens = new ArrayList<>(65);
        // Days are averaged by their own month through dayMonth, not by record month.
        tokens.addAll(cells(monthMeans(directDays, dayMonth), "%.0f"));
        String[] maxima = new String[12], maxDays = new String[12];
        int best = -1;
        for (int m = 0; m < 12; m++) {
            int top = -1;
            // The first day with the month's largest direct total wins, since the comparison is
            // strict.
            for (int d = 0; d < days.size(); d++) {
                if (dayMonth[d] == m && !Double.isNaN(directDays[d])
                        && (top < 0 || directDays[d] > directDays[top])) top = d;
            }
            maxima[m] = top < 0 ? NONE : format("%.0f", directDays[top]);
            // Shows the day of month of that day's first record.
            maxDays[m] = top < 0 ? NONE : Integer.toString(day[days.get(top)[0]]);
            // Keeps the best day over the whole year for the maximum daily annotation.
            if (top >= 0 && (best < 0 || directDays[top] > directDays[best])) best = top;
        }
        tokens.addAll(List.of(maxima));
        tokens.addAll(List.of(maxDays));
        // Diffuse and global only get monthly means of their daily totals, without maxima.
        tokens.addAll(cells(monthMeans(dailyTotals(diffuse), dayMonth), "%.0f"));
        tokens.addAll(cells(monthMeans(dailyTotals(global), dayMonth), "%.0f"));
        int first = best < 0 ? -1 : days.get(best)[0];
        tokens.addAll(List.of("Direct Normal Solar", best < 0 ? NONE : format("%.0f", directDays[best]), "Wh/m2",
                first < 0 ? NONE : MONTHS.get(month[first]), first < 0 ? NONE : Integer.toString(day[first])));
        var section = new EpwStatSectionModels.MonthlySolarSection(
                "Monthly Statistics for Solar Radiation (Direct Normal, Diffuse, Global Horizontal)", "[Wh/m2 per day]",
                tokens);
        table(out, section.table());
        annotate(out, "Maximum daily", section.maximumAnnotation());
        table(out, hourly("Average Hourly Statistics for Global Horizontal Solar Radiation", "[Wh/m2]", global, "%.0f"));
        table(out, hourly("Average Hourly Statistics for Direct Normal Solar Radiation", "[Wh/m2]", direct, "%.0f"));
        table(out, hourly("Average Hourly Statistics for Diffuse Horizontal Solar Radiation", "[Wh/m2]", diffuse, "%.0f"));
    }

    /** Days per month whose daily maximum or minimum dry bulb crosses each threshold. */
    private void extremeDays(StringBuilder out, double[] dry) {
        // Rows count days with maximum at or above 32, maximum at or below 0, minimum at or below
        // 0 and minimum at or below -18.
        int[][] counts = new int[4][12];
        for (int[] range : days) {
            double max = Double.NaN, min = Double.NaN;
            for (int i = range[0]; i <= range[1]; i++) {
                if (Double.isNaN(dry[i])) continue;
                // A day without valid values keeps NaN, every comparison below is false, and it is
                // counted in no row.
                max = Double.isNaN(max) ? dry[i] : Math.max(max, dry[i]);
                min = Double.isNaN(min) ? dry[i] : Math.min(min, dry[i]);
            }
            int m = month[range[0]];
            if (max >= 32) counts[0][m]++;
            if (max <= 0) counts[1][m]++;
            if (min <= 0) counts[2][m]++;
            if (min <= -18) counts[3][m]++;
        }
        List<String> tokens = new ArrayList<>(48);
        for (int[] row : counts) for (int count : row) tokens.add(Integer.toString(count));
        table(out, new EpwStatSectionModels.MonthlyExtremeTemperatureSection(
                "Number of Days with Dry Bulb Extremes", "[days]", tokens).table());
    }

    /**
     * A month with no valid rain record shows "-", while one whose valid records are all zero
     * shows "0.0".
     */
    private void precipitation(StringBuilder out) {
        double[] rain = values(EpwField.LIQUID_PRECIPITATION_DEPTH);
        List<String> tokens = new ArrayList<>(24);
        double[] totals = new double[12];
        int[] counts = new int[12];
        for (int i = 0; i < rain.length; i++) {
            if (Double.isNaN(rain[i])) continue;
            totals[month[i]] += rain[i];
            counts[month[i]]++;
        }
        for (int m = 0; m < 12; m++) tokens.add(counts[m] == 0 ? NONE : format("%.1f", totals[m]));
        for (int m = 0; m < 12; m++) {
            // Largest single-record depth in the month, the earliest record winning ties.
            int i = extreme(rain, m, Math::max);
            tokens.add(i < 0 ? NONE : format("%.1f", rain[i]));
        }
        table(out, new EpwStatSectionModels.MonthlyPrecipitationSection(
                "Monthly Statistics for Liquid Precipitation", "[mm]", tokens).table());
    }

    /**
     * Degree days from daily mean dry bulb, degree hours from each record times its duration; each
     * row follows its label, and the annual cooling and heating degree days close the section.
     */
    private void degreeDays(StringBuilder out, double[] dry) {
        // Rows 0 and 1 are heating degree days on 10 and 18 C, rows 2 and 3 cooling degree days on
        // 10 and 18 C, rows 4 to 6 degree hours above 20, 23 and 27 C; e.g. a day averaging 5 C
        // adds 5 to row 0 and 13 to row 1.
        double[][] sums = new double[7][12];
        for (int[] range : days) {
            // A day whose records are all missing adds nothing to any degree-day row.
            double mean = mean(dry, range[0], range[1]);
            if (Double.isNaN(mean)) continue;
            int m = month[range[0]];
            sums[0][m] += Math.max(0, 10 - mean);
            sums[1][m] += Math.max(0, 18 - mean);
            sums[2][m] += Math.max(0, mean - 10);
            sums[3][m] += Math.max(0, mean - 18);
        }
        for (int i = 0; i < dry.length; i++) {
            if (Double.isNaN(dry[i])) continue;
            // Weighting by duration keeps sub-hourly files comparable: a 30-minute record at 25 C
            // adds 2.5 degree hours above 20.
            sums[4][month[i]] += Math.max(0, dry[i] - 20) * hours[i];
            sums[5][month[i]] += Math.max(0, dry[i] - 23) * hours[i];
            sums[6][month[i]] += Math.max(0, dry[i] - 27) * hours[i];
        }
        List<String> tokens = new ArrayList<>(88);
        // 84 monthly tokens, then four annual sums ordered cooling 10, heating 10, cooling 18,
        // heating 18, the order the lines below print them.
        for (double[] row : sums) for (double sum : row) tokens.add(format("%.0f", sum));
        for (int row : new int[] {2, 0, 3, 1}) tokens.add(format("%.0f", java.util.Arrays.stream(sums[row]).sum()));
        var section = new EpwStatSectionModels.DegreeDaySection(tokens);
        table(out, section.table());
        var annual = section.annualValues();
        line(out, "   - %s annual cooling degree-days (10C baseline)", annual.coolingBase10());
        line(out, "   - %s annual heating degree-days (10C baseline)", annual.heatingBase10());
        line(out, "   - %s annual cooling degree-days (18C baseline)", annual.coolingBase18());
        line(out, "   - %s annual heating degree-days (18C baseline)", annual.heatingBase18());
    }

    /**
     * Seasons are three-month blocks, as functions.Typical_Extreme_Periods chooses them: summer is
     * June to August unless December to February is warmer (southern hemisphere). The weeks are
     * those the TYPICAL/EXTREME PERIODS header names for each season (an extreme and a typical week
     * for summer and winter, a typical week for autumn and spring); without all six, or without
     * data in every season, the section is left out.
     */
    private void seasons(StringBuilder out, double[] dry) {
        // Months 11 to 13 wrap to December through February; a NaN on either side makes the
        // comparison false, which counts as northern.
        boolean northern = !(monthSpanMean(dry, 11, 13) > monthSpanMean(dry, 5, 7));
        // Start months of summer, winter, autumn and spring, 0-based: June, December, September
        // and March in the northern case.
        int[] starts = northern ? new int[] {5, 11, 8, 2} : new int[] {11, 5, 2, 8};
        String[] names = {"Summer", "Winter", "Autumn", "Spring"};
        List<String> tokens = new ArrayList<>(48);
        for (int s = 0; s < 4; s++) {
            double seasonMean = monthSpanMean(dry, starts[s], starts[s] + 2);
            // A season with no valid dry bulb drops the whole section, since nothing has been
            // written yet.
            if (Double.isNaN(seasonMean)) return;
            // The end month wraps, so a December start ends in February (index 1).
            tokens.addAll(List.of(MONTHS.get(starts[s]), MONTHS.get((starts[s] + 2) % 12), format("%.1f", seasonMean)));
            for (String type : s < 2 ? new String[] {"Extreme", "Typical"} : new String[] {"Typical"}) {
                List<String> week = week(names[s], type, dry, seasonMean);
                // Any of the six weeks missing or empty leaves the section out.
                if (week == null) return;
                tokens.addAll(week);
            }
        }
        var section = new EpwStatSectionModels.TypicalExtremePeriodSection(tokens);
        line(out, "");
        line(out, " - Typical/Extreme Period Determination");
        SeasonPeriod[] periods = {section.summer(), section.winter(), section.autumn(), section.spring()};
        for (int s = 0; s < 4; s++) {
            line(out, "   - %s %s:%s, average %s C", names[s], periods[s].range().startMonth(),
                    periods[s].range().endMonth(), periods[s].range().averageTemperature());
            // Only summer and winter carry an extreme week; autumn and spring give none.
            if (periods[s].extreme() != null) week(out, "Extreme", periods[s].extreme());
            week(out, "Typical", periods[s].typical());
        }
    }

    private static void week(StringBuilder out, String type, WeekSelection week) {
        line(out, "     %s week %s %s:%s %s, average %s C, deviation %s C", type, week.firstToken(),
                week.secondToken(), week.thirdToken(), week.fourthToken(), week.averageTemperature(), week.deviation());
    }

    /** The header period of this season and type, as month, day, month, day, mean and deviation. */
    private List<String> week(String season, String type, double[] dry, double seasonMean) {
        EPW_Typical_Extreme_Periods header = epw.getEpw_typical_extreme_periods();
        if (header == null || header.getAn_typical_extreme_periods() == null) return null;
        for (EPW_Typical_Extreme_Period period : header.getAn_typical_extreme_periods()) {
            // The first period whose name begins with the season and whose type matches, both
            // ignoring case, decides the result; later matches are never examined.
            if (period == null || !period.getA1_Name().trim().toLowerCase(Locale.ROOT).startsWith(season.toLowerCase(Locale.ROOT))
                    || !period.getA2_Type().trim().equalsIgnoreCase(type)) continue;
            int[] start = monthDay(period.getA3_start_day()), end = monthDay(period.getA4_end_day());
            if (start == null || end == null) return null;
            double sum = 0;
            int count = 0;
            for (int i = 0; i < dry.length; i++) {
                // Dates compare as month*100+day, e.g. 25 December is 1225.
                int key = (month[i] + 1) * 100 + day[i], from = start[0] * 100 + start[1], to = end[0] * 100 + end[1];
                // A range whose start key exceeds its end wraps the year: 1225 to 107 takes keys
                // from 1225 upward or up to 107.
                boolean inside = from <= to ? key >= from && key <= to : key >= from || key <= to;
                if (inside && !Double.isNaN(dry[i])) {
                    sum += dry[i];
                    count++;
                }
            }
            if (count == 0) return null;
            return List.of(MONTHS.get(start[0] - 1), Integer.toString(start[1]), MONTHS.get(end[0] - 1),
                    Integer.toString(end[1]), format("%.1f", sum / count), format("%+.1f", sum / count - seasonMean));
        }
        return null;
    }

    private static int[] monthDay(String text) {
        // Expects "month/day"; a missing part, a non-number or an impossible date all end in the
        // catch and give null.
        String[] parts = text.trim().split("/", -1);
        try {
            int m = Integer.parseInt(parts[0].trim()), d = Integer.parseInt(parts[1].trim());
            // Validated against a leap year, so 2/29 is accepted and 2/30 rejected.
            LocalDate.of(2000, m, d);
            return new int[] {m, d};
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Mean of the records of months first..last, counted on from first and wrapping past December. */
    private double monthSpanMean(double[] v, int first, int last) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < v.length; i++) {
            // Months are counted on from first, so with first 11 and last 13 January gives offset
            // 1 and is included, March gives 3 and is not.
            int offset = Math.floorMod(month[i] - first, 12);
            if (offset <= last - first && !Double.isNaN(v[i])) {
                sum += v[i];
                count++;
            }
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    /** Mean per month of the valid values, monthOf[i] giving the month of value i. */
    private static double[] monthMeans(double[] v, int[] monthOf) {
        // Works for both per-record values with month and per-day values with dayMonth; v and
        // monthOf must have the same length.
        double[] sum = new double[12];
        int[] count = new int[12];
        for (int i = 0; i < v.length; i++) {
            if (Double.isNaN(v[i])) continue;
            sum[monthOf[i]] += v[i];
            count[monthOf[i]]++;
        }
        // Months without a valid value become NaN, which cells() prints as "-".
        for (int m = 0; m < 12; m++) sum[m] = count[m] == 0 ? Double.NaN : sum[m] / count[m];
        return sum;
    }

    /** Per day the sum of the valid records, NaN for a day without any. */
    private double[] dailyTotals(double[] v) {
        double[] totals = new double[days.size()];
        for (int d = 0; d < totals.length; d++) {
            double total = 0;
            int valid = 0;
            for (int i = days.get(d)[0]; i <= days.get(d)[1]; i++) {
                if (Double.isNaN(v[i])) continue;
                total += v[i];
                valid++;
            }
            totals[d] = valid == 0 ? Double.NaN : total;
        }
        return totals;
    }

    /**
     * Inclusive range; NaN when every value in it is missing.
     */
    private static double mean(double[] v, int first, int last) {
        double sum = 0;
        int count = 0;
        for (int i = first; i <= last; i++) {
            if (Double.isNaN(v[i])) continue;
            sum += v[i];
            count++;
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    private static List<String> cells(double[] values, String pattern) {
        List<String> cells = new ArrayList<>(values.length);
        for (double value : values) cells.add(Double.isNaN(value) ? NONE : format(pattern, value));
        return cells;
    }

    /** Title and units, the column headings, then one tab-separated line per row. */
    private static void table(StringBuilder out, Table table) {
        line(out, "");
        line(out, " - %s %s", table.title(), table.units());
        // Two tabs put the headings above the cells, past the leading tab and the row label.
        out.append("\t\t").append(String.join("\t", table.columns())).append(System.lineSeparator());
        for (Row row : table.rows()) {
            out.append('\t').append(row.label()).append('\t').append(String.join("\t", row.cells()))
                    .append(System.lineSeparator());
        }
    }

    private static void line(StringBuilder out, String pattern, Object... values) {
        out.append(format(pattern, values)).append(System.lineSeparator());
    }

    private static String format(String pattern, Object... values) {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale.
        return String.format(Locale.ROOT, pattern, values);
    }
}
