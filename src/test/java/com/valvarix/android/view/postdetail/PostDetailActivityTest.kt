package com.valvarix.android.view.postdetail

import android.content.Intent
import android.widget.EditText
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.firestore.FirebaseFirestore
import com.valvarix.android.R
import com.valvarix.android.Start
import com.valvarix.android.TestSupport
import com.valvarix.android.model.post.Comment
import com.valvarix.android.viewmodel.postdetail.PostDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job C3: a comment sent from the detail lands in posts/{id}/comments and comes back through the live listener. */
@RunWith(RobolectricTestRunner::class)
class PostDetailActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun sentCommentIsStoredAndListedNewestFirst() {
        val uid = TestSupport.signIn(TestSupport.ANNA)
        val main = Start.launchFromSplash() // caches the categories and the signed-in user
        val intent = Intent(main, PostDetailActivity::class.java)
            .putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, "post-01")
        val detail = Robolectric.buildActivity(PostDetailActivity::class.java, intent).setup().get()
        TestSupport.settle()

        detail.findViewById<EditText>(R.id.inputbox_edittext_msg).setText("Which line goes there?")
        detail.findViewById<android.view.View>(R.id.inputbox_btn_send).performClick()
        TestSupport.settle()

        val comments = ViewModelProviders.of(detail).get(PostDetailViewModel::class.java).comments.value!!
        assertEquals(listOf("Which line goes there?", "周末一起去吧 Let's go this weekend."),
            comments.take(2).map { it.message })
        assertEquals(4, comments.size)
        val stored = FirebaseFirestore.getInstance().collection("posts").document("post-01")
            .collection("comments").whereEqualTo("message", "Which line goes there?").get()
        TestSupport.settle()
        assertEquals(listOf(uid), stored.result!!.documents.map { it.toObject(Comment::class.java)!!.user?.id })
    }
}
