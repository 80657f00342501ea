/*
 * Shows a title-less dialog that offers Google, Facebook and phone sign-in through FirebaseUI,
 * plus a skip link and links to the terms and privacy pages. Each button launches the FirebaseUI
 * sign-in activity for its one provider, and the result comes back through onActivityResult to
 * handleSignInResponse. On success the Firestore user is created; in its callback both
 * activity-scoped view models reload the user, MainViewModel is told the filter changed, and the
 * dialog closes. On failure an alert is shown and the dialog stays open. The view models must be
 * fetched in onCreate before any click can reach them.
 */
package com.valvarix.android.view.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.util.AlertDialogBuilderHelper
import com.valvarix.android.util.customtabs.CustomTabActivityHelper
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.postdetail.PostDetailViewModel
import com.velbelor.unibetkit.util.customspan.CustomLinkMovementMethod

class LoginDialogFragment: DialogFragment() {

    private val selectedProviders: MutableList<AuthUI.IdpConfig> = mutableListOf()

    /**
     * Initialised with fresh instances so the fields are non-null, then replaced in onCreate by
     * the activity-scoped ones; anything touching them before onCreate gets an unshared copy.
     */
    private var mainViewModel: MainViewModel = MainViewModel()
    private var postDetailViewModel: PostDetailViewModel = PostDetailViewModel()

    //***********************************************************************************************
    // Fragment Lifecycle Methods
    //***********************************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle only takes effect before the Dialog is created, so it has to stay in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogThemeWithStatusbar)

