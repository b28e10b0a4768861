/*
 * Unchecked error for failures while loading climate resources, built from a message alone or a
 * message plus the causing throwable.
 */
package fenravo.exceptions;

/**
 * Exception for climate resource loading errors.
 */
public class ClimateResourceException extends FenraVoException {
    private static final long serialVersionUID = 1L;
    
    public ClimateResourceException(String message) {
        super(message);
    }
    
    public ClimateResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
