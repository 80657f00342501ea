// Stand-in for Cloud Firestore's Query (the in-memory database of stubs/, for running this app without the
// service): filters, order, cursors and limit, computed over the stored documents of one collection.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Computes results over the in-memory documents of one collection, and get() returns an already
 * completed task, unlike the library's task, which completes asynchronously. It checks less than
 * the library does: limit() takes zero or a negative number (a negative one means no limit) where
 * the library throws, and a cursor built from a snapshot of a missing document is accepted, with
 * its ordered fields read as null, where the library throws.
 */
public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters = new ArrayList<>();   // {field, "==" or ">", value}
    private final List<Object[]> orders = new ArrayList<>();    // {field, Direction}
    private long limit = -1;                                    // < 0: none
    private DocumentSnapshot start;
    private boolean startInclusive;
    private DocumentSnapshot endBefore;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(firestore, path);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.limit = limit;
        q.start = start;
        q.startInclusive = startInclusive;
        q.endBefore = endBefore;
        return q;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, "==", Values.normalize(value)});
        return q;
    }

    @NonNull
    public Query whereGreaterThan(@NonNull String field, @NonNull Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, ">", Values.normalize(value)});
        return q;
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        Query q = copy();
        q.orders.add(new Object[]{field, direction});
        return q;
    }

    @NonNull
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    @NonNull
    public Query startAt(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.start = snapshot;
        q.startInclusive = true;
        return q;
    }

    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.start = snapshot;
        q.startInclusive = false;
        return q;
    }

    @NonNull
    public Query endBefore(@NonNull DocumentSnapshot snapshot) {
        Query q = copy();
        q.endBefore = snapshot;
        return q;
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    /** Calls the listener on the main thread with the result now and after every write that changes it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, null, listener);
    }

    /**
     * Keeps the documents that match every filter and have every ordered field, sorts them by the ordered
     * fields and then by id (in the direction of the last order), applies the cursors, then the limit.
     */
    QuerySnapshot run() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot d : firestore.documents(path)) {
            if (matches(d)) result.add(d);
        }
        result.sort(this::compare);
        for (Iterator<QueryDocumentSnapshot> it = result.iterator(); it.hasNext(); ) {
            QueryDocumentSnapshot d = it.next();
            if (start != null && (startInclusive ? compare(d, start) < 0 : compare(d, start) <= 0)
                    || endBefore != null && compare(d, endBefore) >= 0) {
                it.remove();
            }
        }
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return new QuerySnapshot(result);
    }

    private boolean matches(DocumentSnapshot d) {
        for (Object[] f : filters) {
            Object value = Values.field(d.fields, (String) f[0]);
            if (value == Values.MISSING || !Values.sameType(value, f[2])) return false;
            int c = Values.compare(value, f[2]);
            if (f[1].equals("==") ? c != 0 : c <= 0) return false;
        }
        for (Object[] o : orders) {
            if (Values.field(d.fields, (String) o[0]) == Values.MISSING) return false;
        }
        return true;
    }

    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Direction last = Direction.ASCENDING;
        for (Object[] o : orders) {
            last = (Direction) o[1];
            int c = Values.compare(value(a, (String) o[0]), value(b, (String) o[0]));
            if (c != 0) return last == Direction.DESCENDING ? -c : c;
        }
        int c = a.getId().compareTo(b.getId());
        return last == Direction.DESCENDING ? -c : c;
    }

    private static Object value(DocumentSnapshot d, String field) {
        Object value = d.fields == null ? Values.MISSING : Values.field(d.fields, field);
        return value == Values.MISSING ? null : value;
    }
}
