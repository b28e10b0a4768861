/*
 * Holds a registry of reviewed EPW clock offsets, loaded from bundled JSON resources and keyed by
 * the SHA-256 of the source file. Before accepting an entry, load validates the manifest, the
 * entry's evidence file and every referenced witness file by digest. Any failure yields an empty
 * registry that records the error. find then looks up an input by its digest.
 */
package fenravo.solarqc;

import fenravo.epw.EpwClockInput;
import fenravo.json.SimpleJson;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Audited, offline timing authorities embedded with the application. */
final class ReviewedClocks {
    /**
     * version and error tell a loaded registry apart from an unavailable one. checksum holds the
     * manifest digest in both cases, once the manifest has been read.
     */
    final String version, checksum, error;
    private final Map<String, Entry> entries;

    record Entry(String source, String station, String edition, double oldHours, String newToken,
            String intermediate, boolean correction, String receipt, Map<String, Object> evidence) {
        /**
         * newToken is parsed on each call; load has already checked that it is a supported offset.
         */
        double target() {
            return Double.parseDouble(newToken);
        }
    }

    interface Resource {
        byte[] read(String path) throws IOException;
    }

    /**
     * Loaded once when the class is initialised. Resources are read from the timezone folder
     * beside this class, and a single missing one fails the whole registry.
     */
    static final ReviewedClocks BUNDLED = load(path -> {
        try (var in = ReviewedClocks.class.getResourceAsStream("timezone/" + path)) {
            if (in == null) {
                throw new IOException("Missing reviewed clock resource");
            }
            return in.readAllBytes();
        }
    });

    private ReviewedClocks(String version, String checksum, String error, Map<String, Entry> entries) {
        this.version = version;
        this.checksum = checksum;
        this.error = error;
        // Map.copyOf makes the entries immutable after construction.
        this.entries = Map.copyOf(entries);
    }

    private static void require(boolean ok, String reason) throws IOException {
        if (!ok) {
            throw new IOException(reason);
        }
    }

    private static String text(Map<String, Object> m, String key) throws IOException {
        var value = m.get(key);
        // Accepts only a non-blank string; anything else, including a number, fails with the key
        // name.
        require(value instanceof String s && !s.isBlank(), "Missing " + key);
        return (String) value;
    }

    private static String hash(Map<String, Object> m, String key) throws IOException {
        var v = text(m, key);
        // Requires exactly 64 lowercase hex characters, so uppercase digests are rejected.
        require(v.matches("[0-9a-f]{64}"), "Invalid " + key);
        return v;
    }

