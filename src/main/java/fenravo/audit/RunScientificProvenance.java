/*
 * Collects the provenance that a run's stages report as they write files: ground-temperature
 * audits per output, artifact roles, the configuration, the control file and the published weather
 * outputs. State sits in concurrent maps, a copy-on-write list and volatile fields, which allow
 * reporting from several threads, and the getters return copies or immutable values. control and
 * published both fire the registered onWeatherPublished callback.
 */
package fenravo.audit;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class RunScientificProvenance {
  private final ConcurrentMap<String, Map<String, Object>> ground = new ConcurrentHashMap<>();

  /**
   * Stores an unmodifiable copy keyed by the absolute path string. A null path or an empty audit
   * is ignored, and a later audit for the same path replaces the earlier one.
   */
  public void ground(Path path, Map<String, Object> audit) {
    if (path != null && !audit.isEmpty())
      ground.put(path.toAbsolutePath().toString(), Collections.unmodifiableMap(new LinkedHashMap<>(audit)));
  }

  /**
   * Returns a snapshot sorted by path string.
   */
  public Map<String, Map<String, Object>> ground() {
    return new TreeMap<>(ground);
  }

  private final ConcurrentMap<Path, String> artifacts = new ConcurrentHashMap<>();
  private volatile boolean controlReused;

  // A path once recorded as published keeps that role.
  public void recordArtifact(Path path, String role) {
    // Keys are absolute and normalised, so different spellings of one file share a role, and a
    // later PUBLISHED overwrites any earlier role.
    artifacts.merge(
        path.toAbsolutePath().normalize(),
        role,
        (previous, next) -> previous.equals("PUBLISHED") ? previous : next);
  }

  public Set<Path> artifactPaths() {
    return Set.copyOf(artifacts.keySet());
  }

  /**
   * Paths that were never recorded are reported as PUBLISHED.
   */
  public String artifactRole(Path path) {
    return artifacts.getOrDefault(path.toAbsolutePath().normalize(), "PUBLISHED");
  }

  public boolean controlReused() {
    return controlReused;
  }

  private volatile Path effectiveBaseline;

  public void effectiveBaseline(Path path) {
    effectiveBaseline = path;
  }

  public Path effectiveBaseline() {
    return effectiveBaseline;
  }

  private volatile Map<String, Object> configuration = Map.of();

  /**
   * Map.copyOf stores an immutable snapshot and throws on null keys or values.
   */
  public void configuration(Map<String, Object> value) {
    configuration = Map.copyOf(value);
  }

  public Map<String, Object> configuration() {
    return configuration;
  }

  private final Path source;
  private volatile Path control;
  private final CopyOnWriteArrayList<Path> outputs = new CopyOnWriteArrayList<>();

  public RunScientificProvenance(Path source) {
    this.source = source;
  }

  public Path source() {
    return source;
  }

  public Path control() {
    return control;
  }

  /**
   * The default callbacks do nothing, and each setter replaces the previous callback rather than
   * adding another.
   */
  private volatile Consumer<Path> weatherPublished = path -> {};
  private volatile Consumer<Path> weatherPublishing = path -> {};

  public void onWeatherPublishing(Consumer<Path> callback) {
    weatherPublishing = Objects.requireNonNull(callback, "callback");
  }

  public void publishing(Path path) {
    if (path != null) weatherPublishing.accept(path);
  }

  public void onWeatherPublished(Consumer<Path> callback) {
    weatherPublished = Objects.requireNonNull(callback, "callback");
  }

  public void control(Path path) {
    control(path, false);
  }

  /**
   * A reused control file is not recorded as an artifact, but the published callback still fires.
   * A null path clears control and sets the reuse flag without recording or notifying.
   */
  public void control(Path path, boolean reused) {
    control = path;
    controlReused = reused;
    if (path != null) {
      if (!reused) recordArtifact(path, "PUBLISHED");
      weatherPublished.accept(path);
    }
  }

  public void published(Path path) {
    if (path != null) {
      // Each output is kept once, in order of first publication.
      outputs.addIfAbsent(path);
      recordArtifact(path, "PUBLISHED");
      weatherPublished.accept(path);
    }
  }

  public List<Path> outputs() {
    return List.copyOf(outputs);
  }
}
