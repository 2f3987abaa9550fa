/*
 * Searches the Elasticsearch data index of the cvpsearch region and uses it to match an OCR text
 * value to a record's primary key. A query flows from queryDataTop through createSearchRequest,
 * createSearchSourceBuilder and createBoolQueryBuilder. search then runs it with the region's
 * client and returns each hit's source map. errorCorrectionOnlyEntiytyPkId builds its filters with
 * setErrorCorrectionEsParam, reads the top five hits and returns the pkid whose name best matches
 * the input.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.es.OcrESFilterEntity;
import kd.ai.cvp.entity.es.OcrESQueryParam;
import kd.ai.cvp.factory.OcrEsFactory;
import kd.bos.context.RequestContext;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * OCR Es 工具类
 */
public class OcrEsUtils {

    /**
     * Sorting on the relevance score puts the best matches first, and size then keeps the highest
     * ones.
     */
    private final static String DEFAULT_ES_SORT = "_score";

    private final static int DEFAULT_TOP_NUMBER = 5;

    private static Log log = LogFactory.getLog(OcrEsUtils.class);

    /**
     * 查询默认前5条数据
     */
    public static List<Map<String, Object>> queryDataTopFive(OcrESQueryParam ocrESQueryParam)
            throws IOException {
        return queryDataTop(ocrESQueryParam, DEFAULT_TOP_NUMBER);
    }
    /**
     * 查询
     *
     * @param queryParams 查询条件
     * @param top 查询数量
     */
    public static List<Map<String, Object>> queryDataTop(OcrESQueryParam queryParams, int top)
            throws IOException {
        SearchRequest request = createSearchRequest(queryParams, top);
        List<Map<String, Object>> result = search(request);
        return result;
    }

    public static SearchRequest createSearchRequest(OcrESQueryParam queryParams, int top) {
        // The index name is the region's prefix with "_data" appended, and the document type is
        // fixed to t_data.
        SearchRequest request = new SearchRequest(getEsIndex());
        SearchSourceBuilder searchSourceBuilder = createSearchSourceBuilder(queryParams, top);
        request.types("t_data");
        request.source(searchSourceBuilder);
        return request;
    }

