/*
 * Shows the detail of one visited place inside FootListActivity, drawing a single marker and a
 * custom info window on the activity's shared map. onAttach must run before onCreateView: it
 * copies feed and dynamic from the host, and onCreateView reads them to choose the name, arrival
 * time and position by activity.type. onCreateView then calls setupMap and shows one of two bottom
 * bars. Visitors get praise and look buttons. The owner gets like avatars, fetched by
 * loadFavorites and drawn by showFavoriteAvatars. The info window's collect button goes through
 * onClick to addFavorite or cancelFavorite, whose callbacks flip is_favorite and swap collectIcon.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.FavoriteAddRequest;
import com.autonavi.server.aos.request.FavoriteCancelRequest;
import com.autonavi.server.aos.request.FeedFavourUsersRequest;
import com.autonavi.server.aos.responsor.AddFavoriteResponsor;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.BbsVisitorResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 本view被包含在FootListActivity中
 */
public class FootGuestDetailFragment extends Fragment implements View.OnClickListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener {

    /**
     * Owner-only block, shown together with writeBbsView and userAvatarView when the viewer is the
     * author or activity.type is 2.
     */
    public View myFavoriteContent;		//收藏
    public View praiseView;                //点赞
    public View lookFeedView;                //查看
    public View writeBbsView;            //写日记
    public View userAvatarView;
    public TextView timeView;
    public View favoriteContent;
    /**
     * Receives the number of likers as text in showFavoriteAvatars.
     */
    public TextView favoriteCountView;            //点赞数量
    /**
     * Set in onCreateView before setupMap runs, which centres the camera and places the marker
     * here.
     */
    public LatLng location;
    /**
     * feed and dynamic are both copied from the host in onAttach. For type 2 a non-null feed wins
     * over dynamic; type 1 always reads dynamic.stay.
     */
    public Feed feed;
    private ImageView favoriteIcon;

    public ViewGroup.LayoutParams layoutParams;
    public Dynamic dynamic;

    public Button backButton;

    public TextView userNameView;

    /**
     * The signed-in user, compared by uid with dynamic.from_user to decide owner or visitor
     * layout.
     */
    public Profile currentProfile;

    /**
     * The only marker this fragment adds; onMarkerClick compares clicks against it.
     */
    public Marker marker;

    /**
     * Replaced as a whole by the loadFavorites response; only the first four entries get avatars.
     */
    public List<Favorite> favorites = new ArrayList<Favorite>();            //点赞中的内容

    private ImageView favoriteUserIcon0;
    private ImageView favoriteUserIcon1;
    private ImageView favoriteUserIcon2;
    private ImageView favoriteUserIcon3;
    /**
     * Holds the four avatar icons in order, so entry i shows favorites entry i.
     */
    public List<ImageView> avatarViews = new ArrayList<ImageView>();

    /**
     * Points at the collect button of the most recently inflated info window; the add and cancel
     * callbacks change this view's image.
     */
    public ImageView collectIcon;

    private DisplayImageOptions imageOptions;

    /**
     * Both the popup view and window are created on first use in showPopupWindow and reused
     * afterwards.
     */
    private View popupView;
    private PopupWindow popupWindow;
    public FootListActivity activity;

