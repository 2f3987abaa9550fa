/*
 * Bundles what a custom view needs to open: a view type, a page url, a bill id and optional
 * display data. The nested ShowData pairs a bill's file with its extraction result. The
 * constructors fill progressively more fields, and any field not passed stays null, including
 * showData in the two- and three-argument forms.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.StartComparisonFile;

public class IeInitCustomVO {
    private String viewType;//视图类型
    private String url;//页面url
    private String billid;//单据Id
    private ShowData showData;

    /**
     * Static nested class, so it can be built without an outer instance; its fields are
     * package-private, so other code in this package can also read them directly.
     */
    public static class ShowData{
        StartComparisonFile fileData;//单据的文件
        TieExtractData extractData;//提取结果


        public ShowData(StartComparisonFile fileData, TieExtractData extractData) {
            this.fileData = fileData;
            this.extractData = extractData;
        }

        public ShowData() {
        }

        public StartComparisonFile getFileData() {
            return fileData;
        }

        public void setFileData(StartComparisonFile fileData) {
            this.fileData = fileData;
        }

        public TieExtractData getExtractData() {
            return extractData;
        }

        public void setExtractData(TieExtractData extractData) {
            this.extractData = extractData;
        }
    }
    public IeInitCustomVO(String viewType, String url) {
        this.viewType = viewType;
        this.url = url;
    }

    public IeInitCustomVO(String viewType, String url, String billid) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }

    /**
     * Wraps the file and extraction result in a new ShowData, which gives the same result as
     * passing new ShowData(fileData, extractData) to the four-argument form below.
     */
    public IeInitCustomVO(String viewType, String url, String billid, StartComparisonFile fileData, TieExtractData extractData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.showData = new ShowData(fileData,extractData);
    }
    /**
     * Stores the given ShowData as it is; passing null leaves showData null, unlike the previous
     * constructor, which always creates a holder, even from two nulls.
     */
    public IeInitCustomVO(String viewType, String url, String billid, ShowData showData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.showData = showData;
    }

    /**
     * Leaves every field null, for callers or frameworks that populate the object through setters.
     */
    public IeInitCustomVO() {
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public ShowData getShowData() {
        return showData;
    }

    public void setShowData(ShowData showData) {
        this.showData = showData;
    }
}
