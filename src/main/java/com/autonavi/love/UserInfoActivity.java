/*
 * Shows a user's profile page. It first draws the header from the Friendship passed in the intent,
 * or from a NoticeItem's profile. loadFriendInfo then fetches the server's record for that user,
 * which fills the favorites, counts, avatar and invite state. Clicks open remark editing,
 * favorites, posts, footprints, invitations and letters, each given the passed-in friendship. A
 * remark edit returns an updated friendship and redraws the header. The favorites list is resized
 * to its full content so every row is visible.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.adapter.ProfileFavoriteListAdapter;
import com.autonavi.love.data.CardSetting;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Invite;
import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.dialog.LoginExceptionToast;
import com.autonavi.love.dialog.SendInvitationDialog;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.holder.ProfileFavoriteListHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.profile.EditRemarkActivity;
import com.autonavi.love.util.ContactSync;
import com.autonavi.server.aos.request.AccountInfoRequest;
import com.autonavi.server.aos.responsor.FriendInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 好友详细信息页
 */
public class UserInfoActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 背景图
     */
    public ImageView bgImage;

    /**
     * 头像
     */
    private ImageView avatarView;

    /**
     * 性别图标
     */
    private ImageView sexView;

    /**
     * 修改备注
     */
    public TextView remarkView;

    /**
     * 系统发表感悟录条数
     */
    private TextView bbsCountView;

    /**
     * 收藏个数
     */
    private TextView favoriteCountView;

    /**
     * Read when the activity object is constructed; used as the context for the favorites adapter
     * and for several of the screens opened from here.
     */
    private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;

    /**
     * friendship is the record passed in, or the one returned by remark editing, and drives the
     * header and all clicks; profile holds the server's copy from the last load.
     */
    private Friendship friendship, profile;
    /**
     * Favorites from the last successful load; onItemClick indexes into this list by row position.
     */
    private List<Zfavorite> favorites;
    /**
     * -1 means the server returned a friendship; once set to -1, later loads never overwrite it.
     */
    private int inviteStatus;
    private Invite invite;
    /**
     * Used up by loadFriendInfo: filled from friendship.uid when null, then cleared right after
     * the request is built.
     */
    private String userId;
    private int sourceType;

    private ImageButton backButton;
    private TextView titleView, contentView;

    private ListView favoriteList;

    private ImageView weatherView, nearView, routeView;
    private RelativeLayout addFriendLayout, sendLetterLayout;
    private View divider;

    private NoticeItem noticeItem;
    private int position;

    @Override
    protected void initViews() {
        setContentView(R.layout.userinfo_profile);

        favoriteList = (ListView) findViewById(R.id.lv_favorite);
        favoriteList.setOnItemClickListener(this);
        avatarView = (ImageView) findViewById(R.id.avatar);
        sexView = (ImageView) findViewById(R.id.iv_sex);
        remarkView = (TextView) findViewById(R.id.remark);
        bbsCountView = (TextView) findViewById(R.id.bbs_count);
        favoriteCountView = (TextView) findViewById(R.id.tv_collect_count);
        backButton = (ImageButton) findViewById(R.id.btn_img_left);
        backButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        contentView = (TextView) findViewById(R.id.content);
        findViewById(R.id.iv_send_letter).setOnClickListener(this);
        findViewById(R.id.iv_add_friend).setOnClickListener(this);
        addFriendLayout = (RelativeLayout) findViewById(R.id.rl_add_friend);
        sendLetterLayout = (RelativeLayout) findViewById(R.id.rl_send_letter);
        divider = findViewById(R.id.div);
        addFriendLayout.setOnClickListener(this);
        sendLetterLayout.setOnClickListener(this);
        findViewById(R.id.btn_bbs).setOnClickListener(this);
        findViewById(R.id.btn_interest).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.edit_name)).setOnClickListener(this);
        weatherView = (ImageView) findViewById(R.id.weather);
        nearView = (ImageView) findViewById(R.id.near);
        routeView = (ImageView) findViewById(R.id.route);
        bgImage = (ImageView) findViewById(R.id.bg_image);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the background image each time the page resumes, so no other view holds
        // focus.
        bgImage.setFocusable(true);
        bgImage.setFocusableInTouchMode(true);
        bgImage.requestFocus();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        // Reads the extras "friendship", "NoticeItem", "sourceType" (default 0) and "position"
        // (default -1).
        friendship = intent.getParcelableExtra("friendship");
        noticeItem = intent.getParcelableExtra("NoticeItem");
        sourceType = intent.getIntExtra("sourceType", 0);
        position = intent.getIntExtra("position", -1);
        // A notice's profile replaces the friendship extra when both are present.
        if (noticeItem != null) {
            friendship = noticeItem.getProfile();
        }

        titleView.setText(friendship.getName());
        //如果已经成为好友, 则无法再发送好友邀请计划
        List<Friendship> friends = ContactSync.getInstance().getFriends();
        // Membership uses Friendship.equals; users already in the friend list get no add-friend
        // entry or divider.
        if (friends != null && friends.contains(friendship)) {
            addFriendLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // The header is drawn from local data first, so the page has content before the server
        // replies.
        refreshHeader();
        loadFriendInfo();
        switch (sourceType) {
        }
    }

    /**
     * 从服务端加载好友数据
     */
    private void loadFriendInfo() {
        if (userId == null) {
            userId = friendship.uid;
        }
        AccountInfoRequest request = new AccountInfoRequest(MyApplication.fragmentActivity, userId, 10);
        // Cleared so the next call takes the uid from the current friendship again.
        userId = null;
        HttpHelper.getWithDialog(this,
                request.buildUrl(), new TypeToken<FriendInfoResponsor>() {
                }, new FutureCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleResponse(e, (FriendInfoResponsor) result);
                    }

                    public void handleResponse(Exception e,
                                               FriendInfoResponsor responsor) {
                        // Dismissed before any check, so the dialog also closes when the response
                        // is unusable.
                        mLoadingDialog.dismiss();
                        // A null or unsuccessful response ends handling here, and the page keeps
                        // only the locally drawn header.
                        if (responsor == null || !responsor.result) {
                            return;
                        }
                        favorites = responsor.favorites;
                        // Favorites are shown only when there is at least one, which also keeps
                        // fitListHeight's divider count at zero or more.
                        if ((responsor.favorites != null) && (responsor.favorites.size() > 0)) {//兴趣爱好
                            ProfileFavoriteListAdapter adapter = new ProfileFavoriteListAdapter(
                                    mainActivity, favorites,
                                    R.layout.profile_favorite_item,
                                    ProfileFavoriteListHolder.class);
                            favoriteList.setAdapter(adapter);
                            fitListHeight(favoriteList);
                        }
                        // The server reports no session while the app believes it is logged in:
                        // the login error toast is shown, the user is logged out to the phone
                        // screen and this page closes.
                        if (!responsor.is_login && MainActivity.loggedIn) {
                            LoginExceptionToast.create(MyApplication.getInstance()).show();
                            NoticeDispatcher.getInstance().logoutToPhone();
                            finish();
                            return;
                        }

                        // A friendship in the reply means the user is already a friend; reset is
                        // applied to it and inviteStatus becomes -1. Otherwise the plain profile
                        // is used.
                        if (responsor.friendship != null) {
                            profile = responsor.friendship;
                            profile.reset();
                            inviteStatus = -1;
                        } else {
                            profile = responsor.profile;
                        }

                        titleView.setText(profile.getName());
                        if (!TextUtils.isEmpty(profile.getAvatarUri())) {
                            ImageLoader.getInstance().displayImage(profile.getAvatarUri(), avatarView);
                        }
                        // These counts use the 条 and 个 units; refreshHeader writes the post count
                        // with 篇 instead.
                        bbsCountView.setText(profile.total_bbs + "条");
                        favoriteCountView.setText(profile.total_favorite
                                + "个");
                        // 从本地通讯录补全电话号码
                        if (TextUtils.isEmpty(profile.phone_number)) {
                            // Copies the number from the passed-in friendship first; if that is
                            // also empty, scans the local friend list for the entry equal to
                            // profile and takes its number.
                            List<Friendship> friends = ContactSync.getInstance().getFriendList(false);
                            if (friends.contains(profile)) {
                                profile.phone_number = friendship.phone_number;
                                if (TextUtils.isEmpty(profile.phone_number)) {
                                    for (Friendship contact : friends) {
                                        if (contact.equals(profile)) {
                                            profile.phone_number = contact.phone_number;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // After a friendship reply has set -1, later invite_status values are
                        // ignored.
                        if (inviteStatus != -1) {
                            inviteStatus = responsor.invite_status;
                        }
                        // A reply without an invite keeps the invite from the previous load.
                        if (responsor.invite != null) {
                            invite = responsor.invite;
                        }
                    }
                }, mLoadingDialog);
    }

    /**
     * 设置性别头像
     */
    private void setGenderIcon(ImageView iconView) {
        // Null, empty and whitespace-only genders are skipped; values that match neither localized
        // string leave the icon unchanged.
        if (!TextUtils.isEmpty(friendship.gender)
                && TextUtils.getTrimmedLength(friendship.gender) != 0) {
            if (friendship.gender.equals(getString(R.string.male))) {
                iconView.setImageResource(R.drawable.friends_detail_boy);
            } else if (friendship.gender.equals(getString(R.string.female))) {
                iconView.setImageResource(R.drawable.friends_detail_girl);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Every target receives the current friendship, not the server profile.
        switch (v.getId()) {
            case R.id.edit_name:
                // Started for result with request code 0 so that onActivityResult can pick up the
                // edited remark.
                intent = new Intent(this, EditRemarkActivity.class);
                intent.putExtra("friendship", friendship);
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_interest:
                intent = new Intent(mainActivity, FavoriteListActivity.class);
                intent.putExtra("friendship", friendship);
                startActivity(intent);
                break;
            case R.id.btn_bbs:
                intent = new Intent(mainActivity, MyWordsPublishActivity.class);
                Bundle bundle = new Bundle();
                // The post list is opened with type 0 and the friendship under
                // "bundle_key_profile".
                bundle.putInt(MyWordsActivity.typeExtraKey, 0);
                bundle.putParcelable("bundle_key_profile", friendship);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.btn_route:
                // MainActivity serves both as the context and as the activity that starts the
                // footprint list.
                intent = new Intent(mainActivity, FootListActivity.class);
                intent.putExtra("bundle_key_user_id", friendship.uid);
                intent.putExtra("bundle_key_user_name", friendship.getName());
                mainActivity.startActivity(intent);
                break;
            case R.id.btn_img_left:
                finish();
                break;
            case R.id.iv_add_friend:
                // Opens the invitation dialog for this user's uid and display name.
                new SendInvitationDialog(this, friendship.uid, friendship.getName()).show();
                break;
            case R.id.iv_send_letter:
                intent = new Intent(this, LetterContentListActivity.class);
                intent.putExtra("profile", friendship);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only resultCode is checked, so any screen that returns RESULT_OK here must include a
        // "friendship" extra.
        switch (resultCode) {
            // EditRemarkActivity's result carries the friendship with its new remark, which replaces
            // the current one before the header is redrawn.
            case RESULT_OK:
                friendship = data.getParcelableExtra("friendship");
                refreshHeader();
                break;
        }
    }

    /**
     * 刷新头部区域
     */
    private void refreshHeader() {
        // When the avatar URI is empty, the view keeps the image it already shows.
        if (!TextUtils.isEmpty(friendship.getAvatarUri())) {
            ImageLoader.getInstance().displayImage(friendship.getAvatarUri(), avatarView);
        }
        setGenderIcon(sexView);
        remarkView.setText(friendship.getName());
        bbsCountView.setText(friendship.total_bbs + "篇");
        // Each card flag must equal "1" for its icon to show: card_1 for near, card_2 for weather,
        // card_3 for route. Without card settings, all three icons keep their current visibility.
        CardSetting cardSetting = friendship.card_setting;
        if (cardSetting != null) {
            if ("1".equals(cardSetting.card_1)) {
                nearView.setVisibility(View.VISIBLE);
            } else {
                nearView.setVisibility(View.GONE);
            }
            if ("1".equals(cardSetting.card_2)) {
                weatherView.setVisibility(View.VISIBLE);
            } else {
                weatherView.setVisibility(View.GONE);
            }
            if ("1".equals(cardSetting.card_3)) {
                routeView.setVisibility(View.VISIBLE);
            } else {
                routeView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sets the list's height to fit every row, so all favorites show at once without the list
     * scrolling.
     */
    private void fitListHeight(ListView listView) {
        int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Inflates each row fresh and measures it with measure spec 0 (unspecified) for
                // width and height to get its natural height.
                View listItem = adapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds one divider between each pair of rows: 3 rows of 60 px with a 2 px divider give
            // 180 + 2 × 2 = 184 px.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes favorites directly; a favorite without a POI does nothing when tapped.
        Poi poi = favorites.get(position).poi;
        if (poi != null) {
            Intent intent = new Intent(mainActivity, BbsDynamicActivity.class);
            // Builds a Feed from the POI's name and coordinates and passes it to
            // BbsDynamicActivity under "bundle_key_feet".
            Feed feet = new Feed();
            feet.poi = poi;
            feet.name = poi.name;
            feet.lat = poi.lat;
            feet.lng = poi.lng;
            intent.putExtra("bundle_key_feet", feet);
            startActivity(intent);
        }
    }

}
