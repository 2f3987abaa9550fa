/*
 * Abstract base holding an extraction task's shared state: the trace id, the task id, the status,
 * the progress and the end date. The fields are protected so that subclasses can implement the
 * abstract getters and setters directly over them. Nothing in this class reads the fields itself.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;

/**
 * 信息提取任务公共信息
 */
public abstract class TieExtractCommon implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String traceId;
    protected String taskId;
    protected String status;
    protected String progress;
    protected Date endDate;

    /**
     * Leaves every field null, for subclasses that fill them later through their setters.
     */
    protected TieExtractCommon() {
    }

    /**
     * Stores the values as given. Status and progress are strings, so no range is checked here.
     */
    protected TieExtractCommon(String traceId, String taskId, String status, String progress, Date endDate) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.endDate = endDate;
    }

    public abstract String getTraceId();

    public abstract void setTraceId(String traceId);

    public abstract String getTaskId();

    public abstract void setTaskId(String taskId);

    public abstract String getStatus();

    public abstract void setStatus(String status);

    public abstract String getProgress();

    public abstract void setProgress(String progress);

    public abstract Date getEndDate();

    public abstract void setEndDate(Date endDate);
}
