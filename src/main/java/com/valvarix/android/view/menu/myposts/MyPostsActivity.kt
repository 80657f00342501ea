/*
 * Hosts one MyPostsFragment in R.id.content_frame, copying the user id and post type from the
 * launching intent's extras into the fragment's arguments, and treats the toolbar home action as
 * back. The launching intent must carry extras, because both reads go through extras!!.
 */
package com.valvarix.android.view.menu.myposts

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity

class MyPostsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_post)

        MyPostsFragment().apply {
            arguments = Bundle().apply {
                // A missing post type is read here as 0, not as the fragment's default type.
                putString(MyPostsFragment.Param_UserId, intent.extras!!.getString(Param_UserId))
                putInt(MyPostsFragment.Param_PostType, intent.extras!!.getInt(Param_PostType))
            }
            initFragment(this, "MyPostsFragment")
        }

        title = getString(R.string.post_location)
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

    fun initFragment(fragment: Fragment, tag: String) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.setCustomAnimations(0, 0, 0, 0)
        transaction.replace(R.id.content_frame, fragment, tag)
        transaction.commit()
        // Runs the commit at once, so the fragment is attached before onCreate goes on to set the
        // title.
        fm.executePendingTransactions()
    }

    companion object {
        val Param_UserId = "Param_UserId"
        val Param_PostType = "Param_PostType"
    }
}
