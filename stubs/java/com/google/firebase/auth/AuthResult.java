// Stand-in for Firebase Auth's AuthResult: what FirebaseAuth.signInWithCustomToken completes with.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
