/*
 * Shows trip-sharing invitation notices by merging the notices stored for the current friend with
 * those fetched from the server. loadData reads the stored list through
 * mainActivity.settingsHolder, binds NoticeAdapter to it and calls requestNotices. The fetch's
 * callback merges server items on a background thread, then posts only the unseen ones to
 * messageHandler, which prepends them on the activity's thread. Rows are swipeable SwipeItems that
 * can be deleted, tapped to open UserInfoActivity or accepted with a FriendDealRequest. The unread
 * count noticeCount is read from mainActivity.cardFragment, reset after a successful fetch and
 * written back to prefs and the badge in onDestroy.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.util.WeakHandler;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.love.widget.SwipeItem.OnScrollFinishedListener;
import com.autonavi.server.aos.request.FriendDealRequest;
import com.autonavi.server.aos.request.NoticeRequest;
import com.autonavi.server.aos.responsor.InvitationDealResponsor;
import com.autonavi.server.aos.responsor.NoticeResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CardNoticeActivity extends BaseActivity implements
        OnClickListener, OnRefreshListener<PinnedSectionListView>,
        OnLastItemVisibleListener {
    /**
     * Taken from the static MyApplication.fragmentActivity in the constructor, so that object must
     * be a MainActivity when this activity is created; inflation, requests, stored settings and
     * counters all go through it.
     */
    private MainActivity mainActivity;

    private PullToRefreshListView listView;
    private Button leftButton;
    private TextView rightButton;
    /**
     * The one row currently swiped open; opening a different row scrolls this one back first, so
     * at most one row is open at a time.
     */
    private SwipeItem openedItem;
    /**
     * Backing list of the adapter; it is changed by the handler, the clear dialog and row
     * deletion, and the merge thread updates fields of its items in place.
     */
    public ArrayList<NoticeItem> noticeList;
    private NoticeItem selectedItem;
    /**
     * Unread count, copied from cardFragment in loadData, sent as a request parameter, set to 0
     * after a successful fetch and written back in onDestroy.
     */
    private int noticeCount;
    public NoticeAdapter adapter;
    /**
     * Records the row last opened in UserInfoActivity.
     */
    private int clickedPosition = -1;
    private boolean hasPendingLoad = false;
    private DisplayImageOptions imageOptions;

    /**
     * Carries the merge thread's result back to the thread that created this activity, so
     * noticeList and the adapter are only changed there.
     */
    private WeakHandler<CardNoticeActivity> messageHandler = new WeakHandler<CardNoticeActivity>(
            this) {
        @SuppressWarnings("unchecked")
        @Override
        protected void onMessage(CardNoticeActivity activity, Message msg) {
            switch (msg.what) {
                case 1:
                    // The only sender in this class, in requestNotices, puts a List<NoticeItem>
                    // with what 1; adding at index 0 places the new notices above the stored ones.
                    List<NoticeItem> list = (List<NoticeItem>) msg.obj;
                    noticeList.addAll(0, list);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * The main activity reference is needed before initViews and loadData run, so it is fetched
     * here rather than in a lifecycle method.
     */
    public CardNoticeActivity() {
        mainActivity = (MainActivity) MyApplication.fragmentActivity;
    }

    @Override
    protected void initViews() {
        super.initViews();

        setContentView(R.layout.activity_card_notice);
        leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setVisibility(View.VISIBLE);
        rightButton = (TextView) findViewById(R.id.btn_right);
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText("卡牌提醒");
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        // Pulling is disabled, so the list does not start onRefresh from a pull gesture.
        listView.setPullToRefreshEnabled(false);
        listView.setOnLastItemVisibleListener(this);
        // Memory and disc caching let avatars of recycled rows be shown again without downloading
        // them.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).build();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * The order matters: noticeCount must be set before requestNotices sends it, and the adapter
     * must be bound before the merged result is prepended.
     */
    @Override
    protected void loadData() {
        super.loadData();
        rightButton.setText("清空");
        // With no card fragment, noticeCount keeps its default of 0.
        if (mainActivity.cardFragment != null)
            noticeCount = mainActivity.cardFragment.noticeCount;

        // Stored notices are keyed by the current friend's phone number. Without a login or a
        // current friend, getNotices gets an empty key instead.
        if (MainActivity.loggedIn && FriendshipManager.getInstance().getCurrentFriend() != null) {
            noticeList = mainActivity.settingsHolder
                    .getNotices(FriendshipManager.getInstance()
                            .getCurrentFriend().phone_number);
        } else {
            noticeList = mainActivity.settingsHolder
                    .getNotices("");
        }

        // getNotices may return null. Using an empty list keeps the adapter, clear and delete
        // paths working on a real list.
        if (noticeList == null)
            noticeList = new ArrayList<NoticeItem>();
        // The adapter reads noticeList directly, so later changes only need notifyDataSetChanged.
        adapter = new NoticeAdapter();
        listView.setAdapter(adapter);
        requestNotices();
    }

    /**
     * Stored notices are saved under the current friend's phone number, only when logged in with a
     * current friend; the empty-key list loaded otherwise is not saved here.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (MainActivity.loggedIn && FriendshipManager.getInstance().getCurrentFriend() != null)
            mainActivity.settingsHolder
                    .saveNotices(FriendshipManager.getInstance()
                            .getCurrentFriend().phone_number);
    }

    /**
     * Sends the notice query with the current time in Unix seconds and the unread count as string
     * parameters, restricted to notice types 2, 3, 17 and 18. The loading dialog stays up until
     * the callback dismisses it. A null result or a false result flag changes nothing, and the
     * exception is not read.
     */
    private void requestNotices() {
        NoticeRequest request = new NoticeRequest(mainActivity.getApplicationContext(),
                "1", System.currentTimeMillis() / 1000 + "", noticeCount + "", 2);
        request.setNoticeType("2,3,17,18");
        HttpHelper.getWithDialog(
                mainActivity,
                request.buildUrl(),
                new TypeToken<NoticeResponsor<NoticeItem>>() {
                },
                new FutureCallback<NoticeResponsor<NoticeItem>>() {

                    @Override
                    public void onCompleted(
                            Exception e,
                            NoticeResponsor<NoticeItem> result) {
                        mLoadingDialog.dismiss();
                        if (result != null && result.result) {
                            // Counters are cleared only when the card fragment exists; without it
                            // noticeCount keeps its value and onDestroy writes that value back.
                            if (mainActivity.cardFragment != null) {
                                mainActivity.cardFragment.noticeCount = 0;
                                mainActivity.unreadFriends = 0;
                                noticeCount = 0;
                            }

                            // The merge runs off the UI thread and hands its result over through
                            // messageHandler.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // First pass: keep the first server item, then drop any later
                                    // item whose profile equals that first item's profile. It only
                                    // compares against the first item, so profiles A, B, A, C give
                                    // A, B, C while A, B, B stay A, B, B. Later items with a null
                                    // profile are kept.
                                    List<NoticeItem> list = new ArrayList<NoticeItem>();
                                    if (result.notice_list != null && result.notice_list.size() > 0) {
                                        NoticeItem firstItem = result.notice_list.get(0);
                                        list.add(firstItem);
                                        for (int i = 1; i < result.notice_list.size(); i++) {
                                            if (result.notice_list.get(i).getProfile() == null
                                                    || !result.notice_list.get(i).getProfile()
                                                    .equals(firstItem.getProfile())) {
                                                list.add(result.notice_list.get(i));
                                            }
                                        }
                                    }

                                    List<NoticeItem> latestList = new ArrayList<NoticeItem>();
                                    if (list.size() > 0) {
                                        for (NoticeItem serverItem : list) {
                                            boolean exists = false;
                                            if (noticeList != null && noticeList.size() > 0) {
                                                for (NoticeItem storedItem : noticeList) {
                                                    if (serverItem.getProfile() == null) {
                                                        exists = false;
                                                        break;
                                                    } else {
                                                        if (serverItem.getProfile().equals(storedItem.getProfile())) {
                                                            storedItem.create_time = serverItem.create_time;
                                                            storedItem.status = serverItem.status;
                                                            storedItem.body = serverItem.body;
                                                            storedItem.invite_id = serverItem.invite_id;
                                                            // The stored item ends up with a single direction
                                                            // profile when the server item has one. If the
                                                            // server item has both, the to_user__profile branch
                                                            // runs last and only that one is kept. If it has
                                                            // neither, the stored profiles stay as they were.
                                                            if (serverItem.from_user__profile != null) {
                                                                storedItem.from_user__profile = serverItem.from_user__profile;
                                                                storedItem.to_user__profile = null;
                                                            }
                                                            if (serverItem.to_user__profile != null) {
                                                                storedItem.to_user__profile = serverItem.to_user__profile;
                                                                storedItem.from_user__profile = null;
                                                            }
                                                            exists = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!exists && serverItem.getProfile() != null) {
                                                latestList.add(serverItem);
                                            }
                                        }
                                    }

                                    // The list is sent even when it is empty; the handler then
                                    // adds nothing but still refreshes the adapter.
                                    Message message = messageHandler
                                            .obtainMessage();
                                    message.obj = latestList;
                                    message.what = 1;
                                    messageHandler.sendMessage(message);
                                }
                            }).start();
                        }
                    }
                }, mLoadingDialog);
    }

    /**
     * The left button closes the screen. The right button asks for confirmation before emptying
     * the list shown by the adapter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                DialogHelper.showConfirmDialog(this, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.dismissDialog();
                        noticeList.clear();
                        adapter.notifyDataSetChanged();
                    }
                }, "确定清空所有内容吗？");
                break;
        }
    }

    /**
     * Builds rows from noticeList and declares no pinned sections. The avatar and delete listeners
     * are single instances shared by all rows, which find their row through the position tag set
     * on each getView.
     */
    public class NoticeAdapter extends BaseAdapter
            implements
            PinnedSectionListView.PinnedSectionListAdapter {
        private LayoutInflater inflater;
        private EmptyClickListener avatarClickListener = new EmptyClickListener();
        private DeleteClickListener deleteListener = new DeleteClickListener();

        public NoticeAdapter() {
            inflater = mainActivity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // A null list is reported as zero rows rather than throwing.
            return noticeList == null ? 0 : noticeList.size();
        }

        @Override
        public Object getItem(int position) {
            return noticeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift after a delete or a prepend.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners and the holder are created only when a row is inflated; recycled rows keep
            // them, so only the position tags and contents are rebound below.
            if (convertView == null) {

                holder = new ViewHolder();
                View view = inflater.inflate(R.layout.card_notice_list_item,
                        parent, false);
                final SwipeItem swipeItem = (SwipeItem) view;
                // The listener treats offset 1 as this row becoming open and closes the previously
                // opened row. Example: with row X open, opening row Y scrolls X to 0 and makes Y
                // the opened item.
                swipeItem.addScrollListener(new OnScrollFinishedListener() {
                    @Override
                    public void onScrollFinished(int offset) {
                        if (offset == 1) {
                            if (swipeItem != openedItem) {
                                if (openedItem != null) {
                                    openedItem.scrollToPosition(0);
                                }
                                openedItem = swipeItem;
                            }
                        }
                    }
                });

                holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
                holder.avatarView.setOnClickListener(avatarClickListener);
                holder.nickNameView = (TextView) view.findViewById(R.id.nick_name);
                holder.bodyView = (TextView) view.findViewById(R.id.notice_body);
                holder.agreedStatusView = (TextView) view.findViewById(R.id.request_stetus_agreed);
                holder.waitStatusView = (TextView) view.findViewById(R.id.request_stetus_wait);
                holder.timeView = (TextView) view.findViewById(R.id.time);
                holder.routeStatusView = (TextView) view.findViewById(R.id.route_status);
                holder.deleteButton = (Button) view.findViewById(R.id.delete);
                holder.deleteButton.setOnClickListener(deleteListener);
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.btn_item);
                // Reads the position from the tag, not from getView's argument, because recycled
                // rows keep this listener. The item, sourceType 2 and the position go to
                // UserInfoActivity with request code 0.
                holder.itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        NoticeItem item = (NoticeItem) adapter.getItem(position);
                        Intent intent = new Intent(mainActivity, UserInfoActivity.class);
                        intent.putExtra("NoticeItem", item);
                        intent.putExtra("sourceType", 2);
                        intent.putExtra("position", position);
                        clickedPosition = position;
                        startActivityForResult(intent, 0);
                    }
                });
                // The listener keeps this row's holder, so it changes this row's status views when
                // the response arrives. Its position comes from the waitStatusView tag, which is
                // only set in the status 1 branch.
                holder.waitStatusView.setOnClickListener(new AgreeClickListener(holder));
                view.setTag(holder);
                convertView = view;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled views still carry their old positions, so the tags are reset on every call.
            holder.avatarView.setTag(position);
            holder.deleteButton.setTag(position);
            holder.itemLayout.setTag(position);

            // A recycled row that was swiped open is scrolled back, so the item it now shows does
            // not appear open.
            if (convertView == openedItem) {
                openedItem.scrollToStart();
            }

            NoticeItem item = (NoticeItem) getItem(position);
            if (item.getProfile() != null) {
                String url = item.getProfile().avatar;
                if (TextUtils.isEmpty(url)) {
                    holder.avatarView
                            .setImageResource(R.drawable.photo_default_list);
                } else {
                    ImageLoader.getInstance().displayImage(url, holder.avatarView, imageOptions);
                }

                holder.nickNameView.setText(item.getProfile().getName());
            }

            // 行程共享发起方的请求状态
            if (item.to_user__profile != null) {
                holder.agreedStatusView.setVisibility(View.GONE);
                holder.waitStatusView.setVisibility(View.GONE);
                // Only statuses 1 and 2 set a text and color here; other values leave the route
                // status view as it was.
                switch (item.status) {
                    case 1:
                        holder.routeStatusView.setText("等待对方接受邀请...");
                        holder.routeStatusView.setTextColor(
                                getResources().getColor(R.color.newfriend_routestatus_wait));
                        break;
                    case 2:
                        holder.routeStatusView.setText("对方已接受邀请");
                        holder.routeStatusView.setTextColor(
                                getResources().getColor(R.color.newfriend_routestatus_agree));
                        break;
                }
            }
            // 行程共享接受方的请求状态
            else {
                holder.routeStatusView.setText("请求行程共享");
                holder.routeStatusView.setTextColor(
                        getResources().getColor(R.color.newfriend_routestatus_default));
                // For an incoming invitation, status 1 shows the accept control and tags it with
                // the position for AgreeClickListener, and status 2 shows the agreed label.
                switch (item.status) {
                    case 1:
                        holder.agreedStatusView.setVisibility(View.GONE);
                        holder.waitStatusView.setVisibility(View.VISIBLE);
                        holder.waitStatusView.setTag(position);
                        break;
                    case 2:
                        holder.agreedStatusView.setVisibility(View.VISIBLE);
                        holder.waitStatusView.setVisibility(View.GONE);
                        break;
                }
            }

            if (TextUtils.isEmpty(item.body)) {
                holder.bodyView.setVisibility(View.GONE);
            } else {
                holder.bodyView.setVisibility(View.VISIBLE);
                holder.bodyView.setText(item.body);
            }

            // create_time is in seconds; casting to long before multiplying avoids int overflow.
            // For example, 1,700,000,000 × 1000 is far above the int limit of 2,147,483,647.
            holder.timeView
                    .setText(TimeFormatter.formatTime((long) item.create_time * 1000));

            return convertView;
        }

        /**
         * No row is pinned, so the list shows no sticky sections.
         */
        @Override
        public boolean isItemViewTypePinned(int position) {
            return false;
        }
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView avatarView;
        TextView nickNameView;
        TextView bodyView;
        TextView agreedStatusView;
        TextView waitStatusView;
        TextView timeView;
        TextView routeStatusView;
        Button deleteButton;
        RelativeLayout itemLayout;
    }

    /**
     * Setting this listener makes the avatar clickable, and a click on it does nothing.
     */
    class EmptyClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Deletes the row whose delete button was pressed and closes its swipe.
     */
    class DeleteClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            noticeList.remove(position);
            // Converts the list position into a child index of the visible views. Example:
            // position 5, one header view, first visible position 3 gives child 3. A null result
            // means the row is off screen.
            View row = listView.getRefreshableView().getChildAt(position
                    + listView.getRefreshableView().getHeaderViewsCount()
                    - listView.getRefreshableView().getFirstVisiblePosition());
            // The row view is reused for the next item after the removal, so it is scrolled back
            // to closed.
            if (row != null)
                row.scrollTo(0, 0);
            adapter.notifyDataSetChanged();
            // The empty-state text is shown only by this path, not when the list is cleared
            // through the right button.
            if (noticeList.size() == 0) {
                findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Accepts an incoming invitation by sending its invite_id and updates the captured row on the
     * response.
     */
    class AgreeClickListener implements OnClickListener {
        private ViewHolder holder;

        public AgreeClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The position is fixed at click time and used again when the response arrives.
            final int position = (Integer) v.getTag();
            FriendDealRequest request = new FriendDealRequest(mainActivity, noticeList.get(position).invite_id);
            HttpHelper.getWithDialog(mainActivity, request.buildUrl(), new TypeToken<InvitationDealResponsor>() {
                    },
                    new FutureCallback<InvitationDealResponsor>() {
                        @Override
                        public void onCompleted(Exception e, InvitationDealResponsor result) {
                            handleResult(e, result);
                        }

                        @SuppressWarnings("deprecation")
                        private void handleResult(Exception e, InvitationDealResponsor result) {
                            NoticeItem item = noticeList.get(position);
                            // On success the item is set to status 7, the agreed label replaces
                            // the accept control, and the returned friendship is added to
                            // FriendshipManager. On failure with code 12, the sender profile's
                            // status becomes "2" and the row also shows the agreed label.
                            if (result != null && result.result) {
                                item.status = 7;
                                holder.agreedStatusView.setVisibility(View.VISIBLE);
                                holder.waitStatusView.setVisibility(View.GONE);
                                FriendshipManager.getInstance().addFriend(result.friendship);
                            } else {
                                if (result != null && result.code == 12) {
                                    item.from_user__profile.status = "2";
                                    holder.agreedStatusView.setVisibility(View.VISIBLE);
                                    holder.waitStatusView.setVisibility(View.GONE);
                                }
                            }
                            // The dialog is dismissed on every outcome, including a null result
                            // after an exception.
                            mainActivity.mLoadingDialog.dismiss();
                        }
                    },
                    mainActivity.mLoadingDialog);
        }
    }

    @Override
    public void onLastItemVisible() {
    }

    @Override
    public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
    }

    @Override
    public void onStop() {
        super.onStop();
        noticeList.remove(selectedItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes the final unread count to the "new_card_notice_count" preference and, when the
     * card fragment exists, to its counter, to mainActivity and to the badge. After a successful
     * fetch with the fragment present, that value is 0.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainActivity.prefs.edit().putInt("new_card_notice_count", noticeCount)
                .commit();
        if (mainActivity.cardFragment != null) {
            mainActivity.cardFragment.newCardCount = noticeCount;
            mainActivity.cardNoticeCount = noticeCount;
            mainActivity.cardFragment.updateNoticeBadge(noticeCount);
        }
    }
}
