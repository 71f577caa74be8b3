/*
 * Shows a list of users who can be invited and sends invitations to the selected ones. loadData
 * binds the adapter to the friends list, and loadFriends appends the users returned by the
 * invite-users request. selectedKeys, which this class does not assign, drives the add button: it
 * is serialized to JSON and sent. For each user the server reports as invited, the row is removed,
 * the key is dropped, the chosen-count bar is updated and a type-6 notice is cached.
 * updateChooseCount shows or hides that bar from the number of selected keys.
 */
package com.autonavi.love;

import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.adapter.AddRouteFriendsListAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.MoreInviteResult;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.holder.AddRouteFriendsListAdapterHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.CardInviteUsersRequest;
import com.autonavi.server.aos.request.FriendInviteAllRequest;
import com.autonavi.server.aos.responsor.AddMoreRouteFriendsResponsor;
import com.autonavi.server.aos.responsor.CardInviteListResponsor;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RouteFriendsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<PinnedSectionListView> {
    private PullToRefreshListView pullListView;
    private Button backButton;
    private AddRouteFriendsListAdapter adapter;
    /**
     * Same list object as the adapter's, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<Friendship> friends;
    /**
     * Set to the size of the latest returned batch, not to a running total across loads.
     */
    private int friendCount;//一共获得friend数量
    private static Handler uiHandler = new Handler();
    /**
     * Not assigned by this class; onClick treats null or empty as nothing selected, and a
     * successful invite removes keys by uid through FriendKey.equals.
     */
    public List<FriendKey> selectedKeys;

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_route_friends);
        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Pull-to-refresh starts disabled; loadData does the initial fill.
        pullListView.setPullToRefreshEnabled(false);
        backButton = (Button) findViewById(R.id.btn_left);
        rightButton = (TextView) findViewById(R.id.btn_right);
        rightButton.setText("添加");
        rightButton.setVisibility(View.VISIBLE);
        ((TextView) (findViewById(R.id.txt_title))).setText("添加好友");

        chooseCountView = (TextView) findViewById(R.id.tv_choose_count);
        descLayout = (RelativeLayout) findViewById(R.id.rl_des);
        // The chosen-count bar stays hidden until updateChooseCount gets a positive count.
        descLayout.setVisibility(View.GONE);
    }

    private TextView chooseCountView;
    private RelativeLayout descLayout;
    private TextView rightButton;

    @Override
    protected void initListeners() {
        super.initListeners();
        pullListView.setOnRefreshListener(this);
        pullListView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        friends = new ArrayList<Friendship>();
        adapter = new AddRouteFriendsListAdapter(this, friends, R.layout.add_route_friends_listitem,
                AddRouteFriendsListAdapterHolder.class);
        pullListView.setAdapter(adapter);
        // refreshView is null, so neither the no-network early return nor the refresh-label step
        // runs for the first load.
        loadFriends(0, 0, null);
    }


    public void updateChooseCount(int count) {
        // Zero or a negative count hides the bar; e.g. 3 shows it with "3".
        if (count <= 0)
            descLayout.setVisibility(View.GONE);
        else {
            descLayout.setVisibility(View.VISIBLE);
            chooseCountView.setText(count + "");
        }
    }

    /**
     * Appends the users from a successful, non-empty response to friends without clearing it, so
     * repeated calls accumulate rows.
     */
    private void loadFriends(long beforeTime, final int type,
                             final PullToRefreshBase<PinnedSectionListView> refreshView) {
        // On a refresh with no network, the request is skipped and refreshView.onRefreshComplete() is posted to
        // the view instead.
        if ((refreshView != null && !HttpHelper.isNetworkAvailable(this, true))) {
            // Posted rather than called directly, so it runs from the view's message queue after
            // the current call returns.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.onRefreshComplete();
                }
            });
            return;
        }
        CardInviteUsersRequest request1 = new CardInviteUsersRequest(getApplicationContext(), 3);
        String url = request1.buildUrl();
        HttpHelper.getWithDialog(this, url,
                new TypeToken<CardInviteListResponsor>() {
                }, new FutureCallback<CardInviteListResponsor>() {
                    @Override
                    public void onCompleted(Exception e, CardInviteListResponsor result) {
                        // A failed or empty response leaves the list as is; the refresh UI below
                        // is still completed.
                        if (result != null && result.result) {
                            if (result.users != null && result.users.size() > 0) {
                                friendCount = result.users.size();
                                friends.addAll(result.users);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        if (refreshView != null) {
                            // The label shows the current date and time in abbreviated form and is
                            // set as the last-updated text before the refresh is ended.
                            String update = DateUtils.formatDateTime(MyApplication
                                    .getInstance(), System
                                    .currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            refreshView.getLoadingLayoutProxy()
                                    .setLastUpdatedLabel(update);
                            refreshView.onRefreshComplete();
                            // Both the passed view and this activity's list view are told the
                            // refresh is complete.
                            pullListView.onRefreshComplete();
                        }
                    }
                }, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                // A toast blocks the request when nothing is selected.
                if (chooseCountView == null || selectedKeys == null || selectedKeys.size() == 0) {
                    Toast.makeText(getApplicationContext(), "请选择好友", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Gson gson = new Gson();
                    // Gson writes each FriendKey's uid under "a", e.g. two keys give
                    // [{"a":"u1"},{"a":"u2"}].
                    String key = gson.toJson(selectedKeys);
                    String url = new FriendInviteAllRequest(getApplicationContext()).buildUrl();
                    // The JSON is passed with the invite-all URL to getWithQueryAndDialog;
                    // mLoadingDialog goes to the helper and is dismissed first in the callback.
                    HttpHelper.getWithQueryAndDialog(this,
                            url, key,
                            new TypeToken<AddMoreRouteFriendsResponsor>() {
                            },
                            new FutureCallback<AddMoreRouteFriendsResponsor>() {

                                @Override
                                public void onCompleted(Exception e, AddMoreRouteFriendsResponsor result) {
                                    mLoadingDialog.dismiss();
                                    if (result != null && result.result) {

                                        ArrayList<MoreInviteResult> resultList = result.resultList;
                                        ArrayList<MoreInviteResult> succList = new ArrayList<>();
                                        // Only entries whose result is true count as invited;
                                        // failed ones keep their row and their selection.
                                        for (MoreInviteResult r : resultList) {
                                            if (r.result)
                                                succList.add(r);
                                        }
                                        ArrayList<String> removedUids = new ArrayList<>();
                                        for (MoreInviteResult r : succList) {
                                            // Removal goes through the iterator so friends can
                                            // shrink while being walked; every row with a matching
                                            // uid is removed.
                                            for (Iterator<Friendship> iter = friends.iterator(); iter.hasNext(); ) {
                                                Friendship f = iter.next();
                                                if (f.uid.equals(r.uid)) {
                                                    iter.remove();
                                                    // A new FriendKey with the same uid matches the
                                                    // stored key through equals and hashCode, so the
                                                    // selection entry is dropped without needing the
                                                    // original object.
                                                    selectedKeys.remove(new FriendKey(f.uid));
                                                    updateChooseCount(selectedKeys.size());
                                                    NoticeItem item = new NoticeItem();
                                                    item.to_user__profile = f;
                                                    item.notice_type = 6;
                                                    // Stores whole seconds, e.g. 5250 ms becomes 5.
                                                    item.create_time = System.currentTimeMillis() / 1000;
                                                    NoticeCacheManager.getInstance().addNotice(item);
                                                }
                                            }

                                        }
                                        // The toast appears only when at least one invite
                                        // succeeded, e.g. 3 results with 2 successes report 2; the
                                        // adapter is notified either way.
                                        if (succList.size() > 0)
                                            Toast.makeText(getApplicationContext(), "共" + succList.size() + "个人邀请成功", Toast.LENGTH_SHORT).show();
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }, mLoadingDialog);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onLastItemVisible() {

    }

    @Override
    public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshBase) {
        // Passes null as refreshView, so loadFriends skips the label and onRefreshComplete steps,
        // and the results are appended to the existing rows.
        loadFriends(0, 0, null);

    }

    /**
     * 发送的Key,需要hashCode和equals 方法
     */
    public static class FriendKey {

        /**
         * Gson reads and writes this field under the name "a" instead of "uid".
         */
        @SerializedName("a")
        public String uid;

        public FriendKey(String uid) {
            this.uid = uid;
        }

        @Override
        public int hashCode() {
            // uid must be non-null, since both hashCode and equals dereference it.
            return uid.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FriendKey) {
                FriendKey key = (FriendKey) o;
                return uid.equals(key.uid);
            }
            // For any other type, this falls back to identity comparison, which is false because o
            // cannot be this FriendKey; e.g. equals("u1") is false even when uid is "u1".
            return super.equals(o);
        }
    }

}
