/*
 * Stand-in for the Elasticsearch cluster behind the platform's full-text index: an HTTP server on 127.0.0.1
 * that keeps the documents put into it (PUT or POST /<index>/_doc[/<id>], as the platform's full-text sync
 * would) and answers the search that OcrEsUtils sends through the 7.17 high-level client: a bool query of
 * "filter" match clauses that a document must all match and "should" match clauses of which it must match
 * "minimum_should_match" (by default one, none beside a filter), documents ordered by the should clauses' score,
 * "size" and the "_source" fields asked for. A match scores
 * the share of the query's tokens (each CJK character, each run of letters, digits or '_', lower-cased) found in
 * the field; "<field>.keyword" scores 1 on an equal value.
 */
package cvpstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EsServer {

    private static final Pattern TOKEN = Pattern.compile("[\\p{IsHan}]|[\\p{L}\\p{N}_]+");
    private final HttpServer server;
    private final Map<String, Map<String, JSONObject>> indices = new ConcurrentHashMap<>();

    private EsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static EsServer start(int port) throws IOException {
        EsServer es = new EsServer(port);
        es.server.start();
        return es;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object answer;
        int status = 200;
        if (path[0].isEmpty()) {
            answer = JSON.parseObject("{\"name\":\"cvp-stub\",\"cluster_name\":\"elasticsearch\",\"cluster_uuid\":\"cvp-stub\","
                    + "\"version\":{\"number\":\"7.17.29\",\"build_flavor\":\"default\",\"build_type\":\"tar\",\"build_hash\":\"stub\","
                    + "\"build_date\":\"2025-01-01T00:00:00.000Z\",\"build_snapshot\":false,\"lucene_version\":\"8.11.3\","
                    + "\"minimum_wire_compatibility_version\":\"6.8.0\",\"minimum_index_compatibility_version\":\"6.0.0\"},"
                    + "\"tagline\":\"You Know, for Search\"}");
        } else if (path.length >= 2 && "_doc".equals(path[1])) {
            // Any request without an id gets a random UUID here, even a PUT, which Elasticsearch
            // rejects without an id. Writing to an id that already exists replaces the document
            // silently and still answers created with 201, where Elasticsearch reports updated
            // with 200.
            String id = path.length > 2 ? path[2] : UUID.randomUUID().toString();
            indices.computeIfAbsent(path[0], k -> new ConcurrentHashMap<>()).put(id, JSON.parseObject(body));
            answer = JSON.parseObject("{\"_index\":\"" + path[0] + "\",\"_id\":\"" + id + "\",\"result\":\"created\"}");
            status = 201;
        } else if ("_search".equals(path[path.length - 1])) {
            answer = search(path[0], body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
        } else {
            answer = JSON.parseObject("{\"error\":\"unsupported\",\"status\":400}");
            status = 400;
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> search(String index, JSONObject request) {
        List<Object[]> scored = new ArrayList<>();
        JSONObject bool = request.getJSONObject("query") == null ? null : request.getJSONObject("query").getJSONObject("bool");
        JSONArray should = clauses(bool, "should");
        JSONArray filter = clauses(bool, "filter");
        // Only filter and should are read: must and must_not are ignored, and minimum_should_match
        // is read only as a whole number, not also as a percentage as Elasticsearch allows.
        int minimumShould = Math.min(should.size(), bool != null && bool.containsKey("minimum_should_match")
                ? bool.getIntValue("minimum_should_match") : (filter.isEmpty() ? 1 : 0));
        // An index that was never written gives zero hits here, where Elasticsearch answers 404
        // index_not_found.
        for (Map.Entry<String, JSONObject> doc : indices.getOrDefault(index, new ConcurrentHashMap<>()).entrySet()) {
            double score = 0;
            int matched = 0;
            for (Object clause : should) {
                double clauseScore = clauseScore(doc.getValue(), (JSONObject) clause);
                score += clauseScore;
                matched += clauseScore > 0 ? 1 : 0;
            }
            if (matched >= minimumShould && filter.stream().allMatch(clause -> clauseScore(doc.getValue(), (JSONObject) clause) > 0)) {
                scored.add(new Object[]{doc.getKey(), doc.getValue(), score});
            }
        }
        scored.sort((a, b) -> Double.compare((Double) b[2], (Double) a[2]));
        JSONObject source = request.getJSONObject("_source");
        JSONArray includes = source == null ? null : source.getJSONArray("includes");
        List<Map<String, Object>> hits = new ArrayList<>();
        // A size of 0 falls back to 10 here, whereas Elasticsearch then returns no hits; from is
        // never read.
        for (Object[] s : scored.subList(0, Math.min(scored.size(), request.getIntValue("size") > 0 ? request.getIntValue("size") : 10))) {
            Map<String, Object> fields = new LinkedHashMap<>((JSONObject) s[1]);
            if (includes != null && !includes.isEmpty()) {
                // Names must equal top-level keys exactly: there are no wildcards, and excludes is
                // not read.
                fields.keySet().retainAll(includes.toJavaList(String.class));
            }
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("_index", index);
            hit.put("_type", "_doc");
            hit.put("_id", s[0]);
            hit.put("_score", s[2]);
            hit.put("_source", fields);
            hits.add(hit);
        }
        Map<String, Object> total = new LinkedHashMap<>();
        total.put("value", scored.size());
        total.put("relation", "eq");
        Map<String, Object> hitsPart = new LinkedHashMap<>();
        hitsPart.put("total", total);
        hitsPart.put("max_score", scored.isEmpty() ? null : scored.get(0)[2]);
        hitsPart.put("hits", hits);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("took", 1);
        answer.put("timed_out", false);
        answer.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"));
        answer.put("hits", hitsPart);
        return answer;
    }

    private static JSONArray clauses(JSONObject bool, String occur) {
        return bool == null || bool.getJSONArray(occur) == null ? new JSONArray() : bool.getJSONArray(occur);
    }

    private static double clauseScore(JSONObject doc, JSONObject clause) {
        double score = 0;
        for (Map.Entry<String, Object> match : clause.getJSONObject("match").entrySet()) {
            score += matchScore(doc, match.getKey(), ((JSONObject) match.getValue()).getString("query"));
        }
        return score;
    }

    private static double matchScore(JSONObject doc, String field, String query) {
        if (field.endsWith(".keyword")) {
            return query.equals(doc.getString(field.substring(0, field.length() - 8))) ? 1 : 0;
        }
        List<String> queryTokens = tokens(query);
        List<String> fieldTokens = tokens(doc.getString(field));
        // Scores are this token share, not Elasticsearch's BM25 relevance.
        return queryTokens.isEmpty() ? 0 : (double) queryTokens.stream().filter(fieldTokens::contains).count() / queryTokens.size();
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        if (text != null) {
            Matcher m = TOKEN.matcher(text.toLowerCase());
            while (m.find()) {
                tokens.add(m.group());
            }
        }
        return tokens;
    }
}
