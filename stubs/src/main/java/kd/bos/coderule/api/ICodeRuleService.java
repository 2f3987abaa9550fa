/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): coding rules; numbers are the entity name and a sequence.
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataObject, String orgId);

    class SequenceCodeRule implements ICodeRuleService {
        @Override
        public String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
            return entityNumber.toUpperCase() + "-" + DB.genLongId(entityNumber);
        }
    }
}
