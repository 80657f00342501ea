// Stand-in for Cloud Firestore's ListenerRegistration (the in-memory database of stubs/, for running this app
// without the service): remove() stops the listener; no event reaches it afterwards.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