    static ReviewedClocks load(Resource resource) {
        var checksum = "";
        try {
            var json = resource.read("reviewed-clocks.json");
            // The digest is taken before parsing, so even a registry rejected later reports which
            // manifest was read.
            checksum = EpwClockInput.digest(json);
            var manifest = SimpleJson.object(SimpleJson.parse(new String(json, StandardCharsets.UTF_8)),
                    "clock registry");
            require("fwg-reviewed-epw-clocks-v1".equals(manifest.get("schema")), "Unknown clock registry schema");
            var version = text(manifest, "version");
            var entries = new HashMap<String, Entry>();
            for (var row : SimpleJson.array(manifest.get("entries"), "clock entries")) {
                var item = SimpleJson.object(row, "reviewed clock");
                var sha = hash(item, "sourceSha256");
                var receipt = hash(item, "receiptSha256");
                // Evidence is addressed by its receipt digest, and the file's own digest must
                // equal that name.
                var bytes = resource.read("evidence/" + receipt + ".json");
                require(EpwClockInput.digest(bytes).equals(receipt), "Clock evidence digest differs");
                var e = SimpleJson.object(SimpleJson.parse(new String(bytes, StandardCharsets.UTF_8)),
                        "evidence");
                require("fwg-clock-review-v1".equals(e.get("schema"))
                                && sha.equals(e.get("sourceSha256")),
                        "Wrong clock evidence identity");
                var station = text(e, "station");
                var edition = text(e, "edition");
                var token = text(e, "newOffsetToken");
                var old = EpwClockInput.numeric(String.valueOf(e.get("oldOffsetHours")));
                var target = EpwClockInput.numeric(token);
                require(EpwClockInput.supported(old) && EpwClockInput.supported(target),
                        "Invalid reviewed clock offset");
                var method = text(e, "basis");
                var decision = text(e, "decision");
                // HEADER_ERROR must change the offset and DOCUMENTED_CLOCK must keep it. Because
                // && binds tighter than ||, these are the only two accepted combinations.
                var repair = decision.equals("HEADER_ERROR");
                require(repair && !old.equals(target) || decision.equals("DOCUMENTED_CLOCK") && old.equals(target),
                        "Invalid reviewed clock decision");
                // A repair needs a distinct digest for the corrected file, while a documented
                // clock uses the source digest as its intermediate.
                var intermediate = repair ? hash(e, "intermediateSha256") : sha;
                require(!repair || !intermediate.equals(sha), "Identical source and corrected digest");
                var refs = new HashMap<String, Set<String>>();
                for (var ref : SimpleJson.array(e.get("references"), "references")) {
                    var r = SimpleJson.object(ref, "reference");
                    var url = URI.create(text(r, "url"));
                    // Only https links with a host pass. URI.create throws
                    // IllegalArgumentException on malformed text, and the outer catch turns that
                    // into an unavailable registry.
                    require("https".equals(url.getScheme()) && url.getHost() != null, "Invalid evidence URL");
                    var referenceSha = hash(r, "sha256");
                    var witness = resource.read("evidence/sources/" + referenceSha);
                    require(EpwClockInput.digest(witness).equals(referenceSha), "Reviewed source evidence digest differs");
                    // Source identity is digest-bound, never URL-label bound.
                    refs.computeIfAbsent(text(r, "kind"), k -> new HashSet<>()).add(referenceSha);
                }
                // A publisher basis needs at least one publisher reference. A utc-observations
                // basis needs solar and station references with no shared digest, uniqueClock
                // TRUE, non-blank comparison and uncertainty text, and all twelve donor months.
                var publisher = method.equals("publisher") && refs.containsKey("publisher");
                var matched = method.equals("utc-observations")
                        && refs.keySet().containsAll(Set.of("solar", "station"))
                        && Collections.disjoint(refs.get("solar"), refs.get("station")) // not one file twice
                        && Boolean.TRUE.equals(e.get("uniqueClock"))
                        && e.get("comparison") instanceof String comparison && !comparison.isBlank()
                        && e.get("uncertainty") instanceof String uncertainty && !uncertainty.isBlank()
                        && coversAllDonorMonths(e.get("verifiedDonorMonths"));
                require(publisher || matched, "Insufficient evidence for a reviewed clock");
                // The review text must be present, although its value is not stored separately; it
                // stays inside the evidence map.
                text(e, "review");
                // A second entry for the same source digest rejects the whole registry.
                require(entries.putIfAbsent(sha, new Entry(sha, station, edition, old, token, intermediate,
                        repair, receipt, e)) == null, "Duplicate clock accession");
            }
            // A corrected derivative is a terminal output; chained corrections are not allowed.
            for (var e : entries.values()) {
                // For documented clocks the intermediate equals the entry's own key, so this check
                // applies to corrections only.
                require(!e.correction || !entries.containsKey(e.intermediate), "Chained clock corrections");
            }
            return new ReviewedClocks(version, checksum, "", entries);
        } catch (IOException | IllegalArgumentException e) {
            // Any failure discards every entry, so find returns null for all inputs and error
            // carries the reason.
            return new ReviewedClocks("unavailable", checksum, e.getMessage(), Map.of());
        }
    }

    private static boolean coversAllDonorMonths(Object value) {
        // Needs twelve whole numbers from 1 to 12 with no repeats; a list containing 6 twice, or
        // containing 6.5, fails.
        if (!(value instanceof List<?> months) || months.size() != 12) {
            return false;
        }
        var seen = new HashSet<Integer>();
        for (var item : months) {
            if (!(item instanceof Number n) || n.intValue() < 1 || n.intValue() > 12
                    || n.doubleValue() != n.intValue() || !seen.add(n.intValue())) {
                return false;
            }
        }
        return true;
    }

    Entry find(EpwClockInput input) {
        // Returns null when the input's digest has no entry.
        return entries.get(input.sha256);
    }
}
