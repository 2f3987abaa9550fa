/*
 * Immutable view of one extraction task for display: the task id, status and progress as strings,
 * plus the extracted file content. In the tests, the ie_show_task operation sends one of these,
 * with the page images and the file data inside fileContent.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取结果展示：taskId,status,progress,fileContent
 */
public class TieViewResult {

    private String taskId;
    private String status;
    private String progress;
    private TieExtractData fileContent;

    public TieViewResult(String taskId, String status, String progress, TieExtractData fileContent) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.fileContent = fileContent;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }

    public String getProgress() {
        return progress;
    }

    public TieExtractData getFileContent() {
        return fileContent;
    }
}
