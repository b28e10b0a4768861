/*
 * Converts generation progress events into a capped percentage and a readable message for the
 * standard run's progress listener.
 */
package fenravo.gui;

import fenravo.execution.GenerationExecutionContext;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

record StandardRunProgress(int percent, String message)
{
    static GenerationExecutionContext context(int completedBefore, int total, int baselineCases,
        BooleanSupplier cancellation, Consumer<StandardRunProgress> listener)
    {
        // Each baseline case counts 0.15 and each completed case 0.85, offset by completedBefore:
        // 2 baseline cases, total 4 and one completed case give (0.3 + 0.85) × 100 / 4 = 28; at
        // most 99.
        return new GenerationExecutionContext(baselineCases,
            event -> listener.accept(new StandardRunProgress(Math.min(99,
                (int) ((completedBefore + baselineCases * 0.15 + event.completedCases() * 0.85)
                    * 100 / total)),
                event.stage() + ": " + event.climateProduct().value() + " / "
                    + event.scenario().trigger() + " / " + event.timeframe().trigger()
                    + " — " + event.message())),
            event -> listener.accept(new StandardRunProgress(Math.min(99,
                (int) ((completedBefore + baselineCases * 0.15 * event.percent() / 100.0)
                    * 100 / total)), event.message())),
            cancellation);
    }
}
