// Stand-in for Cloud Firestore's Transaction (the in-memory database of stubs/, for running this app without the
// service): reads inside FirebaseFirestore.runTransaction, and updates applied together when the function ends.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        @Nullable
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    /** Document path → field changes, applied by commit(). */
    private final Map<String, Map<String, Object>> updates = new LinkedHashMap<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    @NonNull
    public DocumentSnapshot get(@NonNull DocumentReference documentRef) throws FirebaseFirestoreException {
        return new DocumentSnapshot(documentRef.path, firestore.read(documentRef.path));
    }

    /** moreFieldsAndValues: further field, value pairs. */
    @NonNull
    public Transaction update(@NonNull DocumentReference documentRef, @NonNull String field, @Nullable Object value,
                              Object... moreFieldsAndValues) {
        Map<String, Object> changes = updates.get(documentRef.path);
        if (changes == null) {
            changes = new LinkedHashMap<>();
            updates.put(documentRef.path, changes);
        }
        changes.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            changes.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return this;
    }

    /** Called with the store locked: all updates, or none when a document is missing. */
    void commit() throws FirebaseFirestoreException {
        for (String path : updates.keySet()) {
            if (firestore.read(path) == null) throw DocumentReference.notFound(path);
        }
        for (Map.Entry<String, Map<String, Object>> e : updates.entrySet()) {
            firestore.write(e.getKey(), DocumentReference.updated(firestore.read(e.getKey()), e.getValue()));
        }
    }
}
