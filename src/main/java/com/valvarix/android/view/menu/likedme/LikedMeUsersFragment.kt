/*
 * Shows, in a vertical list, the users who liked a given user, and opens a profile when one is
 * tapped. Data flows through the view model's LiveData. collectBundle posts the user id from the
 * arguments, the userId observer then starts loadLikedMeUsers, and the likedMeUsers, showEmptyView
 * and isLoading observers fill the adapter and toggle the empty text and the progress bar. The
 * adapter is built in onViewCreated, before onActivityCreated subscribes and posts the id, so
 * loaded lists have an adapter to go to.
 */
package com.valvarix.android.view.menu.likedme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvarix.android.R
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.menu.UserProfileActivity
import com.valvarix.android.view.menu.likedme.adapter.LikedMeUsersAdapter
import com.valvarix.android.viewmodel.menu.likedme.LikedMeUsersViewModel

class LikedMeUsersFragment : BaseFragment() {
    private var likedMeUsersAdapter: LikedMeUsersAdapter? = null
    /**
     * onCreate replaces this inline instance with the provider-scoped one, and only that one is
     * observed.
     */
    private var likedMeUsersViewModel = LikedMeUsersViewModel()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        likedMeUsersViewModel = ViewModelProviders.of(this).get(LikedMeUsersViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        subscribeUI(likedMeUsersViewModel)
        // postValue delivers on a later main-thread pass, and the userId observer set up just
        // above then starts the load.
        collectBundle()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_likedme_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun collectBundle() {
        likedMeUsersViewModel.userId.postValue(arguments?.getString(Param_UserId))
    }

    private fun subscribeUI(viewModel: LikedMeUsersViewModel) {
        viewModel.userId.observe(this, object : Observer<String> {
            override fun onChanged(userId: String?) {
                // The delivered id isn't passed along, so every userId emission, including null,
                // calls loadLikedMeUsers.
                viewModel.loadLikedMeUsers()
            }
        })
        viewModel.likedMeUsers.observe(this, object : Observer<List<UserModel>> {
            override fun onChanged(userModels: List<UserModel>?) {
                postAdapterObserver(userModels)
            }
        })
        viewModel.showEmptyView.observe(this, object : Observer<Boolean> {
            override fun onChanged(showEmptyView: Boolean?) {
                // Both null and false hide the empty text; only true shows it.
                requireView().findViewById<AppCompatTextView>(R.id.empty_view).visibility = when(showEmptyView) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }
        })
    viewModel.isLoading.observe(this, object : Observer<Boolean> {
            override fun onChanged(showLoading: Boolean?) {
                requireView().findViewById<ProgressBar>(R.id.empty_view_loading).visibility =
                    when (showLoading) {
                        true -> View.VISIBLE
                        else -> View.GONE
                    }
            }
        })
    }

    private fun postAdapterObserver(userModels: List<UserModel>?) {
        // A null list is ignored and the adapter keeps its current rows; the adapter itself stays
        // null until initUI has built it.
        if (userModels != null) {
            likedMeUsersAdapter?.setData(userModels)
        }
    }

    private fun initUI() {
        // The host activity serves as the adapter's context; if the fragment is detached, no
        // adapter is set and the null-safe setData call later drops every list.
        activity?.let { context ->
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.likedme_rv)
            recyclerView.layoutManager = LinearLayoutManager(
                    recyclerView.context,
                    RecyclerView.VERTICAL,
                    false)

            likedMeUsersAdapter = LikedMeUsersAdapter(context, object : LikedMeUsersAdapter.onItemClickListner {
                override fun onItemClicked(userId: String) {
                    openUserProfileView(userId)
                }
            })

            recyclerView.adapter = likedMeUsersAdapter
        }

    }

    companion object {
        val Param_UserId = "Param_UserId"
    }

    internal fun openUserProfileView(userId: String) {
        val intent = Intent(context, UserProfileActivity::class.java).apply {
            putExtra(UserProfileActivity.Param_UserId, userId)
        }
        // context is null once the fragment is detached, in which case the tap does nothing.
        context?.startActivity(intent)
    }
}