    @Override
    public void onAttach(Activity InstanceActivity) {
        super.onAttach(InstanceActivity);

        // The cast throws ClassCastException if this fragment is attached to any other activity.
        activity = (FootListActivity) InstanceActivity;

        activity.setMapHeight(-5);
        // Copied here because onCreateView and the click handlers read these fields, so attach
        // must come first.
        feed = activity.feed;
        dynamic = activity.dynamic;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_detail_guest, null);
        // Memory and disk caching for every like-avatar load in showFavoriteAvatars.
        imageOptions = (new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true)).build();
        backButton = (Button) view.findViewById(R.id.btn_left);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        // Back pops this fragment and then finishes the host, so it leaves the whole activity
        // rather than only this page.
        backButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              activity.getSupportFragmentManager()
                                                      .popBackStack();
                                              activity.finish();
                                          }
                                      }
        );
        backButton.setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_right).setVisibility(View.GONE);

        //在此页面用的到的几个控件
        userNameView = (TextView) view.findViewById(R.id.user_name);


        //currentProfile 是自己
        currentProfile = FriendshipManager.getInstance().getCurrentFriend();
        // Type 2 shows the current user's own stop: the name comes from currentProfile, and the
        // time from feed.startTime or, without a feed, dynamic.create_time. Times are seconds
        // scaled to milliseconds, e.g. 1400000000 becomes 1400000000000; the 1000L literal keeps
        // the product in long arithmetic.
        if (activity.type == 2) {
            if (activity.feed != null) {
                userNameView.setText("" + currentProfile.getName());
                location = new LatLng(activity.feed.poi.lat, activity.feed.poi.lng);
                timeView.setText(TimeFormatter.formatTime(activity.feed.startTime * 1000L) + "  到达 ");
            } else {
                userNameView.setText("" + currentProfile.getName());
                location = new LatLng(activity.dynamic.stay.poi.lat, activity.dynamic.stay.poi.lng);
                timeView.setText(TimeFormatter.formatTime(activity.dynamic.create_time * 1000L) + "  到达 ");
            }
        } else {
            // Any other type shows another user's dynamic, so the name is from_user's and the time
            // is stay.startTime; dynamic and its stay must be non-null here.
            userNameView.setText("" + activity.dynamic.from_user.getName());

            location = new LatLng(activity.dynamic.stay.poi.lat, activity.dynamic.stay.poi.lng);
            timeView.setText(TimeFormatter.formatTime(activity.dynamic.stay.startTime * 1000L) + "  到达 ");
        }

        // Needs location from the branches above; called before any bottom-bar views are looked
        // up.
        setupMap();    //地图设置


        //收藏
        favoriteCountView = (TextView) view.findViewById(R.id.favorite_btn_my);
        view.findViewById(R.id.reply_btn_content).setOnClickListener(this);
        favoriteContent = view.findViewById(R.id.favorite_btn_content);
        favoriteContent.setOnClickListener(this);
        favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);
        myFavoriteContent = (View) view.findViewById(R.id.favorite_btn_content_my);
        writeBbsView = view.findViewById(R.id.write_bbs);
        userAvatarView = view.findViewById(R.id.user_avatar);
        writeBbsView.setOnClickListener(this);


        praiseView = view.findViewById(R.id.ll_comment_praise);
        lookFeedView = view.findViewById(R.id.look_user_feed);
        lookFeedView.setOnClickListener(this);


        // Visitor layout when type is not 2 and the dynamic has no author or another author.
        // Otherwise the owner layout is shown and likers are fetched. For example, type 1 with
        // from_user.uid equal to the current uid gets the owner layout.
        if (activity.type != 2 &&
                (dynamic == null || dynamic.from_user == null || !currentProfile.uid.equals(dynamic.from_user.uid))) {

            praiseView.setVisibility(View.VISIBLE);

            lookFeedView.setVisibility(View.VISIBLE);

            myFavoriteContent.setVisibility(View.GONE);
            writeBbsView.setVisibility(View.GONE);
            userAvatarView.setVisibility(View.GONE);
        } else {
            myFavoriteContent.setVisibility(View.VISIBLE);
            writeBbsView.setVisibility(View.VISIBLE);
            userAvatarView.setVisibility(View.VISIBLE);

            praiseView.setVisibility(View.GONE);
            lookFeedView.setVisibility(View.GONE);
            //获取点的人的头像
            if (feed != null) {
                loadFavorites(feed.id + "");
            } else if (dynamic != null) {
                loadFavorites(dynamic.feed_id + "");
            }
        }

        // showFavoriteAvatars reads these four fields, so they must be assigned before the
        // loadFavorites callback runs.
        favoriteUserIcon0 = (ImageView) view.findViewById(R.id.favorite_user_icon0);
        favoriteUserIcon1 = (ImageView) view.findViewById(R.id.favorite_user_icon1);
        favoriteUserIcon2 = (ImageView) view.findViewById(R.id.favorite_user_icon2);
        favoriteUserIcon3 = (ImageView) view.findViewById(R.id.favorite_user_icon3);

        return view;
    }

    /**
     * Takes over the activity's shared map: it registers this fragment as info-window adapter and
     * click listener, zooms to level 14 on location, adds the marker and opens its window right
     * away.
     */
    public void setupMap() {
        // Removes overlays left by whichever fragment used the shared map before.
        activity.aMap.clear();
        activity.aMap.setInfoWindowAdapter(this);
        activity.aMap.setOnMarkerClickListener(this);
        activity.aMap.setOnInfoWindowClickListener(this);

        activity.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14));

        marker = activity.aMap.addMarker(new MarkerOptions()
                .position(location)
                .title("")
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.location_logo_map_a
                        ))
                .anchor(0.5f, 0.5f)
                .perspective(true)
                .draggable(true));				//标签可拖动
        // Opening the window makes the map call back into the adapter methods below, which inflate
        // the window and set collectIcon.
        marker.showInfoWindow();
    }

    @Override
    public void onResume() {
        // On every resume the map view is stretched to MATCH_PARENT in both directions using
        // RelativeLayout params.
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.mapView.setLayoutParams(layoutParams);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Serves both the bottom-bar buttons and the info-window collect button, dispatched by
        // view id.
        switch (v.getId()) {
            case R.id.favorite_btn_content:
                showPopupWindow(favoriteContent);
                break;
            case R.id.reply_btn_content:
                // A letter needs dynamic.from_user, so a page opened with only a feed ignores this
                // tap.
                if (dynamic == null) {
                    break;
                }
                Intent intent = new Intent(activity, LetterContentListActivity.class);
                intent.putExtra("profile", dynamic.from_user);
                activity.startActivity(intent);
                break;
            case R.id.look_user_feed:
                // Replaces this page in content_frame_datail with a FootListFragment and records
                // it in activity.detailFragment. The back stack entry makes back return here;
                // commitAllowingStateLoss commits even after state has been saved.
                FootListFragment footFragment = new FootListFragment();
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                        .beginTransaction();
                activity.detailFragment = footFragment;
                fragmentTransaction.replace(R.id.content_frame_datail, footFragment,
                        "FootOneDetailFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();				//打开一个新的碎片
                break;
            case R.id.collect_btn:
                // The toggle follows the info window: type 1 reads and writes dynamic.stay, any
                // other type the feed.
                boolean favorite = activity.type == 1 ? dynamic.stay.is_favorite : feed.is_favorite;
                // The id is turned into a string by concatenation, e.g. place id 123 becomes
                // "123".
                String placeId = (activity.type == 1 ? dynamic.stay.poi.place_id : feed.poi.place_id) + "";
                // The current flag picks the request; the flag itself changes only in that
                // request's success callback.
                if (favorite) {
                    cancelFavorite(placeId);
                } else {
                    addFavorite(placeId);
                }
                System.out.println("kkkkkk");
                break;
        }
    }

    // 信息窗口的布局
    @Override
    public View getInfoContents(Marker marker) {
        // Inflated anew on each call, so collectIcon always refers to the newest window.
        View infoContent = activity.getLayoutInflater().inflate(
                R.layout.poi_info_window, null);
        infoContent.findViewById(R.id.collect_btn).setOnClickListener(this);
        collectIcon = (ImageView) infoContent.findViewById(R.id.collect_btn);
        return fillInfoWindow(infoContent);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Same view as getInfoContents: a fresh poi_info_window filled by fillInfoWindow.
        View infoContent = activity.getLayoutInflater().inflate(
                R.layout.poi_info_window, null);
        infoContent.findViewById(R.id.collect_btn).setOnClickListener(this);
        collectIcon = (ImageView) infoContent.findViewById(R.id.collect_btn);
        return fillInfoWindow(infoContent);
    }

    @Override
    public void onInfoWindowClick(Marker clickedMarker) {
    }

    @Override
    public boolean onMarkerClick(Marker marker0) {
        // Reopens the window only for this fragment's marker. Returning false leaves the map's
        // default marker-click handling in place.
        if (marker0.equals(marker)) {
            marker.showInfoWindow();
        }
        return false;
    }

    /**
     * 自定义信息窗口
     */
    public View fillInfoWindow(View view) {
        // Type 1 fills name, address and collect state from dynamic.stay, and shows the collect
        // button only when the current user authored the dynamic. Otherwise a non-null feed fills
        // them and always shows the button. With neither, the inflated defaults stay.
        TextView placeName = ((TextView) (view.findViewById(R.id.place_name)));
        TextView placeAddress = ((TextView) (view.findViewById(R.id.place_address)));
        ImageView collectBtn = ((ImageView) (view.findViewById(R.id.collect_btn)));
        ImageView lineImage = ((ImageView) (view.findViewById(R.id.line_image)));

        if (activity.type == 1) {
            placeName.setText(activity.dynamic.stay.poi.name);
            placeAddress.setText(activity.dynamic.stay.poi.address);
            if (activity.dynamic.stay.is_favorite) {
                collectBtn.setImageResource(R.drawable.home_collect_hl);
            } else {
                collectBtn.setImageResource(R.drawable.home_collect_nor);
            }
            if (activity.dynamic.from_user.uid.equals(currentProfile.uid)) {
                lineImage.setVisibility(View.VISIBLE);
                collectBtn.setVisibility(View.VISIBLE);
            } else {
                lineImage.setVisibility(View.GONE);
                collectBtn.setVisibility(View.GONE);
            }
        } else if (activity.feed != null) {
            placeName.setText(activity.feed.poi.name);
            placeAddress.setText(activity.feed.poi.address);
            if (activity.feed.is_favorite) {
                collectBtn.setImageResource(R.drawable.home_collect_hl);
            } else {
                collectBtn.setImageResource(R.drawable.home_collect_nor);
            }

            lineImage.setVisibility(View.VISIBLE);
            collectBtn.setVisibility(View.VISIBLE);
        }
        return view;
    }


    /**
     * 显示点赞数和头像
     */
    public void showFavoriteAvatars() {
        // Adds the icons in slot order 0 to 3, matching favorites indices.
        avatarViews.add(favoriteUserIcon0);
        avatarViews.add(favoriteUserIcon1);
        avatarViews.add(favoriteUserIcon2);
        avatarViews.add(favoriteUserIcon3);
        // With a null list the count is left as is and no avatar changes.
        if (favorites != null) {
            favoriteCountView.setText(favorites.size() + "");
        } else {
            return;
        }

        // At most four avatars are drawn. For example, 7 likers shows "7" and the first four
        // faces, while 2 likers fills slots 0 and 1 only. A liker without profile or avatar URL
        // gets the default blue avatar.
        if (favorites.size() <= 4) {
            for (int i = 0; i < favorites.size(); i++) {
                Favorite favorite = favorites.get(i);
                if (favorite != null && favorite.profile != null && favorite.profile.avatar != null) {
                    avatarViews.get(i).setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(favorite.profile.avatar, avatarViews.get(i), imageOptions);
                } else {
                    avatarViews.get(i).setImageResource(R.drawable.userinfo_avatar_blue);
                    avatarViews.get(i).setVisibility(View.VISIBLE);
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                Favorite favorite = favorites.get(i);
                if (favorite != null && favorite.profile != null && favorite.profile.avatar != null) {
                    avatarViews.get(i).setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(favorite.profile.avatar, avatarViews.get(i), imageOptions);
                } else {
                    avatarViews.get(i).setImageResource(R.drawable.userinfo_avatar_blue);
                    avatarViews.get(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 加载点赞列表
     */
    public void loadFavorites(String feedId) {

        // Builds the liker-list request for the given feed id; the URL is fetched through
        // HttpHelper.get with the response parsed as BbsVisitorResponsor.
        FeedFavourUsersRequest favourUsersRequest = new FeedFavourUsersRequest(activity, feedId, "", "1");

        HttpHelper.get(activity, favourUsersRequest.buildUrl(),
                new TypeToken<BbsVisitorResponsor>() {
                },
                new FutureCallback() {
                    @Override
                    public void onCompleted(Exception exception, Object result) {
                        handleVisitors(exception, (BbsVisitorResponsor) result);
                    }

                    public void handleVisitors(Exception e, BbsVisitorResponsor response) {
                        // Success replaces favorites and redraws. A null response, which includes
                        // a failed request, or a false result only shows the retry toast.
                        if (response != null && response.result) {
                            favorites = response.favour_users;
                            showFavoriteAvatars();
                        } else {
                            Toast.makeText(activity, "获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * 显示popupwindow
     */
    private void showPopupWindow(View view) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated once, then measure(0, 0) measures it with an unspecified spec to get its
        // natural width and height for the window size.
        if (popupView == null) {
            popupView = inflater.inflate(R.layout.popupt_dynamic, null);
        }

        popupView.measure(0, 0);
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(),
                    popupView.getMeasuredHeight());
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that, together with outside touchability, touching
        // outside can dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // This local array hides the location field inside this method.
        int[] location = new int[2];

        view.getLocationOnScreen(location);
        // Gravity 0 makes x and y absolute screen coordinates. The popup is centred over the
        // anchor with its bottom edge on the anchor's top. For example, an anchor at x 100 and
        // width 200 with a popup width of 120 gives x 140; an anchor at y 800 with popup height 90
        // gives y 710.
        popupWindow.showAtLocation(view, 0, location[0]
                + view.getWidth() / 2 - (popupWindow.getWidth() / 2), location[1]
                - popupWindow.getHeight());
    }

    /**
     * 收藏
     */
    public void addFavorite(String location) {
        FavoriteAddRequest favoriteAddRequest = new FavoriteAddRequest(activity, location + "");
        // getWithDialog is handed activity.mLoadingDialog, and the callback dismisses it after
        // handling the response.
        HttpHelper.getWithDialog(activity, favoriteAddRequest.buildUrl(), new TypeToken<AddFavoriteResponsor>() {
        }, new FutureCallback() {
            @Override
            public void onCompleted(Exception exception, Object result) {
                handleAddFavorite(exception, (AddFavoriteResponsor) result);
            }

            public void handleAddFavorite(Exception e, AddFavoriteResponsor response) {
                // On success the flag is set on dynamic.stay for type 1, otherwise on feed, and
                // the newest collect icon turns highlighted. MyDynamicFragment, if found by tag in
                // the main activity, is marked needsRefresh so it reloads.
                if (response != null && response.result) {
                    Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
                    if (((MainActivity) MyApplication.fragmentActivity).profileFragment != null) {
                        Zfavorite favorite = response.favorite;
                    }
                    if (activity.type == 1) {
                        dynamic.stay.is_favorite = true;
                    } else {
                        feed.is_favorite = true;
                    }
                    collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_collect_hl));
                    MyDynamicFragment dynamicFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
                    if (dynamicFragment != null) {
                        dynamicFragment.needsRefresh = true;
                    }
                }
                // Runs whether or not the request succeeded, so the dialog never stays open after
                // a failure.
                activity.mLoadingDialog.dismiss();
            }
        }, activity.mLoadingDialog);
    }

    public void cancelFavorite(String location) {
        FavoriteCancelRequest cancelRequest = new FavoriteCancelRequest(activity, location + "");
        HttpHelper.getWithDialog(activity, cancelRequest.buildUrl(), new TypeToken<AosResponsor>() {
        }, new FutureCallback() {
            @Override
            public void onCompleted(Exception exception, Object result) {
                handleCancelFavorite(exception, (AosResponsor) result);
            }

            public void handleCancelFavorite(Exception e, AosResponsor response) {
                // Mirrors addFavorite: on success it clears the flag on the same object type 1 or
                // feed chooses, resets the icon to normal and flags MyDynamicFragment for refresh.
                if (response != null && response.result) {
                    Toast.makeText(activity, "取消成功", Toast.LENGTH_SHORT).show();
                    if (activity.type == 1) {
                        dynamic.stay.is_favorite = false;
                    } else {
                        feed.is_favorite = false;
                    }
                    MyProfileFragment profileFragment = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
                    collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.home_collect_nor));
                    MyDynamicFragment dynamicFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
                    if (dynamicFragment != null) {
                        dynamicFragment.needsRefresh = true;
                    }
                }
                // Dismissed on every outcome, as in addFavorite.
                activity.mLoadingDialog.dismiss();
            }
        }, activity.mLoadingDialog);
    }
}
