/*
 * Immutable result of checking a scheduled task: a success flag and a message, both fixed at
 * construction.
 */
package kd.ai.cvp.task;

/**
 * 调度任务检测结果
 */
public class TaskStatus {

    private boolean success;
    private String message;

    public TaskStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
