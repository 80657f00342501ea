/*
 * Shows the user's notifications in a vertical list and opens a post or merchant screen when one
 * is tapped. A NotificationViewModel owned by this fragment supplies the list, an empty-state flag
 * and a loading flag. The activity-scoped MainViewModel triggers reloads when its authentication
 * state emits and answers whether a post is bookmarked. The list and adapter are built in
 * onViewCreated before the observers attach in onActivityCreated, so each observer finds the view
 * and adapter in place. Each resume clears the app's system notifications and broadcasts a zero
 * count within the app.
 */
package com.valvarix.android.view.notification

import android.app.NotificationManager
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.model.user.NotificationModel
import com.valvarix.android.util.GeneralUtils
import com.valvarix.android.view.BaseFragment
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.notification.adapter.NotificationAdapter
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.viewmodel.MainViewModel
import com.valvarix.android.viewmodel.notification.NotificationViewModel

import java.io.Serializable

class NotificationFragment : BaseFragment() {
    private var notificationAdapter: NotificationAdapter? = null

    /**
     * Both view models start as plain instances and are replaced in onCreate by provider-held
     * ones; the main one is scoped to the activity, so this fragment shares its state with the
     * activity.
     */
    private var mainViewModel: MainViewModel = MainViewModel()

    private var notificationViewModel: NotificationViewModel = NotificationViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainViewModel = ViewModelProviders.of(
            requireActivity()
        ).get(MainViewModel::class.java)

        notificationViewModel = ViewModelProviders.of(this).get(NotificationViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        subscribeMainUI(mainViewModel)
        subscribeUI(notificationViewModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notificaitons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // cancelAll removes every notification this app has posted to the status bar.
        val nMgr = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancelAll()

        // The local broadcast carries num set to 0, so receivers of this action get a count of
        // zero.
        val intent = Intent(Constants.BroadcastAction_Notification)
        intent.putExtra("num", 0)
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(intent)
    }


    private fun subscribeMainUI(viewModel: MainViewModel) {
        // Any emission reloads the list, whatever its value, including a current value delivered
        // as soon as observing starts.
        viewModel.isAuthenticated.observe(this, Observer {
            notificationViewModel.loadNotifications()
        })
    }

    private fun subscribeUI(viewModel: NotificationViewModel) {
        viewModel.notifications.observe(this, Observer { items -> postAdapterObserver(items) })
        viewModel.showEmptyView.observe(this, Observer { isShown ->
            val view = this@NotificationFragment.view!!.findViewById<AppCompatTextView>(R.id.empty_view)
            // A null flag counts as hidden.
            view.visibility = if (isShown == true) View.VISIBLE else View.GONE
        })
        viewModel.isLoading.observe(this, Observer { isShown ->
            val view: ProgressBar = this@NotificationFragment.view!!.findViewById(R.id.empty_view_loading)
            view.visibility = if (isShown == true) View.VISIBLE else View.GONE
        })
    }

    private fun postAdapterObserver(posts: List<NotificationModel>?) {
        // A null list leaves the current rows as they are.
        if (posts != null) notificationAdapter?.setData(posts)
    }

    private fun initUI() {
        view!!.findViewById<RecyclerView>(R.id.notifi_rv).apply {
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // Each adapter callback goes to a matching fragment action: merchant taps open the
            // profile, copy puts the text on the clipboard, and item taps open the post.
            notificationAdapter = NotificationAdapter(activity!!, object : NotificationAdapter.onItemClickListner {
                override fun onMerchantItemClicked(merchantId: String) {
                    openMerchantDetailView(merchantId)
                }

                override fun onCopy(content: String) {
                    GeneralUtils.copyTextToClipboard(context, content)
                }

                override fun onItemClicked(postId: String) {
                    openPostDetailView(postId)
                }
            })
            adapter = notificationAdapter
        }
    }

    fun openPostDetailView(postModelDocId: String) {
        val intent = Intent(context, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The bookmark state is read from MainViewModel at the moment of the tap and cast to
        // Serializable so it can travel in the intent.
        intent.putExtra(
            PostDetailActivity.PARAM_IS_BOOKMARKED,
            mainViewModel.checkPostIsBookmarked(postModelDocId) as Serializable
        )
        this.startActivity(intent)
    }

    fun openMerchantDetailView(merchantId: String) {
        val intent = Intent(context, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        this.startActivity(intent)
    }
}
