/*
 * Wraps a list of OcrPlanTemplateField entries. The list stays null until setConfigs is called.
 */
package kd.ai.cvp.entity;

import java.util.List;

public class OcrPlanConfigs {

	private List<OcrPlanTemplateField> configs;

	public List<OcrPlanTemplateField> getConfigs() {
		return configs;
	}

	public void setConfigs(List<OcrPlanTemplateField> configs) {
		this.configs = configs;
	}
	
}
