/*
 * Renders the retained-radiation audit as a collapsible HTML block: a table of assurance checks,
 * then pretty-printed JSON dumps of selected audit sections, with all text escaped.
 */
package fenravo.solarqc;

import fenravo.json.JsonOutput;

import java.util.Map;

/** HTML for retained-radiation evidence omitted from the compact decision layer. */
final class RetainedSolarQcReport {
    private RetainedSolarQcReport() {
    }

    static String technicalDetails(Map<String, Object> audit) {
        // An audit without a source diagnosis produces no detail block at all.
        if (!audit.containsKey("sourceDiagnosis")) {
            return "";
        }
        var html = new StringBuilder("<details><summary>Detailed retained-radiation diagnostics</summary>"
                + "<h3>Export assurance</h3><div class=\"scroll\"><table><tr><th>Check</th><th>Result</th>"
                + "<th>Severity</th><th>Evidence</th></tr>");
        if (audit.get("assurance") instanceof Map<?, ?> assurance
                && assurance.get("checks") instanceof Iterable<?> checks) {
            for (var value : checks) {
                if (value instanceof Map<?, ?> check) {
                    // Only a literal Boolean TRUE counts as PASS, so a missing flag or the string
                    // "true" renders as FAIL.
                    var pass = Boolean.TRUE.equals(check.get("pass"));
                    html.append("<tr><td>").append(escape(check.get("id"))).append("</td><td class=\"")
                            .append(pass ? "pass" : "fail").append("\">").append(pass ? "PASS" : "FAIL")
                            .append("</td><td>").append(escape(check.get("severity"))).append("</td><td>")
                            .append(escape(check.get("detail"))).append("</td></tr>");
                }
            }
        }
        html.append("</table></div>");
        // Sections appear in this fixed order, and absent or null entries are skipped. The
        // assurance section is dumped whole, even though its checks are already in the table
        // above.
        for (var key : new String[] {"sourcePhotometry", "outputPhotometry", "assurance", "canonicalAssessment",
                "supplementaryPhotometry"}) {
            if (audit.get(key) != null) {
                html.append("<h2>").append(escape(key)).append("</h2><pre>")
                        .append(escape(JsonOutput.write(audit.get(key)))).append("</pre>");
            }
        }
        return html.append("</details>").toString();
    }

    private static String escape(Object value) {
        // Ampersands are replaced first, so the entities added by the later replacements are not
        // escaped twice. A null value becomes empty text.
        return String.valueOf(value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
