/*
 * Holds a single preset general-text field, key "combined_result", behind the PersetEnum lookup.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 通用文字 预制字段
 */
public enum GSEnum implements PersetEnum{

    COMBINEDRESULT("combined_result", "通用文字");

    /**
     * Named name but serves as the key returned by getKey and compared in getValue(String).
     */
    private String name;
    private String value;
    GSEnum( String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * With one constant, only "combined_result" returns a label and every other argument returns
     * null.
     */
    public  String getValue(String name) {
        for(GSEnum s : GSEnum.values()) {
            if (s.getKey().equals(name)) {
                return s.value;
            }
        }
        return null;
    }
    public  String getKey() {
        return name;
    }
    public  String getValue() {
        return value;
    }
}
