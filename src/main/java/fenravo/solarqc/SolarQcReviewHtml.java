/*
 * Builds a standalone HTML page for one SolarQC assessment. render wraps the assessment in a
 * SolarQcReviewDetails view and writes its parts in order: the decision with its reasons, a
 * monthly evidence table, a validation-check table, any source data advisories, the technical
 * details from RetainedSolarQcReport, a link to the JSON report and the source hash. Every value
 * taken from the assessment or report passes through escape, either directly or through the cell
 * and paragraphs helpers, so characters such as < and & show as text rather than being read as
 * markup. The page is built in one StringBuilder and returned as a string; nothing is written to
 * disk here.
 */
package fenravo.solarqc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class SolarQcReviewHtml {
    private SolarQcReviewHtml() {
    }

    /**
     * json supplies only the file name used in the report link. The href is relative, so it
     * resolves only when the JSON file sits in the same folder as the page.
     */
    static String render(SolarQcAssessmentReview.Assessment assessment, Path json) {
        SolarQcReviewDetails view = new SolarQcReviewDetails(assessment);
        SolarQcDecision decision = view.decision;
        // The CSS is inline, so the page needs no other files. The print rule hides the navigation
        // and keeps table rows from splitting across pages.
        StringBuilder html = new StringBuilder(
                "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">\n"
                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                        + "<title>SolarQC assessment · FWG</title><style>\n"
                        + "body{font:1rem/1.55 system-ui,sans-serif;color:#172d36;max-width:68rem;margin:2rem auto;padding:0 1.25rem}\n"
                        + "nav{display:flex;flex-wrap:wrap;gap:1.3rem;margin:1rem 0}a{color:#005e65}h1{line-height:1.2}h2{margin:2rem 0 .5rem}\n"
                        + ".context,small{color:#405761;overflow-wrap:anywhere;word-break:break-word}.scroll{overflow-x:auto}table{width:100%;border-collapse:collapse}\n"
                        + "th,td{text-align:left;vertical-align:top;border-bottom:1px solid #cbd7da;padding:.5rem}\n"
                        + "pre{white-space:pre-wrap;overflow-wrap:anywhere}th{background:#edf3f4}summary{cursor:pointer}details p{margin:.4rem 0}\n"
                        + "@media print{body{max-width:none;margin:0}nav{display:none}tr{break-inside:avoid}}\n"
                        + "</style></head><body><header><p>Future Weather Generator · SolarQC</p></header>\n"
                        + "<nav aria-label=\"Report sections\"><a href=\"#decision\">Decision</a><a href=\"#months\">Monthly evidence</a>"
                        + "<a href=\"#checks\">Validation checks</a></nav>\n");
        html.append("<main><section id=\"decision\"><p class=\"context\">")
                .append(escape(assessment.source().getFileName())).append(" · ").append(escape(decision.policy()))
                .append("</p><h1>").append(escape(decision.outcome())).append("</h1><h2>")
                .append(escape(decision.heading())).append("</h2>");
        paragraphs(html, decision.reasons());
        // This heading is written only when the list has entries, so no empty section appears.
        if (!decision.other().isEmpty()) {
            html.append("<h2>Other considerations</h2>");
            paragraphs(html, decision.other());
        }
        html.append("</section><section id=\"months\"><h2>Monthly evidence</h2>");
        // A month value of "—" means no value. The corrected/candidate column appears only when
        // the view is not assess-only and at least one month has a real value for it; the ERA5
        // column likewise appears only if some month has a reference. Each row tests the same two
        // flags, which keeps header and body cells aligned.
        boolean after = !view.assessOnly && view.months.stream().anyMatch(m -> !m.after().equals("—"));
        boolean ref = view.months.stream().anyMatch(m -> !m.reference().equals("—"));
        if (!view.calendarAdvisory.isEmpty()) {
            html.append("<p>").append(escape(view.calendarAdvisory)).append("</p>");
        }
        if (view.months.isEmpty()) {
            html.append("<p>Monthly evidence is unavailable for this file.</p>");
        } else {
            html.append("<p>Negative offsets are earlier than the recorded EPW hour. Positive offsets are later.</p>"
                    + "<div class=\"scroll\"><table><thead><tr><th>Month</th><th>Source offset</th>");
            if (after) {
                // This is the same column either way: it is labelled Corrected when the assessment
                // is usable and Candidate otherwise.
                html.append(assessment.usable() ? "<th>Corrected offset</th>" : "<th>Candidate offset</th>");
            }
            html.append("<th>Internal evidence</th>");
            if (ref) {
                html.append("<th>ERA5 reference</th>");
            }
            html.append("</tr></thead><tbody>");
            for (SolarQcReviewDetails.MonthRow m : view.months) {
                html.append("<tr><th scope=\"row\">").append(escape(m.month())).append("</th>");
                cell(html, m.source());
                if (after) {
                    cell(html, m.after());
                }
                // The evidence text is the collapsed summary; the longer detail shows only when
                // the reader expands it.
                html.append("<td><details><summary>").append(escape(m.evidence())).append("</summary><p>")
                        .append(escape(m.detail())).append("</p></details></td>");
                if (ref) {
                    cell(html, m.reference());
                }
                html.append("</tr>");
            }
            html.append("</tbody></table></div>");
        }
        html.append("</section><section id=\"checks\"><h2>Validation checks</h2>"
                + "<div class=\"scroll\"><table><thead><tr><th>Result</th><th>Check</th><th>Measured or observed</th>"
                + "<th>Requirement</th></tr></thead><tbody>");
        for (SolarQcReviewDetails.Check c : view.checks) {
            html.append("<tr>");
            cell(html, c.state());
            html.append("<td><details><summary>").append(escape(c.label())).append("</summary><p>")
                    .append(escape(c.why())).append("</p></details></td>");
            cell(html, c.measured());
            cell(html, c.requirement());
            html.append("</tr>");
        }
        html.append("</tbody></table></div></section>");
        // Advisories are read loosely from the report map. Nothing is written unless the value is
        // a non-empty List, entries that are not maps are skipped, and a missing message prints as
        // an empty paragraph because escape turns null into "".
        if (assessment.report().get("sourceDataAdvisories") instanceof List<?> advisories && !advisories.isEmpty()) {
            html.append("<details><summary>Source data advisories</summary>");
            for (Object item : advisories) {
                if (item instanceof Map<?, ?> row) {
                    html.append("<p>").append(escape(row.get("message"))).append("</p>");
                }
            }
            html.append("</details>");
        }
        html.append(RetainedSolarQcReport.technicalDetails(assessment.report()));
        // URLEncoder encodes spaces as "+", which a browser reads literally in a path, so each "+"
        // becomes %20; for example "site a.json" becomes "site%20a.json". The result is still
        // escaped because it goes inside a quoted attribute.
        String link = java.net.URLEncoder.encode(json.getFileName().toString(), StandardCharsets.UTF_8)
                .replace("+", "%20");
        return html.append("<p><a href=\"").append(escape(link))
                .append("\">Full technical report (JSON)</a></p>")
                .append("<small>Original EPW SHA-256 · ").append(escape(assessment.sourceSha256()))
                .append("</small></main></body></html>\n")
                .toString();
    }

    private static void cell(StringBuilder out, String value) {
        out.append("<td>").append(escape(value)).append("</td>");
    }

    private static void paragraphs(StringBuilder out, List<String> values) {
        for (String value : values) {
            out.append("<p>").append(escape(value)).append("</p>");
        }
    }

    /**
     * Null becomes an empty string. & is replaced first so the ampersands of the entities added
     * afterwards are not escaped again; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String escape(Object value) {
        return Objects.toString(value, "").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
