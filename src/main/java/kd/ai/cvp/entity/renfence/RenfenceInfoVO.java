/*
 * Holds an anchor and its reference data as untyped Object values, so readers must cast them to
 * whatever type was stored.
 */
package kd.ai.cvp.entity.renfence;

/**
 * Renfence 信息对象
 */
public class RenfenceInfoVO {
    private Object anchor;
    private Object referenceData;
    
    public Object getAnchor() {
        return anchor;
    }
    public void setAnchor(Object anchor) {
        this.anchor = anchor;
    }
    public Object getReferenceData() {
        return referenceData;
    }
    public void setReferenceData(Object referenceData) {
        this.referenceData = referenceData;
    }
    
}
