/*
 * Translates error codes from the algorithm side when a template is saved; 20001, the visual
 * recognition service error, is the only listed code.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 算法回调算法侧-模板保存-异常枚举
 */
public enum AlgoInfoConvertSaveEnum {

    A(20001, "视觉识别服务错误,请联系管理员处理。");


    private int code;
    private String message;

    AlgoInfoConvertSaveEnum(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Although it is called on a constant, the method searches all constants by code, and any code
     * other than 20001 returns null.
     */
    public String getMessage(int code){
        for (AlgoInfoConvertSaveEnum e : AlgoInfoConvertSaveEnum.values()) {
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
