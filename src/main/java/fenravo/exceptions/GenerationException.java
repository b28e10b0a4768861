/*
 * Unchecked error for a generation run that cannot complete, such as a failed present-day
 * control or an unsuccessful result, carrying a message and optionally the cause.
 */
package fenravo.exceptions;

/**
 * Exception for a future-weather generation that failed.
 */
public class GenerationException extends FenraVoException {
    private static final long serialVersionUID = 1L;

    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
