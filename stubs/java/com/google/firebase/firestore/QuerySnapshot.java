// Stand-in for Cloud Firestore's QuerySnapshot (the in-memory database of stubs/, for running this app without
// the service): the documents of a query result, in the query's order.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public int size() {
        return documents.size();
    }

    @NonNull
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return new ArrayList<>(documents).iterator();
    }

    /** What a listener compares to tell a change. */
    List<Object> key() {
        List<Object> key = new ArrayList<>();
        for (DocumentSnapshot d : documents) key.add(d.key());
        return key;
    }
}
