/*
 * One attachment panel, its key and display name, together with the AttData list of the
 * attachments it holds.
 */
package kd.ai.cvp.entity.tda.att;

import java.util.List;

/**
 * 附件面板及其附件
 */
public class AttachmentVO {

    private String key;
    private String name;
    /**
     * Null, not empty, after the no-arg constructor until it is set.
     */
    private List<AttData> data;

    public AttachmentVO() {
    }

    public AttachmentVO(String key, String name, List<AttData> data) {
        this.key = key;
        this.name = name;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AttData> getData() {
        return data;
    }

    public void setData(List<AttData> data) {
        this.data = data;
    }
}
