// Stand-in for Cloud Firestore's CollectionReference (the in-memory database of stubs/, for running this app
// without the service): a collection path; a query over all its documents.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    /** Writes the data as a new document with a new random id. */
    @NonNull
    public Task<DocumentReference> add(@NonNull Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        DocumentReference document = document(id.toString());
        Task<Void> set = document.set(data);
        return set.isSuccessful() ? Tasks.forResult(document) : Tasks.forException(set.getException());
    }
}
