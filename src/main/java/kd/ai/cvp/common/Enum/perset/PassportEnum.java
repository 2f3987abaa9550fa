/*
 * Lists twelve preset passport fields, pairing each camelCase key with a Chinese label, and
 * PersetEnum lets any constant look up a label by key.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 护照预制字段
 */
public enum PassportEnum implements PersetEnum{

    COUNTRYCODE("countryCode", "国家码"),
    PASSPORTNUMBER("passportNumber", "护照号码"),
    NAME("name", "姓名"),
    /**
     * The key is "nameOfPinyin", which is spelled differently from the constant name, and lookups
     * must use the key.
     */
    NAMEOFPINGYIN("nameOfPinyin", "姓名拼音"),
    SEX("sex", "性别"),
    NATIONALITY("nationality", "国籍"),
    BIRTHDATE("birthDate", "出生日期"),
    BIRTHPLACE("birthPlace", "出生地点"),
    ISSUEDATE("issueDate", "签发日期"),
    ISSUEPLACE("issuePlace", "签发地点"),
    EXPIRYDATE("expiryDate", "有效期至"),
    AUTHORITY("authority", "签发机关");


    private String key;
    private String value;
    PassportEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * Returns the first matching constant's label after scanning in declaration order, or null
     * when no key matches.
     */
    public  String getValue(String key) {
        for(PassportEnum cnumerationEnum : PassportEnum.values()) {
            if (cnumerationEnum.getKey().equals(key)) {
                return cnumerationEnum.value;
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
