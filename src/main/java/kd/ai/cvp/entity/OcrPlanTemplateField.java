/*
 * Wraps a plan template's field mapping as a list of maps, each pairing an algorithm field with a
 * bill field.
 */
package kd.ai.cvp.entity;

import java.util.List;
import java.util.Map;

/**
 * 方案模板字段映射：[{算法字段:单据字段}]
 */
public class OcrPlanTemplateField {

    private List<Map<String, String>> value;

    public List<Map<String, String>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, String>> value) {
        this.value = value;
    }
}
