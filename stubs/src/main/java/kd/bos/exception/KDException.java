/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): unchecked platform exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, String message) {
        super(code.getMessage() + ": " + message);
    }

    public KDException(ErrorCode code, String message, Throwable cause) {
        super(code.getMessage() + ": " + message, cause);
    }
}
