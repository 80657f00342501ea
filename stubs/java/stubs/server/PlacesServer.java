/*
 * Stand-in for the place text search (a Places-text-search-like service) that LocationSearchClient
 * calls. GET place/textsearch/json?query=kw&location=lat,lng answers the places of a data file
 * (setting stub.places.data, default stubs/data/places.json: [{name, formatted_address, lat, lng}])
 * whose name or address contains kw, case-insensitive, nearest to location first, as
 * {results:[{formatted_address, name, geometry:{location:{lat, lng}}}], status}.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the places once at construction, and each place/textsearch/json request keeps those whose
 * name or address contains the query, nearest first when location parses. Unlike a real text
 * search, it ignores any key parameter, answers every match in one page, and treats an absent
 * query as matching every place.
 */
final class PlacesServer implements HttpHandler {
    private final List<JsonObject> places = new ArrayList<>();

    PlacesServer() {
        JsonElement data = StubServers.readFile(System.getProperty("stub.places.data", "stubs/data/places.json"));
        if (data != null) for (JsonElement place : data.getAsJsonArray()) places.add(place.getAsJsonObject());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!StubServers.path(ex).equals("place/textsearch/json")) {
            StubServers.send(ex, 404, new JsonObject());
            return;
        }
        Map<String, String> params = StubServers.query(ex);
        String keyword = params.containsKey("query") ? params.get("query").toLowerCase(Locale.ROOT) : "";
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : places) {
            String text = (text(place, "name") + "\n" + text(place, "formatted_address")).toLowerCase(Locale.ROOT);
            if (text.contains(keyword)) found.add(place);
        }
        String[] near = params.containsKey("location") ? params.get("location").split(",") : new String[0];
        try {
            final double lat = Double.parseDouble(near[0]), lng = Double.parseDouble(near[1]);
            final double cos = Math.cos(Math.toRadians(lat));
            found.sort(Comparator.comparingDouble(p -> Math.pow(p.get("lat").getAsDouble() - lat, 2)
                    + Math.pow((p.get("lng").getAsDouble() - lng) * cos, 2)));
        } catch (RuntimeException noLocation) {
            // no usable location ("null,null" before the first fix): the file's order stays
        }
        JsonArray results = new JsonArray();
        for (JsonObject place : found) {
            JsonObject location = new JsonObject();
            location.add("lat", place.get("lat"));
            location.add("lng", place.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", text(place, "formatted_address"));
            result.addProperty("name", text(place, "name"));
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        StubServers.send(ex, 200, answer);
    }

    private static String text(JsonObject place, String key) {
        return place.has(key) ? place.get(key).getAsString() : "";
    }
}
