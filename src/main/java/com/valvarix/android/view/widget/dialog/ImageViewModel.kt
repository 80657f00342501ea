/*
 * Holds the media list and starting index that callers share with the image dialog.
 */
package com.valvarix.android.view.widget.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valvarix.android.model.post.Media

class ImageViewModel : ViewModel() {
    val selectedMedias = MutableLiveData<List<Media>>()
    val selectedPosition: MutableLiveData<Int> = MutableLiveData()
}
