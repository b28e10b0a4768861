/*
 * Describes and applies a spatial interpolation, turning the values at a list of grid points into
 * one number through per-point weights, with distances and descriptive strings kept as provenance.
 * The constructor copies its inputs, fills in defaults and validates that the points, weights and
 * distances agree, so every instance holds a consistent set of weights. interpolate computes the
 * weighted sum; withVariableContext and ensemble create related plans, and summary renders a
 * one-line description.
 */
package fenravo.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class SpatialInterpolationPlan {
    private final GridInterpolationMethod method; private final String algorithm;
    private final List<GridPoint> points; private final double[] weights, distancesKm;
    private final String fallback, maskHandling; private final String climateVariable, maskResource; private final int rejectedCandidates;
    public SpatialInterpolationPlan(GridInterpolationMethod method, String algorithm, List<GridPoint> points,
                                    double[] weights, double[] distancesKm, String fallback, String maskHandling) {
        // Supplies a blank variable, a blank mask resource and zero rejected candidates.
        this(method, algorithm, points, weights, distancesKm, fallback, maskHandling, "", "", 0);
    }
    public SpatialInterpolationPlan(GridInterpolationMethod method, String algorithm, List<GridPoint> points,
                                    double[] weights, double[] distancesKm, String fallback, String maskHandling,
                                    String climateVariable, String maskResource, int rejectedCandidates) {
        this.method = Objects.requireNonNull(method, "method");
        this.algorithm = required(algorithm, "algorithm");
        // A null list becomes an empty one, and the copy is wrapped so it cannot be modified.
        this.points = Collections.unmodifiableList(new ArrayList<>(points == null ? List.of() : points));
        // The arrays are cloned here and in the getters, so no caller can change the weights after
        // validation.
        this.weights = weights == null ? new double[0] : weights.clone();
        this.distancesKm = distancesKm == null ? new double[0] : distancesKm.clone();
        this.fallback = fallback == null ? "NONE" : fallback; this.maskHandling = maskHandling == null ? "REQUIRE_FINITE_SELECTED_VALUES" : maskHandling;
        this.climateVariable = climateVariable == null ? "" : climateVariable.trim();
        this.maskResource = maskResource == null ? "" : maskResource.trim();
        if (rejectedCandidates < 0) throw new IllegalArgumentException("Rejected candidate count cannot be negative");
        this.rejectedCandidates = rejectedCandidates;
        // Runs last, after every field has been set.
        validate();
    }
    /**
     * Builds a plan with no points, so interpolate accepts only an empty array and returns 0.
     */
    public static SpatialInterpolationPlan ensemble(GridInterpolationMethod method, int modelCount) {
        return new SpatialInterpolationPlan(method, "PER_MODEL_PREINTERPOLATION", List.of(), new double[0], new double[0],
                "NONE", "MASK_HANDLING_APPLIED_PER_MODEL; ensemble members=" + modelCount);
    }
    public SpatialInterpolationPlan withVariableContext(ClimateVariable variable, String resource, int rejected) {
        // Copies every field and adds the variable context; the constructor clones the arrays
        // again and runs validation again.
        return new SpatialInterpolationPlan(method, algorithm, points, weights, distancesKm, fallback, maskHandling,
                variable == null ? "" : variable.abbreviation(), resource, rejected);
    }

    private void validate() {
        // A plan with no points is allowed only if it also has no weights and no distances.
        if (points.isEmpty()) {
            if (weights.length != 0 || distancesKm.length != 0) throw new IllegalArgumentException(
                    "Point-free interpolation provenance cannot contain weights or distances");
            return;
        }
        if (weights.length != points.size() || distancesKm.length != points.size()) {
            throw new IllegalArgumentException("Interpolation points, weights, and distances must have equal lengths");
        }
        double sum = 0;
        for (double weight : weights) {
            if (!Double.isFinite(weight)) throw new IllegalArgumentException("Interpolation weights must be finite");
            // The small negative tolerance lets rounding noise near zero pass.
            if (weight < -1.0E-9) throw new IllegalArgumentException("Interpolation weights cannot be negative");
            sum += weight;
        }
        // For example, weights 0.5, 0.3 and 0.2 sum to 1.0 and pass, while 0.5, 0.5 and 0.1 sum to
        // 1.1 and are rejected.
        if (Math.abs(sum - 1.0) > 1.0E-7) throw new IllegalArgumentException(
                String.format(Locale.ROOT, "Interpolation weights must sum to one; sum=%.12f", sum));
    }

    public float interpolate(float[] values) {
        if (values == null || values.length != weights.length) {
            throw new IllegalArgumentException("Interpolation value count must equal point count");
        }
        // Accumulates in double and narrows to float only at the end.
        double result = 0;
        for (int index = 0; index < values.length; index++) {
            // Points with effectively zero weight are skipped before their values are checked, so
            // weights {1,0,0,0} and values {3, NaN, NaN, NaN} give 3.
            if (Math.abs(weights[index]) <= 1.0E-15) continue;
            // Non-finite values and values of magnitude 1.0E19 or more at a contributing point
            // abort the interpolation instead of being averaged in.
            if (!Float.isFinite(values[index]) || Math.abs(values[index]) >= 1.0E19F) {
                throw new IllegalArgumentException("Invalid climate value at interpolation point " + index
                        + " for " + (climateVariable.isBlank() ? "variable" : climateVariable));
            }
            result += weights[index] * values[index];
        }
        return (float)result;
    }
    public GridInterpolationMethod method() { return method; }
    public String algorithm() { return algorithm; }
    public List<GridPoint> points() { return points; }
    public double[] weights() { return weights.clone(); }
    public double[] distancesKm() { return distancesKm.clone(); }
    public String fallback() { return fallback; }
    public String maskHandling() { return maskHandling; }
    public String climateVariable() { return climateVariable; }
    public String maskResource() { return maskResource; }
    public int rejectedCandidates() { return rejectedCandidates; }
    /**
     * The variable and mask parts are left out when blank.
     */
    public String summary() {
        String variable = climateVariable.isBlank() ? "" : ", variable=" + climateVariable;
        String mask = maskResource.isBlank() ? "" : ", mask=" + maskResource;
        return method.displayName() + " [algorithm=" + algorithm + ", fallback=" + fallback + variable + mask + "]";
    }

    /**
     * Rejects null, empty and whitespace-only values.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " is required");
        return value;
    }
}
