/*
 * Hosts the app-info screen: onCreate gets the shared MainViewModel, asks it to read user data,
 * then places AppInfoFragment, which observes that same ViewModel, into the content frame. The
 * toolbar home button acts as back.
 */
package com.valvarix.android.view.menu.appinfo

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.MainViewModel

class AppInfoActivity : BaseActivity() {
    /**
     * Replaced in onCreate by the activity-scoped instance, which the fragment also fetches
     * through this activity.
     */
    private var mainViewModel = MainViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)

        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.readUserData()
        initFragment(AppInfoFragment(), "AppInfoFragment")
    }

    fun initFragment(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Zero ids mean no enter, exit, pop-enter or pop-exit animation.
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
        // Runs the replace at once, so the fragment is attached before onCreate returns.
        fragmentManager.executePendingTransactions()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {onBackPressed(); return true}

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
