/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a filter, conditions joined by AND.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.entity.MainEntityType;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        and(property, compareOp, value);
    }

    public QFilter and(String property, String compareOp, Object value) {
        conditions.add(new Object[]{property, compareOp, value});
        return this;
    }

    /** The SQL condition on the row aliased t; its parameters are added to params. */
    public String toSql(MainEntityType type, List<Object> params) {
        StringJoiner sql = new StringJoiner(" AND ");
        for (Object[] c : conditions) {
            String prop = ((String) c[0]).trim();
            String op = ((String) c[1]).trim().toLowerCase();
            String column = type.column(prop);
            Object value = c[2];
            if (op.endsWith("in")) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : toList(value);
                StringJoiner marks = new StringJoiner(",", "(", ")");
                for (Object v : values) {
                    marks.add("?");
                    params.add(convert(type, prop, v));
                }
                sql.add(values.isEmpty() ? (op.startsWith("not") ? "1=1" : "1=0") : column + " " + op + " " + marks);
            } else {
                sql.add(column + " " + op + " ?");
                params.add(convert(type, prop, value));
            }
        }
        return sql.toString();
    }

    private static Object convert(MainEntityType type, String prop, Object value) {
        return prop.contains(".") ? value : type.field(prop).toDb(value);
    }

    private static List<Object> toList(Object array) {
        if (array == null || !array.getClass().isArray()) {
            return Arrays.asList(array);
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }
}
