/*
 * Immutable outcome of deleting a task: a success flag, an int code, a message and the trace id.
 * TieCustomOpResult extends it and passes the same four values to this constructor.
 */
package kd.ai.cvp.entity.tda;

/**
 * 删除任务结果
 */
public class TdaTaskDelVO {

    private boolean success;
    private int code;
    private String message;
    private String traceId;

    public TdaTaskDelVO(boolean success, int code, String message, String traceId) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.traceId = traceId;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }
}
