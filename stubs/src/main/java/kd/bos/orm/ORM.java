/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): object-relational access to the H2 tables that
 * the schemas describe. The service helpers of kd.bos.servicehelper all come here.
 */
package kd.bos.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !select(entity, "id", filters, null, false).isEmpty();
    }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = select(entity, selectFields, filters, null, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject newDynamicObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", type.isStringPk() ? null : 0L);
        return obj;
    }

    /**
     * Reads rows. With entityRows the rows carry every field as the entity loads them (multilingual
     * texts as OrmLocaleValue); else they carry the selected properties ("ref.field" included) as a query returns them.
     */
    public static DynamicObjectCollection select(String entity, String selectFields, QFilter[] filters, String orderBy, boolean entityRows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> props = new ArrayList<>();
        if (entityRows) {
            props.add("id");
            type.getFields().forEach(f -> props.add(f.getName()));
        } else {
            for (String p : selectFields.split(",")) {
                if (!p.trim().isEmpty()) {
                    props.add(p.trim());
                }
            }
        }
        StringJoiner columns = new StringJoiner(", ");
        props.forEach(p -> columns.add(type.column(p)));
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(type.getTable()).append(" t");
        List<Object> params = new ArrayList<>();
        sql.append(where(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            StringJoiner order = new StringJoiner(", ");
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                order.add(type.column(parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            sql.append(" ORDER BY ").append(order);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try (PreparedStatement ps = DB.prepare(sql.toString(), params.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < props.size(); i++) {
                    String p = props.get(i);
                    Object v = rs.getObject(i + 1);
                    row.set(p, p.contains(".") ? v : type.field(p).fromDb(v, entityRows));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDBizException("查询失败：" + e.getMessage());
        }
        return rows;
    }

    public static DynamicObject loadByPk(String entity, Object pk) {
        DynamicObjectCollection rows = select(entity, null, new QFilter[]{new QFilter("id", "=", pk)}, null, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Inserts new rows (a new key where it is empty) and updates the stored ones. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = obj.getDataEntityType();
            Object pk = obj.getPkValue();
            if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
                pk = DB.genLongId(type.getName());
                obj.set("id", pk);
            }
            List<FieldProp> fields = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (FieldProp f : type.getFields()) {
                fields.add(f);
                params.add(f.toDb(obj.get(f.getName())));
            }
            boolean exists = create().exists(type.getName(), new QFilter[]{new QFilter("id", "=", pk)});
            StringJoiner cols = new StringJoiner(", ");
            String sql;
            if (exists) {
                fields.forEach(f -> cols.add(f.getColumn() + " = ?"));
                sql = String.format("UPDATE %s SET %s WHERE %s = ?", type.getTable(), cols, type.getPkColumn());
            } else {
                cols.add(type.getPkColumn());
                fields.forEach(f -> cols.add(f.getColumn()));
                sql = String.format("INSERT INTO %s (%s) VALUES (%s)", type.getTable(), cols,
                        String.join(", ", Collections.nCopies(fields.size() + 1, "?")));
                params.add(0, pk);
            }
            if (exists) {
                params.add(pk);
            }
            DB.update(null, sql, params.toArray());
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        return DB.update(null, "DELETE FROM " + type.getTable() + " t" + where(type, filters, params), params.toArray());
    }

    /** " WHERE" and the filters joined by AND, or nothing without filters; their parameters go to params. */
    private static String where(MainEntityType type, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.add("(" + f.toSql(type, params) + ")");
                }
            }
        }
        return where.toString();
    }
}
