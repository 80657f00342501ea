// Stand-in for Firebase Auth's FirebaseUser: the uid and the provider that signed the user in.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {

    private final String uid;
    private final List<UserInfo> providerData;

    FirebaseUser(String uid, String providerId) {
        this.uid = uid;
        this.providerData = Collections.singletonList(() -> providerId);
    }

    public String getUid() {
        return uid;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }
}
