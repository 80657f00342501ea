// Stand-in for FirebaseUI's AuthUI (firebase-ui-auth is not served and cannot load without firebase-auth).
// The sign-in intent opens the stand-in screen StubSignInActivity, which signs the entered identity in to
// the stand-in FirebaseAuth. Provider ids are those of Firebase Auth.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {

    static final int NO_LOGO = -1;

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** No provider session exists here besides the FirebaseAuth one. */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // The task comes back already complete, whereas FirebaseUI's sign-out task completes only
        // after its asynchronous sign-out work ends.
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String providerId;
        private final String defaultCountryIso;

        IdpConfig(String providerId, String defaultCountryIso) {
            this.providerId = providerId;
            this.defaultCountryIso = defaultCountryIso;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class PhoneBuilder {
            private String defaultCountryIso;

            public PhoneBuilder setDefaultCountryIso(String iso) {
                defaultCountryIso = iso;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("phone", defaultCountryIso);
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com", null);
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password", null);
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com", null);
            }
        }
    }

    public class SignInIntentBuilder {
        private final Intent intent = new Intent(StubSignInActivity.ACTION);

        public SignInIntentBuilder setTheme(int theme) {
            intent.putExtra(StubSignInActivity.EXTRA_THEME, theme);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            intent.putExtra(StubSignInActivity.EXTRA_LOGO, logo);
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            String[] ids = new String[providers.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = providers.get(i).providerId;
                if (providers.get(i).defaultCountryIso != null) {
                    intent.putExtra(StubSignInActivity.EXTRA_COUNTRY, providers.get(i).defaultCountryIso);
                }
            }
            intent.putExtra(StubSignInActivity.EXTRA_PROVIDERS, ids);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            // Both URLs appear here as plain text lines on the sign-in screen, whereas FirebaseUI
            // shows them as links in its terms notice.
            intent.putExtra(StubSignInActivity.EXTRA_TERMS, "Terms: " + tosUrl + "\nPrivacy policy: " + privacyPolicyUrl);
            return this;
        }

        /** There is no credential store behind the stand-in, so nothing is saved or suggested. */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
