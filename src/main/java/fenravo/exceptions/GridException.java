/*
 * Grid failures tagged with an ErrorCode, with every constructor forwarding unchanged to
 * FWGException. The separate type lets callers catch grid problems apart from EPW or GCM ones,
 * while the code still names the exact failure, for example GRID_LOCATION_OUTSIDE_DOMAIN.
 */
package fenravo.exceptions;

/**
 * Base exception for grid-related operations.
 */
public class GridException extends FWGException {
    
    private static final long serialVersionUID = 1L;
    
    public GridException(ErrorCode errorCode) {
        super(errorCode);
    }
    
    public GridException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
    
    public GridException(ErrorCode errorCode, String message, String context) {
        super(errorCode, message, context);
    }
    
    public GridException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
    
    public GridException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
    
    public GridException(ErrorCode errorCode, String message, String context, Throwable cause) {
        super(errorCode, message, context, cause);
    }
}
