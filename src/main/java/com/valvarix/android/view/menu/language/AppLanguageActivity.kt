/*
 * Hosts the app-language screen. onCreate inflates a layout that holds content_frame and puts an
 * AppLanguageFragment there, and the toolbar's home button is routed to back navigation.
 */
package com.valvarix.android.view.menu.language

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity

class AppLanguageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)
        initFragment(AppLanguageFragment(), "AppLanguageFragment")
    }

    fun initFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
        // Runs the committed replace at once, so the fragment is attached before onCreate returns
        // rather than on a later main-loop pass.
        supportFragmentManager.executePendingTransactions()
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
