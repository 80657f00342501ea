/*
 * Lets the user pick an app language from a radio group and then save it, with the view model
 * holding the pending choice. On activity creation the fragment subscribes to the view model's
 * appLanguage LiveData and then asks it to read the stored preference. Each emitted code checks
 * the matching radio button, and each check the user makes is passed back to the view model by
 * button id. The Save menu action has the view model persist the choice, then finishes the
 * activity with RESULT_OK.
 */
package com.valvarix.android.view.menu.language

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.widget.radiogroup.CustomRadioButton
import com.valvarix.android.view.widget.radiogroup.CustomRadioGroup
import com.valvarix.android.viewmodel.menu.language.AppLanguageViewModel

class AppLanguageFragment : BaseFragment() {
    private lateinit var appLanguageViewModel: AppLanguageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        activity?.setTitle(getString(R.string.app_language))
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the pending
        // choice lives across configuration changes such as rotation.
        appLanguageViewModel = ViewModelProviders.of(this).get(AppLanguageViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        subscribeUI(appLanguageViewModel)
        appLanguageViewModel.readAppLanguagePref()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_app_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The change listener is attached once the view exists; the appLanguage observer removes
        // it and re-attaches it around its own programmatic checks.
        requireView().findViewById<CustomRadioGroup>(R.id.app_language_options).setOnCheckedChangeListener(
                appLanguageOptionsOnChangeListener)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_menu_edit_profile, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_save -> {
                changeAppLanguage()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun subscribeUI(viewModel: AppLanguageViewModel) {
        // The fragment itself is the lifecycle owner, so updates arrive only while it is started
        // and observation ends when it is destroyed.
        viewModel.appLanguage.observe(this, object : Observer<String> {
            override fun onChanged(appLanguage: String?) {
                // Detach the listener while syncing the checked state so it doesn't fire
                requireView().findViewById<CustomRadioGroup>(R.id.app_language_options).setOnCheckedChangeListener(null)
                // Only "en" and "cn" select a button; any other code, or null, leaves the current
                // selection as it is.
                when(appLanguage) {
                    "en" -> {
                        requireView().findViewById<CustomRadioButton>(R.id.app_language_en).isChecked = true
                    }
                    "cn" -> {
                        requireView().findViewById<CustomRadioButton>(R.id.app_language_cn).isChecked = true
                    }
                }
                requireView().findViewById<CustomRadioGroup>(R.id.app_language_options).setOnCheckedChangeListener(
                        appLanguageOptionsOnChangeListener)

            }

        })
    }

    private fun changeAppLanguage() {
        appLanguageViewModel.saveAppLanguagePref()
        // Sets RESULT_OK for a caller that started this screen for a result, then finish closes
        // the screen.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    private val appLanguageOptionsOnChangeListener =
            object : CustomRadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    radioGroup: android.view.View,
                    radioButton: android.view.View,
                    isChecked: Boolean,
                    checkedId: Int
                ) {
                    // Only checkedId is forwarded, and turning it into a language is left to
                    // changeAppLanguagePref.
                    appLanguageViewModel.changeAppLanguagePref(checkedId)
                }

            }


}
