// Stand-in for Cloud Firestore's DocumentSnapshot (the in-memory database of stubs/, for running this app without
// the service): one document's fields as they were when read; a missing document has none.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {
    final String path;
    /** null when the document does not exist. */
    final Map<String, Object> fields;

    DocumentSnapshot(String path, Map<String, Object> fields) {
        this.path = path;
        this.fields = fields;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return fields != null;
    }

    /** A number field as a Double; null when it is absent or not a number. */
    @Nullable
    public Double getDouble(@NonNull String field) {
        Object value = fields == null ? null : Values.field(fields, field);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /** The fields mapped onto a new object of the class; null when the document does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return fields == null ? null : Values.toObject(fields, valueType);
    }

    /** What a listener compares to tell a change. */
    List<Object> key() {
        return Arrays.asList(path, fields);
    }
}
