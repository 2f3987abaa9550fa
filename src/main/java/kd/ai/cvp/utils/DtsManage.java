/*
 * Registers a business entity, together with the basedata entities it references, for sync under
 * the cvpsearch region and business type. saveDtsCfg drives the flow. getEntityNames first
 * collects the entity plus the basedata types in its fields and entry fields. createSynBusiness
 * then records any missing plan-to-entity links in cvp_plan_syn_business. Last,
 * bachCreateDefaultBaseDts creates a default data_sync_config row only for entities that have none
 * yet. Both inserts skip entities that already have a row, and ids come from one DB.genLongIds
 * batch per table.
 */
package kd.ai.cvp.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.common.OcrDtsCommon;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DtsManage {

    private final static Log log = LogFactory.getLog(DtsManage.class);

    public static void saveDtsCfg(long planId, String businessTypeStr) {
        //业务对象及其引用的基础资料
        Set<String> entityNames = getEntityNames(businessTypeStr);
        log.info(String.format("业务对象同步配置 start: plan: %s,entityNames : %s", planId, entityNames));
        //记录方案与业务对象的关系
        createSynBusiness(planId, entityNames.stream().collect(Collectors.toList()));

        log.info("DTS start 准备同步配置 entityNames : " + entityNames);
        //只为尚未配置的对象创建同步配置
        Set<String> exitsNames = getExitDtsCfgAllByEntityNames(entityNames);
        // Mutates the set in place, leaving only the entities that still need a config.
        entityNames.removeAll(exitsNames);
        log.info("DTS start 增量更新: entityNames :" + entityNames);
        // When every entity already has a config, nothing is saved.
        if (entityNames.size() > 0) {
            log.info("方案同步配置 start: entityNames :" + entityNames);
            List<String> collect = entityNames.stream().collect(Collectors.toList());
            bachCreateDefaultBaseDts(collect);
        }


    }

    public static Set<String> getExitDtsCfgAllByEntityNames(Set<String> entityNames) {
        String selectFields = String.join(",", Arrays.asList("id", "entitynumber", "region"));
        QFilter filter = new QFilter("entitynumber", "in", entityNames)
                .and("businesstype", "=", "cvpsearch")
                .and("region", "=", "cvpsearch");
        QFilter[] filters = {filter};
        DynamicObjectCollection objs = QueryServiceHelper.query("data_sync_config", selectFields, filters);

        // Collecting into a set means several config rows for one entity number count once.
        Set<String> exitEntityNames = objs.stream().map(o -> o.getString("entitynumber")).collect(Collectors.toSet());
        return exitEntityNames;
    }

    public static boolean isExitDtsCfg(String entityName) {
        // Unlike getExitDtsCfgAllByEntityNames, this check only counts configs whose enable flag
        // equals the default enable value.
        QFilter filter = new QFilter("entitynumber", "=", entityName)
                .and("businesstype", "=", "cvpsearch")
                .and("enable", "=", OcrDtsCommon.DtsKey.DEFAULT_ENABLE)
                .and("region", "=", "cvpsearch");
        QFilter[] filters = {filter};

        return QueryServiceHelper.exists("data_sync_config", filters);

    }


    public static Set<String> getEntityNames(String businessTypeString) {
        // Insertion order keeps the business entity first, and a basedata type referenced by
        // several fields is added only once.
        Set<String> entityNames = new LinkedHashSet<>(2);

        // When isNotEmpty rejects the input, no metadata is loaded and the set stays empty.
        if (StringUtils.isNotEmpty(businessTypeString)) {
            entityNames.add(businessTypeString);
            DataEntityPropertyCollection props = MetadataServiceHelper.getDataEntityType(businessTypeString)
                    .getProperties();
            // Only top-level basedata fields and basedata fields directly inside an entry are
            // collected; other property kinds are ignored.
            for (IDataEntityProperty prop : props) {
                if (prop instanceof BasedataProp) {
                    String basedataName = ((BasedataProp) prop).getComplexType().getName();
                    entityNames.add(basedataName);
                } else if (prop instanceof EntryProp) {
                    //再处理分录下所有基础资料
                    DataEntityPropertyCollection entryType = ((EntryType) ((EntryProp) prop).getItemType())
                            .getProperties();
                    for (IDataEntityProperty p : entryType) {
                        if (p instanceof BasedataProp) {
                            String basedataName = ((BasedataProp) p).getComplexType().getName();
                            entityNames.add(basedataName);
                        }
                    }
                }
            }
        }
        return entityNames;
    }

    /**
     * 批量保存配置
     */
    public static void bachCreateDefaultBaseDts(List<String> entityNames) {
        ArrayList<DynamicObject> objs = new ArrayList<>(entityNames.size());
        // Ids are generated for every name, but names whose entity has no name property produce
        // null and are skipped. For example, 3 names with one lacking name gives 3 ids and 2 saved
        // rows.
        long[] pkIds = DB.genLongIds("data_sync_config", entityNames.size());
        DynamicObject object = null;
        for (int i = 0; i < pkIds.length; i++) {
            object = insertOneDefault(pkIds[i], entityNames.get(i));
            if (object != null) {
                objs.add(object);
            }
        }
        DynamicObject[] dynamicObjects = objs.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 创建方案和业务对象 关系表中间表 cvp_plan_syn_business
     */
    public static void createSynBusiness(long planId, List<String> entityNames) {
        // Existing links for this plan are read first so that only missing entity numbers get
        // inserted.
        QFilter f = new QFilter("plannumber", "=", planId);
        DynamicObjectCollection exits = QueryServiceHelper.query("cvp_plan_syn_business", "entitynumber",
                new QFilter[]{f});
        // Removes the entries from the caller's list by value; saveDtsCfg passes a throwaway copy.
        exits.stream().forEach(o -> entityNames.remove(o.getString("entitynumber")));
        if (!entityNames.isEmpty()) {
            ArrayList<DynamicObject> objs = new ArrayList<>(entityNames.size());
            // The id count matches the list after removal, so ids and entity numbers pair up by
            // index.
            long[] pkIds = DB.genLongIds("cvp_plan_syn_business", entityNames.size());
            DynamicObject object;
            for (int i = 0; i < pkIds.length; i++) {
                object = createSynBusinessDO(pkIds[i], planId, entityNames.get(i));
                objs.add(object);
            }
            DynamicObject[] dynamicObjects = objs.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(dynamicObjects);
        }

    }

    /**
     * 创建单条默认同步配置
     */
    public static DynamicObject insertOneDefault(Object id, String entityName) {
        // Delegates with the default enable flag; the field list actually stored is worked out by
        // createDtsDO from the entity's metadata.
        return createDtsDO(id, entityName, ",id,number,name,", OcrDtsCommon.DtsKey.DEFAULT_ENABLE);
    }

    /**
     * 创建同步配置，没有 name 字段的对象返回 null
     */
    public static DynamicObject createDtsDO(Object id, String entityNumber, String fields, boolean enable) {
        // Returns null for entities without a name property. Otherwise entityfields gets a
        // comma-wrapped list of whichever of id, number and name exist, such as ,id,number,name,
        // when all three do.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("data_sync_config");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        StringBuilder entitys = new StringBuilder(",");
        if (entityType.getProperty("id") != null) {
            entitys.append("id,");
        }
        if (entityType.getProperty("number") != null) {
            entitys.append("number,");
        }
        if (entityType.getProperty("name") != null) {
            entitys.append("name,");
            if (entitys.capacity() <= 1) {
                entitys = null;
            }
            dynamicObject.set("id", id);
            dynamicObject.set("destinationtype", "fulltext");
            // Timing sequence and mapping rule are left empty in the default config.
            dynamicObject.set("timingsequence", "");
            dynamicObject.set("region", "cvpsearch");
            dynamicObject.set("businesstype", "cvpsearch");
            dynamicObject.set("mappingrule", "");
            dynamicObject.set("enable", enable);
            dynamicObject.set("entitynumber", entityNumber);
            dynamicObject.set("entityfields", entitys != null ? entitys.toString() : "");
            return dynamicObject;
        }
        return null;
    }

    /**
     * Builds a link row without saving it; creatorid holds the current user id as a string, and
     * createdate holds the current time.
     */
    public static DynamicObject createSynBusinessDO(Object id, Object planId, String entityNumber) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_plan_syn_business");
        dynamicObject.set("id", id);
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("plannumber", planId);
        dynamicObject.set("creatorid", String.valueOf(RequestContext.get().getCurrUserId()));
        dynamicObject.set("createdate", new Date());
        return dynamicObject;
    }

}
