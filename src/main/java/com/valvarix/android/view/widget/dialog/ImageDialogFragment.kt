/*
 * Displays media chosen elsewhere as a full-screen, swipeable pager with a page indicator. The
 * media list and starting index come from an ImageViewModel scoped to the host activity, which
 * must be filled before this dialog's view is created. Only the local-or-remote flag travels in
 * the fragment arguments. Tapping the close icon or the container dismisses it.
 */
package com.valvarix.android.view.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.valvarix.android.R
import com.valvarix.android.view.widget.dialog.adapter.ImagePagerAdapter

import me.relex.circleindicator.CircleIndicator

class ImageDialogFragment : DialogFragment() {

    companion object {
        val TAG: String = "ImageDialogFragment"

        val Param_IsLocal = "Param_IsLocal"

        /**
         * This overload leaves the flag out, and onViewCreated then reads it as false.
         */
        fun newInstance(): ImageDialogFragment {
            val fragment = ImageDialogFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        fun newInstance(isLocal: Boolean): ImageDialogFragment {
            val fragment = ImageDialogFragment()
            val args = Bundle()
            args.putBoolean(Param_IsLocal, isLocal)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Placeholder until onCreate swaps in the activity-scoped instance; onViewCreated runs after
     * onCreate, so it reads the shared data.
     */
    private var imageViewModel: ImageViewModel = ImageViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogThemeFullScreen)
        imageViewModel = run {
            ViewModelProviders.of(requireActivity()).get(ImageViewModel::class.java)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Keeps the keyboard hidden when the dialog opens and lets the window resize if it
        // appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        
        return inflater.inflate(R.layout.dialog_fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // If no media list has been posted, the pager gets no adapter and the indicator is not
        // bound, while the close actions below still work.
        imageViewModel.selectedMedias.value?.let { media ->
            context?.let { context ->
                (requireView().findViewById<ViewPager>(R.id.dialog_image_vp)).apply {
                    adapter = ImagePagerAdapter(context, media, arguments?.getBoolean(Param_IsLocal, false))
                    // An unset position starts on the first page.
                    currentItem = imageViewModel.selectedPosition.value ?: 0
                }

                requireView().findViewById<CircleIndicator>(R.id.vp_indicator).setViewPager(requireView().findViewById<ViewPager>(R.id.dialog_image_vp))
            }
        }



        requireView().findViewById<AppCompatImageView>(R.id.dialog_close).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ConstraintLayout>(R.id.main_container).setOnClickListener{
            dismiss()
        }
    }
}
