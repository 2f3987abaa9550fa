/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the data model of a form over one entity row;
 * entry rows and the focused entry row are set by whoever opens the form.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setEntry(String entryKey, DynamicObjectCollection rows, int currentRow) {
        entries.put(entryKey, rows);
        currentRows.put(entryKey, currentRow);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.getOrDefault(entryKey, new DynamicObjectCollection());
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }
}
