/*
 * Generic envelope for a reply from the algorithm service: an int error code, a description and a
 * payload whose type T each subclass fixes.
 */
package kd.ai.cvp.entity;

/**
 * 算法服务返回结果
 * @param <T> 数据类型
 */
public class AlgoResult<T> {

    /**
     * Primitive, so it reads 0 until set. The description and data fields stay null until set.
     */
    private int errorCode;
    private String description;
    private T data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
