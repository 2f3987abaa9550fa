/*
 * Carries a response made of a code string, a message and an optional payload. The static
 * factories fix the code to "100" for success or "0" for error, while the constructors and setters
 * accept any code.
 */
package kd.ai.cvp.common;

public class ResultData {
    private String repCode;
    private String repMessage;
    private Object data;

    /**
     * These codes are a different scheme from OcrConstantCommon.ResCode. There 0 means OK, while
     * here the string "0" is the error code.
     */
    private static final String OCR_RESULT_OK = "100";
    private static final String OCR_RESULT_ERROR = "0";

    /**
     * All three fields stay null until the setters fill them in.
     */
    public ResultData() {}

    public ResultData(String repCode) {
        this.repCode = repCode;
    }

    public ResultData(String repCode, String repMessage) {
        this.repCode = repCode;
        this.repMessage = repMessage;
    }

    public ResultData(String repCode, String repMessage, Object data) {
        this.repCode = repCode;
        this.repMessage = repMessage;
        this.data = data;
    }

    public String getRepCode() {
        return repCode;
    }

    public void setRepCode(String repCode) {
        this.repCode = repCode;
    }

    public String getRepMessage() {
        return repMessage;
    }

    public void setRepMessage(String repMessage) {
        this.repMessage = repMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static ResultData resultError(String message) {
        return new ResultData(OCR_RESULT_ERROR, message);
    }
    public static ResultData resultOk(String message) {
        return new ResultData(OCR_RESULT_OK, message);
    }
    /**
     * The message and data both stay null; only the code is set.
     */
    public static ResultData resultOk() {
        return new ResultData(OCR_RESULT_OK);
    }
    public static ResultData resultOk(String repMessage, Object data) {
        return new ResultData(OCR_RESULT_OK, repMessage, data);
    }
}
