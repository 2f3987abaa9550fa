package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;
import kd.bos.context.RequestContext;

public class CompareData implements Serializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * Field initializers run before every constructor body, so each instance captures the current
     * request's trace id, and RequestContext.get() must be available when it is built.
     */
    private String traceId = RequestContext.get().getTraceId();
    private String taskId;
    private String status;
    private AlgoCompareData compareData;
    private String progress;
    
    /**
     * Leaves taskId, status, compareData and progress null.
     */
    public CompareData() {
        
    }
    
    /**
     * The passed traceId overwrites the one captured from the request context.
     */
    public CompareData(String traceId, String taskId, String status) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
    }

    /**
     * Keeps the trace id captured from the current request context; progress stays null.
     */
    public CompareData(String taskId, String status, AlgoCompareData compareData) {
        this.taskId = taskId;
        this.status = status;
        this.compareData = compareData;
    }

    /**
     * @return the traceId
     */
    public String getTraceId() {
        return traceId;
    }

    
    /**
     * @param traceId the traceId to set
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * @return the taskId
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * @param taskId the taskId to set
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the compareData
     */
    public AlgoCompareData getCompareData() {
        return compareData;
    }

    /**
     * @param compareData the compareData to set
     */
    public void setCompareData(AlgoCompareData compareData) {
        this.compareData = compareData;
    }

    /**
     * @return the progress
     */
    public String getProgress() {
        return progress;
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress(String progress) {
        this.progress = progress;
    }
    
    

}
