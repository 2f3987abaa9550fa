package kd.ai.cvp.entity.tda;

/**
 * View payload; which constructor is used decides whether billid and showData are set.
 */
public class InitCustomVO {
    
    private String viewType;
    private String url;
    
    //业务单据id
    private String billid;
    
    /**
     * Null unless the five-argument constructor or setShowData fills it.
     */
    private ShowData showData;

    //初始情况，空任务时的视图展示
    public InitCustomVO(String viewType, String url) {
        this.viewType = viewType;
        this.url = url;
    }

    /**
     * showData stays null here, as with the two-argument form.
     */
    public InitCustomVO(String viewType, String url, String billid) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }
    
    //带文件与比对结果的展示数据
    public InitCustomVO(String viewType, String url, String billid,  StartComparison fileData, CompareData tdaData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        // Always creates a wrapper, even when both arguments are null, so showData is never null
        // after this constructor.
        this.showData = new ShowData(fileData, tdaData);
    }
    
    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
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
     * @return the showData
     */
    public ShowData getShowData() {
        return showData;
    }

    /**
     * @param showData the showData to set
     */
    public void setShowData(ShowData showData) {
        this.showData = showData;
    }
    
    /**
     * Private type, so code outside this class can hold getShowData()'s result only as Object.
     */
    private static class ShowData {
        private StartComparison fileData;
        private CompareData tdaData;
        
        ShowData(StartComparison fileData, CompareData tdaData){
            this.fileData = fileData;
            this.tdaData = tdaData;
        }
        
        /**
         * @return the fileData
         */
        public StartComparison getFileData() {
            return fileData;
        }

        /**
         * @return the tdaData
         */
        public CompareData getTdaData() {
            return tdaData;
        }

        /**
         * @param tdaData the tdaData to set
         */
        public void setTdaData(CompareData tdaData) {
            this.tdaData = tdaData;
        }

        /**
         * @param fileData the fileData to set
         */
        public void setFileData(StartComparison fileData) {
            this.fileData = fileData;
        }
    }

    /**
     * @return the billid
     */
    public String getBillid() {
        return billid;
    }

    /**
     * @param billid the billid to set
     */
    public void setBillid(String billid) {
        this.billid = billid;
    }
}
