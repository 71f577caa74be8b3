/*
 * Shows a user's stay list in a pull-to-refresh pinned-section list inside FootListActivity and
 * leaves the loading to mainActivity.profileSync. On the first onActivityCreated it registers the
 * activity with profileSync and requests either the current user's list or another user's list. On
 * later calls it reattaches the shared static adapter to the newly inflated list. Pulling down
 * requests the latest stays and reaching the end requests older ones; both are skipped when there
 * is no network. Pinned-section changes move the adapter's focus index.
 */
package com.autonavi.love;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class FootListFragment extends Fragment implements PinnedSectionListView.SectionChangedListener {

    /**
     * listView and adapter are static, so all instances share them. adapter is only read in this
     * class, so every use outside onSectionChanged(int) checks it for null.
     */
    public static PullToRefreshListView listView;
    public static MapFeedAdapter adapter;
    public FeedAdapter dataController;
    public MainActivity mainActivity;
    public FootListActivity footActivity;
    public Button leftButton;

    public PinnedSectionListView pinnedListView;
    /**
     * Per instance, while listView and adapter are static, so only this instance's first
     * onActivityCreated triggers a load.
     */
    public boolean firstLoad = true;
    public TextView titleView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        footActivity = (FootListActivity) activity;
        // Read from MyApplication rather than the attached activity; the cast needs that stored
        // activity to be a MainActivity.
        mainActivity = (MainActivity) MyApplication.fragmentActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.foot_list_fragment, null);

        // The static listView is reassigned on each view inflation, so it always refers to the
        // most recently created list.
        listView = (PullToRefreshListView) v.findViewById(R.id.feed_listview);
        titleView = (TextView)v.findViewById(R.id.txt_title);
        // Uses the activity's userName when non-empty, otherwise the fixed fallback title.
        if (!TextUtils.isEmpty(footActivity.userName)) {
            titleView.setText(footActivity.userName);
        } else {
            titleView.setText("我");
        }

        // section changes are forwarded to onSectionChanged(int)
        pinnedListView = (PinnedSectionListView) listView.getRefreshableView();
        pinnedListView.setSectionChangedListener(this);
        leftButton = (Button)v.findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When fromSource is "2", the back button also finishes the whole activity;
                // otherwise it only pops the fragment back stack.
                if("2".equals(footActivity.fromSource)) {
                    footActivity.getSupportFragmentManager().popBackStack();
                    footActivity.finish();
                }else {
                    footActivity.getSupportFragmentManager().popBackStack();
                }
            }
        });
        leftButton.setVisibility(View.VISIBLE);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {

            @Override
            public void onRefresh(final PullToRefreshBase<PinnedSectionListView> refreshView) {
                if (!HttpHelper.isNetworkAvailable(mainActivity, true)) {
                    // Without network, refreshView.onRefreshComplete() is posted so it runs after this callback
                    // returns, not inside it.
                    refreshView.post(new Runnable() {

                        @Override
                        public void run() {
                            refreshView.onRefreshComplete();
                        }
                    });
                } else {
                    // Do work to refresh the list here.
                    String label = DateUtils.formatDateTime(mainActivity
                            .getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    mainActivity.profileSync.loadLatestStayList(footActivity.userId);
                }
            }
        });

        pinnedListView.setOnLoadMoreListener(new PinnedSectionListView.OnLoadMoreListener() {
            
            @Override
            public void onLoadMore() {
                if (!HttpHelper.isNetworkAvailable(mainActivity, true)) {
                    // Without network, no page is requested and pinnedListView.onLoadComplete() is called
                    // instead.
                    pinnedListView.onLoadComplete();
                } else {
                    // Requests older stays for the same userId as the refresh and initial load.
                    mainActivity.profileSync.loadHistoryStayList(footActivity.userId);
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.updateMarkers();
        }
        // Resets the map height every time the fragment resumes, with the same value as on the
        // first load.
        footActivity.setMapHeight(320);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (firstLoad) {
            // The activity is assigned to profileSync before either load request is issued.
            mainActivity.profileSync.footListActivity = footActivity;
            footActivity.setMapHeight(320);
            // Chooses loadMyStayList for the signed-in user and loadStayList with the id for
            // anyone else.
            if (FriendshipManager.getInstance().isCurrentUser(footActivity.userId)) {
                mainActivity.profileSync.loadMyStayList();
            } else {
                mainActivity.profileSync.loadStayList(footActivity.userId);
            }
            firstLoad = false;
        } else if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onSectionChanged(int positon) {
        // The position from PinnedSectionListView is passed unchanged, and adapter is used without
        // a null check here.
        adapter.setFocusIndex(positon);
    }

}
