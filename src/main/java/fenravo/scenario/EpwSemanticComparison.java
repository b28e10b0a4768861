/*
 * Pairs an equivalence flag with an immutable copy of the difference messages.
 */
package fenravo.scenario;

import java.util.List;

public record EpwSemanticComparison(boolean equivalent, List<String> differences) {
    public EpwSemanticComparison {
        differences = List.copyOf(differences);
    }
}
