/*
 * Hosts a pull-to-refresh list screen whose subclasses decide how the list is set up and loaded,
 * while this class swaps between a loading bar, an empty view and the list. Pulling down, or
 * calling startRefreshing, reaches onRefresh and then loadContentsWithEmpty. In paged mode,
 * reaching the bottom reaches onLoadMore, which runs loadMoreAction and then
 * loadContentsFromHistory. Stopping mid-list hands the first visible position to stopMiddleAction.
 * Subclasses call stopRefreshing when any load ends, and setContentVisibility or showProgressbar
 * to pick which view shows; a fading "show new" button triggers a refresh.
 */
package com.valvarix.android.util.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvarix.android.R;
import com.valvarix.android.util.recyclerview.EndlessRecyclerView;
import com.valvarix.android.util.recyclerview.OnLoadMoreListener;
import com.valvarix.android.util.recyclerview.OnStopMiddleListener;
import com.valvarix.android.view.BaseFragment;

/**
 * 加载要有三部分：loading，empty，contents，contents指的是recyclerview，recyclerview分为两种，一种是可以分页加载的，另一种是不分页的而是直接加载比较少量的数据
 */
public abstract class BaseRefreshContentFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, OnStopMiddleListener {


    public static final int REFRESH_TYPE_INITIAL = 0;
    public static final int REFRESH_TYPE_OLDER = 1;

    private ProgressBar mProgressBar;
    private EndlessRecyclerView mRecyclerView;
    private View mEmptyContentView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View showNewBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root = inflater.inflate(R.layout.fragment_base_refresh_content, container, false);

        // initUI must run before the view is returned, because every other method dereferences the
        // fields it fills.
        initUI(root);
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    private void initUI(View view) {
        mEmptyContentView = view.findViewById(R.id.empty_content);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.base_content_swipe_container);
        // Registers this fragment so a pull gesture calls onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mProgressBar = (ProgressBar) view.findViewById(R.id.base_content_loading_progressbar);
        mRecyclerView = (EndlessRecyclerView) view.findViewById(R.id.base_content_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        // The subclass configures the list (layout manager, adapter) before any scroll listener is
        // attached.
        initContentRecyclerView(mRecyclerView);
        // The scroll listener and load-more callback are attached only in paged mode; the
        // stop-in-middle callback below is attached in both modes.
        if (shouldBeEndlessContent()) {
            mRecyclerView.initialOnScrollListener();
            mRecyclerView.setOnLoadMoreListener(this);
        }
        mRecyclerView.setOnStopMiddleListener(this);
        showNewBtn = view.findViewById(R.id.show_new_btn);
        showNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startRefreshing also hides the button inside its posted task, so this extra call
                // only makes the fade start at once.
                startRefreshing();
                hideShowNewBtn();
            }
        });
    }

    private void hideShowNewBtn() {
        // Fades only a visible button; it becomes GONE when the fade ends, so it stays on screen
        // while fading.
        if (showNewBtn.getVisibility() == View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                  showNewBtn.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            showNewBtn.startAnimation(animation);
        }
    }

    public void showShowNewBtn() {
        // A running fade-out still leaves the button VISIBLE; the fade-in replaces it, so its end
        // no longer hides the button.
        if (showNewBtn.getVisibility() != View.VISIBLE || showNewBtn.getAnimation() != null) {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Made VISIBLE when the fade-in starts, so the fade can be seen on a button
                    // that was GONE.
                    showNewBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            showNewBtn.startAnimation(animation);
        }
    }

    /**
     * 是否展示"有{}条新{}"
     */
    public void shouldShowShowNewBtn(boolean show) {
        // Routes the caller's flag to the fade-in or fade-out helper; each helper skips the case
        // where nothing would change.
        if (show)
            showShowNewBtn();
        else
            hideShowNewBtn();
    }

    /**
     * 初始化RecyclerView
     */
    protected abstract void initContentRecyclerView(RecyclerView recyclerView);

    /**
     * 加载更多时读取后续数据
     */
    protected abstract void loadContentsFromHistory();

    /**
     * 下拉刷新时重新加载contents数据
     */
    protected abstract void loadContentsWithEmpty();

    /**
     * 是否需要分页加载（滚动到底部时加载更多）
     */
    protected abstract boolean shouldBeEndlessContent();

    public RecyclerView getContentRecyclerView() {

        return mRecyclerView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * 为true时显示空界面，否则显示contents
     */
    public void setContentVisibility(boolean empty) {
        // Both branches leave exactly one of the list and the empty view visible, and hide the
        // progress bar.
        if (!empty) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mEmptyContentView.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
            mEmptyContentView.setVisibility(View.VISIBLE);
        }
    }

    public void showProgressbar() {
        // Shows the loading state by hiding both the list and the empty view.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        mEmptyContentView.setVisibility(View.INVISIBLE);
    }

    //======================SwipeRefreshLayout==================================


    /**
     * 下拉刷新---设置SwipeRefreshLayout的状态为set refreshing
     */
    protected void startRefreshing() {
        // Returns early when the fragment is not attached, because the posted work below needs the
        // activity and the views.
        if (getActivity() == null || !isAdded())
            return;
        // Skips the request while a refresh is already running, so repeated calls do not reload
        // twice.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Jumps to the top first, so the refresh spinner and the reloaded items appear
                    // where the user is looking.
                    mRecyclerView.scrollToPosition(0);
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Calls onRefresh directly, because setting the refreshing state from code
                    // does not notify the refresh listener.
                    onRefresh();
                    hideShowNewBtn();
                }
            });
    }

    /**
     * 停止下拉刷新的动画
     */
    protected void stopRefreshing() {
        // Same attachment guard as startRefreshing.
        if (getActivity() == null || !isAdded())
            return;
        // Hides the progress bar after any finished load, whether it was a refresh or a load-more.
        mProgressBar.setVisibility(View.GONE);
        // A running swipe spinner marks the load as a refresh; otherwise it is taken as a finished
        // load-more, and the list is told so it can accept the next one.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        else {

            mRecyclerView.setOnLoadMoreCompleted();
        }
    }

    /**
     * 下拉时触发
     */
    @Override
    public void onRefresh() {
        loadContentsWithEmpty();
    }

    //======================EndlessRecyclerView==================================

    /**
     * 子类adapter开始load数据
     */
    protected abstract void loadMoreAction();

    /**
     * 当滚动到底部加载更多的时候触发此方法
     */
    @Override
    public void onLoadMore() {
        // Posted so the subclass work runs after the current scroll callback returns;
        // loadMoreAction always runs before loadContentsFromHistory.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadMoreAction();
                loadContentsFromHistory();
            }
        });
    }

    /**
     * 当列表停在中间位置时触发
     *
     * @param firstVisibleItemPosition 第一个完全显示的元素的位置
     */
    protected abstract void stopMiddleAction(int firstVisibleItemPosition);

    @Override
    public void onStopMiddle(final int firstVisibleItemPosition) {

        // The position is captured as final so the posted task can use it once the scroll callback
        // has returned.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                stopMiddleAction(firstVisibleItemPosition);
            }
        });

    }

}
