/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): form metadata, built from the entity schemas; a
 * form's id is its entity name and its items are the entity's attachment panels.
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        EntityMetadataCache.getDataEntityType(id).getPanels().forEach(p -> form.getItems().add(new AttachmentPanelAp(p[0], p[1])));
        return form;
    }
}
