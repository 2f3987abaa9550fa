/*
 * Read-only row of information extraction history, set once through the constructor and exposed
 * only through getters. In the tests, the ie_history_task operation sends a list of these rows,
 * with the mould name and the creator name already resolved to display text.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息提取历史记录
 */
public class TieHistory {

    private String id;
    private String docName;
    private String mouldName;
    /**
     * Primitive longs, so the times are never null. Their units are whatever the caller passes in.
     */
    private long createDate;
    private long endDate;
    private String status;
    private String creatorName;

    public TieHistory(String id, String docName, String mouldName, long createDate, long endDate,
                      String status, String creatorName) {
        this.id = id;
        this.docName = docName;
        this.mouldName = mouldName;
        this.createDate = createDate;
        this.endDate = endDate;
        this.status = status;
        this.creatorName = creatorName;
    }

    public String getId() {
        return id;
    }

    public String getDocName() {
        return docName;
    }

    public String getMouldName() {
        return mouldName;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
