// Stand-in for Cloud Firestore: a small working database held in memory, for running this app without the
// service. Documents live under their paths ("posts/{id}/comments/{id}"); queries are computed over them, and
// snapshot listeners hear of every write that changes their result.
// Setting: the system property stub.firestore.data names the JSON file loaded at first use (default
// stubs/data/sample.json under the working directory when it exists; an empty value starts empty).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path → fields. Stored maps are replaced on writes, never changed in place. */
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    private FirebaseFirestore() {
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            FirebaseFirestore firestore = new FirebaseFirestore();
            String setting = System.getProperty("stub.firestore.data");
            File file = new File(setting != null ? setting : "stubs/data/sample.json");
            if (setting != null ? !setting.isEmpty() : file.exists()) {
                try {
                    Values.load(file, firestore.docs);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot load " + file, e);
                }
            }
            instance = firestore;
        }
        return instance;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Runs the function at once with the store locked, then applies its writes together, or none. */
    @NonNull
    public <TResult> Task<TResult> runTransaction(@NonNull Transaction.Function<TResult> updateFunction) {
        try {
            synchronized (this) {
                Transaction transaction = new Transaction(this);
                TResult result = updateFunction.apply(transaction);
                transaction.commit();
                return Tasks.forResult(result);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    // ---- the store, for the references, queries and transactions of this package

    synchronized Map<String, Object> read(String path) {
        return docs.get(path);
    }

    /** Stores fields at path (null deletes) and tells the listeners. */
    synchronized void write(String path, Map<String, Object> fields) {
        if (fields == null) docs.remove(path);
        else docs.put(path, fields);
        changed();
    }

    /** The documents directly in a collection. */
    synchronized List<QueryDocumentSnapshot> documents(String collectionPath) {
        String prefix = collectionPath + "/";
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            String path = e.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                list.add(new QueryDocumentSnapshot(path, e.getValue()));
            }
        }
        return list;
    }

    synchronized ListenerRegistration listen(Query query, String documentPath, EventListener<?> listener) {
        Registration r = new Registration(query, documentPath, listener);
        registrations.add(r);
        r.check();
        return r;
    }

    private void changed() {
        for (Registration r : new ArrayList<>(registrations)) r.check();
    }

    private final class Registration implements ListenerRegistration {
        final Query query;
        final String documentPath;
        final EventListener<Object> listener;
        volatile boolean active = true;
        Object last;

        @SuppressWarnings("unchecked")
        Registration(Query query, String documentPath, EventListener<?> listener) {
            this.query = query;
            this.documentPath = documentPath;
            this.listener = (EventListener<Object>) listener;
        }

        /** Posts the current result to the main thread when it differs from the last one posted. */
        void check() {
            final Object snapshot;
            Object key;
            if (query != null) {
                QuerySnapshot s = query.run();
                snapshot = s;
                key = s.key();
            } else {
                DocumentSnapshot s = new DocumentSnapshot(documentPath, docs.get(documentPath));
                snapshot = s;
                key = s.key();
            }
            if (key.equals(last)) return;
            last = key;
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                active = false;
                registrations.remove(this);
            }
        }
    }
}
