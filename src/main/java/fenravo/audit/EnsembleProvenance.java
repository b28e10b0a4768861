/*
 * Turns a comma-separated list of climate product ids into an ordered provenance record for either
 * a single-product run or an equal-weight ensemble. Each id is canonicalised and looked up in a
 * ClimateModelRegistry, and its driving and regional model names are read from the descriptor's
 * component map. The per-member maps then feed counts of distinct models, fixed aggregation and
 * spread labels, and a list of plain-language disclosure notices.
 */
package fenravo.audit;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class EnsembleProvenance {
  private EnsembleProvenance() {}

  /**
   * Uses the default registry; the three-argument form does all the work.
   */
  public static Map<String, Object> describe(String ids, boolean ensemble) {
    return describe(ids, ensemble, ClimateModelRegistry.defaultRegistry());
  }

  public static Map<String, Object> describe(
      String ids, boolean ensemble, ClimateModelRegistry registry) {
    // The set keeps insertion order and removes duplicates after canonicalisation, so an id
    // repeated in the list yields one member. A null or all-blank list leaves it empty, giving
    // zero members, zero counts and no weights.
    LinkedHashSet<String> selected = new LinkedHashSet<>();
    if (ids != null) {
      for (String id : ids.split(",")) if (!id.isBlank()) selected.add(canonical(id.trim()));
    }
    ArrayList<Map<String, Object>> members = new ArrayList<>();
    // The TreeSets count each model name once, however many members share it.
    TreeSet<String> gcms = new TreeSet<>(), rcms = new TreeSet<>();
    int unknown = 0;
    for (String id : selected) {
      LinkedHashMap<String, Object> m = new LinkedHashMap<>();
      m.put("productId", id);
      // Matches on the exact id value. An id absent from the registry leaves d null, so the member
      // has an empty component map, null gcm, rcm, realization and hash, and adds to unknown.
      ClimateModelDescriptor d =
          registry.models().stream().filter(x -> x.id().value().equals(id)).findFirst().orElse(null);
      Map<String, String> c = d == null ? Map.of() : d.components();
      // Alternative component keys are tried in order, and the first non-blank value wins.
      String gcm = first(c, "gcm", "drivingModel", "drivingGcm", "driving_model_id", "source_id");
      String rcm = first(c, "rcm", "regionalModel", "rcm_model_id");
      // A global (non-regional) product is its own driving model.
      if (gcm == null && d != null && !d.regionalPairing()) gcm = d.id().value();
      // unknown counts members with no resolvable driving model, not distinct names.
      if (gcm != null) gcms.add(gcm);
      else unknown++;
      if (rcm != null) rcms.add(rcm);
      m.put("gcm", gcm);
      m.put("rcm", rcm);
      m.put("components", c);
      m.put("realization", d == null || d.variantLabel().isBlank() ? null : d.variantLabel());
      m.put("archiveSha256", d == null ? null : d.sha256());
      // Weights are equal, so with three members each gets 1/3. Single-product runs leave the
      // weight null.
      m.put("weight", ensemble && !selected.isEmpty() ? 1.0 / selected.size() : null);
      members.add(m);
    }
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    out.put("schema", "fwg-ensemble-provenance-v1");
    out.put("productIds", List.copyOf(selected));
    out.put("members", members);
    out.put("memberCount", members.size());
    out.put("knownDistinctGcmCount", gcms.size());
    out.put("knownDistinctRcmCount", rcms.size());
    out.put("unknownGcmCount", unknown);
    out.put("aggregation", ensemble ? "EQUAL_WEIGHT_ARITHMETIC_MEAN" : "INDIVIDUAL_PRODUCT");
    out.put(
        "spreadStatistic",
        ensemble
            ? "POPULATION_STANDARD_DEVIATION_DIVISOR_N"
            : "WITHIN_MODEL_CHANGE_VARIABILITY");
    out.put(
        "betweenModelSpreadEvidence",
        !ensemble
            ? "NOT_APPLICABLE"
            : members.size() < 2 ? "INSUFFICIENT_MEMBERS" : "DESCRIPTIVE_ONLY");
    ArrayList<String> notices = new ArrayList<>();
    if (ensemble) {
      notices.add(
          "Spread describes the selected products; it is not a calibrated probability interval or total projection uncertainty.");
      if (members.size() < 3)
        notices.add("Small selected ensemble: limited sampling of model uncertainty.");
      // Fires only when exactly one distinct RCM name is known, even if other members have no RCM
      // at all.
      if (rcms.size() == 1)
        notices.add(
            "All known regional products share one RCM; regional-model structural diversity is limited.");
    }
    if (unknown > 0)
      notices.add("Some component identities are unavailable; counts describe known metadata only.");
    out.put(
        "disclosurePolicy",
        "fwg-ensemble-disclosure-v1: small ensemble means fewer than 3 products; this is a disclosure rule, not a scientific confidence threshold");
    out.put("notices", notices);
    return out;
  }

  /**
   * If ClimateModelId.parse throws IllegalArgumentException, the trimmed id is kept as written, so
   * the entry still appears and is looked up unchanged.
   */
  private static String canonical(String id) {
    try {
      return ClimateModelId.parse(id).value();
    } catch (IllegalArgumentException ex) {
      return id;
    }
  }

  /**
   * Returns null when the map has none of the keys, or only blank values for them.
   */
  private static String first(Map<String, String> m, String... keys) {
    for (String key : keys) {
      String v = m.get(key);
      if (v != null && !v.isBlank()) return v;
    }
    return null;
  }
}
