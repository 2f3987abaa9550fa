/*
 * Reply from preset-template recognition: the AlgoResult envelope with an untyped payload, plus
 * the request id of the call.
 */
package kd.ai.cvp.entity;

/**
 * 预置模板识别返回结果
 */
public class OcrPersetAlgoResponseVO extends AlgoResult<Object> {

    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
