/*
 * Defines preset ID-card fields for the side with name, sex, ethnicity, birth date, address and
 * number, mapping each key to a Chinese label through PersetEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 身份证正面预制字段
 */
public enum IDCBEnum implements PersetEnum {

    NAME("name", "姓名"),
    SEX("sex", "性别"),
    NATION("nation", "民族"),
    BIRTH("birth", "出生日期"),
    ADDRESS("address", "地址"),
    IDNUM("idNum", "身份证号");

    private String key;
    private String value;
    IDCBEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Scans the six constants in turn, so NAME.getValue("idNum") returns the IDNUM label and an
     * unmatched key returns null.
     */
    public  String getValue(String key) {
        for(IDCBEnum s : IDCBEnum.values()) {
            if (s.getKey().equals(key)) {
                return s.value;
            }
        }
        return null;
    }
    public  String getKey() {
        return key;
    }
    public  String getValue() {
        return value;
    }
}
