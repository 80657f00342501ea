/*
 * Inflates a layout holding a text field and an image list, then wires them to an optional view
 * model and a thumbnail adapter. The final text of every edit goes to the view model for
 * validation. setMsgImages revalidates the images, shows or hides the list, and hands the images
 * to the adapter. The view model and the click listener are plain settable fields, so each call
 * uses whatever is assigned at that moment.
 */
package com.valvarix.android.view.widget.inputbox

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.esafirm.imagepicker.model.Image
import com.valvarix.android.R
import com.valvarix.android.util.setVisibility
import com.valvarix.android.view.widget.inputbox.adapter.InputBoxImageRecylerAdapter
import com.valvarix.android.viewmodel.comment.InputBoxViewModel
import kotlinx.android.synthetic.main.view_inputbox.view.*

class InputBoxView : ConstraintLayout {
    companion object {
        var NUM_OF_IMAGES: Int = 1
            private set
        var MAX_OF_COMMENT: Int = 1000
            private set
        var NUM_OF_IMAGES_VIP: Int = 1
            private set
    }

    var imageRecyclerClickListener: InputBoxImageRecylerAdapter.ItemClickListener? = null

    private var imageAdapter: InputBoxImageRecylerAdapter
    var inputBoxViewModel: InputBoxViewModel? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        imageAdapter = InputBoxImageRecylerAdapter(context)
        // Inflation has to come before the synthetic lookups below, which find children of this
        // layout.
        View.inflate(context, R.layout.view_inputbox, this)
        inputbox_photo_list.adapter = imageAdapter

        inputbox_edittext_msg.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // While no view model is assigned, the text is not validated at all.
                inputBoxViewModel?.validateComment(s.toString())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    fun setMsgImages(images: List<Image>) {
        inputBoxViewModel?.validateImage()

        // An empty list hides the image list and a non-empty one shows it.
        inputbox_photo_list.setVisibility(images.isNotEmpty())


        imageAdapter.setData(images)

        // The listener is passed on only when it is set, so one assigned later reaches the adapter
        // only on the next call.
        imageRecyclerClickListener?.let {
            imageAdapter.setClickListener(it)
        }



    }

    fun setToUserInfo(toUserName: String) {
        // Example: "bob" fills the field with "@bob " and puts the cursor at index 5, the end. An
        // empty name leaves the existing text untouched.
        if (toUserName.length > 0) {
            inputbox_edittext_msg.setText("@$toUserName ")
            inputbox_edittext_msg.setSelection( inputbox_edittext_msg.text?.length ?: 0)
        }
    }

}
