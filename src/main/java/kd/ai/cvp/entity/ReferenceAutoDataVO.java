/*
 * Holds one request string and its response string, together with a count and a parameter index.
 */
package kd.ai.cvp.entity;

public class ReferenceAutoDataVO {

	// 次数
	private int netWorkCount;
	// 第几个参数
	private int ID;

    private String requestData;
    
    private String responseData;

	/**
	 * Leaves netWorkCount and ID at 0 and both data strings null.
	 */
	public ReferenceAutoDataVO() {
	}

	/**
	 * Sets all four fields in one step, without validating any of them.
	 */
	public ReferenceAutoDataVO(int netWorkCount, int ID, String requestData, String responseData) {
		this.netWorkCount = netWorkCount;
		this.ID = ID;
		this.requestData = requestData;
		this.responseData = responseData;
	}

	public int getNetWorkCount() {
		return netWorkCount;
	}

	public void setNetWorkCount(int netWorkCount) {
		this.netWorkCount = netWorkCount;
	}

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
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
