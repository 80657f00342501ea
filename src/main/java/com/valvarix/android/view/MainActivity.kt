/*
 * Hosts the main screen: a five-page ViewPager driven by a bottom TabLayout, a toolbar whose title
 * opens a category picker, and a top filter tab row built from cached category choices. Toolbar
 * and filter-row visibility, badge refreshes and logout resets all pass through LiveData fields of
 * MainViewModel, which this activity both sets and observes. Deep-link intents, from launch or
 * from onNewIntent, are parsed for a post or merchant id and open the matching detail screen after
 * a short delay. A local broadcast receiver, registered in onResume and unregistered in onDestroy,
 * updates the notification and menu tab badges.
 */
package com.valvarix.android.view

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.categoryperonalization.Category
import com.valvarix.android.model.categoryperonalization.CategoryPsModel
import com.valvarix.android.model.user.UserModel
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.util.cloudmessage.MyFirebaseMessagingService
import com.valvarix.android.util.tracking.GATrackerHelper
import com.valvarix.android.util.tracking.TrackingViewCategoryEvent
import com.valvarix.android.view.categorypersonalization.CategoryPickerDialogFragment
import com.valvarix.android.view.home.HomeFragment
import com.valvarix.android.view.interfaces.OnTabSingleClick
import com.valvarix.android.view.interfaces.OnTabSingleClickListener
import com.valvarix.android.view.menu.MenuFragment
import com.valvarix.android.view.merchant.MerchantFragment
import com.valvarix.android.view.merchant.profile.MerchantProfileActivity
import com.valvarix.android.view.notification.NotificationFragment
import com.valvarix.android.view.post.CreatePostActivity
import com.valvarix.android.view.postdetail.PostDetailActivity
import com.valvarix.android.view.widget.MushroomView
import com.valvarix.android.viewmodel.MainViewModel

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {
    private var adapter: MainViewPagerAdapter? = null
    // Replaced in onCreate by the instance from ViewModelProviders, which is the one the observers
    // are attached to, so nothing should use this field before that assignment.
    private var mainViewModel = MainViewModel()
    // Id taken from a deep link and read later by the delayed runnables; it is set just before
    // either runnable is posted, which is what their non-null assertions rely on.
    private var mCTAQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The view model must be in place before subscribeMainUI and initUI, since both read it;
        // the values initViewPager posts are then applied by the observers registered here.
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.readCategories()

        subscribeMainUI(mainViewModel)

        initUI()

        // Only a launch intent carrying a data Uri is treated as a deep link; later links arrive
        // through onNewIntent.
        if(intent.data != null){
            checkingScheme(getIntent())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, so checkingScheme parses the latest
        // link rather than the one the activity was launched with.
        setIntent(intent)
        checkingScheme(getIntent())
    }

    override fun onResume() {
        super.onResume()
        // listen to notification broadcast
        val lbm = LocalBroadcastManager.getInstance(this)
        // Badge updates arrive as local broadcasts with this action; the receiver reads their type
        // and num extras.
        lbm.registerReceiver(notificationBroadcastReceiver, IntentFilter(Constants.BroadcastAction_Notification))

        // Repeated on every return to the screen, so changes made in other activities are picked
        // up.
        mainViewModel.readFBStoreUser()
        mainViewModel.checkPendingOrder()
    }

    private fun subscribeMainUI(viewModel: MainViewModel){
        // Only true shows the filter row; false or null hides it.
        viewModel.isTopFilterTabsVisible.observe(this, Observer<Boolean> { isVisible ->
            if(isVisible == true){
                top_filter_container.visibility = View.VISIBLE
            }else{
                top_filter_container.visibility = View.GONE
            }
        })

        // Logo and title are mutually exclusive: true shows the title, false or null shows the
        // logo.
        viewModel.isToolbarTitleVisible.observe(this, Observer<Boolean> { isVisible ->
            if(isVisible == true){
                toolbar_logo.visibility = View.GONE
                toolbar_title.visibility = View.VISIBLE
            }else{
                toolbar_logo.visibility = View.VISIBLE
                toolbar_title.visibility = View.GONE
            }
        })


        viewModel.isFilterUpdated.observe(this, Observer<Boolean> { isUpdated ->
            if(isUpdated == true){
                initFilterTab()
            }
        })

        // The flag is reset to false after handling, so the reset to page 0 is not repeated when
        // LiveData redelivers its last value to this observer after a lifecycle restart.
        viewModel.isLoggedOut.observe(this, Observer<Boolean> { isLoggedOut ->
            if(isLoggedOut == true){
                mainViewModel.readFBStoreUser()
                viewpager.currentItem = 0
                mainViewModel.isLoggedOut.value = false
                mainViewModel.refreshTabMenuMushroom.value = true
            }
        })


        viewModel.refreshTabMenuMushroom.observe(this, Observer<Boolean> { isRefresh ->
            if(isRefresh == true){
                updateMenuMushrooms()
            }
        })

        // Any new user value, including null, requests a menu badge refresh.
        viewModel.userModel.observe(this, Observer<UserModel> { userModel ->
            mainViewModel.refreshTabMenuMushroom.value = true
        })

        // A negative index stands for the "all" choice and shows the tab_all text; a category with
        // a null name gives an empty title.
        viewModel.currentHomeSelectedCategory.observe(this, Observer<Category> { category ->
            if(category != null) {
                if(category.index >= 0) {
                    toolbar_title.setText(category.name?.name ?: "")
                }else{
                    toolbar_title.setText(getString(R.string.tab_all))
                }
            }
        })

    }

    // initViewPager must run before initTabs, because setupWithViewPager needs the adapter to
    // create the tabs.
    private fun initUI(){
        // The action bar title is cleared so only the custom toolbar_title and logo views are
        // shown.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""

        initToolbar()

        initFilterTab()

        initViewPager()

        initTabs()

    }

    private fun initToolbar(){
        toolbar_title.setText(getString(R.string.tab_all))

        // Each tap adds a fresh picker dialog; commitAllowingStateLoss lets the tap work even
        // after the activity state has been saved.
        toolbar_title.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                supportFragmentManager?.beginTransaction()?.apply {
                    this.add(CategoryPickerDialogFragment(), CategoryPickerDialogFragment::class.java.name).commitAllowingStateLoss()
                }
            }
        })
    }

    // Position 0 is always the "all" tab, followed by one tab per cached selected category in
    // cache order; with no cache an empty CategoryPsModel gives only the "all" tab. For example,
    // two selected categories give three tabs at positions 0 to 2.
    private fun initFilterTab(){
        top_filter_tabs.removeAllTabs()
        val categoryPs = CacheManager2.loadCache(CategoryPsModel::class.java) ?: CategoryPsModel()
        top_filter_tabs.addTab(top_filter_tabs.newTab().setText(R.string.tab_all))

        for(pModel in categoryPs.selectedCategoryPModels){
            top_filter_tabs.addTab(top_filter_tabs.newTab().setText(pModel.category.name?.name))
        }

        top_filter_tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab position is published as is, so 0 means all and position n means the nth
                // selected category; the shown title is also logged as an analytics event.
                mainViewModel.currentSelectedFilter.value = tab.position
                val title = top_filter_tabs.getTabAt(tab.position)?.text.toString()
                toolbar_title.text = title
                GATrackerHelper.LogEvent(this@MainActivity, TrackingViewCategoryEvent(title))
            }
        })
    }

    // Page order fixes the indices used elsewhere: 0 home, 1 merchant, 2 a blank Fragment whose
    // tab opens CreatePostActivity, 3 notifications, 4 menu.
    private fun initViewPager(){
        adapter = MainViewPagerAdapter(supportFragmentManager)
        adapter?.addFragment(HomeFragment(), "HomeFragment")
        adapter?.addFragment(MerchantFragment(), "MerchantFragment")
        adapter?.addFragment(Fragment(), "HomeFragment")
        adapter?.addFragment(NotificationFragment(), "NotificationFragment")
        adapter?.addFragment(MenuFragment(), "MenuFragment")

        // Initial visibility matches page 0, which is shown first.
        mainViewModel.isToolbarTitleVisible.postValue(true)
        mainViewModel.isTopFilterTabsVisible.postValue(false)


        viewpager.adapter = adapter
        // With five pages, a limit of 4 keeps every page alive whichever one is shown.
        viewpager.offscreenPageLimit = 4
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Every page change expands the app bar. Only page 0 shows the toolbar title, and the
            // top filter row is hidden on every page.
            override fun onPageSelected(position: Int) {
                mainViewModel.isChangeTab.postValue(true)
                appbarlayout.setExpanded(true, true)
                when(position){
                    0 ->{
                        mainViewModel.isToolbarTitleVisible.postValue(true)
                        mainViewModel.isTopFilterTabsVisible.postValue(false)
                    }
                    1 ->{
                        mainViewModel.isToolbarTitleVisible.postValue(false)
                        mainViewModel.isTopFilterTabsVisible.postValue(false)
                    }
                    else -> {
                        mainViewModel.isToolbarTitleVisible.postValue(false)
                        mainViewModel.isTopFilterTabsVisible.postValue(false)
                    }
                }

            }
        })
    }

    // Handles taps on tabs 0, 2, 3 and 4. Tab 3 first clears system notifications and broadcasts
    // num 0 with no type extra, which the receiver treats as TYPE_POST and so resets the
    // notification badge. Tabs 3 and 4 open login only when isAuthenticated is false; true or null
    // switches the page.
    private val tabTouchListener = object : OnTabSingleClickListener{
        override fun onTabClick(index: Int) {
            when(index){
                0 -> {
                    shouldRefreshHomeView()
                }
                2 -> {
                    openCreateEventView()
                }
                3, 4 ->{
                    if(index == 3){
                        val notificationManager = this@MainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancelAll()
                        val notificationIntent = Intent(Constants.BroadcastAction_Notification)
                        notificationIntent.putExtra("num", 0)
                        LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(notificationIntent)

                    }
                    if(mainViewModel.isAuthenticated.value == false){
                        login()
                    }else{
                        viewpager.currentItem = index
                    }
                }
                else ->{

                }
            }
        }

    }

    private fun initTabs(){
        // setupWithViewPager creates one tab per adapter page, so tabs 0 to 4 exist for the custom
        // views set below.
        tabs.setupWithViewPager(viewpager)

        tabs.getTabAt(0)?.setCustomView(getTabView(0))
        tabs.getTabAt(1)?.setCustomView(getTabView(1))
        tabs.getTabAt(2)?.setCustomView(getTabView(2))
        tabs.getTabAt(3)?.setCustomView(getTabView(3))
        tabs.getTabAt(4)?.setCustomView(getTabView(4))

        // the tab strip holding one view per tab
        val tabStrip = tabs.getChildAt(0) as LinearLayout
        // Tab 1 gets no touch listener here and is left to the TabLayout's own selection.
        tabStrip.getChildAt(0).setOnTouchListener(OnTabSingleClick(0, tabTouchListener))
        tabStrip.getChildAt(2).setOnTouchListener(OnTabSingleClick(2, tabTouchListener))
        tabStrip.getChildAt(3).setOnTouchListener(OnTabSingleClick(3, tabTouchListener))
        tabStrip.getChildAt(4).setOnTouchListener(OnTabSingleClick(4, tabTouchListener))

        // Run last because it reads the badge view from the custom view of tab 4.
        updateMenuMushrooms()

    }

    // Tapping home while already on it asks the home page to refresh; from any other page it only
    // switches to page 0.
    private fun shouldRefreshHomeView(){
        if(viewpager.currentItem == 0) {
            mainViewModel.refreshHomeView.postValue(true)
        }else{
            viewpager.currentItem = 0
        }
    }

    private fun getTabView(position: Int): View{
        // Inflated without a parent because TabLayout attaches it as the tab's custom view.
        val v = LayoutInflater.from(this).inflate(R.layout.view_tab_item, null)
        val tabTitle = v.findViewById<View>(R.id.bottom_tab_title) as TextView
        val tabIcon = v.findViewById<View>(R.id.bottom_tab_icon) as ImageView
        // Titles and icons are looked up by position in the view model's arrays, which need an
        // entry for each of the five positions.
        tabTitle.setText(getString(mainViewModel.tabTitles[position]))
        tabIcon.setImageResource(mainViewModel.tabIcons[position])
        return v
    }

    // set notification mushrooms on bottom tab bar
    private fun updateMushrooms(notificationCount: Int){
        // Requires initTabs to have set the custom views; the count goes straight to the badge of
        // tab 3.
        val mushbadge = tabs.getTabAt(3)?.customView?.findViewById<View>(R.id.tab_mush_num) as MushroomView
        mushbadge.setMushroom(notificationCount, true)
    }

    // The new merchant order flag takes priority: when set, the badge shows the new_orders text on
    // a red background; otherwise it shows the cached unread order count, 0 if missing. The text
    // colour is white in both cases.
    private fun updateMenuMushrooms(){
        val isUnreadNewOrder = CacheManager2.readBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, false)
        var unreadCount = CacheManager2.readInteger(SharePreferenceKeysValues.SP_UNREAD_NEW_ORDER_NUM, 0) ?: 0

        val mushbadge = tabs.getTabAt(4)?.customView?.findViewById<View>(R.id.tab_mush_num) as MushroomView
        mushbadge.setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))

        if(isUnreadNewOrder){
            mushbadge.setBackgroundResource(R.drawable.bg_4_round_red_small)
            mushbadge.text = getString(R.string.new_orders)
            mushbadge.visibility = View.VISIBLE
        }else{
            mushbadge.setBackgroundResource(R.drawable.mush_tab_bg_round)
            mushbadge.setMushroom(unreadCount, true)
        }

    }

    // Signed-out users go to login instead; a successful post comes back through onActivityResult
    // with this request code.
    private fun openCreateEventView(){
        if(mainViewModel.isAuthenticated.value == true){
            val intent = Intent(this, CreatePostActivity::class.java)
            startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_EVENT_VIEW)
        }else{
            login()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == Constants.REQUEST_CODE_CREATE_EVENT_VIEW){
            // On success both view model flags are set and a snackbar confirms the new post.
            if(resultCode == Activity.RESULT_OK){
                mainViewModel.createPostSuccess.value = true
                showSnackbar(getString(R.string.create_post_successfu))
                mainViewModel.isPostAdded.value = true
            }
        }else if(requestCode == Constants.REQUEST_CODE_SETTINGS_VIEW){
            // A result code of 0, the value of Activity.RESULT_CANCELED, re-reads the user; any
            // other code is ignored.
            when(resultCode){
                0 ->{
                    mainViewModel.readFBStoreUser()
                }else ->{

                }
            }
        }
    }

    override fun onBackPressed() {
        // The back press is first offered to the current page's fragment; only if it returns false
        // does the activity close from page 0 or go back to page 0 from any other page.
        var fragment = adapter?.getRegisteredFragment(viewpager.currentItem)
        if ((fragment as BaseFragment).onBackPressed() == false) {
            if(viewpager.currentItem == 0) {
                super.onBackPressed()
            }else{
                openTab(0)
            }
        }
    }

    private fun openTab(tab: Int){
        // The pager view is checked before use because openTab can be called apart from initUI.
        if(viewpager != null) {
            viewpager.currentItem = tab
        }
    }

    private fun showSnackbar(text: String){
        val rootView = window.decorView.findViewById<View>(android.R.id.content)
        Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show()
    }

    private fun checkingScheme(intent: Intent?){
        intent?.let {
            val data = intent.data

            data?.let {
                var query = it.toString()
                // A trailing slash is stripped, so a link ending in "/p/" is compared as ending in
                // "/p".
                if(query.substring(query.length - 1) == "/"){
                    query = query.substring(0, query.length - 1)
                }
                query += if("".isNotEmpty()) "?" else ""

                // Links are handled only if they contain the dp_scheme or dp_host string; others
                // are ignored.
                if(query.contains(getString(R.string.dp_scheme)) or query.contains(getString(R.string.dp_host))){
                    // The keys are found ignoring case, and postId is tested first, so a link
                    // carrying both opens the post. A key that is no query parameter gives an
                    // empty id.
                    if(query.contains("postId", true)){
                        mCTAQuery = data.getQueryParameter("postId") ?: ""
                        // The id is stored before the runnable is posted, and the runnable reads
                        // it 500 ms later, so a newer link arriving in that window replaces the id
                        // that gets opened.
                        Handler().postDelayed(openBrandCTA, 500)
                    }else if(query.contains("merchantId", true)){
                        mCTAQuery = data.getQueryParameter("merchantId") ?: ""
                        Handler().postDelayed(openBrandCTAMerchant, 500)
                    }
                }
            }
        }
    }

    // An empty id, as from a key without a matching query parameter, opens nothing.
    private val openBrandCTA = Runnable {
        if(mCTAQuery!!.isNotEmpty()){
            openPostDetailView(mCTAQuery!!)
        }
    }

    private val openBrandCTAMerchant = Runnable {
        if(mCTAQuery!!.isNotEmpty()){
            openMerchantDetailView(mCTAQuery!!)
        }
    }

    fun openPostDetailView(postModelDocId: String){
        val intent = Intent(this, PostDetailActivity::class.java)
        intent.putExtra(PostDetailActivity.PARAM_DOCUMENT_ID, postModelDocId)
        // The bookmark state comes from the view model, so the detail screen opens showing whether
        // the post is already bookmarked.
        intent.putExtra(PostDetailActivity.PARAM_IS_BOOKMARKED, mainViewModel.checkPostIsBookmarked(postModelDocId))
        startActivity(intent)
    }

    fun openMerchantDetailView(merchantId: String){
        val intent = Intent(this, MerchantProfileActivity::class.java)
        intent.putExtra(MerchantProfileActivity.Param_Merchant_Id, merchantId)
        startActivity(intent)
    }

    private val notificationBroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // A missing type extra is treated as TYPE_POST, and a missing num clears the badge
            // because it defaults to 0.
            val notificationType = intent.getIntExtra("type", MyFirebaseMessagingService.TYPE_POST)
            if(notificationType == MyFirebaseMessagingService.TYPE_POST) {
                val num = intent.getIntExtra("num", 0)
                updateMushrooms(num)
            }else if(notificationType == MyFirebaseMessagingService.TYPE_MERCHANT_ORDER){
                // merchant order notification
                mainViewModel.refreshTabMenuMushroom.value = true
                // The menu badge is refreshed directly here as well as through the
                // refreshTabMenuMushroom observer.
                updateMenuMushrooms()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val lbm = LocalBroadcastManager.getInstance(this)
        // Unregistering here matches the registration done in onResume.
        lbm.unregisterReceiver(notificationBroadcastReceiver)
    }

}
