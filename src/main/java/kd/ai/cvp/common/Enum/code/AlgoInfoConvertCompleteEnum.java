/*
 * Translates error codes returned by the algorithm side when a template is completed into
 * user-facing messages; getMessage returns null for codes not listed.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 算法回调算法侧-模板完成-异常枚举
 */
public enum AlgoInfoConvertCompleteEnum {

    A(20001, "视觉识别服务错误,请联系管理员处理。"),
    B(20002, "该模板存入数据库失败，请联系管理员处理。"),
    C(20007, "模板信息存在未知错误，请检查标注信息后再发布。"),
    D(20008, "模板图片存入数据库失败，请联系管理员处理。");

    private int code;
    private String message;

    AlgoInfoConvertCompleteEnum(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Does a linear scan by exact code: 20007 yields the message about unknown template
     * information, while 20003 yields null, so callers need a fallback.
     */
    public static String getMessage(int code){
        for (AlgoInfoConvertCompleteEnum e : AlgoInfoConvertCompleteEnum.values()) {
            if(e.code == code){
                return e.message;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
