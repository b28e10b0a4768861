package fenravo.service;

import fenravo.execution.GenerationExecutionContext;
import fenravo.request.GenerationRequest;

/**
 * Engine use case that generates future weather files.
 */
@FunctionalInterface
public interface GenerationService {
    /**
     * Generates one or more future weather files.
     */
    GenerationResult generate(GenerationRequest request, GenerationExecutionContext context);
}
