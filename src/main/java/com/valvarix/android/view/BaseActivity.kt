/*
 * Base activity that applies the locale helper's resources to its context, sets the login layout
 * and builds a list of four sign-in providers: phone with "se" as default country, Google, email
 * and Facebook. Login opens a dialog fragment. A result with request code 100 comes back through
 * onActivityResult. On success the response is passed to the Firestore user creation, and on
 * failure a message is shown as a snackbar in the container view. addFragment stacks a fragment
 * over the one currently in the content frame.
 */
package com.valvarix.android.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.snackbar.Snackbar
import com.valvarix.android.R
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.util.LocaleHelper
import com.valvarix.android.view.login.LoginDialogFragment

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Request code matched in onActivityResult; only results carrying it are handled as sign-in
     * results.
     */
    private val RC_SIGN_IN = 100

    /**
     * Filled in onCreate at indexes 0 to 3; each indexed add is in range only because the list
     * grows by one before the next.
     */
    private var selectedProviders: MutableList<AuthUI.IdpConfig> = ArrayList()

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context here, before onCreate, makes every resource lookup in the
        // activity use the context that LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.updateResources(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        selectedProviders.add(
            0, AuthUI.IdpConfig.PhoneBuilder().setDefaultCountryIso("se").build()
        )
        selectedProviders.add(
            1, AuthUI.IdpConfig.GoogleBuilder().build()
        )
        selectedProviders.add(
            2, AuthUI
                .IdpConfig
                .EmailBuilder()
                .build()
        )
        selectedProviders.add(
            3, AuthUI.IdpConfig.FacebookBuilder().build()
        )
    }

    fun login() {
        openLoginDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored without a message. A non-cancelled sign-in result with no
        // data intent throws.
        if (resultCode != RESULT_CANCELED && requestCode == RC_SIGN_IN) {
            if (data == null) {
                throw NullPointerException()
            }
            handleSignInResponse(resultCode, data)
        }
    }

    private fun handleSignInResponse(resultCode: Int, data: Intent) {
        // A null response on a non-OK result is shown below as a cancelled sign-in.
        val response = IdpResponse.fromResultIntent(data)

        if (resultCode == Activity.RESULT_OK) {
            startSignedInActivity(response)
        } else {
            if (response == null) {
                showSnackbar(getString(R.string.error_auth_sign_canceled))
                return
            }

            // Only the no-network error code gets its own message; every other error, or a
            // response without an error, falls through to the generic text.
            if (response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                showSnackbar(getString(R.string.error_auth_no_internet))
                return
            }

            showSnackbar(getString(R.string.error_auth_unkown))
        }
    }

    private fun updateFBStore(response: IdpResponse) {
        FireStoreApiImplementation.createUser(response)
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity state is saved, at
     * the cost of losing the transaction if that state is restored.
     */
    private fun openLoginDialog() {
        supportFragmentManager.beginTransaction()
            .add(LoginDialogFragment.newInstance(), LoginDialogFragment.TAG)
            .commitAllowingStateLoss()

    }

    /**
     * A null response on RESULT_OK is ignored; otherwise the response is used to create the user
     * record.
     */
    private fun startSignedInActivity(response: IdpResponse?) {
        response?.let {
            updateFBStore(it)
        }
    }

    private fun showSnackbar(text: String) {
        // Relies on a ConstraintLayout with id container in whatever layout is current, so a
        // subclass that sets its own layout needs one too.
        Snackbar.make(findViewById<ConstraintLayout>(R.id.container), text, Snackbar.LENGTH_LONG).show()
    }

    fun addFragment(frag: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
            .run {
                // Only adds the new fragment when a fragment is already shown in the container
                supportFragmentManager.findFragmentById(R.id.content_frame)
                    ?.let {
                        // Hiding instead of replacing keeps the current fragment and its state, so
                        // popping the back stack entry named tag shows it again.
                        hide(it).add(R.id.content_frame, frag, tag)
                        addToBackStack(tag)
                        commit()
                        // Runs the commit at once, so the new fragment is in place when
                        // addFragment returns.
                        supportFragmentManager.executePendingTransactions()
                    }
            }
    }
}
