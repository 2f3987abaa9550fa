/*
 * Carries an integer response code, a message and an untyped payload back to callers. The static
 * factories take the code from OcrConstantCommon.ResCode, using ERROR or OK, so callers never pick
 * the number themselves. The constructors and setters accept any int.
 */
package kd.ai.cvp.entity;

import kd.ai.cvp.common.OcrConstantCommon;

public class AlgoResultDataVO {

	private int repCode;
	
	private String repMessage;
	
	/**
	 * The field is declared as Object, so readers must cast it to whatever type the producer
	 * stored.
	 */
	private Object data;

	/**
	 * Leaves repCode at 0 and both repMessage and data null.
	 */
	public AlgoResultDataVO() {
	}

	public AlgoResultDataVO(int repCode) {
		this.repCode = repCode;
	}

	public AlgoResultDataVO(int repCode, String repMessage) {
		this.repCode = repCode;
		this.repMessage = repMessage;
	}

	public AlgoResultDataVO(int repCode, String repMessage, Object data) {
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

	public static AlgoResultDataVO resultError(String message){
		AlgoResultDataVO resultData = new AlgoResultDataVO(OcrConstantCommon.ResCode.ERROR, message);
		return resultData;
	} 
	
	public static AlgoResultDataVO resultOk(String message){
		AlgoResultDataVO resultData = new AlgoResultDataVO(OcrConstantCommon.ResCode.OK, message);
		return resultData;
	}
	
	public static AlgoResultDataVO resultOk(){
		AlgoResultDataVO resultData = new AlgoResultDataVO(OcrConstantCommon.ResCode.OK);
		return resultData;
	}
	
	/**
	 * This is the only factory that sets data; resultError and the other resultOk forms leave it
	 * null.
	 */
	public static AlgoResultDataVO resultOk(String repMessage, Object data){
		AlgoResultDataVO resultData = new AlgoResultDataVO(OcrConstantCommon.ResCode.OK, repMessage, data);
		return resultData;
	}
}
