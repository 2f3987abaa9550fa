/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): unchecked business exception.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, String message) {
        super(code, message);
    }
}
