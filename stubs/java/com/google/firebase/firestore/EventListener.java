// Stand-in for Cloud Firestore's EventListener (the in-memory database of stubs/, for running this app without
// the service): receives a snapshot on the main thread at once and after every write that changes it.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
