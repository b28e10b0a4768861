/*
 * Writes a scientific assessment as a hand-built JSON text file. Values are concatenated into a
 * fixed template, with string values passed through escape and numbers through number. Per-model
 * summaries are built separately by modelComparisons. The path of the rendered EPW is recorded in
 * absolute form.
 */
package fenravo.solarqc.validation;

import fenravo.FenraVo;
import fenravo.solarqc.uncertainty.SolarModelUncertaintyMetrics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class SolarQcScientificAssessmentWriter {
    private SolarQcScientificAssessmentWriter() {}

    public static void write(Path output, Path renderedEpw, SolarQcScientificAssessment assessment)
            throws IOException {
        SolarGeometryValidationMetrics geometry = assessment.solarGeometry();
        SolarModelUncertaintyMetrics uncertainty = assessment.modelUncertainty();
        // Enum values are written by name without escaping, which works because enum names hold no
        // quotes or backslashes.
        String json = "{\n"
                + "  \"schema\": \"fwg-solarqc-scientific-v2\",\n"
                + "  \"applicationVersion\": \"" + escape(FenraVo.ENGINE_VERSION) + "\",\n"
                + "  \"baseline\": \"" + escape(renderedEpw.toAbsolutePath().toString()) + "\",\n"
                + "  \"solarGeometryAgreement\": \"" + assessment.solarGeometryAgreement() + "\",\n"
                + "  \"interpretation\": \"" + escape(assessment.interpretation()) + "\",\n"
                + "  \"scope\": \"Analytical solar-position agreement only; not overall weather accuracy.\",\n"
                + "  \"solarGeometry\": {\n"
                + "    \"comparedRecords\": " + geometry.comparedRecords() + ",\n"
                + "    \"meanAbsoluteZenithDifferenceDegrees\": " + number(geometry.meanAbsoluteZenithDifferenceDegrees()) + ",\n"
                + "    \"rmseZenithDifferenceDegrees\": " + number(geometry.rootMeanSquareZenithDifferenceDegrees()) + ",\n"
                + "    \"maximumAbsoluteZenithDifferenceDegrees\": " + number(geometry.maximumAbsoluteZenithDifferenceDegrees()) + ",\n"
                + "    \"differencesAboveHalfDegree\": " + geometry.differencesAboveHalfDegree() + ",\n"
                + "    \"commonDaylightRecords\": " + geometry.commonDaylightRecords() + ",\n"
                + "    \"commonNighttimeRecords\": " + geometry.commonNighttimeRecords() + ",\n"
                + "    \"horizonDisagreementRecords\": " + geometry.horizonDisagreementRecords() + ",\n"
                + "    \"confidence\": \"" + geometry.confidence() + "\"\n"
                + "  },\n"
                + "  \"modelFormDispersion\": {\n"
                + "    \"predictorMethod\": \"fwg-solar-series-predictors-v6-epw-n1-n5-pb-midpoint-zenith-85\",\n"
                + "    \"comparisonPolicy\": \"Eight constrained individual models on a common valid-record mask; dependent ensemble excluded from dispersion.\",\n"
                + "    \"informativeRecords\": " + uncertainty.informativeRecords() + ",\n"
                + "    \"meanDniInterquartileRangeWhM2\": " + number(uncertainty.meanDniInterquartileRangeWhM2()) + ",\n"
                + "    \"meanDhiInterquartileRangeWhM2\": " + number(uncertainty.meanDhiInterquartileRangeWhM2()) + ",\n"
                + "    \"p95DniRangeWhM2\": " + number(uncertainty.p95DniRangeWhM2()) + ",\n"
                + "    \"p95DhiRangeWhM2\": " + number(uncertainty.p95DhiRangeWhM2()) + ",\n"
                + "    \"meanRelativeDniRange\": " + number(uncertainty.meanRelativeDniRange()) + ",\n"
                + "    \"meanRelativeDhiRange\": " + number(uncertainty.meanRelativeDhiRange()) + ",\n"
                + "    \"interpretation\": \"Candidate spread is model-form dispersion and is not a calibrated probabilistic confidence interval.\"\n"
                + "  },\n"
                + "  \"constrainedModelComparison\": " + modelComparisons(uncertainty) + "\n"
                + "}\n";
        // With no open options given, the file is created or fully overwritten, encoded as UTF-8.
        Files.writeString(output, json, StandardCharsets.UTF_8);
    }

    private static String modelComparisons(SolarModelUncertaintyMetrics uncertainty) {
        StringBuilder builder = new StringBuilder("[");
        for (SolarModelUncertaintyMetrics.ModelSummary summary : uncertainty.modelComparisons()) {
            // The builder starts as "[" with length 1, so a comma goes before every entry except
            // the first.
            if (builder.length() > 1) builder.append(",");
            builder.append("\n    {\"model\": \"").append(escape(summary.model()))
                    .append("\", \"commonMaskRecords\": ").append(summary.commonMaskRecords())
                    .append(", \"meanDniWhM2\": ").append(number(summary.meanDniWhM2()))
                    .append(", \"meanDhiWhM2\": ").append(number(summary.meanDhiWhM2()))
                    .append(", \"lowSunDiffuseOnlyRecords\": ").append(summary.lowSunDiffuseOnlyRecords())
                    .append("}");
        }
        // An empty comparison list gives "[\n  ]", which is still a valid JSON array.
        return builder.append("\n  ]").toString();
    }

    /**
     * JSON has no NaN or infinity, so non-finite values become null. Locale.ROOT keeps the decimal
     * point as "." whatever the default locale is.
     */
    private static String number(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.8f", value) : "null";
    }

    private static String escape(String value) {
        // Backslashes are doubled first, so the backslashes added in front of quotes are not
        // doubled again. A null value becomes an empty string.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
