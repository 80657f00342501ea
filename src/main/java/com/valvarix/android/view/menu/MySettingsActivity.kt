/*
 * Hosts the profile-editing screen: it binds the activity-scoped MainViewModel, asks it to read
 * the stored user, then places MenuEditProfileFragment in the content frame. The toolbar home
 * button falls back to normal back handling.
 */
package com.valvarix.android.view.menu

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.MainViewModel

class MySettingsActivity : BaseActivity() {
    private var mainViewModel: MainViewModel = MainViewModel()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)
        // Replaces the placeholder from the field initializer with the provider-held instance,
        // which survives configuration changes and is the same one any later
        // ViewModelProviders.of(this) lookup returns.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)

        mainViewModel.readFBStoreUser()
        initFragment(MenuEditProfileFragment(), "MenuEditProfileFragment")
    }

    fun initFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
        // Runs the committed replace at once instead of on a later main-loop pass, so the fragment
        // is attached when this returns; no back-stack entry is added, so back leaves the
        // activity.
        supportFragmentManager.executePendingTransactions()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
