/*
 * Lists preset diploma fields (student name, number, start and end dates, length of study, major,
 * education and school), each as a key with a Chinese label.
 */
package kd.ai.cvp.common.Enum.perset;

public enum DiplomaEnum implements PersetEnum {

    NAME("name", "学生姓名"),
    DIPLOMAID("diplomaId", "毕业证编号"),
    STARTYEAR("startYear", "入学年月"),
    ENDYEAR("endYear", "毕业年月"),
    YEARS("years", "学制"),
    DISCIPLINE("discipline", "专业"),
    EDUCATION("education", "学历"),
    SCHOOL("school", "学校名");
    private String key;
    private String value;
    DiplomaEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Scans all eight constants for an exact key match and returns that label, or null if none
     * matches; the receiver constant does not affect the result.
     */
    public  String getValue(String key) {
        for(DiplomaEnum s : DiplomaEnum.values()) {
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
