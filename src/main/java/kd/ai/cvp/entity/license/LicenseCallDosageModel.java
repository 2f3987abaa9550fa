package kd.ai.cvp.entity.license;

import java.io.Serializable;

/**
 * Every counter starts at 0, so an unset count reads as zero, not null.
 */
public class LicenseCallDosageModel implements Serializable {
    /**
     * Stored on its own; nothing here keeps it equal to the sum of the other counters.
     */
    private Long totalCount = 0L;
    private Long presetTemplateCallCount = 0L;
    private Long selfDesignTemplateCallCount = 0L;
    private Long fileDifferenceCallCount = 0L;
    private Long fileExtractCallCount = 0L;
    /**
     * @return the totalCount
     */
    public Long getTotalCount() {
        return totalCount;
    }
    /**
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }
    /**
     * @return the fileExtractCallCount
     */
    public Long getFileExtractCallCount() {
        return fileExtractCallCount;
    }
    /**
     * @param fileExtractCallCount the fileExtractCallCount to set
     */
    public void setFileExtractCallCount(Long fileExtractCallCount) {
        this.fileExtractCallCount = fileExtractCallCount;
    }
    /**
     * @return the presetTemplateCallCount
     */
    public Long getPresetTemplateCallCount() {
        return presetTemplateCallCount;
    }
    /**
     * @param presetTemplateCallCount the presetTemplateCallCount to set
     */
    public void setPresetTemplateCallCount(Long presetTemplateCallCount) {
        this.presetTemplateCallCount = presetTemplateCallCount;
    }
    /**
     * @return the selfDesignTemplateCallCount
     */
    public Long getSelfDesignTemplateCallCount() {
        return selfDesignTemplateCallCount;
    }
    /**
     * @param selfDesignTemplateCallCount the selfDesignTemplateCallCount to set
     */
    public void setSelfDesignTemplateCallCount(Long selfDesignTemplateCallCount) {
        this.selfDesignTemplateCallCount = selfDesignTemplateCallCount;
    }
    /**
     * @return the fileDifferenceCallCount
     */
    public Long getFileDifferenceCallCount() {
        return fileDifferenceCallCount;
    }
    /**
     * @param fileDifferenceCallCount the fileDifferenceCallCount to set
     */
    public void setFileDifferenceCallCount(Long fileDifferenceCallCount) {
        this.fileDifferenceCallCount = fileDifferenceCallCount;
    }
    
}
