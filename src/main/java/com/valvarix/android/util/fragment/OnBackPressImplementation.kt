package com.valvarix.android.util.fragment

import androidx.fragment.app.Fragment

/**
 * Back handling for a fragment that hosts child fragments: the topmost child is asked first, and
 * when it does not consume back, the child back stack is popped. A fragment with an empty child
 * back stack does not consume back, so its activity handles it.
 */
class OnBackPressImplementation(private val parentFragment: Fragment?) : OnBackPressListener {

    override fun onBackPressed(): Boolean {
        val fragment = parentFragment ?: return false
        val childFragmentManager = fragment.childFragmentManager
        if (childFragmentManager.backStackEntryCount == 0) {
            return false
        }
        val childFragment = childFragmentManager.fragments.lastOrNull { it.isVisible }
        if ((childFragment as? OnBackPressListener)?.onBackPressed() != true) {
            childFragmentManager.popBackStack()
        }
        return true
    }
}
