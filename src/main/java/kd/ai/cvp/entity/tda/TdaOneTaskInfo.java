/*
 * Bundles a view type with the file pair of one comparison task and that task's comparison data,
 * so they can be handed on together.
 */
package kd.ai.cvp.entity.tda;

/**
 * td比较结果信息
 */
public class TdaOneTaskInfo {
    
    private String viewType;

    private StartComparison fileData;
    
    private CompareData tdaData;
    
    /**
     * Stores all three arguments as given, with no null checks and no copying.
     */
    public TdaOneTaskInfo(String viewType, StartComparison fileData, CompareData tdaData) {
        super();
        this.viewType = viewType;
        this.fileData = fileData;
        this.tdaData = tdaData;
    }

    /**
     * @return the viewType
     */
    public String getViewType() {
        return viewType;
    }

    /**
     * @param viewType the viewType to set
     */
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }



    /**
     * @return the fileData
     */
    public StartComparison getFileData() {
        return fileData;
    }

    /**
     * @param fileData the fileData to set
     */
    public void setFileData(StartComparison fileData) {
        this.fileData = fileData;
    }

	public CompareData getTdaData() {
		return tdaData;
	}

	public void setTdaData(CompareData tdaData) {
		this.tdaData = tdaData;
	}
	
	
}
