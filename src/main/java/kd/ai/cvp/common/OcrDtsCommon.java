/*
 * Holds key names and defaults for data sync. DtsConfigs holds server setting names under the
 * "elasticsearch.server" prefix, together with default index limits. DtsKey holds the entity key,
 * field names and default values of a sync config record.
 */
package kd.ai.cvp.common;

public interface OcrDtsCommon {
    interface DtsConfigs{
        /***
         * 默认最大可用字段数量
         */
        int DEFAULT_TOTAL_FIELDS = 8000;
        /**
         * The shard and replica defaults, like DEFAULT_TOTAL_FIELDS above, have names that mirror
         * the SERVER_TOTAL_FIELDS, SERVER_SHARDS_NUMBER and SERVER_REPLICAS_NUMBER keys below.
         */
        int DEFAULT_SHARDS_NUMBER = 5;// 默认最大分片数
        int DEFAULT_REPLICAS_NUMBER = 2;// 默认最大副本Number

        String DEFAULT_ES_DATA_TYPE = "t_data";// 默认数据类型

        /***
         * 服务器配置
         */
        String SERVER_PREFIX = "elasticsearch.server";// 服务配置前缀

        /**
         * Short key names. The prefix is not part of them and is kept separately in SERVER_PREFIX.
         */
        String SERVER_IP = "ip";// IP
        String SERVER_PORT = "port"; // TCP端口
        String SERVER_HTTP_PORT = "httpport";// HTTP端口
        String SERVER_INDEX = "index";// INDEX
        String SERVER_ENABLE = "enable";// 是否启用
        String SERVER_CLUSTERNAME = "clustername";// 集群配置（扩展字段）
        String SERVER_TOTAL_FIELDS = "totalfields"; // 最大可用字段数量
        String SERVER_SHARDS_NUMBER = "shardsnumber"; // 最大分片数
        String SERVER_REPLICAS_NUMBER = "replicasnumber"; // 默认最大副本Number

        String SERVER_USERNAME = "username"; //用户
        String SERVER_PW = "password"; // 密码
    }
    interface DtsKey{
        String ENTITY = "data_sync_config";
        String KEY_ID = "id";
        String KEY_ENABLE = "enable";// 是否开启条件
        String KEY_ENTITY_FIELD = "entityfields"; // 指定字段
        String KEY_TIMING_SEQUENCE = "timingsequence"; // 顺序
        String KEY_ENTITY_NUMBER = "entitynumber"; // 实体编号
        String KEY_BUSINESS_TYPE = "businesstype"; // 业务类型
        String KEY_REGION = "region"; // 数据区域
        String KEY_MAPPING_RULE = "mappingrule"; // 映射规则
        String KEY_DESTINATION_TYPE = "destinationtype";// 目的类型

        String DEFAULT_DESTINATION_TYPE = "fulltext"; // 默认目的类型
        String DEFAULT_REGION = "cvpsearch";
        /**
         * The Boolean is boxed rather than primitive, so callers handling it as an object must
         * allow for that type.
         */
        Boolean DEFAULT_ENABLE = true;
        String DEFAULT_BUSINESS_TYPE = "cvpsearch";
        String DEFAULT_MAPPING_RULE = "";
        String DEFAULT_TIMING_SEQUENCE = "";
        /**
         * A comma stands at both ends, so every name is wrapped in commas. A search for ",id,"
         * finds the id field but does not match inside a name such as "userid".
         */
        String DEFAULT_ENTITY_FIELD = ",id,number,name,";
    }
}
