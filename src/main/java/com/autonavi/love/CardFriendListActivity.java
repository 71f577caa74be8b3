/*
 * Shows the users of one card in a pull-to-refresh list and lets the owner toggle whether each
 * user is hidden from the card's notices. onCreate reads the card id and type from the intent,
 * fetches the user list behind a loading dialog and installs a FriendListAdapter. A pull triggers
 * refreshList, which fetches again without a dialog. A row's button calls blockFriend, which posts
 * the new status and, on success, updates the matching entry in the shared friends list and
 * redraws. The adapter reads that same activity-level list, so any code that replaces it must also
 * install a new adapter or notify the current one.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.CardFriendInfo;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.UserList;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.CardUserSetRequest;
import com.autonavi.server.aos.request.CardUsersRequest;
import com.autonavi.server.aos.responsor.CardBlockResponsor;
import com.autonavi.server.aos.responsor.CardFriendListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CardFriendListActivity extends BaseActivity implements OnClickListener {

    public static String   userNumKey = "user_num";

    FriendListAdapter      adapter;
    /**
     * Shared by the activity and the adapter: every adapter method reads this field, not a copy of
     * its own, and each successful fetch replaces it with the server's list.
     */
    ArrayList<CardFriendInfo> friends = new ArrayList<CardFriendInfo>();

    TextView               titleView;

    private PullToRefreshListView listView;
    /**
     * The row currently swiped open, or null; the swipe listener in getView uses it to keep at
     * most one row open by closing the previous one when another opens.
     */
    private SwipeItem             openedItem;
    
    public String cardId = "";
    /**
     * Uid of the row whose block button was last pressed; handleBlockResponse matches on this
     * field rather than on the uid sent, so it must be set before blockFriend is called, as both
     * button handlers do.
     */
    public String selectedUid = "";
    public int cardType = 0;

    /**
     * 朋友列表Item的点击事件<br>
     * 不产生任何效果
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick( AdapterView<?> parent , View view , int position , long id ) {
            Object obj = view.getTag();
            if (obj instanceof UserList) {
            }
        }
    };


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.card_friend_list_view );
        Intent intent = getIntent();
        // A missing extra becomes the empty string, so later calls such as "1".equals(cardId) and
        // request.setCardId never see null.
        cardId = intent.getStringExtra("bundle_key_card_id")!=null?intent.getStringExtra("bundle_key_card_id"):"";
        cardType = intent.getIntExtra("bundle_key_card_type", 0);
        ImageView rightImageView = (ImageView) findViewById(R.id.btn_add);
        // Only card type 1 shows the add button; for any other type, including the default 0, it
        // keeps its layout visibility and gets no click listener.
        if(cardType==1){
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setOnClickListener(this);
        }
        titleView = (TextView) findViewById( R.id.txt_title );
        titleView.setText("使用名单");
        titleView.setTextColor(getResources().getColor(R.color.delet));
        listView = (PullToRefreshListView) this.findViewById( R.id.card_friend_list_view );
        listView.setOnItemClickListener(itemClickListener);
        findViewById(R.id.btn_left).setOnClickListener(this);
        mLoadingDialog.show("请稍后...");
        CardUsersRequest request = new CardUsersRequest(this);
        request.setCardId(this.cardId);
        // Initial load: the request carries only the card id, and the loading dialog is handed to
        // the helper so it can be tied to the request.
        HttpHelper.getWithDialog(this,request.buildUrl(), new TypeToken<CardFriendListResponsor>() {},
                new FutureCallback() {

                    @Override
                    public void onCompleted( Exception exception , Object friendListResponse ) {
                        handleFriendListResponse(exception, (CardFriendListResponsor) friendListResponse);
                    }

                    // On success the server list becomes the shared list and a fresh adapter is
                    // set; on a null response or a false result a toast appears and the old list
                    // stays. The dialog is dismissed in both branches.
                    public void handleFriendListResponse( Exception exception , CardFriendListResponsor response ) {
                        if (response != null && response.result) {
                            friends = response.users;
                            adapter = new FriendListAdapter(friends, null);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(CardFriendListActivity.this, "获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        mLoadingDialog.dismiss();
                    }

                }, mLoadingDialog);

        // 刷新列表
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
                // With no network the refresh is ended at once, but through post, so the reset
                // runs after this callback returns instead of inside the refresh dispatch.
                if (!HttpHelper.isNetworkAvailable(CardFriendListActivity.this, true)) {
                    refreshView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                    return;
                }
                refreshList(listView);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_add:
            Intent intent = new Intent(this,RouteFriendsActivity.class);
            startActivity(intent);
            break;
        case R.id.btn_left:
            finish();
            break;
        default:
            break;
        }
    }
    
    /**
     * Sends the new status for one user of one card; isNotice is "2" to hide and "1" to unhide,
     * and the same value picks the local status written back on success.
     */
    public void blockFriend(String cardId,String uid,final String isNotice) {
        mLoadingDialog.dismiss();
        CardUserSetRequest request = new CardUserSetRequest(this);
        request.setCardId(cardId);
        request.setStatus(isNotice);
        request.setUserId(uid);
        HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<CardBlockResponsor>() {}, new FutureCallback() {

            @Override
            public void onCompleted(Exception exception, Object blockResponse) {
                handleBlockResponse(exception, (CardBlockResponsor) blockResponse);
            }

            // Walks the whole list and updates every entry whose uid equals selectedUid, so
            // duplicates are all changed; e.g. isNotice "2" sets status 2, which getView draws
            // with the hidden icon shown. Any value other than "2" writes status 1. On failure
            // nothing changes and no message is shown.
            public void handleBlockResponse(Exception exception, CardBlockResponsor response) {
                if(response!=null && response.result){
                    for(int i = 0;i<friends.size();i++){
                        if(friends.get(i).profile.uid.equals(selectedUid)){
                            if(isNotice.equals("2")){
                                friends.get(i).status = 2;
                            }else{
                                friends.get(i).status = 1;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                mLoadingDialog.dismiss();
            }
        }, mLoadingDialog);
    }
    
    /**
     * Reloads the list for the current card. The parameter shadows the activity's listView field,
     * which is why the callback names the field through CardFriendListActivity.this.
     */
    public void refreshList( final PullToRefreshBase<PinnedSectionListView> listView ) {
        mLoadingDialog.dismiss();
        // A null view skips the network check and goes straight to the request, and the label
        // update in the callback is skipped too.
        if (null != listView) {
            if (!HttpHelper.isNetworkAvailable( this, true )) {
                listView.post( new Runnable() {

                    public void run() {
                        listView.onRefreshComplete();
                    }
                } );
                return;
            }
        }
        CardUsersRequest request = new CardUsersRequest(this);
        request.setCardId(this.cardId);
        // Unlike the first load this uses plain get with no dialog, since the pull header already
        // shows progress.
        HttpHelper.get(this,request.buildUrl(), new TypeToken<CardFriendListResponsor>() {},
                new FutureCallback() {

                    @Override
                    public void onCompleted( Exception exception , Object friendListResponse ) {
                        handleFriendListResponse(exception, (CardFriendListResponsor) friendListResponse);
                    }

                    public void handleFriendListResponse( Exception exception , CardFriendListResponsor response ) {
                        if (response != null && response.result) {
                            friends = response.users;
                            adapter = new FriendListAdapter(friends, null);
                            CardFriendListActivity.this.listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(CardFriendListActivity.this, "获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                        // Stamps the pull header with the current date and time in abbreviated
                        // form, then ends the refresh on both the passed view and the field, which
                        // are the same view when called from onRefresh.
                        if (listView != null) {
                            String time = DateUtils.formatDateTime( MyApplication.getInstance(), System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                            listView.getLoadingLayoutProxy().setLastUpdatedLabel( time );
                            listView.onRefreshComplete();
                            CardFriendListActivity.this.listView.onRefreshComplete();
                        }
                    }

                });

    }

    /**
     * Caches a row's child views; stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        RelativeLayout rowLayout;
        ImageView      avatarView;
        TextView       nameView;
        TextView       timeView;
        Button         blockButton;
        ImageView      hiddenView;
    }

    public class FriendListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private LayoutInflater inflater;
        DisplayImageOptions    imageOptions;

        /**
         * Does not keep its own list: it writes the given list into the activity's friends field,
         * turning null into an empty list so getCount returns 0 instead of throwing.
         */
        public FriendListAdapter( ArrayList<CardFriendInfo> friends, DisplayImageOptions imageOption ) {

            if (friends != null) {
                CardFriendListActivity.this.friends = friends;
            } else {
                CardFriendListActivity.this.friends = new ArrayList<CardFriendInfo>();
            }
            this.inflater = getLayoutInflater();
            this.imageOptions = imageOption;
        }

        @Override
        public int getCount() {
            return CardFriendListActivity.this.friends.size();
        }

        public CardFriendInfo getFriend(int position) {
            return CardFriendListActivity.this.friends.get(position);
        }

        @Override
        public Object getItem(int id) {
            return getFriend(id);
        }

        @Override
        public long getItemId(int id) {
            // The position doubles as the id, so ids are not stable across a reload.
            return id;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // No view type is pinned, so the pinned-section list behaves like a plain list.
            return false;
        }

        @Override
        public View getView( final int position , View convertView , ViewGroup parent ) {
            final View rowView;
            final ViewHolder holder;

            // New rows are inflated once, given the swipe listener and a holder; recycled rows
            // reuse both, so the listener is attached only once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.row_card_info, parent, false);

                final SwipeItem swipe = (SwipeItem) rowView;
                swipe.addScrollListener(new SwipeItem.OnScrollFinishedListener() {
                    @Override
                    public void onScrollFinished(int currentPosition) {
                        // Position 1 means the row finished opening; the previously opened row is
                        // scrolled back to 0 before this row is recorded, so opening row B closes
                        // row A.
                        if (currentPosition == 1) {
                            if (swipe != openedItem) {
                                if (openedItem != null)
                                    openedItem.scrollToPosition(0);
                                openedItem = swipe;
                            }
                        }
                    }
                });
                holder.rowLayout = (RelativeLayout) rowView.findViewById(R.id.rl);
                holder.avatarView = (ImageView) rowView.findViewById(R.id.user_avatar);
                holder.nameView = (TextView) rowView.findViewById(R.id.user_name);
                holder.timeView = (TextView) rowView.findViewById(R.id.open_time);
                holder.blockButton = (Button) rowView.findViewById(R.id.block_btn);
                holder.hiddenView = (ImageView) rowView.findViewById(R.id.hidden_user);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }
            final CardFriendInfo friend = getFriend(position);
            // A recycled row may still be the open one while now showing another friend, so it is
            // snapped back to its start.
            if(rowView==openedItem){
                openedItem.scrollToStart();
            }
            // Both fields are applied in turn, so a non-null nickname wins over name; if both are
            // null the recycled row keeps its old text.
            if (friend.profile.name != null)
                holder.nameView.setText(friend.profile.name);
            if (friend.profile.nickname != null)
                holder.nameView.setText(friend.profile.nickname);
            if(0 != friend.last_update_time){
                // The stored time is treated as seconds and scaled to milliseconds in long
                // arithmetic, e.g. 1,700,000,000 becomes 1,700,000,000,000 before formatting.
                holder.timeView.setText(TimeFormatter.formatTime(friend.last_update_time * 1000L)+" 使用");
            }
            
            // Empty or null avatar text falls back to the bundled default image, which also clears
            // a recycled row's previous picture.
            if (!TextUtils.isEmpty( friend.profile.avatar ) && friend.profile!=null) {
                ImageLoader.getInstance().displayImage(friend.profile.avatar, holder.avatarView, imageOptions);
            } else {
                holder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
            }
            
            // Status 1 is the visible state: the button offers to hide and the hidden marker is
            // gone; any other value, including 2, is drawn as hidden.
            if(friend.status == 1){
                holder.blockButton.setText("对其隐身");
                holder.blockButton.setBackgroundColor(getResources().getColor(R.color.yinshen));
                holder.hiddenView.setVisibility(View.GONE);
            }else{
                holder.blockButton.setText("解除隐身");
                holder.blockButton.setBackgroundColor(getResources().getColor(R.color.quxiaoyinshen));
                holder.hiddenView.setVisibility(View.VISIBLE);
            }
            
            // Opens the profile screen for this friend, wrapping the profile in a Friendship
            // object passed as the "friendship" extra.
            holder.avatarView.setOnClickListener( new OnClickListener() {
                public void onClick( View v ) {
                    Friendship friendship = new Friendship();
                    friendship.setProfile(friend.profile);
                    
                    Intent intent = new Intent(CardFriendListActivity.this, ProfileActivity.class);
                    intent.putExtra("friendship", friendship);
                    startActivity( intent );
                }
            } );
            holder.rowLayout.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                }
            });
            
            // The listener is chosen by status on every bind, so a recycled row never keeps the
            // action of the friend it showed before.
            if(friend.status == 1){
                holder.blockButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog message depends on the card id: "1" and "2" each get their
                        // own text, and any other id leaves the message empty.
                        String hiddenDialog = "";
                        if("1".equals(cardId)){
                            hiddenDialog ="隐身后他将收不到你的雷达卡提示";
                        }else if("2".equals(cardId)){
                            hiddenDialog ="隐身后他将收不到你的晴雨卡提示";
                        }
                        DialogHelper.showDialog(CardFriendListActivity.this, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                DialogHelper.dismissDialog();
                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Runs only on the confirm button: records the uid for the
                                // response handler, sends status "2" and closes the dialog; the
                                // cancel button just closes it.
                                selectedUid = friend.profile.uid;
                                blockFriend(cardId, friend.profile.uid,"2");
                                DialogHelper.dismissDialog();
                            }
                        }, "", hiddenDialog, "取消", "确定");
                    }
                });
            }else{
                holder.blockButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Unhiding needs no confirmation: the uid is recorded and status "1" is
                        // sent at once.
                        selectedUid = friend.profile.uid;
                        blockFriend(cardId,friend.profile.uid,"1");
                    }
                });
            }
            return rowView;
        }
    }
}
