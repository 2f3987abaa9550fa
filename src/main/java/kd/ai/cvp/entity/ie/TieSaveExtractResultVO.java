/*
 * Holds a task id and an untyped update payload; the fields are protected, so subclasses such as
 * TieImportExtractVO assign them directly.
 */
package kd.ai.cvp.entity.ie;

public class TieSaveExtractResultVO {
    protected String taskId;
    protected Object updateData;
    
    public TieSaveExtractResultVO(String taskId, Object updateData) {
        this.taskId = taskId;
        this.updateData = updateData;
    }
    /**
     * Required by subclass constructors that call the implicit super(); it leaves both fields
     * null.
     */
    public TieSaveExtractResultVO() {
    }
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }

  
}
