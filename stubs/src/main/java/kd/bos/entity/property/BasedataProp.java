/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a basedata field.
 */
package kd.bos.entity.property;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String type, String column, String caption, int ordinal) {
        super(name, type, column, caption, ordinal);
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getRef());
    }
}
