/*
 * Translates error codes from the algorithm side during a template test into messages; 20001 is
 * the only listed code.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 算法回调算法侧-模板测试-异常枚举
 */
public enum AlgoInfoConvertTestEnum {

    A(20001, "视觉识别服务错误,请联系管理员处理。");

    private int code;
    private String message;

    AlgoInfoConvertTestEnum(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the visual recognition service error message for 20001 and null for any other code,
     * so callers must handle null.
     */
    public static String getMessage(int code){
        for (AlgoInfoConvertTestEnum e : AlgoInfoConvertTestEnum.values()) {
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
