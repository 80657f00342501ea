/*
 * Shows a user's profile: it copies the user id from the launching intent into the arguments of a
 * MenuProfileFragment and places that fragment in the content frame. The toolbar home button acts
 * as back.
 */
package com.valvarix.android.view.menu

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity

class UserProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)

        var menuProfileFragment = MenuProfileFragment()

        val bundle = Bundle()
        // Reads the id under this activity's key and stores it again under the fragment's own key;
        // the launching intent must carry extras, since extras is dereferenced directly.
        bundle.putString(MenuProfileFragment.Param_UserId, intent.extras.getString(Param_UserId))
        menuProfileFragment.arguments = bundle

        initFragment(menuProfileFragment, "MenuProfileFragment")

        setTitle(getString(R.string.post_location))
    }

    companion object {
        /**
         * Key that callers use for the user id extra; the private setter keeps it from being
         * reassigned outside this class.
         */
        var Param_UserId = "Param_UserId"
            private set
    }

    fun initFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
        // Executes the replace immediately so the fragment is attached before onCreate continues;
        // nothing is added to the back stack.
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
