/*
 * Carries the state and output of one extraction task. It inherits the trace id, task id, status,
 * progress and end date from TieExtractCommon. It adds per-page document contents, extra info,
 * page images, an update flag with its data, and the source file. Several constructors set
 * different subsets of these fields and leave the rest at their defaults. The overridden accessors
 * read and write the inherited fields directly, so those fields must be visible to this class.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.ai.cvp.entity.ie.algoExtractDetailRet.TieDocContents;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

public class TieExtractData extends TieExtractCommon implements Serializable {

    /**
     * A fixed serialVersionUID keeps older serialized forms readable after recompiling, as long as
     * the fields change compatibly.
     */
    private static final long serialVersionUID = 980557962569911563L;
    private List<TieDocContents> tieDocContents;
    /**
     * Writing an instance with Java serialization fails with NotSerializableException if any
     * non-null field value, such as these Object fields or list elements, is not serializable.
     */
    private Object tieInfo;
    private List<ConversionAlgoInfo> tieImages;

    /**
     * The accessors are getIsUpdate and setIsUpdate, so bean-style property lookup names this
     * property isUpdate rather than update.
     */
    private boolean isUpdate;
    private Object updateData;
    private StartComparisonFile fileData;
    

    public TieExtractData() {
        super();
    }

    /**
     * Full constructor: passes the five common fields to the superclass constructor, then sets the
     * extraction-specific ones.
     */
    public TieExtractData(String traceId, String taskId, String status, String progress, Date endDate,
            List<TieDocContents> tieDocContents, Object tieInfo, List<ConversionAlgoInfo> tieImages, boolean isUpdate,
            Object updateData, StartComparisonFile fileData) {
        super(traceId, taskId, status, progress, endDate);
        this.tieDocContents = tieDocContents;
        this.tieInfo = tieInfo;
        this.tieImages = tieImages;
        this.isUpdate = isUpdate;
        this.updateData = updateData;
        this.fileData = fileData;
    }

    /**
     * Assigns the inherited fields directly after the implicit no-argument superclass constructor
     * has run; endDate and every extraction-specific field stay null, and isUpdate stays false.
     */
    public TieExtractData(String traceId, String taskId, String status, String progress) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Progress and endDate stay null here; only the ids, the status and the source file are set.
     */
    public TieExtractData(String traceId, String taskId, String status, StartComparisonFile fileData) {
    	this.traceId = traceId;
    	this.taskId = taskId;
    	this.status = status;
    	this.fileData = fileData;
    }
    
    /**
     * Progress and fileData stay null; only the ids, the status and the end time are recorded.
     */
    public TieExtractData(String traceId, String taskId, String status, Date endDate) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.endDate = endDate;
    }
    
    public StartComparisonFile getFileData() {
		return fileData;
	}


	public void setFileData(StartComparisonFile fileData) {
		this.fileData = fileData;
	}


    public boolean getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }

    /**
     * These overrides only return or assign the inherited fields, with no extra logic.
     */
    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getProgress() {
        return progress;
    }

    @Override
    public void setProgress(String progress) {
        this.progress = progress;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<TieDocContents> getTieDocContents() {
        return tieDocContents;
    }

    public void setTieDocContents(List<TieDocContents> tieDocContents) {
        this.tieDocContents = tieDocContents;
    }

    public Object getTieInfo() {
        return tieInfo;
    }

    public void setTieInfo(Object tieInfo) {
        this.tieInfo = tieInfo;
    }

    public List<ConversionAlgoInfo> getTieImages() {
        return tieImages;
    }

    public void setTieImages(List<ConversionAlgoInfo> tieImages) {
        this.tieImages = tieImages;
    }

}
