/*
 * Lists a profile's favorites in an XListView whose height is set from its measured rows and the
 * screen size, like the card tab. onCreateView and pull-to-refresh call loadFavorites, which
 * fetches the first page of 30 and replaces the list. Later, markShown loads the next page only
 * when the previous page came back full. It uses the last item's create_time as a cursor and
 * direction 1, and loadFavoritesPage appends that page. Each append measures only the new rows,
 * using measuredCount and measuredHeight. Each path clears the loaded and shown flags when it
 * ends.
 */
package com.autonavi.love;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.autonavi.love.adapter.ProfileFavoriteListAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.holder.ProfileFavoriteListHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.ui.XListView;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.FavoriteListRequest;
import com.autonavi.server.aos.responsor.FavoriteListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class ProfileFavoriteFragment extends BaseProfileFragment implements AdapterView.OnItemClickListener, XListView.XListViewListener {
    private final int pageSize = 30;
    private ProfileActivity profileActivity;
    public XListView listView;
    private ProfileFavoriteListAdapter adapter;
    /**
     * Size of the last non-empty page; markShown fetches more only when it equals pageSize. For
     * example, 30 means another page may exist, and 12 means the end was reached.
     */
    private int lastPageSize;
    /**
     * Rows already summed into measuredHeight; loadFavoritesPage and fitListHeightReset set or
     * clear it to control how many rows are re-measured.
     */
    private int measuredCount;
    private int measuredHeight;
    public ArrayList<Zfavorite> favorites;
    private Friendship friendship;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        profileActivity = (ProfileActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collect, null);

        listView = (XListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(this);

        if (null == favorites) { favorites = new ArrayList<Zfavorite>(); }
        friendship = getArguments().getParcelable("friendship");

        if (adapter == null) {
            // Whether this is your own profile is fixed when the adapter is first built, and the
            // adapter is reused while it exists.
            boolean isSelfProfile = friendship != null && friendship.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid);
            adapter = new ProfileFavoriteListAdapter(profileActivity, favorites, R.layout.profile_favorite_item, ProfileFavoriteListHolder.class, isSelfProfile);
        }
        listView.setAdapter(adapter);
        // Sizes the list before any data arrives, so the screen-based minimum height applies at
        // once.
        this.fitListHeight(listView);

        //load
        loadFavorites();

        return rootView;
    }

    private void loadFavorites() {
        super.markLoaded();

        if (friendship == null) {
            setLoaded(false);
            setShown(false);
            listView.stopRefresh();
            return;
        }

        // A cursor and direction of 0 request the first page of up to pageSize items.
        FavoriteListRequest request = new FavoriteListRequest(profileActivity.getApplicationContext(), friendship.uid, 0, 0, pageSize);
        HttpHelper.getWithDialog(profileActivity, request.buildUrl(), new TypeToken<FavoriteListResponsor>() {},
                new FutureCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleResult(e, (FavoriteListResponsor) result);
                    }

                    public void handleResult(Exception e, FavoriteListResponsor responsor) {
                        // A failed or empty response leaves the shown list and lastPageSize
                        // unchanged.
                        if (null != responsor && responsor.result && null != responsor.favorites && responsor.favorites.size() > 0) {
                            lastPageSize = responsor.favorites.size();
                            favorites.clear();
                            // The list is replaced, so both counters are zeroed and every row is
                            // measured again.
                            measuredCount = 0;
                            measuredHeight = 0;
                            favorites.addAll(responsor.favorites);
                            adapter.notifyDataSetChanged();
                            fitListHeight(listView);
                        }

                        setLoaded(false);
                        setShown(false);
                        listView.setRefreshTime(TimeFormatter.getCurrentTime());
                        listView.stopRefresh();
                    }
                }, null);
    }

    /**
     * Within this class it is called only from markShown with a null button, so the no-network
     * branch does not run there.
     */
    private void loadFavoritesPage(long lastTime, final int direction, final PullToRefreshBase<PinnedSectionListView> button) {
        super.markLoaded();

        if (friendship == null) {
            setLoaded(false);
            setShown(false);
            return;
        }

        // With a refresh control and no network, the control is completed on its own view thread
        // and the flags are cleared without a request.
        if (button != null && !HttpHelper.isNetworkAvailable(profileActivity, true)) {
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.onRefreshComplete();
                }
            });
            setLoaded(false);
            setShown(false);
            return;
        }

        //请求
        FavoriteListRequest request = new FavoriteListRequest(profileActivity.getApplicationContext(), friendship.uid, lastTime, direction,  pageSize);
        HttpHelper.getWithDialog(profileActivity, request.buildUrl(), new TypeToken<FavoriteListResponsor>() {},
                new FutureCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleResult(e, (FavoriteListResponsor) result);
                    }

                    public void handleResult(Exception e, FavoriteListResponsor responsor) {
                        if (null != responsor && responsor.result && null != responsor.favorites && responsor.favorites.size() > 0) {
                            lastPageSize = responsor.favorites.size();
                            // Direction 0 replaces the list; any other direction appends, so
                            // fitListHeight measures only the new rows. For example, 30 cached
                            // rows plus 12 appended measures rows 30 to 41 and leaves
                            // measuredCount at 42.
                            if(direction == 0)
                            {
                                //clear 原先数据
                                favorites.clear();
                                measuredCount = 1;
                                measuredHeight = 0;
                            }
                            favorites.addAll(responsor.favorites);
                            adapter.notifyDataSetChanged();
                            fitListHeight(listView);
                        }

                        setLoaded(false);
                        setShown(false);

                        // Closes the activity's loading dialog, which was handed to getWithDialog
                        // for this request.
                        profileActivity.mLoadingDialog.dismiss();
                    }
                }, profileActivity.mLoadingDialog);
    }

    /**
     * 设置listitem高度
     * @param listView
     */
    public void fitListHeight(ListView listView) {
        fitListHeightReset(listView, false);
    }
    /**
     * With isReset true, the cache is cleared and every row is measured again, for when rows
     * change in place rather than being appended.
     */
    public void fitListHeightReset(ListView listView, boolean isReset) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        if(isReset)
        {
            measuredCount = 0;
            measuredHeight = 0;
        }

        int startPosition = measuredCount;
        //第一次添加第一个
        if (listAdapter.getCount() == 1) {
            startPosition =0;
        }
        for (int i = startPosition; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // MeasureSpec 0 is UNSPECIFIED, so each row reports its natural height.
            listItem.measure(0, 0);
            measuredHeight += listItem.getMeasuredHeight();
        }
        measuredCount = listAdapter.getCount();
        // Adds one divider between each pair of rows to the cached sum.
        int totalHeight = measuredHeight + ((listView.getDividerHeight()) * (listAdapter.getCount() - 1));
        int height = 0;
        // Own profile: the threshold is the screen minus header and status bar, plus
        // profile_bottom. With 1920, 600, 60 and 50 that is 1310, so a total of 800 gives 1310 and
        // a total of 2000 gives 2050.
        if(profileActivity.profile.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid))
        {
            height = totalHeight < (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                    - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                    + (int)getResources().getDimension(R.dimen.profile_bottom))
                    ? (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                    - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity) + (int)getResources().getDimension(R.dimen.profile_bottom))
                    : (int) (totalHeight + getResources().getDimension(R.dimen.profile_bottom));
        } else {
            // Other profiles also subtract profile_send_letter, for example 100, from the
            // threshold, giving 1210. A total of 800 gives 1210, and a total of 2000 gives
            // 2000+50+100 = 2150.
            height = totalHeight < (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                    - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                    + (int)getResources().getDimension(R.dimen.profile_bottom)
                    - (int)getResources().getDimension(R.dimen.profile_send_letter))
                    ? (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                    - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                    + (int)getResources().getDimension(R.dimen.profile_bottom)
                    - (int)getResources().getDimension(R.dimen.profile_send_letter))
                    : (int) (totalHeight + getResources().getDimension(R.dimen.profile_bottom))
                    + (int)getResources().getDimension(R.dimen.profile_send_letter);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onRefresh() {
        loadFavorites();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void markShown() {
        super.markShown();

        // Pages further only when a page already exists and the last one was full.
        if (favorites != null && favorites.size() > 0 && lastPageSize == pageSize) {
            // The create_time of the last item is the cursor, and direction 1 makes
            // loadFavoritesPage append the result.
            loadFavoritesPage(favorites.get(favorites.size() - 1).create_time, 1, null);
        } else {
            setLoaded(false);
            setShown(false);
        }
    }

}
