/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multilingual text; here one language only.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
