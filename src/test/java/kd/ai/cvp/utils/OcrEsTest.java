/*
 * Indexes five named records into a local full-text server, then checks that name correction
 * returns the key of the closest record of the requested entity. Correction gives null until the
 * server address property is set. Records of other entities are ignored even when their name
 * matches exactly.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cvpstub.EsServer;

/**
 * 名称纠错：经全文索引找到最相近的基础资料主键
 */
class OcrEsTest {

    private static EsServer es;

    @BeforeAll
    static void startIndex() throws Exception {
        es = EsServer.start(0);
        // Documents go under the index name the utility itself reports, so indexing and search use
        // the same index.
        String index = "http://127.0.0.1:" + es.getPort() + "/" + OcrEsUtils.getEsIndex() + "/_doc/";
        String[][] docs = {{"bd_customer", "101", "深圳己丑科技有限公司"}, {"bd_customer", "102", "深圳乙丑科技有限公司"},
                {"bd_supplier", "201", "深圳乙丑科技有限公司"}, {"bd_customer", "103", "广州未来贸易有限公司"},
                {"bd_supplier", "202", "广州未来科技有限公司"}};
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            for (String[] doc : docs) {
                // Document id is entity name plus key, e.g. bd_customer101, so ids stay distinct
                // across entities.
                HttpPut put = new HttpPut(index + doc[0] + doc[1]);
                put.setEntity(new StringEntity(String.format("{\"entityname\":\"%s\",\"pkid\":%s,\"name_zh_cn_string\":\"%s\"}",
                        doc[0], doc[1], doc[2]), ContentType.APPLICATION_JSON));
                client.execute(put).close();
            }
        }
    }

    @AfterAll
    static void stopIndex() {
        es.stop();
        // Clears the address property so later tests run with no index configured.
        System.clearProperty("elasticsearch.server.cvpsearch");
    }

    @Test
    void nameCorrection() throws Exception {
        assertNull(OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_customer", "深圳乙丑科技有限公司"));
        // The property value is host and port as newline-separated key=value lines.
        System.setProperty("elasticsearch.server.cvpsearch", "ip=127.0.0.1\nport=" + es.getPort());
        // bd_supplier 201 has the same name, but only the bd_customer record 102 may be returned.
        assertEquals(Long.valueOf(102L), OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_customer", "深圳乙丑科技有限公司"));
        // Each query differs from its target by one look-alike character and still resolves to it.
        assertEquals(Long.valueOf(101L), OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_customer", "深圳已丑科技有限公司"));
        assertEquals(Long.valueOf(103L), OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_customer", "广州末来贸易有限公司"));
        // 其他实体的同名记录不能作为纠错结果
        assertEquals(Long.valueOf(103L), OcrEsUtils.errorCorrectionOnlyEntiytyPkId("bd_customer", "广州未来科技有限公司"));
    }
}
