/*
 * Carries one region-recognition record for information extraction: the drawn shape's id, the page
 * it is on, and the request and response payloads kept as plain strings. It is a mutable bean with
 * a no-arg constructor, an all-fields constructor and a setter for each field.
 */
package kd.ai.cvp.common;

/**
 * 信息提取-区域识别
 */
public class IeRecognizeVO {

    private String shapeId;
    /**
     * Boxed, so a missing page is null rather than 0. The no-arg constructor leaves every field
     * null.
     */
    private Integer pageNum;
    private String requestData;
    private String responseData;

    public IeRecognizeVO() {
    }

    public IeRecognizeVO(String shapeId, Integer pageNum, String requestData, String responseData) {
        this.shapeId = shapeId;
        this.pageNum = pageNum;
        this.requestData = requestData;
        this.responseData = responseData;
    }

    public String getShapeId() {
        return shapeId;
    }

    public void setShapeId(String shapeId) {
        this.shapeId = shapeId;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }
}
