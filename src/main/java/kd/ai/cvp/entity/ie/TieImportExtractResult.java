/*
 * Holds one imported extraction result as a single string value.
 */
package kd.ai.cvp.entity.ie;

/**
 * 导入的单个提取结果
 */
public class TieImportExtractResult {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
