/*
 * Base fragment that hands back presses to an OnBackPressImplementation built around itself, and
 * lets a subclass set its host activity's title, skipping a null title or a detached fragment.
 */
package com.valvarix.android.view

import androidx.fragment.app.Fragment
import com.valvarix.android.util.fragment.OnBackPressImplementation
import com.valvarix.android.util.fragment.OnBackPressListener

/**
 * Represents Fragment
 */
abstract class BaseFragment : Fragment(), OnBackPressListener {
    override fun onBackPressed(): Boolean {
        return OnBackPressImplementation(this).onBackPressed()
    }

    fun setToolbarTitle(titleString: String?) {
        titleString?.let {
            this.activity?.apply {
                this.title = it
            }
        }
    }

}
