/*
 * Shows one feed item taken from the fragment arguments: the author's name, avatar and post time,
 * a reaction button, and a map centred on the item's place with a single marker whose info window
 * holds the place name, address and a collect toggle. onCreateView reads the arguments, binds the
 * views, sets up the map and then draws the marker. onClick is the one dispatcher for every
 * button, including buttons inside the lazily built share and reaction popups and inside each
 * inflated info window. Favourite changes and reactions go out through HttpHelper callbacks, which
 * update fields on feed and report back through AppHelper with fromType and modifyPosition. The
 * MapView's lifecycle is forwarded from onCreateView, onResume, onPause and onDestroy, and
 * onResume and onPause also switch the main activity's sliding menu off and on.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.share.ShareHelper;
import com.autonavi.love.share.WeChatShareHelper;
import com.autonavi.love.share.WeiboShareHelper;
import com.autonavi.love.share.WeiboTokenStore;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.FavoriteAddRequest;
import com.autonavi.server.aos.request.FavoriteCancelRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.AddFavoriteResponsor;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.LetterInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener, info-window adapter and marker listener (registered on aMap in
 * refreshMarker), and as the Weibo share response handler.
 */
public class FeedDetailFragment extends Fragment implements
        View.OnClickListener, AMap.InfoWindowAdapter,
        AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener, IWeiboHandler.Response {

    public List<Favorite> favorites = new ArrayList<Favorite>();
    /**
     * Set in onAttach; a BaseActivity is needed because the network callbacks show and dismiss its
     * mLoadingDialog.
     */
    private BaseActivity activity;
    /**
     * The fragment arguments; they are passed unchanged to DynamicMenuDialog and also supply the
     * public_discuss_from_type extra for the diary editor.
     */
    public Bundle bundle;
    /**
     * The displayed item; most of the code dereferences feed.stay.poi and feed.from_user without
     * null checks, so the arguments must carry a complete item.
     */
    public Dynamic feed;
    /**
     * Together with fromType, this is handed back to AppHelper.notifyDynamicState and
     * notifyDynamicCount so the caller can find the entry that changed.
     */
    public int modifyPosition = 0;
    public String fromType = "";
    public View dynamicFaceBtnContent;
    public ImageView dynamicFaceBtn;
    public View dynamicFaceBtnContentMy;
    public View writeBbs; //写帖子

    public View userAvatar; // 用户头像和昵称
    public List<ImageView> userIcons = new ArrayList<ImageView>();
    public View commentPraiseLayout;
    public View lookUserFeed; // 查看谁的足迹
    /**
     * Decides what the reply button does: the owner opens the diary editor, and anyone else gets
     * the reaction popup.
     */
    public Boolean isOwner = false; // 是否是自己的足迹

    // 地图相关
    public MapView mapView;
    /**
     * Built from the item's place before initMap and refreshMarker run; it is both the camera
     * target and the marker position.
     */
    public LatLng latLng;
    public AMap aMap;
    /**
     * The only marker on the map, because refreshMarker clears the map before adding it;
     * onMarkerClick compares clicks against it.
     */
    public Marker poiMarker;
    public ViewGroup.LayoutParams mapLayoutParams;
    public UiSettings uiSettings;

    private ImageView favoriteUserIcon0;
    private ImageView favoriteUserIcon1;
    private ImageView favoriteUserIcon2;
    private ImageView favoriteUserIcon3;
    private ImageView favoriteIcon;
    public TextView favoriteBtnMy;
    public LayoutInflater layoutInflater;
    public View feedDetailBg;
    /**
     * sharePopup, emotionPopup and their views are created on first use and then reused, so each
     * is inflated once per fragment instance.
     */
    private PopupWindow sharePopup;
    private View sharePopupView;
    private DisplayImageOptions options;
    private PopupWindow emotionPopup;
    private View emotionPopupView;
    /**
     * Reassigned each time the map inflates an info window, so the favourite callbacks update the
     * most recently built collect icon.
     */
    public ImageView collectButton;
    /**
     * Created in onCreateView on the main thread, so the delayed share runnables posted to it run
     * on the UI thread.
     */
    private Handler handler;
    /**
     * The signed-in user from FriendshipManager; its uid is compared with the author's uid for
     * isOwner and for showing the collect button.
     */
    public Profile myProfile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MobclickAgent.onEvent(activity, "100020");
        layoutInflater = inflater;

        // Inflated without a parent and returned as the fragment's root; the same root supplies
        // every view lookup below.
        View view = inflater.inflate(R.layout.feed_detail_guest_dialog, null);
        View mapBg = view.findViewById(R.id.map);
        mapBg.setDrawingCacheEnabled(true);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true).build();

        // Requires arguments holding a Dynamic under bundle_key_dynamic; if it is missing, feed is
        // null and the next dereference throws.
        bundle = getArguments();
        feed = bundle.getParcelable("bundle_key_dynamic");
        modifyPosition = bundle.getInt("TAG_MODIFY_POSITION");
        fromType = bundle.getString("from_type");

        TextView nickname = (TextView) view.findViewById(R.id.my_name);
        TextView createTime = (TextView) view.findViewById(R.id.create_time);
        TextView memo = (TextView) view.findViewById(R.id.my_memo);

        nickname.setText("" + feed.from_user.getName());
        // create_time is multiplied by 1000L, which turns seconds into milliseconds as a long, so
        // a value such as 1,400,000,000 becomes 1,400,000,000,000 without int overflow.
        createTime.setText(TimeFormatter.formatTime(feed.create_time * 1000L));

        view.findViewById(R.id.btn_more).setOnClickListener(this);
        ImageView avatar = (ImageView) view.findViewById(R.id.my_avatar);
        // A null or empty avatar URL falls back to the bundled default avatar rather than calling
        // the image loader.
        if (!TextUtils.isEmpty(feed.from_user.avatar)) {
            ImageLoader.getInstance().displayImage(feed.from_user.avatar,
                    avatar, options);
        } else {
            avatar.setImageResource(R.drawable.userinfo_avatar_blue);
        }
        dynamicFaceBtn = (ImageView) view.findViewById(R.id.reply_icon);
        view.findViewById(R.id.feed_detail_bg).setOnClickListener(this);
        // Clicks on this content layout reach onClick but fall to the default case, so taps on the
        // card are consumed and do not close the fragment the way taps on feed_detail_bg do.
        view.findViewById(R.id.feed_detail_lly).setOnClickListener(this);


        feedDetailBg = view.findViewById(R.id.feed_detail_bg);
        feedDetailBg.setDrawingCacheEnabled(true);
        myProfile = FriendshipManager.getInstance().getCurrentFriend();
        // Must be set before initMap and refreshMarker, which read it for the camera and the
        // marker.
        latLng = new LatLng(feed.stay.poi.lat, feed.stay.poi.lng);
        // 初始化 MapView
        mapView = (MapView) view.findViewById(R.id.map);
        mapView.setBackgroundColor(0x00000000);
        // The MapView must receive onCreate before getMap is used in initMap. onResume, onPause
        // and onDestroy forward the matching lifecycle calls.
        mapView.onCreate(savedInstanceState);
        mapLayoutParams = mapView.getLayoutParams();
        // initMap has to run first because it assigns aMap, which refreshMarker uses straight
        // away.
        initMap();
        refreshMarker();

        favoriteBtnMy = (TextView) view.findViewById(R.id.favorite_btn_my);

        view.findViewById(R.id.reply_btn_content).setOnClickListener(this);
        dynamicFaceBtnContent = view.findViewById(R.id.favorite_btn_content);
        dynamicFaceBtnContent.setOnClickListener(this);

        favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);
        dynamicFaceBtnContentMy = view.findViewById(R.id.favorite_btn_content_my);
        writeBbs = view.findViewById(R.id.write_bbs);

        userAvatar = view.findViewById(R.id.user_avatar);
        writeBbs.setOnClickListener(this);
        commentPraiseLayout = view.findViewById(R.id.ll_comment_praise);
        lookUserFeed = view.findViewById(R.id.look_user_feed);
        lookUserFeed.setOnClickListener(this);

        // True only when the current user's uid equals the author's uid; myProfile itself is not
        // null-checked.
        isOwner = feed != null && feed.from_user != null && myProfile.uid.equals(feed.from_user.uid);
        if (isOwner) {
            // The reply icon is chosen in order: the owner gets the diary icon, a non-empty
            // favourite memo then replaces it with the pen icon, and setFaceImage below is the
            // last to receive the same view.
            dynamicFaceBtn.setImageResource(R.drawable.diary_gray);
        }
        if (!TextUtils.isEmpty(feed.stay.favorite_memo)) {
            dynamicFaceBtn.setImageResource(R.drawable.gangbi_blue);
        }
        // These visibilities are set the same way whether or not the viewer owns the item.
        commentPraiseLayout.setVisibility(View.VISIBLE);
        lookUserFeed.setVisibility(View.VISIBLE);
        dynamicFaceBtnContentMy.setVisibility(View.GONE);
        writeBbs.setVisibility(View.GONE);
        userAvatar.setVisibility(View.GONE);
        avatar.setOnClickListener(this);

        favoriteUserIcon0 = (ImageView) view.findViewById(R.id.favorite_user_icon0);
        favoriteUserIcon1 = (ImageView) view.findViewById(R.id.favorite_user_icon1);
        favoriteUserIcon2 = (ImageView) view.findViewById(R.id.favorite_user_icon2);
        favoriteUserIcon3 = (ImageView) view.findViewById(R.id.favorite_user_icon3);
        // handler must exist before any share click, since every share path posts to it.
        handler = new Handler();

        AppHelper.setFaceImage(dynamicFaceBtn, feed.is_favour);
        return view;
    }

    /**
     * Clears all map overlays, registers this fragment again as adapter and listener, moves the
     * camera to latLng at zoom 14, then adds the single marker and opens its info window; calling
     * it again replaces the marker instead of adding another.
     */
    public void refreshMarker() {
        aMap.clear();
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        // Anchor (0.5, 0.5) puts the centre of the icon, not its bottom edge, on the place's
        // coordinates.
        poiMarker = aMap.addMarker(new MarkerOptions().position(latLng)
                .title("")
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.location_logo_map_a))
                .anchor(0.5f, 0.5f).perspective(true).draggable(true));
        // Opening the info window makes the map call back into the adapter methods below, which
        // inflate the window and set collectButton.
        poiMarker.showInfoWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (isVisible()) {
            ((MainActivity) MyApplication.fragmentActivity).getSlidingMenu()
                    .setSlidingEnabled(false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorite_btn_content:
                showSharePopup(dynamicFaceBtnContent);
                break;
            case R.id.reply_btn_content: {
                // For the owner this opens PublicDiscussActivity with post type 0 and the place's
                // id, name, address and memo, then pops the back stack so this detail closes.
                if (isOwner) { // 写日记
                    Intent intent = new Intent(activity,
                            PublicDiscussActivity.class);
                    intent.putExtra("bundle_key_post_type", 0);
                    intent.putExtra("TAG_MODIFY_POSITION", modifyPosition);
                    intent.putExtra("from_type", fromType);
                    // The cast chooses the putExtra(String, Parcelable) overload, because
                    // getParcelable's return type is inferred generically.
                    intent.putExtra("public_discuss_from_type",
                            (Parcelable) bundle.getParcelable("public_discuss_from_type"));
                    intent.putExtra("bundle_key_placeId", feed.stay.poi.place_id);
                    // Concatenating with an empty string makes the extra a String even when the
                    // field has a different type.
                    intent.putExtra("bundle_key_place_name", ""
                            + feed.stay.poi.name);
                    intent.putExtra("bundle_key_placeId_address", ""
                            + feed.stay.poi.address);
                    intent.putExtra("bundle_key_beizhu",
                            feed.stay.favorite_memo);
                    activity.startActivity(intent);
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    showFacePopup(dynamicFaceBtn);
                }
            }
            break;
            case R.id.look_user_feed: {
                Intent intent = new Intent(activity, FootListActivity.class);
                intent.putExtra("bundle_key_user_id", feed.from_user.uid);
                intent.putExtra("bundle_key_user_name",
                        feed.from_user.getName());
                intent.putExtra("bundle_key_from", "2");
                activity.startActivity(intent);
                break;
            }
            // Tapping the dimmed background closes the detail by popping it off the back stack.
            case R.id.feed_detail_bg:
                activity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.my_avatar: {
                Intent intent = new Intent(activity,
                        ProfileActivity.class);
                Friendship friend = new Friendship();
                // The author's profile is wrapped in a Friendship because ProfileActivity takes
                // its input under the "friendship" extra.
                friend.setProfile(feed.from_user);
                intent.putExtra("friendship",
                        friend);
                activity.startActivity(intent);
            }
            break;
            case R.id.btn_more: {
                DynamicMenuDialog dialog = new DynamicMenuDialog();
                // The menu dialog gets the same arguments bundle, so it sees the same item and
                // position.
                dialog.setArguments(bundle);
                activity.getSupportFragmentManager().beginTransaction().add(dialog, "FeedSettingFragment").commit();
            }
            break;
            case R.id.collect_btn:
                // Toggles the favourite based on the locally cached flag; the flag changes only
                // after the server reports success.
                if (feed.stay.is_favorite) {
                    cancelFavorite("" + feed.stay.poi.place_id);
                } else {
                    addFavorite("" + feed.stay.poi.place_id);
                }
                break;
            case R.id.share_wx_session:
                // Needs a mounted SD card and an installed WeChat app; the share view is built at
                // once and the share runs 7000 ms later on the handler, and the popup is dismissed
                // whether or not a share was scheduled.
                if (ShareHelper.isSdCardMounted(activity)) {
                    if (WeChatShareHelper.isWXAppInstalled(activity)) {
                        final View shareView = ShareHelper.createShareView(feed, activity);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MobclickAgent.onEvent(activity, "100002");
                                // The third argument picks the WeChat target: 0 here for a chat
                                // session, 1 in the timeline case below.
                                ShareHelper.shareViewToCircle(shareView, activity, 0);
                            }
                        }, 7 * 1000);
                    }
                }
                sharePopup.dismiss();
                break;
            case R.id.share_wx_timeline:
                if (ShareHelper.isSdCardMounted(activity)) {
                    if (WeChatShareHelper.isWXAppInstalled(activity)) {
                        final View shareView = ShareHelper.createShareView(feed, activity);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MobclickAgent.onEvent(activity, "100003");
                                ShareHelper.shareViewToCircle(shareView, activity, 1);
                            }
                        }, 7 * 1000);
                    }
                }
                sharePopup.dismiss();
                break;
            case R.id.share_sina:
                if (ShareHelper.isSdCardMounted(activity)) {
                    // Without a valid Weibo session this starts a login instead, and
                    // WeiboAuthCallback schedules the share once a token is obtained; the popup is
                    // dismissed only when the SD card is mounted.
                    if (WeiboShareHelper.getInstance(activity).checkSession()) {
                        final View shareView = ShareHelper.createShareView(feed, activity);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MobclickAgent.onEvent(activity, "100004");
                                ShareHelper.shareViewToChat(shareView, activity);
                            }
                        }, 7 * 1000);
                    } else {
                        WeiboShareHelper.getInstance(activity).login(activity, new WeiboAuthCallback());
                    }
                    sharePopup.dismiss();
                }
                break;
            case R.id.share_tencent:
                // This path checks only for storage, not for an installed app, and shows a toast
                // when no card is mounted.
                if (ShareHelper.isSdCardMounted(activity)) {
                    final View shareView = ShareHelper.createShareView(feed, activity);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MobclickAgent.onEvent(activity, "100005");
                            ShareHelper.shareViewAsImage(shareView, activity);
                        }
                    }, 7 * 1000);
                } else {
                    Toast.makeText(activity, "没有存储卡...", Toast.LENGTH_SHORT).show();
                }
                sharePopup.dismiss();
                break;
            // Each face id maps to its drawable and to a type from 1 to 8, which sendReaction
            // turns into a message text.
            case R.id.face11:
                onFaceSelected(R.drawable.face1, 1);
                break;
            case R.id.face12:
                onFaceSelected(R.drawable.face2, 2);
                break;
            case R.id.face13:
                onFaceSelected(R.drawable.face3, 3);
                break;
            case R.id.face14:
                onFaceSelected(R.drawable.face4, 4);
                break;
            case R.id.face21:
                onFaceSelected(R.drawable.face5, 5);
                break;
            case R.id.face22:
                onFaceSelected(R.drawable.face6, 6);
                break;
            case R.id.face23:
                onFaceSelected(R.drawable.face7, 7);
                break;
            case R.id.face24:
                onFaceSelected(R.drawable.face8, 8);
                break;
            // Opens the private-letter screen with both the author and the item, so the
            // conversation starts from this post.
            case R.id.tv_send_letter: { // 给他发私信
                Intent intent = new Intent(activity, LetterContentListActivity.class);
                intent.putExtra("profile", feed.from_user);
                intent.putExtra("feed", feed);
                activity.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View getInfoContents(Marker arg0) {
        View v = activity.getLayoutInflater().inflate(
                R.layout.poi_info_window, null);
        v.findViewById(R.id.collect_btn).setOnClickListener(this);
        collectButton = (ImageView) v.findViewById(R.id.collect_btn);
        return fillInfoWindow(v);
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        View v = activity.getLayoutInflater().inflate(
                R.layout.poi_info_window, null);
        v.findViewById(R.id.collect_btn).setOnClickListener(this);
        collectButton = (ImageView) v.findViewById(R.id.collect_btn);
        return fillInfoWindow(v);
    }

    @Override
    public void onInfoWindowClick(Marker arg0) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(poiMarker)) {
            poiMarker.showInfoWindow();
        }
        return false;
    }

    /**
     * Fills the place name and address, picks the highlighted or normal collect icon from
     * feed.stay.is_favorite, and shows the collect button and its divider only when the author is
     * the current user.
     */
    public View fillInfoWindow(View v) {
        TextView poiName = (TextView) v.findViewById(R.id.place_name);
        TextView poiAdress = (TextView) v.findViewById(R.id.place_address);
        ImageView collectBtn = (ImageView) v.findViewById(R.id.collect_btn);
        ImageView line = (ImageView) v.findViewById(R.id.line_image);
        poiName.setText(feed.stay.poi.name);
        poiAdress.setText(feed.stay.poi.address);
        if (feed.stay.is_favorite) {
            collectBtn.setImageResource(R.drawable.home_collect_hl);
        } else {
            collectBtn.setImageResource(R.drawable.home_collect_nor);
        }
        if (feed.from_user.uid.equals(myProfile.uid)) {
            line.setVisibility(View.VISIBLE);
            collectBtn.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.GONE);
            collectBtn.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Sends the favourite request as a GET with the activity's loading dialog; on a successful
     * result it marks the place as favourited, notifies the caller's list and switches the icon to
     * highlighted.
     */
    public void addFavorite(String place_id) {
        FavoriteAddRequest request = new FavoriteAddRequest(activity, place_id + "");
        String url = request.buildUrl();
        HttpHelper.getWithDialog(activity, url, new TypeToken<AddFavoriteResponsor>() {
                },
                new FutureCallback<AddFavoriteResponsor>() {
                    @Override
                    public void onCompleted(Exception e,
                                            AddFavoriteResponsor response) {
                        handleResult(e, response);
                    }

                    public void handleResult(Exception e, AddFavoriteResponsor response) {
                        // A null response or result == false changes no state, but the loading
                        // dialog is still dismissed at the end of the callback.
                        if (response != null) {
                            if (response.result) {
                                Toast.makeText(activity, "收藏成功",
                                        Toast.LENGTH_SHORT).show();
                                if (((MainActivity) MyApplication.fragmentActivity).profileFragment != null) {
                                    Zfavorite favorite = response.favorite;
                                }
                                feed.stay.is_favorite = true;
                                // true tells the caller that the entry at modifyPosition in the
                                // fromType list is now favourited.
                                AppHelper.notifyDynamicState(fromType, modifyPosition, true);
                                collectButton
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.home_collect_hl));
                            }
                        }
                        activity.mLoadingDialog.dismiss();
                    }
                }, activity.mLoadingDialog);
    }

    /**
     * Mirrors addFavorite with the cancel request: on success it clears is_favorite, notifies the
     * caller with false and restores the normal icon, and the dialog is dismissed in every
     * outcome.
     */
    public void cancelFavorite(String place_id) {
        FavoriteCancelRequest request = new FavoriteCancelRequest(activity, place_id + "");
        String url = request.buildUrl();
        HttpHelper.getWithDialog(activity, url, new TypeToken<AosResponsor>() {
                },
                new FutureCallback<AosResponsor>() {
                    @Override
                    public void onCompleted(Exception e,
                                            AosResponsor response) {
                        handleResult(e, response);
                    }

                    public void handleResult(Exception e, AosResponsor response) {
                        if (response != null) {
                            if (response.result) {
                                Toast.makeText(activity, "取消成功",
                                        Toast.LENGTH_SHORT).show();
                                feed.stay.is_favorite = false;
                                MyProfileFragment profileFragment = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
                                AppHelper.notifyDynamicState(fromType, modifyPosition, false);
                                collectButton
                                        .setImageDrawable(getResources()
                                                .getDrawable(
                                                        R.drawable.home_collect_nor));
                            }
                        }
                        activity.mLoadingDialog.dismiss();
                    }
                }, activity.mLoadingDialog);
    }

    /**
     * Gets the AMap from the MapView, which must already have received onCreate, and turns off the
     * zoom controls, location button, compass, tilt and rotate so only panning and zooming
     * gestures stay active.
     */
    private void initMap() {
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();

        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.map_gps));
        // ARGB colours: the stroke is white with alpha 0xC2 (194 of 255, about 76 percent opaque)
        // and the accuracy circle fill is white with alpha 0x8F (143 of 255, about 56 percent).
        myLocationStyle.strokeColor(0xC2FFFFFF);
        myLocationStyle.radiusFillColor(0x8FFFFFFF);// 设置圆形的填充颜色
        // The stroke width is given to AppHelper.dpToPx with the value 4 rather than passed as raw
        // pixels.
        myLocationStyle.strokeWidth(AppHelper.dpToPx(activity.getApplicationContext(), 4));
        aMap.setMyLocationStyle(myLocationStyle);

        // Turns on the my-location layer using the style set above.
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        ((MainActivity) MyApplication.fragmentActivity).getSlidingMenu()
                .setSlidingEnabled(true);
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Inflates the reaction layout and creates the popup only once, but sets the face and letter
     * listeners on every call; being focusable and outside-touchable with a non-null background
     * lets a touch outside dismiss it.
     */
    private void showFacePopup(View v) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (emotionPopupView == null) {
            emotionPopupView = inflater.inflate(
                    R.layout.popupt_dynamic_shot, null);
        }

        // measure(0, 0) passes UNSPECIFIED specs, so the measured size is the layout's natural
        // size, which becomes the popup's fixed size.
        emotionPopupView.measure(0, 0);
        if (emotionPopup == null) {
            emotionPopup = new PopupWindow(emotionPopupView,
                    emotionPopupView.getMeasuredWidth(),
                    emotionPopupView.getMeasuredHeight());
        }

        ((ImageView) emotionPopupView.findViewById(R.id.face11)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face12)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face13)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face14)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face21)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face22)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face23)).setOnClickListener(this);
        ((ImageView) emotionPopupView.findViewById(R.id.face24)).setOnClickListener(this);
        emotionPopup.setFocusable(true);
        emotionPopupView.findViewById(R.id.tv_send_letter).setOnClickListener(this);
        emotionPopup.setOutsideTouchable(true);
        emotionPopup.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Centres the popup over the anchor and places its bottom edge at the anchor's top: an
        // anchor at x=100 that is 80 wide, with a popup 200 wide, gives x = 100 + 40 - 100 = 40,
        // and an anchor top of 900 with a popup 150 high gives y = 750.
        emotionPopup.showAtLocation(v, Gravity.NO_GRAVITY,
                location[0] + v.getWidth() / 2 - emotionPopup.getWidth() / 2, location[1] - emotionPopup.getHeight());
    }

    /**
     * Same lazy build and positioning as showFacePopup, for the four share buttons, which are all
     * handled in onClick.
     */
    private void showSharePopup(View v) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (sharePopupView == null) {
            sharePopupView = inflater.inflate(R.layout.popupt_commen_share, null);
        }
        // The share popup is likewise sized once from the natural size measured here.
        sharePopupView.measure(0, 0);
        if (sharePopup == null) {
            sharePopup = new PopupWindow(sharePopupView, sharePopupView.getMeasuredWidth(), sharePopupView.getMeasuredHeight());
        }
        sharePopupView.findViewById(R.id.share_wx_session).setOnClickListener(this);
        sharePopupView.findViewById(R.id.share_wx_timeline).setOnClickListener(this);
        sharePopupView.findViewById(R.id.share_sina).setOnClickListener(this);
        sharePopupView.findViewById(R.id.share_tencent).setOnClickListener(this);
        sharePopup.setFocusable(true);
        sharePopup.setOutsideTouchable(true);
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        sharePopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2 - sharePopup.getWidth() / 2, location[1] - sharePopup.getHeight());
    }

    /* Weibo callback */
    @Override
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
            case 0:
                Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(activity, "取消分享", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(activity,
                        "分享失败:" + baseResp.errMsg
                                + ",code=" + baseResp.errCode,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Handles the result of the Weibo login started from the share_sina case.
     */
    class WeiboAuthCallback implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // On a valid session the token is stored through WeiboShareHelper and WeiboTokenStore,
            // and the share is posted 7000 ms later with the loading dialog shown.
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            WeiboShareHelper.setAccessToken(mAccessToken);
            if (WeiboShareHelper.getAccessToken().isSessionValid()) {
                // 保存Token
                WeiboTokenStore.saveToken(activity, WeiboShareHelper
                        .getAccessToken());
                Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.mLoadingDialog.show();
                        ShareHelper.shareViewToChat(ShareHelper.createShareView(feed, activity), activity);
                    }
                }, 7 * 1000);
            } else {
                // A session that is not valid shows a failure toast, with the returned code
                // appended when one is present.
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, "取消授权", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(activity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The analytics event id is "100019" with the type appended as text, so type 3 sends
     * "1000193"; the button then shows the chosen face before the request completes.
     */
    private void onFaceSelected(int background, int type) {
        MobclickAgent.onEvent(activity, "100019" + type);
        dynamicFaceBtn.setImageResource(background);
        sendReaction(feed, type);
        if (emotionPopup != null) {
            emotionPopup.dismiss();
        }
    }

    /**
     * Updates the item optimistically: is_favour is set to the type first, and if the send fails
     * it goes back to 0 and the button turns gray.
     */
    private void sendReaction(final Dynamic dynamic, final int type) {
        dynamic.is_favour = type;
        String message = "";
        // Types 1 to 8 each get a bracketed reaction tag; type 0 and any other value leave the
        // message empty.
        switch (type) {
            case 0:
                break;
            case 1:
                message = "[坏笑]";
                break;
            case 2:
                message = "[开心]";
                break;
            case 3:
                message = "[有趣]";
                break;
            case 4:
                message = "[羡慕]";
                break;
            case 5:
                message = "[赞]";
                break;
            case 6:
                message = "[尴尬]";
                break;
            case 7:
                message = "[惊讶]";
                break;
            case 8:
                message = "[难过]";
                break;
        }
        // The reaction is sent as a private letter to the author that references the item's
        // feed_id.
        LetterSendRequest letterRequest = new LetterSendRequest(activity, dynamic.from_user.uid, message, dynamic.feed_id);
        HttpHelper.postForm(activity, letterRequest.buildUrl(), letterRequest.params, new TypeToken<LetterInfoResponsor>() {
        }, new FutureCallback<LetterInfoResponsor>() {
            @Override
            public void onCompleted(Exception e, LetterInfoResponsor response) {
                handleResult(e, response);
            }

            public void handleResult(Exception e, LetterInfoResponsor response) {
                // Only a non-null response with result true counts as success; an exception or a
                // false result takes the rollback branch.
                if (response != null && response.result) {
                    // Reports the reaction type to the caller's list at modifyPosition so its
                    // counters can update.
                    AppHelper.notifyDynamicCount(fromType, modifyPosition, type);
                } else {
                    dynamicFaceBtn.setImageResource(R.drawable.letter_gray);
                    dynamic.is_favour = 0;
                }
            }
        }, null);
    }
}
