/*
 * Holds recognition output in two maps. textOcr maps each key to a single string, and tablesOcr
 * maps each key to a list of rows, where each row is a string-to-string map.
 */
package kd.ai.cvp.entity.algo;

import java.util.List;
import java.util.Map;

public class AlgoData {

	/** 文本识别 **/
	private Map<String, String> textOcr;
	/** 表格识别 **/
	private Map<String, List<Map<String, String>>> tablesOcr;
	
	
	public Map<String, String> getTextOcr() {
		return textOcr;
	}
	public void setTextOcr(Map<String, String> textOcr) {
		this.textOcr = textOcr;
	}
	public Map<String, List<Map<String, String>>> getTablesOcr() {
		return tablesOcr;
	}
	public void setTablesOcr(Map<String, List<Map<String, String>>> tablesOcr) {
		this.tablesOcr = tablesOcr;
	}
	
	
}
