/*
 * Pager adapter over fragments added in order with addFragment, which feeds getItem and getCount.
 * It also records the fragment instances the pager actually creates, keyed by position. This lets
 * callers reach a live page through getRegisteredFragment.
 */
package com.valvarix.android.view

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import java.util.ArrayList

/**
 * Fragment adapter
 */
class MainViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()
    /**
     * Filled in instantiateItem and cleared in destroyItem, so it holds only pages that currently
     * exist.
     */
    internal var registeredFragments = SparseArray<Fragment>()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super can hand back a fragment the FragmentManager already holds rather than the one in
        // mFragmentList, which is why the returned instance is the one recorded.
        val fragment = super.instantiateItem(container, position)
                as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    fun getRegisteredFragment(position: Int): Fragment {
        return registeredFragments.get(position)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }
}
