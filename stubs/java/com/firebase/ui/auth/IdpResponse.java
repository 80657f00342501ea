// Stand-in for FirebaseUI's IdpResponse: the provider and the identity that the stand-in sign-in screen
// signed in, carried in the screen's result Intent.
package com.firebase.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class IdpResponse {

    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String providerId;
    private final String identity;

    IdpResponse(String providerId, String identity) {
        this.providerId = providerId;
        this.identity = identity;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        Bundle bundle = resultIntent == null ? null : resultIntent.getBundleExtra(EXTRA_IDP_RESPONSE);
        return bundle == null ? null : new IdpResponse(bundle.getString("providerId"), bundle.getString("identity"));
    }

    public Intent toIntent() {
        Bundle bundle = new Bundle();
        bundle.putString("providerId", providerId);
        bundle.putString("identity", identity);
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, bundle);
    }

    public User getUser() {
        return new User(providerId, "facebook.com".equals(providerId) ? identity : null);
    }

    @Nullable
    public String getEmail() {
        return "password".equals(providerId) || "google.com".equals(providerId) ? identity : null;
    }

    @Nullable
    public String getPhoneNumber() {
        return "phone".equals(providerId) ? identity : null;
    }

    /** The stand-in screen has no failing path (no network, no provider), so there is never an error. */
    public FirebaseUiException getError() {
        return null;
    }

    public static class User {
        private final String providerId;
        private final String name;

        User(String providerId, String name) {
            this.providerId = providerId;
            this.name = name;
        }

        public String getProviderId() {
            return providerId;
        }

        @Nullable
        public String getName() {
            return name;
        }

        /** The stand-in identities carry no photo. */
        @Nullable
        public Uri getPhotoUri() {
            return null;
        }
    }
}
