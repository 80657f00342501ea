// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is not served and needs Google's sign-in servers).
// It keeps the signed-in user in memory for the life of the process. Users are signed in by the stand-in
// sign-in screen (com.firebase.ui.auth.StubSignInActivity) or, in tests, by signInWithCustomToken directly.
package com.google.firebase.auth;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * No token server stands behind this stand-in, so the token names the identity itself:
     * "providerId:identity", e.g. "phone:+46701234567", "google.com:anna@example.se" or
     * "facebook.com:Anna Berg". The uid is a hash of the whole token, so the same identity always
     * gets the same uid.
     */
    public void signInWithCustomToken(String token) {
        currentUser = new FirebaseUser(uidOf(token), token.substring(0, token.indexOf(':')));
    }

    private static String uidOf(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(token.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest)).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
