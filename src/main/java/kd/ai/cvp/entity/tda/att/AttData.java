/*
 * Describes one attachment: its number, creator, creation time, url, file name, file type and
 * size. It is a mutable bean with a no-arg constructor and an all-fields constructor. AttachmentVO
 * groups these entries under a panel.
 */
package kd.ai.cvp.entity.tda.att;

/**
 * 附件信息
 */
public class AttData {

    /**
     * Typed Object, so the number may be of any type and a reader must check it before casting.
     */
    private Object number;
    private String creator;
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long createTime;
    private String url;
    private String fileName;
    private String fileType;
    /**
     * Boxed Long, although the constructor takes a primitive long. It is null only after the
     * no-arg constructor when never set, or after an explicit setFileSize(null).
     */
    private Long fileSize;

    public AttData() {
    }

    public AttData(Object number, String creator, long createTime, String url, String fileName,
                   String fileType, long fileSize) {
        this.number = number;
        this.creator = creator;
        this.createTime = createTime;
        this.url = url;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    public Object getNumber() {
        return number;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
}
