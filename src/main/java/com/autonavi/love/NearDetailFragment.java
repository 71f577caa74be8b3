/*
 * Shows a detail card for one nearby dynamic taken from the fragment arguments: a map image of its
 * location, two avatars, a post time and a coloured title stating the distance. A single onClick
 * method serves the card and two popups that are built on first use: a share menu and an emotion
 * picker. Picking an emotion updates the icon and the dynamic's is_favour field at once, then
 * posts the emotion as a letter and reverts both if the post fails. Sharing to Weibo without a
 * session starts a login, and ShareAuthListener carries the share on after authorisation succeeds.
 * onResume and onPause switch the main activity's sliding menu off and back on around this
 * fragment.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Profile;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.share.ShareHelper;
import com.autonavi.love.share.WeiboTokenStore;
import com.autonavi.love.share.WeChatShareHelper;
import com.autonavi.love.share.WeiboShareHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.util.ToastUtil;
import com.autonavi.server.aos.request.CardUserSetRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.CardBlockResponsor;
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

/**
 * Registered as the click listener for the card views and for every button in both popups, so
 * onClick tells them apart only by view id.
 */
public class NearDetailFragment extends Fragment implements View.OnClickListener, IWeiboHandler.Response {
    public ImageView mapPlaceImage;
    public ImageView userAvatar;
    public ImageView replyIcon;
    public TextView distanceText;
    public ImageView favoriteIcon;
    public View favoriteButton;
    /**
     * Arguments captured in createView; they must carry a parcelable under "bundle_key_dynamic",
     * otherwise the dereferences that follow throw.
     */
    public Bundle arguments;
    /**
     * The dynamic being shown. sendEmotion mutates its is_favour field, and each share view is
     * built from it.
     */
    public Dynamic dynamic;
    /**
     * Profile from FriendshipManager's current friend, used only for the userAvatar image.
     */
    public Profile myProfile;
    public View rootView;
    /**
     * List position and source type read from the arguments and passed back through
     * AppHelper.notifyDynamicCount after an emotion is sent successfully.
     */
    public int modifyPosition = 0;
    public String fromType = "";
    private BaseActivity activity;
    private DisplayImageOptions imageOptions;
    public Poi poi;
    /**
     * Created in createView and used to post every delayed share, so no share can run before the
     * view exists.
     */
    private Handler handler;
    /**
     * Built on the first showSharePopup call and reused afterwards; the share cases in onClick
     * dismiss it after handling a choice.
     */
    private PopupWindow sharePopup;
    private View shareMenuView;
    /**
     * Built on the first showFacePopup call and reused; setFace dismisses it after an emotion is
     * picked.
     */
    private PopupWindow facePopup;
    private View facePopupView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fixes the rule that the host must be a BaseActivity, or attaching throws
        // ClassCastException; its mLoadingDialog and support fragment manager are used later.
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Logs an analytics event each time the view is created, then hands off to createView.
        MobclickAgent.onEvent(activity, "100022");
        return createView(inflater);
    }

    /**
     * Reads the arguments, binds every view and fills it from the dynamic. Callers must supply the
     * dynamic argument with a non-null poi and from_user, and a current friend must exist in
     * FriendshipManager.
     */
    public View createView(LayoutInflater inflater) {
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        arguments = getArguments();
        rootView = inflater.inflate(R.layout.near_datail_info, null);
        // Registering the root makes it clickable, so taps on it are consumed. onClick has no case
        // for layout_root, so such a tap does nothing further.
        rootView.findViewById(R.id.layout_root).setOnClickListener(this);
        // The background view's click pops the back stack in onClick, which closes the card.
        rootView.findViewById(R.id.near_lly_bg).setOnClickListener(this);
        handler = new Handler();

        dynamic = arguments.getParcelable("bundle_key_dynamic");
        poi = dynamic.poi;

        modifyPosition = arguments.getInt("TAG_MODIFY_POSITION");
        fromType = arguments.getString("from_type");
        myProfile = FriendshipManager.getInstance().getCurrentFriend();

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.tip);
        // A linear interpolator keeps the loaded animation moving at a constant rate; it is
        // started on the lei_da view further down.
        animation.setInterpolator(new LinearInterpolator());
        ImageView leiDaView = (ImageView) rootView.findViewById(R.id.lei_da);

        mapPlaceImage = (ImageView) rootView.findViewById(R.id.map_place);
        rootView.findViewById(R.id.btn_more).setOnClickListener(this);
        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);

        // Coordinates are turned into strings by concatenation and passed with fixed size
        // arguments. The image is loaded only when the helper returns a URL.
        String url = AppHelper.buildMarkerMapUrl(poi.lng + "", poi.lat + "", "12",
                "520", "560");
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, mapPlaceImage, imageOptions);
        }
        if (animation != null) {
            leiDaView.startAnimation(animation);
        }

        ImageView myAvatarView = (ImageView) rootView.findViewById(R.id.my_avatar);
        myAvatarView.setOnClickListener(this);
        replyIcon = (ImageView) rootView.findViewById(R.id.reply_icon);
        TextView myNameView = (TextView) rootView.findViewById(R.id.my_name);

        TextView createTimeView = (TextView) rootView.findViewById(R.id.create_time);
        distanceText = (TextView) rootView.findViewById(R.id.place_distance);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.favorite_icon);
        favoriteButton = rootView.findViewById(R.id.favorite_btn_content);
        favoriteButton.setOnClickListener(this);

        myNameView.setText(dynamic.from_user.getName() + "");
        // create_time is scaled to milliseconds with a long factor, so the product is computed as
        // a long; for example, 1,400,000,000 becomes 1,400,000,000,000.
        createTimeView.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L));
        // The sender's avatar falls back to the blue placeholder only when the URL is null. The
        // current profile's avatar below also falls back when its URL is empty.
        if (dynamic.from_user.avatar != null) {
            ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, myAvatarView,
                    imageOptions);
        } else {
            myAvatarView.setImageResource(R.drawable.userinfo_avatar_blue);
        }

        if (!TextUtils.isEmpty(myProfile.avatar)) {
            ImageLoader.getInstance().displayImage(myProfile.avatar, userAvatar,
                    imageOptions);
        } else {
            userAvatar.setImageResource(R.drawable.userinfo_avatar_blue);
        }

        rootView.findViewById(R.id.reply_btn_content).setOnClickListener(this);

        String title1 = "【雷达卡】 ";
        String title2 = "发现 " + dynamic.from_user.getName() + "在你附近 ";
        String title3 = dynamic.distance + "米";
        String title4 = "的某处";
        String title = title1 + title2 + title3 + title4;
        // The title is four plain strings joined together, and each span runs over the character
        // range of one part. With a two-character name and a distance of 300, the parts are 6, 10,
        // 4 and 3 characters long, so the spans cover [0,6), [6,16), [16,20) and [20,23). The
        // first and third parts use one colour and the second and fourth use the other.
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder(title);
        ForegroundColorSpan title1ColorSpan =
                new ForegroundColorSpan(getResources().getColor(R.color.leidakayanse));
        ForegroundColorSpan title2ColorSpan =
                new ForegroundColorSpan(getResources().getColor(R.color.name_color));
        ForegroundColorSpan title3ColorSpan =
                new ForegroundColorSpan(getResources().getColor(R.color.leidakayanse));
        ForegroundColorSpan title4ColorSpan =
                new ForegroundColorSpan(getResources().getColor(R.color.name_color));
        titleBuilder.setSpan(title1ColorSpan, 0, title1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleBuilder.setSpan(title2ColorSpan, title1.length(),
                title1.length() + title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleBuilder.setSpan(title3ColorSpan, title1.length() + title2.length(),
                title1.length() + title2.length() + title3.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleBuilder.setSpan(title4ColorSpan, title1.length() + title2.length()
                + title3.length(), title1.length() + title2.length() + title3.length()
                + title4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        distanceText.setText(titleBuilder);
        // Shows the reply icon for the emotion already recorded on the dynamic.
        AppHelper.setFaceImage(replyIcon, dynamic.is_favour);
        return rootView;
    }


    @Override
    public void onClick(View view) {
        // Dispatches clicks for the card, the share popup and the face popup. The face cases map
        // their ids in order to the drawables face1 to face8 and the emotion codes 1 to 8.
        switch (view.getId()) {
            case R.id.favorite_btn_content: {
                showSharePopup(favoriteButton);
                break;
            }
            case R.id.reply_btn_content: {
                showFacePopup(replyIcon);
                break;
            }
            case R.id.my_avatar: {
                Intent profileActivity =
                        new Intent(activity, ProfileActivity.class);
                // The sender is wrapped in a new Friendship, because ProfileActivity receives it
                // through the "friendship" extra.
                Friendship friendship = new Friendship();
                friendship.setProfile(dynamic.from_user);
                profileActivity.putExtra("friendship", friendship);
                activity.startActivity(profileActivity);
                break;
            }
            case R.id.btn_more:
                // Shows the hide-options dialog as a fragment tagged "SnapShotSettingFragment".
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // has been saved, instead of throwing.
                HideOptionDialog dialog = new HideOptionDialog();
                Bundle arguments = new Bundle();
                arguments.putString("FragmentName", "NearDetailFragment");
                arguments.putString("Type", "1");
                dialog.setArguments(arguments);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(dialog, "SnapShotSettingFragment");
                transaction.commitAllowingStateLoss();
                break;
            case R.id.near_lly_bg:
                activity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.share_wx_session: {
                // Shares only when storage is mounted and the WeChat app is installed. The share
                // view is built right away but handed to shareViewToCircle only after 7000 ms, and
                // the popup is dismissed either way.
                if (ShareHelper.isSdCardMounted(activity)
                        && WeChatShareHelper.isWXAppInstalled(activity)) {
                    final View shareView = ShareHelper.createShareView(dynamic, activity);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MobclickAgent.onEvent(activity, "100002");
                            ShareHelper.shareViewToCircle(shareView, activity, 0);
                        }
                    }, 7000);
                }
                sharePopup.dismiss();
                break;
            }
            case R.id.share_wx_timeline: {
                // Same as the session case except for the analytics event and the mode passed to
                // shareViewToCircle, which is 1 here instead of 0.
                if (ShareHelper.isSdCardMounted(activity)
                        && WeChatShareHelper.isWXAppInstalled(activity)) {
                    final View shareViewer = ShareHelper.createShareView(dynamic, activity);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MobclickAgent.onEvent(activity, "100003");
                            ShareHelper.shareViewToCircle(shareViewer, activity, 1);
                        }
                    }, 7000);

                }
                sharePopup.dismiss();
                break;
            }
            case R.id.share_sina: {
                // With no storage mounted, this case neither shares nor dismisses the popup. With
                // a valid Weibo session it shares after 7000 ms; without one it starts a login,
                // and ShareAuthListener completes the share.
                if (ShareHelper.isSdCardMounted(activity)) {
                    final WeiboShareHelper weiboShareHelper =
                            WeiboShareHelper.getInstance(activity);
                    if (weiboShareHelper.checkSession()) {
                        final View shareViewer = ShareHelper.createShareView(dynamic, activity);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MobclickAgent.onEvent(activity, "100004");
                                ShareHelper.shareViewToChat(shareViewer, activity);
                            }
                        }, 7000);
                    } else {
                        WeiboShareHelper.getInstance(activity).login(activity, new ShareAuthListener());
                    }
                    sharePopup.dismiss();
                }
                break;
            }
            case R.id.share_tencent: {
                // Unlike the other share cases, this one toasts when no storage card is present.
                // Otherwise it saves the share view as an image after 7000 ms.
                if (ShareHelper.isSdCardMounted(activity)) {
                    final View shareView = ShareHelper.createShareView(dynamic, activity);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MobclickAgent.onEvent(activity, "100005");
                            ShareHelper.shareViewAsImage(shareView, activity);
                        }
                    }, 7000);

                } else {
                    Toast.makeText(activity, "没有存储卡...", Toast.LENGTH_SHORT).show();
                }
                sharePopup.dismiss();
                break;
            }
            case R.id.face11: {
                setFace(R.drawable.face1, 1);
                break;
            }
            case R.id.face12: {
                setFace(R.drawable.face2, 2);
                break;
            }
            case R.id.face13: {
                setFace(R.drawable.face3, 3);
                break;
            }
            case R.id.face14: {
                setFace(R.drawable.face4, 4);
                break;
            }
            case R.id.face21: {
                setFace(R.drawable.face5, 5);
                break;
            }
            case R.id.face22: {
                setFace(R.drawable.face6, 6);
                break;
            }
            case R.id.face23: {
                setFace(R.drawable.face7, 7);
                break;
            }
            case R.id.face24: {
                setFace(R.drawable.face8, 8);
                break;
            }
            case R.id.tv_send_letter:
                // Opens the letter list for the sender and passes the whole dynamic along as the
                // "feed" extra.
                Intent intent = new Intent(activity, LetterContentListActivity.class);
                intent.putExtra("profile", dynamic.from_user);
                intent.putExtra("feed", dynamic);
                activity.startActivity(intent);
                break;
        }
    }



    // 对该用户隐身
    public void blockUser() {
        activity.mLoadingDialog.dismiss();
        CardUserSetRequest request = new CardUserSetRequest(activity);
        request.setCardId("1");
        request.setStatus("2");
        request.setUserId(dynamic.from_user.uid);
        HttpHelper.getWithDialog(activity, request.buildUrl(),
                new TypeToken<CardBlockResponsor>() {
                },
                new FutureCallback() {

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        // The raw result is cast to the responsor type named by the TypeToken
                        // above; a null result passes the cast and is handled by the check below.
                        handleCardBlock(e, (CardBlockResponsor) result);
                    }

                    public void handleCardBlock(final Exception e,
                                                CardBlockResponsor result) {
                        if (result != null) {
                            if (result.result) {
                                ToastUtil.showToast(activity, "对其隐身成功!");
                            }
                        }
                        activity.mLoadingDialog.dismiss();
                    }
                }, activity.mLoadingDialog);

    }

    /**
     * Inflates the emotion layout once and measures it with unspecified specs so the popup can
     * take its natural size. The click listeners are wired again on every call.
     */
    private void showFacePopup(View anchor) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        if (facePopupView == null) {
            facePopupView = layoutInflater.inflate(R.layout.popupt_dynamic_shot, null);
        }
        facePopupView.measure(0, 0);
        if (facePopup == null) {
            facePopup =
                    new PopupWindow(facePopupView, facePopupView.getMeasuredWidth(),
                            facePopupView.getMeasuredHeight());
        }
        ImageView f11 = (ImageView) facePopupView.findViewById(R.id.face11);
        f11.setOnClickListener(this);
        ImageView f12 = (ImageView) facePopupView.findViewById(R.id.face12);
        f12.setOnClickListener(this);
        ImageView f13 = (ImageView) facePopupView.findViewById(R.id.face13);
        f13.setOnClickListener(this);
        ImageView f14 = (ImageView) facePopupView.findViewById(R.id.face14);
        f14.setOnClickListener(this);
        ImageView f21 = (ImageView) facePopupView.findViewById(R.id.face21);
        f21.setOnClickListener(this);
        ImageView f22 = (ImageView) facePopupView.findViewById(R.id.face22);
        f22.setOnClickListener(this);
        ImageView f23 = (ImageView) facePopupView.findViewById(R.id.face23);
        f23.setOnClickListener(this);
        ImageView f24 = (ImageView) facePopupView.findViewById(R.id.face24);
        f24.setOnClickListener(this);
        facePopup.setFocusable(true);
        facePopup.setOutsideTouchable(true);
        // Giving the popup a non-null background makes the outside-touch and focus settings take
        // effect, so a tap outside or the back key dismisses it.
        facePopup.setBackgroundDrawable(new BitmapDrawable());
        facePopupView.findViewById(R.id.tv_send_letter).setOnClickListener(this);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centres the popup horizontally on the anchor and places its bottom edge at the anchor's
        // top. For example, an anchor at x=100 that is 80 wide with a popup 200 wide gives x = 100
        // + 40 - 100 = 40.
        facePopup.showAtLocation(anchor, Gravity.NO_GRAVITY,
                location[0] + anchor.getWidth() / 2 - facePopup.getWidth() / 2, location[1]
                        - facePopup.getHeight());
    }

    private void showSharePopup(View anchor) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // The menu view is inflated only while no popup exists, so later calls measure and reuse
        // the same view that the popup already holds.
        if (sharePopup == null) {
            shareMenuView = layoutInflater.inflate(R.layout.popupt_commen_share, null);
        }
        shareMenuView.measure(0, 0);
        if (sharePopup == null) {
            sharePopup =
                    new PopupWindow(shareMenuView, shareMenuView.getMeasuredWidth(),
                            shareMenuView.getMeasuredHeight());
        }
        shareMenuView.findViewById(R.id.share_wx_session).setOnClickListener(this);
        shareMenuView.findViewById(R.id.share_wx_timeline).setOnClickListener(this);
        shareMenuView.findViewById(R.id.share_sina).setOnClickListener(this);
        shareMenuView.findViewById(R.id.share_tencent).setOnClickListener(this);
        sharePopup.setFocusable(true);
        sharePopup.setOutsideTouchable(true);
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Uses the same centring rule as showFacePopup: horizontally centred on the anchor, with
        // the popup's bottom at the anchor's top.
        sharePopup.showAtLocation(anchor, Gravity.NO_GRAVITY,
                location[0] + anchor.getWidth() / 2 - sharePopup.getWidth() / 2, location[1]
                        - sharePopup.getHeight());
    }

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
                Toast.makeText(activity, "分享失败:" + baseResp.errMsg + ",code=" + baseResp.errCode, Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The analytics event id is built by string concatenation, so face 3 gives "1000193". The icon
     * changes before the request is sent, which makes the update optimistic.
     */
    private void setFace(int resId, final int face) {
        MobclickAgent.onEvent(activity, "100019" + face);
        replyIcon.setImageResource(resId);
        sendEmotion(dynamic, face);
        if (facePopup != null) {
            facePopup.dismiss();
        }
    }

    /**
     * Records the emotion on the dynamic before sending. Codes 1 to 8 map to bracketed text tags,
     * and any other code sends an empty content string. The letter is posted to the sender and
     * tied to the dynamic's feed_id.
     */
    private void sendEmotion(final Dynamic target, final int emotion) {
        target.is_favour = emotion;
        String content = "";
        switch (emotion) {
            case 1:
                content = "[坏笑]";
                break;
            case 2:
                content = "[开心]";
                break;
            case 3:
                content = "[有趣]";
                break;
            case 4:
                content = "[羡慕]";
                break;
            case 5:
                content = "[赞]";
                break;
            case 6:
                content = "[尴尬]";
                break;
            case 7:
                content = "[惊讶]";
                break;
            case 8:
                content = "[难过]";
                break;
        }
        LetterSendRequest request = new LetterSendRequest(activity,
                target.from_user.uid, content, target.feed_id);
        HttpHelper.postForm(activity, request.buildUrl(), request.params,
                new TypeToken<LetterInfoResponsor>() {
                },
                new FutureCallback() {
                    @Override
                    public void onCompleted(Exception e,
                                            Object result) {
                        handleLetterInfo(e, (LetterInfoResponsor) result);

                    }

                    public void handleLetterInfo(
                            final Exception e, LetterInfoResponsor result) {
                        // On success the list entry at modifyPosition is notified with the new
                        // emotion. When there is no response or the flag is false, the icon
                        // reverts to letter_gray and is_favour returns to 0.
                        if (result != null && result.result) {
                            AppHelper.notifyDynamicCount(fromType,
                                    modifyPosition, emotion);
                        } else {
                            replyIcon.setImageResource(R.drawable.letter_gray);
                            target.is_favour = 0;
                        }
                    }
                }, null);
    }




    /**
     * Handles the result of a Weibo login that starts in the share_sina case when no session
     * exists.
     */
    class ShareAuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // Stores the parsed token globally, and persists it only if the session is valid. A
            // valid session then triggers the share after 7000 ms, with the loading dialog shown
            // first.
            WeiboShareHelper.setAccessToken(Oauth2AccessToken.parseAccessToken(values));
            if (WeiboShareHelper.getAccessToken().isSessionValid()) {
                WeiboTokenStore.saveToken(activity, WeiboShareHelper.getAccessToken());
                Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.mLoadingDialog.show();
                        View shareViewer = ShareHelper.createShareView(dynamic, activity);
                        ShareHelper.shareViewToChat(shareViewer, activity);
                    }
                }, 7000);
            } else {
                // On an invalid session, the toast appends any authorisation code that the
                // callback bundle carries.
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

    @Override
    public void onResume() {
        super.onResume();
        // The sliding menu is disabled only while this fragment is visible;
        // MyApplication.fragmentActivity must be a MainActivity, or the cast throws.
        if (isVisible()) {
            ((MainActivity) MyApplication.fragmentActivity).getSlidingMenu().setSlidingEnabled(false);
        }
    }

    @Override
    public void onPause() {
        // Re-enables sliding on every pause, whether or not onResume disabled it.
        super.onPause();
        ((MainActivity) MyApplication.fragmentActivity).getSlidingMenu().setSlidingEnabled(true);
    }
}
