/*
 * Unchecked error raised for climate cache failures; it holds a message and, through the second
 * constructor, an underlying cause.
 */
package fenravo.exceptions;

/**
 * Exception for climate cache-related errors.
 */
public class ClimateCacheException extends FenraVoException {
    private static final long serialVersionUID = 1L;
    
    public ClimateCacheException(String message) {
        super(message);
    }
    
    public ClimateCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
