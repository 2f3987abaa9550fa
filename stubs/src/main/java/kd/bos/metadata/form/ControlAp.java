/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the metadata of a control of a form.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class ControlAp<T> {
    private final String key;
    private final String name;

    public ControlAp(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public OrmLocaleValue getName() {
        return new OrmLocaleValue(name);
    }
}
