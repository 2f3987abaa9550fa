/*
 * Extends the save request with import data: a list of maps from string keys to
 * TieImportExtractResult.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

public class TieImportExtractVO extends TieSaveExtractResultVO {
	private List<Map<String, TieImportExtractResult>> importData;

	/**
	 * The implicit no-argument superclass constructor runs first, and then the inherited protected
	 * fields are assigned directly.
	 */
	public TieImportExtractVO(String taskId,Object updateData, List<Map<String, TieImportExtractResult>> importData) {
		this.taskId = taskId;
		this.updateData = updateData;
		this.importData = importData;
	}

	public TieImportExtractVO() {
		super();
	}

	public List<Map<String, TieImportExtractResult>> getImportData() {
		return importData;
	}

	public void setImportData(List<Map<String, TieImportExtractResult>> importData) {
		this.importData = importData;
	}
}
