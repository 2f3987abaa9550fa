/*
 * Reuses the success, code, message and trace id shape of TdaTaskDelVO for the results of
 * information extraction control operations.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.TdaTaskDelVO;

/**
 * 信息提取自定义控件操作结果
 */
public class TieCustomOpResult extends TdaTaskDelVO {

    public TieCustomOpResult(boolean success, int code, String message, String traceId) {
        super(success, code, message, traceId);
    }
}
