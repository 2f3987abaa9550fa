/*
 * Holds a stage width and height as strings, each defaulting to "0", so callers must parse them
 * before doing arithmetic.
 */
package kd.ai.cvp.entity;

public class OcrStage {
	
	private String stageWidth = "0";
	
	private String stageHeight = "0";

	public String getStageWidth() {
		return stageWidth;
	}

	public void setStageWidth(String stageWidth) {
		this.stageWidth = stageWidth;
	}

	public String getStageHeight() {
		return stageHeight;
	}

	public void setStageHeight(String stageHeight) {
		this.stageHeight = stageHeight;
	}
}
