/*
 * Shows one fragment in content_frame, chosen by the integer filter type in the launching intent.
 * Experiences get TagsFragment, while topics and hots get TagsFilterPostsFragment with the type
 * passed on. A missing or unknown type makes the activity back out at once, and the action bar's
 * home button also goes back.
 */
package com.valvarix.android.view.home

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.valvarix.android.R
import com.valvarix.android.view.BaseActivity
import com.valvarix.android.viewmodel.home.TagsViewModel

class TagsActivity : BaseActivity() {
    private lateinit var tagsViewModel: TagsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_base_fragments)

        tagsViewModel =
                ViewModelProviders.of(this)
                        .get(TagsViewModel::class.java)

        // Without the extra, or with a value outside 0 to 2 (for example 5), onBackPressed runs
        // instead of a fragment being shown.
        if (intent.hasExtra(Param_FilterType)){
            val filterType = intent.getIntExtra(Param_FilterType, -1)
            if (filterType == FilterType_Experiences){
                initFragment(TagsFragment(), "TagsFragment")
            }else if (filterType == FilterType_Topics || filterType == FilterType_Hots){
                initTagsFilterPostsFragmentByFilterType(filterType)
            }else{
                onBackPressed()
            }
        }else{
            onBackPressed()
        }
    }

    /**
     * Topics and hots share one fragment class, which reads the filter type from its arguments
     * under the same Param_FilterType key.
     */
    private fun initTagsFilterPostsFragmentByFilterType(filterType: Int) {
        val tagsFilterPostsFragment = TagsFilterPostsFragment()
        val bundle = Bundle()
        bundle.putInt(Param_FilterType, filterType)
        tagsFilterPostsFragment.arguments = bundle

        initFragment(tagsFilterPostsFragment, "TagsFilterPostsFragment")
    }

    /**
     * The second argument becomes the fragment's tag; this transaction is not added to the back
     * stack.
     */
    private fun initFragment(fragment: Fragment, toBackStackName: String?) {
        val fragmentManager = supportFragmentManager
        val fragmentTran = fragmentManager.beginTransaction()
        // Zero resource ids turn off the enter, exit and pop animations.
        fragmentTran.setCustomAnimations(0, 0, 0, 0)
        fragmentTran.replace(R.id.content_frame, fragment, toBackStackName)
        fragmentTran.commit()
        // This runs the commit at once, so the fragment is attached before onCreate returns.
        fragmentManager.executePendingTransactions()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item has a null itemId, which falls through to the superclass.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Callers put one of these three codes under Param_FilterType; onCreate accepts no other
     * value.
     */
    companion object{
        val Param_FilterType = "Param_FilterType"
        val FilterType_Experiences = 0
        val FilterType_Topics = 1
        val FilterType_Hots = 2
    }

}
