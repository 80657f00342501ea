// Stand-in for Cloud Firestore's FirebaseFirestoreException (the in-memory database of stubs/, for running this
// app without the service): the failure of a write, e.g. update() of a missing document.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
