/*
 * Robolectric test of the photo step on the create-post screen. It signs in TestSupport.ANNA,
 * reads the category groups, builds CreatePostActivity and taps the first category row. It then
 * taps the photo button and checks that ImagePickerActivity was started for a result. It answers
 * that request with one sample PNG copied into the cache and expects the post_photo_rv list to
 * show one thumbnail drawn as a TransitionDrawable. TestSupport.settle is called after each step
 * before anything is read.
 */
package com.valvarix.android.view.post

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.features.ImagePickerActivity
import com.esafirm.imagepicker.model.Image
import com.valvarix.android.R
import com.valvarix.android.TestSupport
import com.valvarix.android.viewmodel.SplashViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job E1's picture step: the photo button opens the image picker, and its pick shows as a thumbnail. */
@RunWith(RobolectricTestRunner::class)
class CreatePostContentFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun pickedImageShowsAsThumbnail() {
        TestSupport.signIn(TestSupport.ANNA)
        // The category groups are read before the screen is built, because the click below needs
        // category_rv to hold at least one row.
        SplashViewModel().readCategoryGroup()
        TestSupport.settle()
        val activity = Robolectric.buildActivity(CreatePostActivity::class.java).setup().get()
        TestSupport.settle()
        val categories = activity.findViewById<RecyclerView>(R.id.category_rv)
        // RecyclerView creates its child views only on measure and layout, so without layOut the
        // search for category_child_container would find no row.
        layOut(categories)
        // findViewById returns the first match in the tree, which here is the first category row.
        categories.findViewById<View>(R.id.category_child_container).performClick()
        TestSupport.settle()

        activity.findViewById<View>(R.id.post_add_photo_btn).performClick()
        // The picker does not run. Robolectric only records the started intent so the test can
        // answer it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, picker.intent.component!!.className)
        val png = File(activity.cacheDir, "picked.png")
        // copyTo without overwrite throws if picked.png already exists. The source path is
        // relative to the test run's working directory.
        File("stubs/data/images/photo_1.png").copyTo(png)
        val picked = arrayListOf(Image(1, png.name, png.path))
        // receiveResult reuses the request code the intent was started with (ImagePicker's 2000).
        // The extra key is the one ImagePicker.getImages reads.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("imagepicker.selectedImages", picked))
        TestSupport.settle()

        val thumbs = activity.findViewById<RecyclerView>(R.id.post_photo_rv)
        assertEquals(1, thumbs.adapter!!.itemCount)
        layOut(thumbs)
        TestSupport.settle()
        // The adapter asks Glide for a cross-fade from its placeholder, which it runs once the file has loaded.
        val thumb = thumbs.getChildAt(0).findViewById<ImageView>(R.id.thumb_img).drawable
        assertTrue(thumb is TransitionDrawable)
    }

    /**
     * Gives the list an exact width of 1080 and a height of at most 1920, then places it in that
     * box so it binds its rows.
     */
    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
    }
}
