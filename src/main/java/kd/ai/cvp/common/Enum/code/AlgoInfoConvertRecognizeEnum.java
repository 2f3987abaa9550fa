/*
 * Translates error codes returned by the algorithm side during template recognition into messages
 * shown to the user, covering format, size, content and system failures.
 */
package kd.ai.cvp.common.Enum.code;

/**
 * 算法回调算法侧-模板识别-异常枚举
 */
public enum AlgoInfoConvertRecognizeEnum {

    A(30004, "图片仅支持 jpg、jpeg、png三种格式，请更换。"),
    B(20010, "图片大小超出范围 [0kb, 8M]，请更换。"),
    C(20013, "请上传未经特殊处理的图片。"),
    /**
     * Codes 30006 and 20008 share one message, and 10014 and 20016 share another, so the message
     * alone does not reveal which code was received.
     */
    D(30006, "图片内容不完整，请重新上传待识别图片。"),
    E(20008, "图片内容不完整，请重新上传待识别图片。"),
    H(20018, "框选的参考字段需分布均匀，且有效字段至少4个。请联系管理员。"),
    G(20021, "表格识别失败,请联系管理员。"),
    I(10014, "系统错误,请联系管理员。"),
    J(20016, "系统错误,请联系管理员。");

    private int code;
    private String message;

    AlgoInfoConvertRecognizeEnum(int code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Codes are unique within this enum, so the scan finds at most one match, and unknown codes
     * return null. Here 20008 means incomplete image content, unlike in the completion enum.
     */
    public static String getMessage(int code){
        for (AlgoInfoConvertRecognizeEnum e : AlgoInfoConvertRecognizeEnum.values()) {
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
