/*
 * Holds an error reported by the cloud gateway: an int code and its description, both filled
 * through setters.
 */
package kd.ai.cvp.entity;

/**
 * 苍穹云网关错误信息
 */
public class KdResultVO {

    /**
     * Named errcode, unlike errorCode in AlgoResult. It defaults to 0.
     */
    private int errcode;
    private String description;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
