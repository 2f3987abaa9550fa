/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the fields of an entity and of its entries, for
 * field pickers: fieldName, fieldCaption, fieldType (java.sql.Types) and entryEntity.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean flag) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addColumns(columns, ((EntryProp) p).getItemType());
            }
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, MainEntityType type) {
        for (FieldProp f : type.getFields()) {
            Map<String, Object> column = new HashMap<>(4);
            column.put("fieldName", f.getName());
            column.put("fieldCaption", f.getCaption());
            column.put("fieldType", f.sqlTypeCode());
            column.put("entryEntity", type.getName());
            columns.add(column);
        }
    }
}
