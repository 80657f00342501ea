// Stand-in for FirebaseUI's sign-in screens (phone, Google, email and Facebook flows), which need Google's
// and Facebook's servers. It takes one identity (a phone number, an email or a name), signs it in to the
// stand-in FirebaseAuth (the same identity always gets the same uid) and returns RESULT_OK with an
// IdpResponse. Back returns RESULT_CANCELED with no data. Built in code, so it needs no resource.
// Views carry tags for tests: the EditText "identity", each sign-in button its provider id.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class StubSignInActivity extends Activity {

    static final String ACTION = "com.firebase.ui.auth.STUB_SIGN_IN";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_COUNTRY = "defaultCountryIso";
    static final String EXTRA_TERMS = "terms";

    private EditText identityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String[] providers = getIntent().getStringArrayExtra(EXTRA_PROVIDERS);
        String country = getIntent().getStringExtra(EXTRA_COUNTRY);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, AuthUI.NO_LOGO);
        if (logo != AuthUI.NO_LOGO) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            root.addView(logoView);
        }

        identityView = new EditText(this);
        identityView.setTag("identity");
        switch (providers[0]) {
            case "phone":
                identityView.setHint("Phone number" + (country == null ? "" : " (" + country.toUpperCase() + ")"));
                identityView.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "facebook.com":
                identityView.setHint("Name");
                identityView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                break;
            default:
                identityView.setHint("Email");
                identityView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        root.addView(identityView);

        for (String providerId : providers) {
            Button button = new Button(this);
            button.setText("Sign in (" + providerId + ")");
            button.setTag(providerId);
            button.setOnClickListener(v -> signIn(providerId));
            root.addView(button);
        }

        String terms = getIntent().getStringExtra(EXTRA_TERMS);
        if (terms != null) {
            TextView termsView = new TextView(this);
            termsView.setText(terms);
            root.addView(termsView);
        }
        setContentView(root);
    }

    private void signIn(String providerId) {
        String identity = identityView.getText().toString().trim();
        if (identity.isEmpty()) {
            identityView.setError(identityView.getHint());
            return;
        }
        FirebaseAuth.getInstance().signInWithCustomToken(providerId + ":" + identity);
        setResult(RESULT_OK, new IdpResponse(providerId, identity).toIntent());
        finish();
    }
}
