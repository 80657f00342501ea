// Stand-in for Cloud Firestore's QueryDocumentSnapshot (the in-memory database of stubs/, for running this app
// without the service): a document of a query result, which always exists.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> fields) {
        super(path, fields);
    }

    @NonNull
    @Override
    public <T> T toObject(@NonNull Class<T> valueType) {
        return Values.toObject(fields, valueType);
    }
}
