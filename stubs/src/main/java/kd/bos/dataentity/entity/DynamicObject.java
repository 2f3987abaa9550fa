/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a row of an entity, its key under "id".
 * A basedata field holds the referenced key; getDynamicObject loads the referenced row.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object get(String property) {
        return values.get(property.trim());
    }

    public void set(String property, Object value) {
        values.put(property.trim(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object v = get(property);
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String property) {
        Object v = get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public Date getDate(String property) {
        Object v = get(property);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public boolean getBoolean(String property) {
        Object v = get(property);
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    public DynamicObject getDynamicObject(String property) {
        Object v = get(property);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject ref = ORM.loadByPk(type.field(property).getRef(), v);
        set(property, ref);
        return ref;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState();
    }

    /** Change tracking of a row; the stand-in tracks nothing. */
    public static class DataEntityState {
        public void setBizChanged(int ordinal, boolean changed) {
            // 替身不跟踪修改状态
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
