/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): deletes entity rows (see kd.bos.orm.ORM).
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return ORM.delete(entity, filters);
    }
}
