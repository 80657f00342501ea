/*
 * Reads the sample data files of stubs/data for the stand-ins (the Firestore stand-in and the search
 * server), with their placeholders filled in: in strings "${stubs}" becomes the file: URI of the file's
 * folder, and a whole string "${now}", "${now-3d}", "${now+2h}" or "${now-30m}" becomes that time in
 * epoch seconds, so that the sample posts stay recent and the pickup dates stay ahead.
 */
package stubs.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SampleData {
    private static final Pattern NOW = Pattern.compile("\\$\\{now(?:([+-]\\d+(?:\\.\\d+)?)([dhm]))?}");

    private SampleData() {}

    public static JsonElement read(File file) throws IOException {
        File canonical = file.getCanonicalFile();
        try (Reader reader = Files.newBufferedReader(canonical.toPath(), StandardCharsets.UTF_8)) {
            return expand(new JsonParser().parse(reader), "file://" + canonical.getParentFile().getPath());
        }
    }

    private static JsonElement expand(JsonElement value, String stubs) {
        if (value.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
                object.add(field.getKey(), expand(field.getValue(), stubs));
            }
            return object;
        }
        if (value.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) array.add(expand(item, stubs));
            return array;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return value;
        Matcher now = NOW.matcher(value.getAsString());
        if (!now.matches()) return new JsonPrimitive(value.getAsString().replace("${stubs}", stubs));
        double seconds = System.currentTimeMillis() / 1000L;
        if (now.group(1) != null) {
            double unit = now.group(2).equals("d") ? 86400 : now.group(2).equals("h") ? 3600 : 60;
            seconds += Double.parseDouble(now.group(1)) * unit;
        }
        return new JsonPrimitive(seconds);
    }
}
