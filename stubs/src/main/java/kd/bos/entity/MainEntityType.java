/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an entity as the schemas describe it
 * (see EntityMetadataCache): table, key column, fields, entries and attachment panels.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

public class MainEntityType {
    private final String name;
    private final String table;
    private final String pkColumn;
    private final boolean stringPk;
    private final String displayName;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final List<String[]> panels = new ArrayList<>();

    public MainEntityType(String name, String table, String pkColumn, boolean stringPk, String displayName) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.stringPk = stringPk;
        this.displayName = displayName;
        fields.put("id", new FieldProp("id", stringPk ? "string" : "long", pkColumn, "ID", 0));
    }

    void add(IDataEntityProperty prop) {
        if (prop instanceof FieldProp) {
            fields.put(prop.getName().toLowerCase(), (FieldProp) prop);
        }
        properties.add(prop);
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public OrmLocaleValue getDisplayName() {
        return new OrmLocaleValue(displayName);
    }

    public IDataEntityProperty getProperty(String name) {
        FieldProp f = fields.get(name.toLowerCase());
        return f != null ? f : properties.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Attachment panels of the entity's form: {key, name}. */
    public List<String[]> getPanels() {
        return panels;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /** The stored fields, the key excluded. */
    public Collection<FieldProp> getFields() {
        List<FieldProp> list = new ArrayList<>(fields.values());
        list.removeIf(f -> "id".equals(f.getName()));
        return list;
    }

    public FieldProp field(String name) {
        FieldProp f = fields.get(name.trim().toLowerCase());
        if (f == null) {
            throw new KDBizException(String.format("实体 %s 不存在字段 %s", this.name, name));
        }
        return f;
    }

    /** SQL expression of a property of the row aliased t; "ref.field" reads the referenced row. */
    public String column(String prop) {
        prop = prop.trim();
        int dot = prop.indexOf('.');
        if (dot < 0) {
            return "t." + field(prop).getColumn();
        }
        FieldProp ref = field(prop.substring(0, dot));
        MainEntityType refType = EntityMetadataCache.getDataEntityType(ref.getRef());
        return String.format("(SELECT r.%s FROM %s r WHERE r.%s = t.%s)", refType.field(prop.substring(dot + 1)).getColumn(),
                refType.getTable(), refType.getPkColumn(), ref.getColumn());
    }
}
