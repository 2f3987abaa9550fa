/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): saves entity rows (see kd.bos.orm.ORM).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        ORM.save(objects);
    }

    public static void update(DynamicObject object) {
        ORM.save(new DynamicObject[]{object});
    }
}
