/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an entry (detail rows) of an entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {
    private final EntryType itemType;
    private final int ordinal;

    public EntryProp(EntryType itemType, int ordinal) {
        this.itemType = itemType;
        this.ordinal = ordinal;
    }

    @Override
    public String getName() {
        return itemType.getName();
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
