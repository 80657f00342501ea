/*
 * Stand-in for the search server (an Elasticsearch-like service) that ElasticSearchClient calls.
 * Keeps the indexes "posts" and "merchants" in memory, loaded at start from the Firestore sample data
 * (setting stub.firestore.data, default stubs/data/sample.json; the documents of its top-level
 * collections of those names). PUT and DELETE <index>/_doc/{id} store or remove a document (the JSON
 * body is its _source); GET <index>/_search?q=info:"*kw*"+user.name:"*kw*" answers the documents
 * where any named field (a dotted path into _source) contains kw, case-insensitive, as
 * {hits:{total, hits:[{_index, _id, _source}]}}.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the posts and merchants indexes in memory, seeded from the sample data with each
 * document's __collections key dropped, and serves them under one lock so reads and writes never
 * interleave. Unlike Elasticsearch, a search returns every hit with no scores and no default
 * ten-hit page. Each field:"value" clause is a case-insensitive substring test with asterisks
 * removed, and clauses are joined by OR. A PUT to any other index answers 404 instead of creating
 * that index.
 */
final class SearchServer implements HttpHandler {
    private static final Pattern CLAUSE = Pattern.compile("([\\w.]+):\"([^\"]*)\"");
    private final Map<String, Map<String, JsonObject>> indexes = new LinkedHashMap<>();

    SearchServer() {
        indexes.put("posts", new LinkedHashMap<String, JsonObject>());
        indexes.put("merchants", new LinkedHashMap<String, JsonObject>());
        JsonElement data = StubServers.readFile(System.getProperty("stub.firestore.data", "stubs/data/sample.json"));
        if (data == null || !data.isJsonObject()) return;
        for (Map.Entry<String, Map<String, JsonObject>> index : indexes.entrySet()) {
            JsonElement docs = data.getAsJsonObject().get(index.getKey());
            if (docs == null || !docs.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> doc : docs.getAsJsonObject().entrySet()) {
                JsonObject source = doc.getValue().getAsJsonObject().deepCopy();
                source.remove("__collections");
                index.getValue().put(doc.getKey(), source);
            }
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String[] parts = StubServers.path(ex).split("/");
        Map<String, JsonObject> index = indexes.get(parts[0]);
        String method = ex.getRequestMethod();
        if (index == null || parts.length < 2) {
            StubServers.send(ex, 404, error("index_not_found_exception"));
        } else if (parts[1].equals("_search") && method.equals("GET")) {
            StubServers.send(ex, 200, search(parts[0], index, StubServers.query(ex).get("q")));
        } else if (parts[1].equals("_doc") && parts.length == 3 && method.equals("PUT")) {
            boolean created = index.put(parts[2], StubServers.body(ex).getAsJsonObject()) == null;
            StubServers.send(ex, created ? 201 : 200, result(parts[0], parts[2], created ? "created" : "updated"));
        } else if (parts[1].equals("_doc") && parts.length == 3 && method.equals("DELETE")) {
            boolean found = index.remove(parts[2]) != null;
            StubServers.send(ex, found ? 200 : 404, result(parts[0], parts[2], found ? "deleted" : "not_found"));
        } else {
            StubServers.send(ex, 405, error("method_not_allowed"));
        }
    }

    private static JsonObject search(String indexName, Map<String, JsonObject> index, String q) {
        List<String[]> clauses = new ArrayList<>();
        Matcher m = CLAUSE.matcher(q == null ? "" : q);
        while (m.find()) clauses.add(new String[]{m.group(1), m.group(2).replace("*", "").toLowerCase(Locale.ROOT)});
        boolean all = q == null || q.trim().isEmpty();
        JsonArray hits = new JsonArray();
        for (Map.Entry<String, JsonObject> doc : index.entrySet()) {
            boolean hit = all;
            for (String[] clause : clauses) hit |= contains(doc.getValue(), clause[0], clause[1]);
            if (!hit) continue;
            JsonObject h = new JsonObject();
            h.addProperty("_index", indexName);
            h.addProperty("_id", doc.getKey());
            h.add("_source", doc.getValue());
            hits.add(h);
        }
        JsonObject outer = new JsonObject();
        outer.addProperty("total", hits.size());
        outer.add("hits", hits);
        JsonObject answer = new JsonObject();
        answer.add("hits", outer);
        return answer;
    }

    private static boolean contains(JsonElement value, String path, String keyword) {
        for (String key : path.split("\\.")) {
            if (value == null || !value.isJsonObject()) return false;
            value = value.getAsJsonObject().get(key);
        }
        return value != null && value.isJsonPrimitive() && value.getAsString().toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static JsonObject result(String index, String id, String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("_index", index);
        answer.addProperty("_id", id);
        answer.addProperty("result", result);
        return answer;
    }

    private static JsonObject error(String type) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", type);
        return answer;
    }
}
