/*
 * Lists one kind of post, the user's own, liked or bookmarked, chosen by the post-type argument.
 * MainViewModel and ImageViewModel are scoped to the host activity and so shared with it, while
 * ProfileViewModel belongs to this fragment alone. The list is built in onViewCreated. Then
 * onActivityCreated subscribes to ProfileViewModel and starts the reads, and the resulting posts
 * fill the adapter together with MainViewModel's categories. Tapping a row opens
 * PostDetailActivity with the post's id and its bookmark state from MainViewModel.
 */
package com.valvarix.android.view.menu.myposts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.valvarix.android.R
import com.valvarix.android.model.post.PostModel
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.menu.adapter.MyPostAdapter
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.view.widget.dialog.ImageViewModel
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.menu.ProfileViewModel
import java.io.Serializable

class MyPostsFragment : BaseFragment(){

    private var myPostAdapter: MyPostAdapter? = null
    /**
     * Replaced in onCreate by provider-scoped instances before any other method reads them.
     */
    private var mainViewModel = MainViewModel()
    private var imageViewModel = ImageViewModel()
    private var profileViewModel = ProfileViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Scoped to the activity, so these are the same instances the host and its other fragments
        // get.
        mainViewModel = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)
        imageViewModel = ViewModelProviders.of(activity!!).get(ImageViewModel::class.java)

        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_post, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        subscribeMainUI(mainViewModel)
        subscribeUI(profileViewModel)
        mainViewModel.readCategories()
        // Loads the user's bookmarks, which openPostDetailView hands on.
        mainViewModel.readFBStoreUser()
        // The default applies only when arguments is null. A Bundle without the key yields 0,
        // which onPostsTypeSelected ignores.
        onPostsTypeSelected(arguments?.getInt(Param_PostType) ?: TYPE_POST_MY)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated runs before onActivityCreated, so the adapter exists before the observers
        // registered there can deliver posts.
        initUI()
    }

    private fun initUI() {
        view!!.findViewById<RecyclerView>(R.id.profile_posts).apply {
            setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
            addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL).apply {
                setDrawable(ContextCompat.getDrawable(context, R.drawable.section_divider)!!)
            })

            // Built from the activity, so initUI needs the fragment to be attached.
            myPostAdapter = MyPostAdapter(activity!!)
            myPostAdapter?.let { setAdapter(it) }
        }
    }

    private fun subscribeUI(profileViewModel: ProfileViewModel) {

        // Observers are bound to the fragment's lifecycle, and each callback looks its view up
        // again by id.
        profileViewModel.posts.observe(this, Observer { posts ->
            postAdapterObserver(posts)
        })

        profileViewModel.showEmptyView.observe(this@MyPostsFragment, Observer { isShow ->
            view!!.findViewById<AppCompatTextView>(R.id.empty_view).visibility =
                    if (isShow == true) View.VISIBLE
                    else View.GONE
        })

        profileViewModel.isLoading.observe(this@MyPostsFragment, Observer { fetching ->
            view!!.findViewById<ProgressBar>(R.id.empty_view_loading).visibility =
                    if (fetching == true) View.VISIBLE
                    else View.GONE
        })
    }

    private fun onPostsTypeSelected(postType: Int) {

        when (postType) {
            // With no signed-in user, the lookup is made with an empty id.
            TYPE_POST_MY -> profileViewModel.readFBStoreUserPostsById(FirebaseAuth.getInstance().currentUser?.uid ?: "")
            TYPE_POST_COLLECTED -> profileViewModel.readFBStoreBookmarkedPostsById()
            TYPE_POST_LIKED -> profileViewModel.readFBStoreLikedPostsById()
        }
    }

    private fun postAdapterObserver(posts: List<PostModel>?) {
        // If categories have not loaded yet, this emission is skipped and the adapter keeps its
        // previous data.
        if (posts != null && mainViewModel.categories.value != null) {
            myPostAdapter?.setData(posts, mainViewModel.categories.value!!)
            // The listener is set again on every update and replaces the earlier one.
            myPostAdapter?.setClickListener(object : MyPostAdapter.ItemClickListener {
                override fun onItemClick(postModelDocId: String) {
                    openPostDetailView(postModelDocId)
                }
            })
        }
    }

    private fun subscribeMainUI(mainViewModel: MainViewModel) {
    }

    fun openPostDetailView(postModelDocId: String) {
        val intent = Intent(context, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The cast selects putExtra's Serializable overload for the bookmark flag.
        intent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED, mainViewModel.checkPostIsBookmarked(postModelDocId) as Serializable)
        startActivity(intent)
    }

    companion object {
        val Param_UserId: String = "Param_UserId"
        val Param_PostType: String = "Param_PostType"

        /**
         * Matched in onPostsTypeSelected; any other value requests no posts.
         */
        val TYPE_POST_MY = 1
        val TYPE_POST_LIKED = 2
        val TYPE_POST_COLLECTED = 3
    }

}
