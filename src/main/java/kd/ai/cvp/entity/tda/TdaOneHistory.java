/*
 * Read-only row of difference analysis history: the two documents compared, the creation and end
 * times, the status, the number of differences and the creator's name. All values are fixed in the
 * constructor.
 */
package kd.ai.cvp.entity.tda;

/**
 * 差异分析历史记录
 */
public class TdaOneHistory {

    private String id;
    private String originalDoc;
    private String compareDoc;
    /**
     * Primitive longs, so the times are never null. Their units are whatever the caller passes in.
     */
    private long createDate;
    private long endDate;
    private String status;
    /**
     * The difference count is a String, not a number, and is passed on unchanged.
     */
    private String difNumber;
    private String creatorName;

    public TdaOneHistory(String id, String originalDoc, String compareDoc, long createDate, long endDate,
                         String status, String difNumber, String creatorName) {
        this.id = id;
        this.originalDoc = originalDoc;
        this.compareDoc = compareDoc;
        this.createDate = createDate;
        this.endDate = endDate;
        this.status = status;
        this.difNumber = difNumber;
        this.creatorName = creatorName;
    }

    public String getId() {
        return id;
    }

    public String getOriginalDoc() {
        return originalDoc;
    }

    public String getCompareDoc() {
        return compareDoc;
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

    public String getDifNumber() {
        return difNumber;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
