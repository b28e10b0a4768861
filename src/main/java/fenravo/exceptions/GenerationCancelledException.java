/*
 * Unchecked signal that a generation run was cancelled, separate from
 * ErrorCode.OPERATION_CANCELLED, which belongs to the coded FWGException family.
 */
package fenravo.exceptions;

/**
 * Thrown when a future-weather generation run is cancelled.
 */
public class GenerationCancelledException extends FenraVoException {
    private static final long serialVersionUID = 1L;
    public GenerationCancelledException(String message) { super(message); }
    public GenerationCancelledException(String message, Throwable cause) { super(message, cause); }
}
