/*
 * Unchecked error for problems with the baseline EPW file, carrying only a message and optionally
 * the underlying cause.
 */
package fenravo.exceptions;

/**
 * Exception for errors concerning the baseline EPW file.
 */
public class BaselineEpwException extends FenraVoException {
    private static final long serialVersionUID = 1L;

    public BaselineEpwException(String message) {
        super(message);
    }

    public BaselineEpwException(String message, Throwable cause) {
        super(message, cause);
    }
}
