/*
 * Holds one OcrResult as the algorithm data payload; the no-argument constructor leaves it null
 * until setOcrResult is called.
 */
package kd.ai.cvp.entity.distinguish;

public class AlgoData {
    private OcrResult ocrResult;

    public AlgoData() {
        super();
    }

    public AlgoData(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    public OcrResult getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }
}
