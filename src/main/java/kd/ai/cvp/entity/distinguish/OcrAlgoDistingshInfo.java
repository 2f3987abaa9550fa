/*
 * Reply from template recognition: the AlgoResult envelope with its payload typed to AlgoData,
 * plus the request id of the call.
 */
package kd.ai.cvp.entity.distinguish;

import kd.ai.cvp.entity.AlgoResult;

/**
 * 模板识别返回结果
 */
public class OcrAlgoDistingshInfo extends AlgoResult<AlgoData> {

    private String requestId;

    public OcrAlgoDistingshInfo() {
    }

    /**
     * Fills the inherited fields through their setters, because they are private to AlgoResult.
     */
    public OcrAlgoDistingshInfo(String requestId, String description, AlgoData data, int errorCode) {
        this.requestId = requestId;
        setDescription(description);
        setData(data);
        setErrorCode(errorCode);
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