    public static SearchSourceBuilder createSearchSourceBuilder(OcrESQueryParam queryParams,
            int top) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = createBoolQueryBuilder(queryParams);
        // 默认使用分数排序
        FieldSortBuilder sortBuilder = SortBuilders.fieldSort(DEFAULT_ES_SORT).order(SortOrder.DESC);
        String[] returnFields = queryParams.getReturnFields();
        // Only the requested return fields are fetched from each hit's source, with nothing
        // excluded, and the hit count is capped at top.
        searchSourceBuilder.query(boolQueryBuilder).fetchSource(returnFields, null).sort(sortBuilder)
                .size(top);
        return searchSourceBuilder;
    }

    /**
     * 创建组合builder 关联标识 entityname 为必须条件，其余使用 SHOULD（至少匹配一个）
     */
    public static BoolQueryBuilder createBoolQueryBuilder(OcrESQueryParam queryParams) {
        List<OcrESFilterEntity> paramsFilters = queryParams.getFilters();
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        for (OcrESFilterEntity e : paramsFilters) {
            MatchQueryBuilder matchQueryBuilder =
                    QueryBuilders.matchQuery(e.getFilterKey(), e.getFilterValue());
            // The entityname clause is a mandatory filter that does not affect scoring. Every
            // other clause is a should clause, and minimumShouldMatch(1) requires a hit to match
            // at least one of them.
            if ("entityname".equals(e.getFilterKey())) {
                boolQueryBuilder.filter(matchQueryBuilder);
            } else {
                boolQueryBuilder.should(matchQueryBuilder);
            }
        }
        return boolQueryBuilder.minimumShouldMatch(1);
    }

    /**
     * 查询服务
     */
    public static List<Map<String, Object>> search(SearchRequest search) throws IOException {
        // The full request and response are logged at info level for each search.
        log.info(String.format("CVP ES search 请求头: %s", search.toString()));
        RestHighLevelClient esClient = OcrEsFactory.getEsClient("cvpsearch");
        SearchResponse resp = esClient.search(search, RequestOptions.DEFAULT);
        SearchHits hits = resp.getHits();
        log.info(String.format("CVP ES search 结果: %s", resp.toString()));
        List<Map<String, Object>> result = new ArrayList<>(hits.getHits().length);
        // Hits keep the score order of the response, so the list's first entry is the best match.
        for (SearchHit hit : hits) {
            Map<String, Object> sourceAsMap = hit.getSourceAsMap();
            result.add(sourceAsMap);
        }
        return result;
    }

    public static Map<String, String> getDefaultEsServiceConfig() {
        return fullTextGetServerConfig("cvpsearch");
    }

    private static Map<String, String> fullTextGetServerConfig(String region){
        return OcrEsFactory.getServerConfig(region);
    }

    // 获取ES索引值
    public static String getEsIndex(){
        StringBuilder index = new StringBuilder();
        String indexNamePrefix = CommonUtil.getIndexNamePrefix("cvpsearch");
        index.append(indexNamePrefix).append("_data");
        return index.toString();
    }

    /**
     * 自定义纠错ES字段组装
     */
    public static OcrESQueryParam setErrorCorrectionEsParam(String entityname, String fileterValue) {
        // Es 查询过滤数据存储
        List<OcrESFilterEntity> list = new ArrayList<>();
        // Es 查询字段
        String nameKey = String.format("name_%s_string", RequestContext.get().getLang().name().toLowerCase());

        String nameKeyKeyword = String.format("name_%s_string.keyword", RequestContext.get().getLang().name().toLowerCase());
        // 关联标识
        list.add(new OcrESFilterEntity("entityname", entityname));
        list.add(new OcrESFilterEntity(nameKey, fileterValue));
        // The analyzed name field and its keyword variant are both should clauses, so either a
        // text match or an exact match suffices.
        list.add(new OcrESFilterEntity(nameKeyKeyword, fileterValue));
        // Return fields are ordered pkid then name field; the correction method reads them by
        // index 0 and 1.
        return new OcrESQueryParam(list, new String[]{"pkid", nameKey});
    }

    /**
     * 自定义纠错获取主键Id
     * @param entityName 单据标识
     * @param fileterValue  过滤值
     */
    public static Long errorCorrectionOnlyEntiytyPkId(String entityName,String fileterValue) throws IOException {
        try {
            // The region's server config is loaded only as a check; if it throws, correction is
            // skipped and null is returned.
            getDefaultEsServiceConfig();
        } catch (Exception ex) {
            log.warn("DTS 配置有误,无法使用纠错功能 异常信息:" + ex.getMessage(), ex);
            return null;
        }
        OcrESQueryParam ocrESQueryParam = setErrorCorrectionEsParam(entityName,fileterValue);
        List<Map<String, Object>> maps = OcrEsUtils.queryDataTopFive(ocrESQueryParam);
        String[] returnFields = ocrESQueryParam.getReturnFields();
        // Scores are stored as text keys, so hits with equal scores overwrite each other and the
        // later hit wins.
        HashMap<String, Long> kv = new HashMap<>(maps.size());
        OcrStringSimilarityUitls instance = OcrStringSimilarityUitls.getInstance();
        double max = 0d;
        for(Map<String, Object> map : maps) {
            // Each hit must carry a pkid whose text form parses as a Long.
            Long pkid = Long.valueOf(String.valueOf(map.get(returnFields[0])));
            String nameValue =  String.valueOf(map.get(returnFields[1]));
            // 存储匹配原始值
            double similarity = instance.similarity(fileterValue, nameValue);
            // 编码值匹配
            String originValueEncode = OcrStringUtils.strConversion(fileterValue);
            String targeValueEncode = OcrStringUtils.strConversion(nameValue);
            double similarityEncode = instance.similarity(originValueEncode, targeValueEncode);
            // 获取匹配度最大的值
            double currenValue = Math.max(similarity, similarityEncode);
            kv.put(String.valueOf(currenValue),pkid);
            // A perfect score of 1 returns at once without checking the remaining hits.
            if(currenValue ==  1 ) {
                return pkid;
            }
            max = currenValue > max ? currenValue : max;
        }
        // Example: scores 0.6 then 0.8 leave max at 0.8 and return the pkid stored under "0.8".
        // With no hits, max stays 0 and the lookup finds nothing, giving null.
        return kv.get(String.valueOf(max));
    }
}
