/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): queries of entity rows (see kd.bos.orm.ORM).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.select(entity, selectFields, filters, null, false);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.select(entity, selectFields, filters, orderBy, false);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entity, selectFields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return ORM.create().exists(entity, filters);
    }
}
