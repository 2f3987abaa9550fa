/*
 * Immutable key and value pair for one request parameter. The value is typed Object, so a reader
 * must cast it.
 */
package kd.ai.cvp.entity.param;

/**
 * 请求参数
 */
public class OcrParam {

    private String key;
    private Object value;

    public OcrParam(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
