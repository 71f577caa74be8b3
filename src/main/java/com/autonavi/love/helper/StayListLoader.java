/*
 * Loads footprint stays for the current user and for friends, keeping one list per uid in
 * feedsByUser and the current user's list in feeds. Each load reads stored stays from StayDao
 * first and shows them through showStayList, then asks the server through requestStayList. The
 * response is merged into the same cached list, written back to the database in a FeedSaveTask and
 * pushed to the detail fragment's adapter and list views. loadMyStayList, loadHistoryStayList and
 * the server callback dereference footListActivity, so it has to be set first.
 */
package com.autonavi.love.helper;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.autonavi.love.FeedAdapter;
import com.autonavi.love.FootListActivity;
import com.autonavi.love.FootPrintFragment;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MapFeedAdapter;
import com.autonavi.love.data.Feed;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.DebugLog;
import com.autonavi.server.aos.request.StayListRequest;
import com.autonavi.server.aos.responsor.StayListResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class StayListLoader {

    /**
     * Set from outside; its detailFragment supplies the list views and the adapter that every load
     * updates.
     */
    public FootListActivity footListActivity;
    /**
     * Per-uid cache of stays, newest first, created lazily by the load methods. Lists are updated
     * in place, and the current user's entry may be the same object as feeds.
     */
    public SimpleArrayMap<String, ArrayList<Feed>> feedsByUser;
    /**
     * The current user's list, also used for requests with an empty uid.
     */
    ArrayList<Feed> feeds;
    MainActivity activity;

    public StayListLoader(MainActivity activity) {
        this.activity = activity;
    }

    public void loadMyStayList() {
        DebugLog.debug("getMyStayList");
        if (feedsByUser == null)
            feedsByUser = new SimpleArrayMap<String, ArrayList<Feed>>();
        StayDao.getInstance().openDatabase();
        // The current time in seconds is passed as the time bound; loadHistoryStayList passes the
        // oldest shown startTime instead to get older stays.
        feeds = StayDao.getInstance().loadFeeds(System.currentTimeMillis() / 1000l, activity.currentUid);
        StayDao.getInstance().closeDatabase();
        // An empty currentUid is not cached, but feeds still holds the result.
        if (!TextUtils.isEmpty(activity.currentUid))
            feedsByUser.put(activity.currentUid, feeds);
        footListActivity.detailFragment.adapter = new MapFeedAdapter(footListActivity, activity);
        showStayList(activity.currentUid, feeds);
        // Stored stays only need the adapter refreshed on the UI thread. With none stored, the
        // server is asked with getLatest 1 from the current time.
        if (!feeds.isEmpty()) {
            if (footListActivity != null && footListActivity.detailFragment != null
                    && footListActivity.detailFragment.listView != null && footListActivity.detailFragment.pinnedListView != null && footListActivity.detailFragment.adapter != null)
                footListActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        footListActivity.detailFragment.adapter
                                .notifyDataSetChanged();
                    }
                });
        } else if (feeds.isEmpty()) {
            requestStayList(activity.currentUid, 1, System.currentTimeMillis() / 1000l);
        } else {
            requestStayList(activity.currentUid, 0, feeds.get(0).startTime);
        }
    }

    /**
     * When the cache holds any stays for this friend, it shows them and stops. Otherwise it reads
     * the database and caches that list, even when empty. It then asks the server for stays newer
     * than the newest startTime, or with getLatest 1 from now when the list is empty. uid must not
     * be null.
     */
    public void loadStayList(String uid) {
        ArrayList<Feed> feedList = null;
        boolean loadFeeds = true;
        if (feedsByUser == null)
            feedsByUser = new SimpleArrayMap<String, ArrayList<Feed>>();
        else
            feedList = feedsByUser.get(uid);
        if (feedList != null && feedList.size() != 0)
            loadFeeds = false;

        if (loadFeeds) {
            StayDao.getInstance().openDatabase();
            feedList = StayDao.getInstance().loadFeeds(System.currentTimeMillis() / 1000l, uid);
            StayDao.getInstance().closeDatabase();
            feedsByUser.put(uid, feedList);
        }
        // Pointing feeds at the cached list keeps the current user's two references on one object,
        // so the server callback's in-place update reaches both.
        if (uid.equals(activity.currentUid)) {
            feeds = feedList;
        }
        showStayList(uid, feedList);
        if (loadFeeds) {
            if (feedList.size() == 0)
                requestStayList(uid, 1, System.currentTimeMillis() / 1000l);
            else
                requestStayList(uid, 0, feedList.get(0).startTime);
        }
    }

    /**
     * Always goes to the server. An empty uid uses feeds and any other uid its cached list, first
     * creating and registering an empty one so the callback fills the same object. With a newest
     * startTime of 5000 the request is getLatest 0 since 5000; an empty list asks with getLatest 1
     * from now.
     */
    public void loadLatestStayList(String uid) {
        DebugLog.debug("getLatestStayListFromServer");
        ArrayList<Feed> feedList = null;
        if (TextUtils.isEmpty(uid)) {
            feedList = feeds;
        } else if (feedsByUser != null && feedsByUser.get(uid) != null) {
            feedList = feedsByUser.get(uid);
        }
        if (feedList == null) {
            feedList = new ArrayList<Feed>();
            if (TextUtils.isEmpty(uid)) {
                feeds = feedList;
            } else {
                if (feedsByUser == null)
                    feedsByUser = new SimpleArrayMap<String, ArrayList<Feed>>();
                feedsByUser.put(uid, feedList);
            }
        }
        if (feedList.size() == 0)
            requestStayList(uid, 1, System.currentTimeMillis() / 1000l);
        else
            requestStayList(uid, 0, feedList.get(0).startTime);
    }

    /**
     * Pages backwards from the oldest cached stay, the last element. The database is tried first;
     * only when it returns nothing is the server asked with getLatest 1 since that startTime. The
     * list must be non-empty, and for a non-empty uid feedsByUser must already hold it.
     */
    public void loadHistoryStayList(String uid) {
        DebugLog.debug("getHistoryStayList");
        ArrayList<Feed> feedList = null;
        if (TextUtils.isEmpty(uid)) {
            feedList = feeds;
        } else {
            feedList = feedsByUser.get(uid);
        }
        StayDao.getInstance().openDatabase();
        ArrayList<Feed> additionalFeeds = StayDao.getInstance().loadFeeds(feedList.get(feedList.size() - 1).startTime, uid);
        StayDao.getInstance().closeDatabase();
        if (additionalFeeds.size() > 0) {
            if (feedList.size() > 0)
                footListActivity.detailFragment.adapter.appendFeeds(additionalFeeds);
            else {
                feedList.addAll(additionalFeeds);
                footListActivity.detailFragment.adapter.loadFeeds(feedList, uid);
            }
            footListActivity.detailFragment.pinnedListView.onLoadComplete();
        } else {
            requestStayList(uid, 1, feedList.get(feedList.size() - 1).startTime);
        }
    }

    /**
     * getLatest 0 with since set to the newest startTime adds the response in front of the list.
     * Otherwise, on a non-empty list, the stays are appended to the adapter. An empty uid requests
     * by ixnoriaUid instead of a uid.
     */
    public void requestStayList(final String uid, final int getLatest, final long since) {
        StayListRequest request = new StayListRequest(footListActivity, getLatest, since);
        if (TextUtils.isEmpty(uid))
            request.setAlohaId(MainActivity.ixnoriaUid);
        else
            request.setUid(uid);
        DebugLog.debug("getStayListFromServer");
        HttpHelper.get(footListActivity, request.buildUrl(), new TypeToken<StayListResponsor>() {
                }, new FutureCallback<StayListResponsor>() {
                    @Override
                    public void onCompleted(Exception e, StayListResponsor responsor) {
                        // Without a response, only onRefreshComplete() and onLoadComplete() are called on
                        // the list views, and the cached lists stay unchanged.
                        if (responsor == null) {
                            if (footListActivity.detailFragment.listView != null && footListActivity.detailFragment.pinnedListView != null) {
                                if (footListActivity.detailFragment.listView != null)
                                    footListActivity.detailFragment.listView.onRefreshComplete();
                                if (footListActivity.detailFragment.pinnedListView != null)
                                    footListActivity.detailFragment.pinnedListView.onLoadComplete();
                            }
                            return;
                        } else if (!responsor.result) {
                            if ((footListActivity != null && footListActivity.detailFragment != null && footListActivity.detailFragment.listView != null && footListActivity.detailFragment.pinnedListView != null)) {
                                if (footListActivity.detailFragment.listView != null)
                                    footListActivity.detailFragment.listView.onRefreshComplete();
                                if (footListActivity.detailFragment.pinnedListView != null)
                                    footListActivity.detailFragment.pinnedListView.onLoadComplete();
                                if (responsor != null && responsor.code == 25) {
                                    FriendshipManager.getInstance().checkFriendUid(
                                            uid, true);
                                }
                                return;
                            }
                        }

                        // 处理响应结果
                        ArrayList<Feed> feedList = null;
                        // An empty uid writes into feeds, creating it if needed. Any other uid
                        // writes into its list in feedsByUser, creating it if needed.
                        if (TextUtils.isEmpty(uid)) {
                            if (feeds == null) {
                                feeds = new ArrayList<Feed>();
                            }
                            feedList = feeds;
                        } else {
                            feedList = feedsByUser.get(uid);
                            if (feedList == null) {
                                feedList = new ArrayList<Feed>();
                                feedsByUser.put(uid, feedList);
                            }
                        }

                        if (responsor.result && responsor.stays != null && responsor.stays.size() > 0) {
                            // The first non-empty result while stayExecutor exists shuts the
                            // executor down and nulls it, so this block runs once. It then
                            // notifies ixnoriaService and broadcasts FIRST_LOACTION_ADD.
                            if (activity.stayExecutor != null) {
                                activity.stayExecutor.shutdown();
                                activity.stayExecutor = null;
                                DebugLog.debug("stop firstStayTimer");
                                activity.ixnoriaService.onFirstStayLoaded();
                                Intent intent = new Intent("FIRST_LOACTION_ADD");
                                activity.sendBroadcast(intent);
                            }
                            // 有地点更新数据
                            if (getLatest == 0 || feedList.size() == 0) {
                                feedList.addAll(0, responsor.stays);
                                if (feedList.size() == responsor.stays.size()) {
                                    // 第一次缓存数据，直接刷新列表
                                    showStayList(uid, feedList);
                                } else {
                                    if ((footListActivity != null && footListActivity.detailFragment != null && footListActivity.detailFragment.listView != null && footListActivity.detailFragment.pinnedListView != null && footListActivity.detailFragment.adapter != null)) {
                                        footListActivity.detailFragment.adapter.loadFeeds(feedList, uid);
                                        footListActivity.detailFragment.adapter.setFocusIndex(0);
                                    }
                                }
                            } else {
                                // Older stays from getLatest 1 go only to the adapter through
                                // appendFeeds; feedList itself is not extended here.
                                if (footListActivity != null
                                        && footListActivity.detailFragment != null
                                        && footListActivity.detailFragment.listView != null
                                        && footListActivity.detailFragment.pinnedListView != null
                                        && footListActivity.detailFragment.adapter != null)
                                    footListActivity.detailFragment.adapter
                                            .appendFeeds(responsor.stays);
                            }
                            // Reloads the footprint list fragment tagged MyFootPrintListFragment
                            // when it is attached.
                            FootPrintFragment footPrintFragment = (FootPrintFragment) activity.getSupportFragmentManager().findFragmentByTag("MyFootPrintListFragment");
                            if (footPrintFragment != null) {
                                footPrintFragment.loadFootList();
                            }
                            // Only this response's stays are saved, in the background, under the
                            // request's uid.
                            new FeedSaveTask(responsor.stays, uid).execute();
                            activity.locationHelper.fetchVisitors(
                                    responsor.stays, uid);
                        }

                        // Refresh and load indicators are ended here only when all list views
                        // exist.
                        if (footListActivity == null
                                || footListActivity.detailFragment == null
                                || footListActivity.detailFragment.listView == null
                                || footListActivity.detailFragment.pinnedListView == null) {
                        } else {
                            if (footListActivity.detailFragment.listView != null)
                                footListActivity.detailFragment.listView.onRefreshComplete();
                            if (footListActivity.detailFragment.pinnedListView != null)
                                footListActivity.detailFragment.pinnedListView.onLoadComplete();
                        }

                        if (responsor.visits != null
                                && responsor.visits.size() > 0) {
                            activity.locationHelper.fetchVisitors(
                                    responsor.stays, uid);
                        }

                        if (footListActivity == null
                                || footListActivity.detailFragment == null
                                || footListActivity.detailFragment.listView == null
                                || footListActivity.detailFragment.pinnedListView == null
                                || footListActivity.detailFragment.adapter == null)
                            return;
                        // The adapter is notified through runOnUiThread because the callback is
                        // not assumed to run on the UI thread.
                        footListActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                footListActivity.detailFragment.adapter
                                        .notifyDataSetChanged();
                            }
                        });
                    }
                }

        );
    }

    /**
     * Empties the lists in place, so a list shared by feeds and a feedsByUser entry is emptied
     * through both references.
     */
    public void clearStayLists() {
        if (feeds != null)
            feeds.clear();
        if (feedsByUser != null) {
            feedsByUser.clear();
        }
    }

    /**
     * refreshFriend runs before the view check, so it happens even without a detail fragment. An
     * empty or null list shows dataController, a FeedAdapter created once with the first uid and
     * reused afterwards, and clears the map adapter. A non-empty list always gets a new
     * MapFeedAdapter, filled with that list and focused on the first stay.
     */
    public void showStayList(String uid, ArrayList<Feed> feedList) {
        FriendshipManager.getInstance().refreshFriend(uid, true);
        if (footListActivity == null || footListActivity.detailFragment == null) {
            return;
        }

        if (feedList == null || feedList.size() == 0) {
            if (footListActivity.detailFragment.dataController == null) {
                footListActivity.detailFragment.dataController = new FeedAdapter(
                        activity, uid);
            }
            footListActivity.detailFragment.listView
                    .setAdapter(footListActivity.detailFragment.dataController);
            if (footListActivity.detailFragment.adapter != null)
                footListActivity.detailFragment.adapter.clearFeeds();
        } else {
			/* 创建足迹列表adapter，并设置到列表中 */
            footListActivity.detailFragment.adapter = new MapFeedAdapter(footListActivity, activity);
            footListActivity.detailFragment.listView.setAdapter(null);
			/* 加载数据到adapter中 */
            footListActivity.detailFragment.adapter
                    .loadFeeds(feedList, uid);

			/* 加载变化的列表到PullToRefreshListView中 */
            footListActivity.detailFragment.listView
                    .setAdapter(footListActivity.detailFragment.adapter);
            footListActivity.detailFragment.adapter.setFocusIndex(0);
        }
    }

    /**
     * Writes one response's stays to StayDao off the UI thread, opening and closing the database
     * around the save. Its feeds field shadows the outer feeds, and saveFeeds always returns true.
     */
    class FeedSaveTask extends AsyncTask {
        ArrayList<Feed> feeds;
        String uid;

        public FeedSaveTask(ArrayList<Feed> feeds, String uid) {
            super();
            this.feeds = feeds;
            this.uid = uid;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return saveFeeds(params);
        }

        protected Boolean saveFeeds(Object... params) {
            StayDao.getInstance().openDatabase();
            StayDao.getInstance().saveFeeds(feeds,
                    uid);
            StayDao.getInstance().closeDatabase();
            return true;
        }
    }


}
