/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): platform error codes used by this module.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "全文检索异常");
}
