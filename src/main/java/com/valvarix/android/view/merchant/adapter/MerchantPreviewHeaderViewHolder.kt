package com.valvarix.android.view.merchant.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R

/**
 * Holds the order note row. Every edit of the note is passed on whole to the listener. Both
 * fields are nullable, as findViewById gives null for an id the layout lacks.
 */
class MerchantPreviewHeaderViewHolder(itemView: View, listener: NoteChangeListener?) : RecyclerView.ViewHolder(itemView) {

    var preview_header: LinearLayoutCompat? = itemView.findViewById(R.id.preview_header)
    var previewNote: AppCompatEditText? = itemView.findViewById(R.id.preview_note)

    init {
        previewNote?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                listener?.onTextChanged(s?.toString() ?: "")
            }
        })
    }

    interface NoteChangeListener {
        fun onTextChanged(text: String)
    }
}
