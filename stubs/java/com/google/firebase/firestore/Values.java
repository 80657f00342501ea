// Stand-in for Cloud Firestore (the in-memory database of stubs/, for running this app without the service):
// how values are stored, compared and mapped onto classes, and how the JSON data file is read.
package com.google.firebase.firestore;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import stubs.data.SampleData;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    /** Marks a field that a document lacks (a stored null is a value). */
    static final Object MISSING = new Object();

    /** Maps classes field by field, as the models declare them; @Exclude counts where Firestore reads it: on the getter, or on a field without one. */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // A Kotlin property keeps a public getter; @Exclude counts on it (or on a field without one).
            String name = f.getName();
            try {
                return f.getDeclaringClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1))
                        .isAnnotationPresent(Exclude.class);
            } catch (NoSuchMethodException e) {
                return f.getAnnotation(Exclude.class) != null;
            }
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private Values() {
    }

    /** The stored form of a value: null, Boolean, Long, Double, String, List or Map, always fresh copies. */
    static Object normalize(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) return value;
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) list.add(normalize(o));
            return list;
        }
        if (value instanceof Object[]) return normalize(Arrays.asList((Object[]) value));
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return fromJson(GSON.toJsonTree(value));
    }

    /** A document's fields from a Map or a model object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toFields(Object data) {
        Object fields = normalize(data);
        if (!(fields instanceof Map)) throw new IllegalArgumentException("not a document: " + data);
        return (Map<String, Object>) fields;
    }

    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        return GSON.fromJson(toJson(fields), type);
    }

    /** Fields with a null value are left out, so the class keeps its default for them. */
    private static JsonElement toJson(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) object.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object o : (List<?>) value) array.add(toJson(o));
            return array;
        }
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                map.put(e.getKey(), fromJson(e.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : element.getAsJsonArray()) list.add(fromJson(e));
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            Number n = primitive.getAsNumber();
            if (n instanceof Double || n instanceof Float || n instanceof BigDecimal) return n.doubleValue();
            if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) {
                return n.longValue();
            }
            String text = n.toString();
            return text.matches("-?\\d+") ? (Object) Long.parseLong(text) : (Object) Double.parseDouble(text);
        }
        return primitive.getAsString();
    }

    /** The value at a field path such as "location.address", or MISSING. */
    static Object field(Map<String, Object> fields, String path) {
        Object value = fields;
        for (String name : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(name)) return MISSING;
            value = ((Map<?, ?>) value).get(name);
        }
        return value;
    }

    /** Sets the value at a field path, making the maps on the way. */
    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> fields, String path, Object value) {
        String[] names = path.split("\\.");
        Map<String, Object> map = fields;
        for (int i = 0; i < names.length - 1; i++) {
            Object next = map.get(names[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(names[i], next);
            }
            map = (Map<String, Object>) next;
        }
        map.put(names[names.length - 1], value);
    }

    /** Merges fields into target, map into map at every depth; other values replace. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Firestore's order of types: null, booleans, numbers, strings, arrays, maps. */
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        if (v instanceof List) return 4;
        return 5;
    }

    static boolean sameType(Object a, Object b) {
        return rank(a) == rank(b);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            case 4: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < la.size() && i < lb.size(); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 5: {
                Iterator<Map.Entry<String, Object>> ia = new TreeMap<>((Map<String, Object>) a).entrySet().iterator();
                Iterator<Map.Entry<String, Object>> ib = new TreeMap<>((Map<String, Object>) b).entrySet().iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    Map.Entry<String, Object> ea = ia.next(), eb = ib.next();
                    int c = ea.getKey().compareTo(eb.getKey());
                    if (c == 0) c = compare(ea.getValue(), eb.getValue());
                    if (c != 0) return c;
                }
                return Boolean.compare(ia.hasNext(), ib.hasNext());
            }
            default:
                return 0;
        }
    }

    /**
     * Reads the data file: {"collection": {"docId": {fields..., "__collections": {"sub": {...}}}}}. A document
     * that holds only "__collections" is not stored itself (its subcollections are). Its placeholders are
     * filled in by SampleData.
     */
    static void load(File file, Map<String, Map<String, Object>> docs) throws IOException {
        loadCollections(SampleData.read(file).getAsJsonObject(), "", docs);
    }

    @SuppressWarnings("unchecked")
    private static void loadCollections(JsonObject collections, String prefix, Map<String, Map<String, Object>> docs) {
        for (Map.Entry<String, JsonElement> collection : collections.entrySet()) {
            for (Map.Entry<String, JsonElement> doc : collection.getValue().getAsJsonObject().entrySet()) {
                String path = prefix + collection.getKey() + "/" + doc.getKey();
                Map<String, Object> fields = new LinkedHashMap<>();
                JsonObject subcollections = null;
                for (Map.Entry<String, JsonElement> f : doc.getValue().getAsJsonObject().entrySet()) {
                    if (f.getKey().equals("__collections")) subcollections = f.getValue().getAsJsonObject();
                    else fields.put(f.getKey(), fromJson(f.getValue()));
                }
                if (subcollections == null || !fields.isEmpty()) docs.put(path, fields);
                if (subcollections != null) loadCollections(subcollections, path + "/", docs);
            }
        }
    }

    /** A deep copy of stored fields, for writes (stored maps are never changed in place). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> fields) {
        return (Map<String, Object>) normalize(fields);
    }
}
