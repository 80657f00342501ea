/*
 * Hosts the posts map screen. onCreate gets activity-scoped MainViewModel and PostsMapModel,
 * starts reading categories, and copies the category extra into the current filter. It then swaps
 * a PostsMapFragment into content_frame.
 */
package com.valvarix.android.view.map

import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.map.PostsMapModel

class PostMapActivity : BaseActivity() {

    /**
     * These default instances are replaced in onCreate by the activity-scoped ones from
     * ViewModelProviders, which survive configuration changes.
     */
    private var mainViewModel: MainViewModel = MainViewModel()
    private var postsMapModel: PostsMapModel = PostsMapModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_base_fragments)

        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        postsMapModel = ViewModelProviders.of(this).get(PostsMapModel::class.java)
        mainViewModel.readCategories()
        collectBundle()

        initFragment(PostsMapFragment(), "PostsMapFragment")
    }

    /**
     * Replaces whatever is in content_frame with no animations; executePendingTransactions runs
     * the commit at once, so the fragment is attached when this returns.
     */
    fun initFragment(fragment: Fragment, tag: String) {
        val fm = supportFragmentManager
        fm.beginTransaction()?.let {
            it.setCustomAnimations(0, 0, 0, 0)
            it.replace(R.id.content_frame, fragment, tag)
            it.commit()
            fm.executePendingTransactions()
        }
    }

    /**
     * Without the category extra the activity backs out; -1 is used only when the extra exists but
     * is not an int.
     */
    private fun collectBundle() {
        if (intent.hasExtra(PARAM_CATEGORY)){
            postsMapModel.currentSelectedFilter.value = intent.getIntExtra(PARAM_CATEGORY, -1)

        } else{
            onBackPressed()
        }
    }

    /**
     * The toolbar up arrow acts like back; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Clears focus from a focused EditText when a touch starts outside of it
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v != null && v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // rawX and rawY are screen coordinates, matching the global visible rect; the
                // event still reaches super, so normal dispatch goes on.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) v.clearFocus()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        val PARAM_CATEGORY = "PARAM_CATEGORY"
    }
}
