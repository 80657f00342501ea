// Stand-in for Cloud Firestore's DocumentReference (the in-memory database of stubs/, for running this app
// without the service): a document path; reads and writes of that document.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path, firestore.read(path)));
    }

    /** Replaces the document with the data (a Map or a model object). */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        try {
            firestore.write(path, Values.toFields(data));
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** With SetOptions.merge(), merges the data into the document (map into map), making it if missing. */
    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        try {
            synchronized (firestore) {
                Map<String, Object> old = firestore.read(path);
                Map<String, Object> fields = old == null ? Values.toFields(data) : Values.copy(old);
                if (old != null) Values.merge(fields, Values.toFields(data));
                firestore.write(path, fields);
            }
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Changes the given fields (keys may be paths such as "a.b"); fails when the document does not exist. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> old = firestore.read(path);
            if (old == null) return Tasks.forException(notFound(path));
            firestore.write(path, updated(old, data));
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> delete() {
        firestore.write(path, null);
        return Tasks.forResult(null);
    }

    /** Calls the listener on the main thread with the document now and after every write that changes it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.listen(null, path, listener);
    }

    static Map<String, Object> updated(Map<String, Object> old, Map<String, Object> changes) {
        Map<String, Object> fields = Values.copy(old);
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            Values.setField(fields, e.getKey(), Values.normalize(e.getValue()));
        }
        return fields;
    }

    static FirebaseFirestoreException notFound(String path) {
        return new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
    }
}
