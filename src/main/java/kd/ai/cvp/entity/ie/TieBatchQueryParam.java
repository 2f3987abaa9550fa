/*
 * Parameters for a batch query of information extraction tasks: the tenant code and name plus the
 * ids of the tasks to query. All values are fixed at construction.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 信息提取批量查询参数
 */
public class TieBatchQueryParam {

    private String tenantCode;
    private String tenantName;
    /**
     * Set to cvp for every instance. No constructor argument or setter changes it.
     */
    private String sourceType = "cvp";
    private List<Long> taskIds;

    public TieBatchQueryParam(String tenantCode, String tenantName, List<Long> taskIds) {
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
        this.taskIds = taskIds;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }
}
