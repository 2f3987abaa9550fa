/*
 * Carries an algorithm response whose code is a string and whose payload is an AlgoData. The
 * static factories set the code to "100" for OK or "0" for error. The constructors and setters
 * accept any string.
 */
package kd.ai.cvp.entity.algo;

public class ResultData {
	
	/**
	 * These constants are private, so code outside this class must compare getRepCode with equals
	 * against the same literals.
	 */
	private static final String OCR_RESULT_OK = "100";
	private static final String OCR_RESULT_ERROR = "0";

	private String repCode;
	
	private String repMessage;
	
	private AlgoData data;

	/**
	 * Leaves repCode null, which matches neither constant, and leaves the other fields null.
	 */
	public ResultData() {
	}

	public ResultData(String repCode) {
		this.repCode = repCode;
	}

	public ResultData(String repCode, String repMessage) {
		this.repCode = repCode;
		this.repMessage = repMessage;
	}

	public ResultData(String repCode, String repMessage, AlgoData data) {
		this.repCode = repCode;
		this.repMessage = repMessage;
		this.data = data;
	}

	public String getRepCode() {
		return repCode;
	}

	public void setRepCode(String repCode) {
		this.repCode = repCode;
	}

	public String getRepMessage() {
		return repMessage;
	}

	public void setRepMessage(String repMessage) {
		this.repMessage = repMessage;
	}

	public AlgoData getData() {
		return data;
	}

	public void setData(AlgoData data) {
		this.data = data;
	}

	public static ResultData resultError(String message){
		ResultData resultData = new ResultData(OCR_RESULT_ERROR, message);
		return resultData;
	}
	
	public static ResultData resultOk(String message){
		ResultData resultData = new ResultData(OCR_RESULT_OK, message);
		return resultData;
	}
	
	public static ResultData resultOk(){
		ResultData resultData = new ResultData(OCR_RESULT_OK);
		return resultData;
	}
	
	/**
	 * This is the only factory that sets data.
	 */
	public static ResultData resultOk(String repMessage, AlgoData data){
		ResultData resultData = new ResultData(OCR_RESULT_OK, repMessage, data);
		return resultData;
	}
}
