/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a field of an entity as a schema line describes it
 * (see EntityMetadataCache), with the conversion of its values to and from its column.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String column;
    private final String caption;
    private final int ordinal;

    public FieldProp(String name, String type, String column, String caption, int ordinal) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.caption = caption;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public String getType() {
        return type;
    }

    public String getColumn() {
        return column;
    }

    public String getCaption() {
        return caption;
    }

    /** The referenced entity of a "ref:entity" field, else null. */
    public String getRef() {
        return type.startsWith("ref:") ? type.substring(4) : null;
    }

    private String baseType() {
        String ref = getRef();
        return ref == null ? type : EntityMetadataCache.getDataEntityType(ref).isStringPk() ? "string" : "long";
    }

    public String sqlType() {
        switch (baseType()) {
            case "text": return "CLOB";
            case "long": return "BIGINT";
            case "int": return "INT";
            case "decimal": return "DECIMAL(23,10)";
            case "boolean": return "BOOLEAN";
            case "date": return "TIMESTAMP";
            default: return "VARCHAR";
        }
    }

    /** java.sql.Types code, as the platform reports it for a field. */
    public int sqlTypeCode() {
        switch (baseType()) {
            case "long": return -5;
            case "int": return 4;
            case "decimal": return 3;
            case "boolean": return 16;
            case "date": return 93;
            default: return -9;
        }
    }

    public Object toDb(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        String s = v instanceof String ? (String) v : null;
        switch (baseType()) {
            case "long": return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? null : Long.valueOf(s.trim());
            case "int": return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? null : Integer.valueOf(s.trim());
            case "decimal": return new BigDecimal(String.valueOf(v));
            case "boolean": return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date": return new Timestamp(v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue());
            default:
                if (s != null || v instanceof Number || v instanceof Boolean || v instanceof OrmLocaleValue) {
                    return String.valueOf(v);
                }
                return JSON.toJSONString(v);
        }
    }

    public Object fromDb(Object v, boolean entity) {
        if (v instanceof Clob) {
            try {
                Clob clob = (Clob) v;
                v = clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return entity && v != null && "lstring".equals(type) ? new OrmLocaleValue((String) v) : v;
    }
}
