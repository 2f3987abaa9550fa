/*
 * Lists the preset degree-certificate fields as key and Chinese-label pairs behind the PersetEnum
 * lookup contract.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 *学位证预置字段
 */
public enum CODEnum implements PersetEnum {

    NAME("name", "学生姓名"),
    DEGREECERTIFICATIONID("degreeCertificationId", "学位证编号"),
    /**
     * The lookup key is "education", not the constant name, so callers must pass "education" to
     * reach this entry.
     */
    EDUCATIONLEVEL("education", "学历"),
    DISCIPLINE("discipline", "专业"),
    DEGREE("degree", "学位"),
    SCHOOL("school", "学校名称");
    private String key;
    private String value;

    CODEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the label of the first constant whose key equals the argument, or null when none
     * does.
     */
    public  String getValue(String key) {
        for(CODEnum s : CODEnum.values()) {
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
