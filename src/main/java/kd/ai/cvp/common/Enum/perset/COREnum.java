/*
 * Defines the preset resignation-certificate fields, pairing each key with a Chinese label and
 * resolving labels by key through PersetEnum.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 离职证明预制字段
 */
public enum COREnum implements PersetEnum {

    COMPANY("company", "公司名"),
    USERNAME("userName", "姓名"),
    DEPARTMENT("department", "部门"),
    IDCARD("idcard", "身份证号"),
    ENTRYDATE("entryDate", "入职日期"),
    LEAVEDATE("leaveDate", "离职日期"),
    POSITION("position", "职位"),
    LEAVEREASON("leaveReason", "离职原因");


    private String key;
    private String value;
    COREnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Works from any constant because it loops over all eight, so DEPARTMENT.getValue("leaveDate")
     * gives the LEAVEDATE label; a key that matches none, including null, returns null.
     */
    public  String getValue(String key) {
        for(COREnum s : COREnum.values()) {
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