        // Scoped to the host activity, so the dialog shares the same view model instance as the
        // activity and any other fragment that asks the activity's provider.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        postDetailViewModel = ViewModelProviders.of(requireActivity()).get(PostDetailViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.dialog_fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreateView because initUI calls requireView(), which throws
        // until onCreateView has returned a view.
        initFirebaseLogin()
        initUI()
    }

    //***********************************************************************************************
    // Init UI Methods
    //***********************************************************************************************

    private fun initFirebaseLogin() {
        //Choose authentication providers
        selectedProviders.add(0, AuthUI.IdpConfig.GoogleBuilder().build())
    }

    private fun initUI() {
        //Skip login
        requireView().findViewById<AppCompatTextView>(R.id.login_skip).setOnClickListener {
            // Skipping only closes the dialog; no sign-in state changes.
            dismiss()
        }
        //Google
        requireView().findViewById<AppCompatButton>(R.id.login_google_btn).setOnClickListener {
            startFirebaseLoginUI(AuthUI.IdpConfig.GoogleBuilder().build())
        }
        //FaceBook
        requireView().findViewById<AppCompatButton>(R.id.login_facebook_btn).setOnClickListener {
            startFirebaseLoginUI(AuthUI.IdpConfig.FacebookBuilder().build())
        }
        //Phone
        requireView().findViewById<AppCompatButton>(R.id.login_phone_btn).setOnClickListener {
            // Phone sign-in preselects Sweden (ISO code "se") as the default country for number
            // entry.
            startFirebaseLoginUI(AuthUI.IdpConfig.PhoneBuilder().setDefaultCountryIso("se").build())
        }
        //Terms, Cookie, Privacy Policy, Terms and Conditions
        requireView().findViewById<AppCompatTextView>(R.id.login_terms).highlightColor = Color.TRANSPARENT
        // Links in the terms text are routed by tag: the data privacy, cookie and privacy policy
        // tags all open the privacy policy URL, the terms tag opens the terms URL, and any other
        // link does nothing. Each opens in a custom tab on the host activity.
        requireView().findViewById<AppCompatTextView>(R.id.login_terms).movementMethod = object : CustomLinkMovementMethod() {
            override fun onLinkClicked(textView: TextView, link: String, text: String) {
                if (link == Constants.URL_TAG_DATA_PRIVACY) {
                    CustomTabActivityHelper.openCustomTab(
                        requireActivity(),
                        Constants.URL_PRIVACY_POLICY
                    )
                } else if (link == Constants.URL_TAG_COOKIE) {
                    CustomTabActivityHelper.openCustomTab(
                        requireActivity(),
                        Constants.URL_PRIVACY_POLICY
                    )
                }else if (link == Constants.URL_TAG_PRIVACY_POLICY) {
                    CustomTabActivityHelper.openCustomTab(
                        requireActivity(),
                        Constants.URL_PRIVACY_POLICY
                    )
                }else if (link == Constants.URL_TAG_TERMS) {
                    CustomTabActivityHelper.openCustomTab(
                        requireActivity(),
                        Constants.URL_TC
                    )
                }
            }
        }
    }

    //***********************************************************************************************
    // Firebase UI AUTHENTICATION FLOW
    //***********************************************************************************************

    private fun startFirebaseLoginUI(authAPIConfig: AuthUI.IdpConfig) {
        // Create and launch sign-in intent
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setTheme(R.style.BlueTheme)
                .setLogo(-1)
                .setAvailableProviders(listOf(authAPIConfig))
                .setTosAndPrivacyPolicyUrls(Constants.URL_TC, Constants.URL_PRIVACY_POLICY)
                .setIsSmartLockEnabled(true, true)
                .build(),
            Constants.REQUEST_CODE_LOGIN
        )
    }

    /**
     * Only results carrying REQUEST_CODE_LOGIN and non-null data reach handleSignInResponse,
     * whether the result code is RESULT_CANCELED or anything else; a result with null data is
     * dropped without an alert.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_CANCELED -> {
                if (requestCode == Constants.REQUEST_CODE_LOGIN) {
                    data?.let {
                        handleSignInResponse(resultCode, it)
                    }
                }
            }
            else -> {
                if (requestCode == Constants.REQUEST_CODE_LOGIN) {
                    data?.let {
                        handleSignInResponse(resultCode, it)
                    }
                }
            }
        }
    }

    /**
     * Maps the FirebaseUI result to one outcome, checked in order: RESULT_OK signs the user in,
     * then closes the dialog. Otherwise a null response gets the cancel message, a NO_NETWORK
     * error the offline message, error code 3 the existing-user message, and anything else the
     * generic message. Each failure shows exactly one alert and leaves the dialog open, so the
     * user can try again.
     */
    @MainThread
    private fun handleSignInResponse(resultCode: Int, data: Intent){
        val response = IdpResponse.fromResultIntent(data)

        if (resultCode == Activity.RESULT_OK) {
            // Successfully signed in
            startSignedInActivity(response)
            dismiss()
        } else {
            // Sign in failed
            if (response == null) {
                // User pressed back button
                showAlert(getString(R.string.error_auth_sign_canceled))
                return
            }
            if (response.error?.errorCode == ErrorCodes.NO_NETWORK) {
                showAlert(getString(R.string.error_auth_no_internet))
                return
            }
            if (response.error?.errorCode == 3) {
                showAlert(getString(R.string.error_auth_existing_user))
                return
            }
            showAlert(getString(R.string.error_auth_unkown))
        }
    }

    /**
     * Creates the Firestore user only when a response exists, but posts isFilterUpdated = true in
     * every case. postValue delivers to observers later on the main thread and does not wait for
     * the createUser callback.
     */
    @MainThread
    private fun startSignedInActivity(response: IdpResponse?) {
        if (response != null) {
            successLogin(response)
        }

        mainViewModel.isFilterUpdated.postValue(true)
    }

    /**
     * Shows a modal alert with an OK button.
     */
    private fun showAlert(text: String) { showErrorMessage(text) }

    /**
     * Builds the alert on the host activity through AlertDialogBuilderHelper, with a single OK
     * button whose listener does nothing. requireActivity() needs the fragment to still be
     * attached.
     */
    private fun showErrorMessage(text: String) {
        AlertDialogBuilderHelper(requireActivity())
            .setMessage(text)
            .setOption1Btn(R.string.ok, DialogInterface.OnClickListener { _, _ -> })
            .createDialog()
    }

    /**
     * Same alert, but with a login-failed title and the existing-user message as its body.
     */
    private fun showErrorMessageLoginFailed() {
        AlertDialogBuilderHelper(requireActivity())
            .setTitle(getString(R.string.error_login_failed))
            .setMessage(getString(R.string.error_auth_existing_user))
            .setOption1Btn(R.string.ok, DialogInterface.OnClickListener { _, _ -> })
            .createDialog()
    }

    private fun successLogin(response: IdpResponse) {
        // Both view models reload the user so that each holds the signed-in account, once a new
        // user's document is written.
        FireStoreApiImplementation.createUser(response) {
            mainViewModel.readFBStoreUser()
            postDetailViewModel.readFBStoreUser()
        }
    }

    companion object {
        val TAG: String = "LoginDialogFragment"

        /**
         * Attaches an empty Bundle, so arguments is never null for this fragment.
         */
        fun newInstance(): LoginDialogFragment {
            val args = Bundle()
            val fragment = LoginDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
