/*
 * Shows the app version and the sign-in method of the current user. It takes the MainViewModel
 * scoped to its host activity, so the user data that the activity asked to read arrives through
 * the userModel LiveData. Observation starts in onActivityCreated, once the layout exists. Each
 * non-null update writes the version text and turns the provider id into a label.
 */
package com.valvarix.android.view.menu.appinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.viewmodel.MainViewModel

class AppInfoFragment : BaseFragment() {

    private var mainViewModel = MainViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Scoped to the activity, not the fragment, so this is the same instance whose
        // readUserData the host activity called.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        activity?.setTitle(getString(R.string.app_info))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribed after onCreateView because the observer writes into views that the layout
        // inflation creates.
        subscribeMainUI(mainViewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_app_info, container, false)
    }

    private fun subscribeMainUI(viewModel: MainViewModel) {

        viewModel.userModel.observe(
            this,
            object : Observer<UserModel> {
                override fun onChanged(userModel: UserModel?) {
                    if (userModel != null) {
                        // The text is the version name, then the code in parentheses, for example
                        // "1.2.0 (12)"; it is skipped if the fragment is detached.
                        activity?.let { activity ->
                            activity.findViewById<AppCompatTextView>(R.id.appinfo_version).text =
                                GeneralUtils.getVersion(activity) + " (" + GeneralUtils.getVersionCode(activity) + ")"
                        }

                        // A user with providerId "google.com" shows "Google" here.
                        val authMethod =
                            getAuthMethod(userModel.providerId)
                        val loginView = requireView().findViewById<AppCompatTextView>(R.id.appinfo_login)
                        loginView.text = authMethod
                    }
                }
            }
        )
    }

    /**
     * Maps a provider id to a display label; null, or any id not listed such as "twitter.com",
     * gives "Unknown".
     */
    private fun getAuthMethod(providerId: String?): String {
        if (providerId != null) {
            when (providerId) {
                "password" -> return "Email"

                "google.com" -> return "Google"

                "facebook.com" -> return "Facebook"

                "phone" -> return "Phone"

            }
        }
        return "Unknown"
    }
}
