/*
 * Pairs one field with a violation test, a correction and a warning format, and apply runs them on
 * a record. Missing values are skipped, a violating value is reported, and it is replaced only
 * when the caller asks for limits to be enforced. The static factories build the common shapes of
 * test and correction, so callers rarely pass lambdas directly.
 */
package fenravo.epw;

import java.util.Locale;
import java.util.Objects;
import java.util.function.DoublePredicate;
import java.util.function.DoubleUnaryOperator;

/**
 * A limit check on one EPW field: reports violating values and optionally corrects them.
 */
record EpwFieldLimitRule(EpwField field, DoublePredicate violates,
                         DoubleUnaryOperator correction, String warningPattern) {
    EpwFieldLimitRule {
        Objects.requireNonNull(field, "field");
        Objects.requireNonNull(violates, "violates");
        Objects.requireNonNull(correction, "correction");
        Objects.requireNonNull(warningPattern, "warningPattern");
    }

    static EpwFieldLimitRule lower(EpwField field, double minimum,
                                   String warningPattern) {
        return new EpwFieldLimitRule(field, value -> value < minimum,
                value -> minimum, warningPattern);
    }

    static EpwFieldLimitRule upper(EpwField field, double maximum,
                                   String warningPattern) {
        // The tested value is a float widened to double, and the double maximum 0.998 may differ
        // from its float form in the last bits. Comparing against (float) maximum keeps a value
        // stored as exactly 0.998f from being flagged, while the correction still passes the
        // double maximum to set.
        double comparisonMaximum = field == EpwField.AEROSOL_OPTICAL_DEPTH
                ? (float) maximum : maximum;
        return new EpwFieldLimitRule(field, value -> value > comparisonMaximum,
                value -> maximum, warningPattern);
    }

    static EpwFieldLimitRule upperInclusive(EpwField field, double threshold,
                                            double correctedValue,
                                            String warningPattern) {
        return new EpwFieldLimitRule(field, value -> value >= threshold,
                value -> correctedValue, warningPattern);
    }

    static EpwFieldLimitRule allowed(EpwField field,
                                     DoublePredicate allowed,
                                     double correctedValue,
                                     String warningPattern) {
        // The predicate lists the values that are allowed, so it is negated here to become the
        // violation test.
        return new EpwFieldLimitRule(field, value -> !allowed.test(value),
                value -> correctedValue, warningPattern);
    }

    static EpwFieldLimitRule transform(EpwField field,
                                       DoublePredicate violates,
                                       DoubleUnaryOperator correction,
                                       String warningPattern) {
        return new EpwFieldLimitRule(field, violates, correction, warningPattern);
    }

    void apply(EPW_Data_Fields record, boolean applyLimits, String action,
               StringBuffer errorsAndWarnings) {
        if (field.isMissing(record)) return;
        float value = field.get(record);
        if (!violates.test(value)) return;
        // The warning is written before any correction, so it shows the original value. The
        // pattern receives action, month, day, hour and value in that order.
        errorsAndWarnings.append(String.format(Locale.ROOT, warningPattern,
                action, record.getN2_month(), record.getN3_day(),
                record.getN4_hour(), value));
        // When applyLimits is false the record is left unchanged and only the warning remains.
        if (applyLimits) field.set(record, correction.applyAsDouble(value));
    }
}
