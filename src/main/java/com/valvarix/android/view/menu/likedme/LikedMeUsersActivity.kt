/*
 * Hosts the list of users who liked a given user. It reads Param_UserId from the launching intent,
 * passes it on in the arguments of a new LikedMeUsersFragment, and places that fragment in
 * content_frame.
 */
package com.valvarix.android.view.menu.likedme

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity

class LikedMeUsersActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)
        val fragment = LikedMeUsersFragment()
        // The fragment reads its user id from its own arguments rather than from this intent, so
        // the value is put into a fresh Bundle under the fragment's key.
        fragment.arguments = Bundle().apply {
            putString(LikedMeUsersFragment.Param_UserId, intent.extras.getString(Param_UserId))
        }
        initFragment(fragment, "LikedMeUsersFragment")
        title = getString(R.string.post_location)
    }

    companion object {
        val Param_UserId = "Param_UserId"
    }

    fun initFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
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
