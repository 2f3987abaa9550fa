/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata, read from the plain schemas
 * /schema/cvp.schema (the product's entities) and /schema/bos.schema (the platform's). Format:
 *   entity <name> <table> <key column>[:string] [basedata] [display name]
 *   <field> <type> [column] [caption]     types: string lstring text long int decimal boolean date ref:<entity>;
 *                                         the column is f + field name when left out
 *   entry <name> <table> <key column>     the field lines after it belong to the entry
 *   panel <key> <name>                    an attachment panel of the entity's form
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    static {
        load("/schema/cvp.schema");
        load("/schema/bos.schema");
    }

    private static void load(String resource) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            MainEntityType entity = null;
            MainEntityType current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
                if (t[0].isEmpty()) {
                    continue;
                }
                if ("entity".equals(t[0])) {
                    boolean basedata = t.length > 4 && "basedata".equals(t[4]);
                    String display = rest(t, basedata ? 5 : 4, t[1]);
                    String[] pk = t[3].split(":");
                    boolean stringPk = pk.length > 1 && "string".equals(pk[1]);
                    entity = basedata ? new BasedataEntityType(t[1], t[2], pk[0], stringPk, display)
                            : new MainEntityType(t[1], t[2], pk[0], stringPk, display);
                    current = entity;
                    TYPES.put(t[1], entity);
                } else if ("entry".equals(t[0])) {
                    EntryType entry = new EntryType(t[1], t[2], t[3]);
                    entity.add(new EntryProp(entry, entity.getProperties().size() + 1));
                    current = entry;
                    TYPES.put(t[1], entry);
                } else if ("panel".equals(t[0])) {
                    entity.getPanels().add(new String[]{t[1], rest(t, 2, t[1])});
                } else {
                    boolean hasColumn = t.length > 2 && t[2].matches("[a-z][a-z0-9_]*");
                    String column = hasColumn ? t[2] : "f" + t[0].toLowerCase();
                    String caption = rest(t, hasColumn ? 3 : 2, t[0]);
                    int ordinal = current.getProperties().size() + 1;
                    current.add(t[1].startsWith("ref:") ? new BasedataProp(t[0], t[1], column, caption, ordinal)
                            : new FieldProp(t[0], t[1], column, caption, ordinal));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String rest(String[] t, int from, String absent) {
        return t.length > from ? String.join(" ", Arrays.copyOfRange(t, from, t.length)) : absent;
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            throw new KDBizException("实体不存在：" + entityNumber);
        }
        return type;
    }

    public static Collection<MainEntityType> allTypes() {
        return TYPES.values();
    }
}
