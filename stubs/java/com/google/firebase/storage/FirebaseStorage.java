// Stand-in for Firebase Storage: keeps uploaded files on local disk, for running this app without the service.
// Setting: the system property stub.storage.dir names the folder (default: stub-storage under java.io.tmpdir).
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the bucket: the folder that stub.storage.dir names at the time of the call. */
    @NonNull
    public StorageReference getReference() {
        String dir = System.getProperty("stub.storage.dir");
        return new StorageReference(dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "stub-storage"), "");
    }
}
