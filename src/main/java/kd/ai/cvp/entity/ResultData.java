/*
 * Carries an integer response code, a message and an untyped payload, with the same fields and
 * factories as AlgoResultDataVO. The static factories take the code from
 * OcrConstantCommon.ResCode. The constructors and setters accept any int.
 */
package kd.ai.cvp.entity;

import kd.ai.cvp.common.OcrConstantCommon;

public class ResultData {

	private int repCode;
	
	private String repMessage;
	
	/**
	 * The field is typed as Object, so readers must cast it to the type the producer stored.
	 */
	private Object data;

	/**
	 * Leaves repCode at 0 and both repMessage and data null.
	 */
	public ResultData() {
	}

	public ResultData(int repCode) {
		this.repCode = repCode;
	}

	public ResultData(int repCode, String repMessage) {
		this.repCode = repCode;
		this.repMessage = repMessage;
	}

	public ResultData(int repCode, String repMessage, Object data) {
		this.repCode = repCode;
		this.repMessage = repMessage;
		this.data = data;
	}

	public int getRepCode() {
		return repCode;
	}

	public void setRepCode(int repCode) {
		this.repCode = repCode;
	}

	public String getRepMessage() {
		return repMessage;
	}

	public void setRepMessage(String repMessage) {
		this.repMessage = repMessage;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public static ResultData resultError(String message){
		ResultData resultData = new ResultData(OcrConstantCommon.ResCode.ERROR, message);
		return resultData;
	}
	
	public static ResultData resultOk(String message){
		ResultData resultData = new ResultData(OcrConstantCommon.ResCode.OK, message);
		return resultData;
	}
	
	public static ResultData resultOk(){
		ResultData resultData = new ResultData(OcrConstantCommon.ResCode.OK);
		return resultData;
	}
	
	/**
	 * This is the only factory that sets data; the others leave it null.
	 */
	public static ResultData resultOk(String repMessage, Object data){
		ResultData resultData = new ResultData(OcrConstantCommon.ResCode.OK, repMessage, data);
		return resultData;
	}
}
