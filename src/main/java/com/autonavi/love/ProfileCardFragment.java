/*
 * Lists the cards a profile marks as used in an XListView that is not scrolled on its own: after
 * each load, the list's height is set to fit its rows and the screen. onCreateView reads the
 * "friendship" and "is_friend" arguments, builds the adapter over cardUseInfos, and fits the
 * height. It then calls loadCards, which also serves pull-to-refresh. markLoaded, the base class
 * hook, sends the same request but drives the activity's loading dialog. Both paths fill the list
 * through showUsedCards and end by clearing the loaded and shown flags. When is_friend is false,
 * the list is hidden and nothing is requested.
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

import com.autonavi.love.adapter.CardFragmentAdapter;
import com.autonavi.love.data.CardUseInfo;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.holder.CardFragmentHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.ui.XListView;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.CardRequest;
import com.autonavi.server.aos.responsor.CardInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class ProfileCardFragment extends BaseProfileFragment implements AdapterView.OnItemClickListener, XListView.XListViewListener {
    private final int pageSize = 30;
    private ProfileActivity profileActivity;
    private XListView listView;
    private CardFragmentAdapter adapter;
    /**
     * Number of rows whose height is already summed into measuredHeight, so fitListHeight measures
     * only the rows added since.
     */
    private int measuredCount;
    /**
     * Running sum of measured row heights, without dividers; it is reset together with
     * measuredCount when the list is replaced.
     */
    private int measuredHeight;
    public ArrayList<CardUseInfo> cardUseInfos;
    private Friendship friendship;
    private boolean isFriend;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException unless the host is a ProfileActivity; the adapter, requests
        // and height rules all use it.
        profileActivity = (ProfileActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        friendship = getArguments().getParcelable("friendship");
        isFriend = getArguments().getBoolean("is_friend", false);

        View rootView =  inflater.inflate(R.layout.fragment_card, null);

        listView = (XListView)rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(this);

        //首次加载,初始化adpter
        if (null == cardUseInfos) { cardUseInfos = new ArrayList<CardUseInfo>(); }
        if (adapter == null) {
            // The adapter wraps cardUseInfos itself, so showUsedCards changes that list in place
            // and only notifies.
            adapter = new CardFragmentAdapter(profileActivity, cardUseInfos, R.layout.fragment_card_item, CardFragmentHolder.class, friendship);
        }
        listView.setAdapter(adapter);

        // Sizes the list before any data arrives, which fixes a first height from the screen-based
        // minimum.
        this.fitListHeight(listView);

        loadCards();

        return rootView;
    }

    private void loadCards() {

        if(!isFriend){
            listView.setVisibility(View.GONE);
        }else {
            // Calls the base markLoaded directly, not this class's override, so a second card
            // request is not sent.
            super.markLoaded();
            if (friendship == null) {
                setLoaded(false);
                setShown(false);
                listView.stopRefresh();
                return;
            }

            CardRequest request;
            // When the profile is the current friend, that friend's uid is passed; otherwise
            // friendship.uid is.
            if (friendship.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {
                request = new CardRequest(profileActivity, FriendshipManager.getInstance().getCurrentFriend().uid);
            } else {
                request = new CardRequest(profileActivity, friendship.uid);
            }
            // No loading dialog is passed for this path; the pull-to-refresh header is stopped in
            // handleResult instead.
            HttpHelper.getWithDialog(profileActivity, request.buildUrl(), new TypeToken<CardInfoResponsor>() {
            }, new FutureCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    handleResult(e, (CardInfoResponsor) result);
                }

                public void handleResult(Exception e, CardInfoResponsor responsor) {
                    if (null != responsor && responsor.result) {
                        showUsedCards(responsor);
                    }
                    // The flags are cleared and the refresh is stopped whether the request
                    // succeeded or not; a failed load keeps the old rows.
                    setLoaded(false);
                    setShown(false);
                    listView.setRefreshTime(TimeFormatter.getCurrentTime());
                    listView.stopRefresh();
                }
            }, null);
        }
    }
    @Override
    public void markLoaded(){
        if(!isFriend){
            listView.setVisibility(View.GONE);
        }else{
            super.markLoaded();
            if (friendship==null) {
                setLoaded(false);
                setShown(false);
                return;
            }

            CardRequest request = new CardRequest(profileActivity, friendship.uid);
            HttpHelper.getWithDialog(profileActivity, request.buildUrl(), new TypeToken<CardInfoResponsor>() {}, new FutureCallback(){

                @Override
                public void onCompleted(Exception e, Object result) {
                    handleResult(e, (CardInfoResponsor) result);
                }

                public void handleResult(Exception e, CardInfoResponsor responsor) {
                    profileActivity.mLoadingDialog.dismiss();

                    if (null != responsor && responsor.result) {
                        showUsedCards(responsor);
                    }
                    setLoaded(false);
                    setShown(false);
                }
            }, profileActivity.mLoadingDialog);
        }
    }
    /**
     * Replaces the list with the response's used cards. Your own profile reads card_settings and
     * any other profile reads uid_card_setting. Only entries with is_used == 1 are listed.
     */
    private void showUsedCards(CardInfoResponsor responsor) {
        // The cache is cleared and both counters are zeroed so fitListHeight measures every new
        // row from index 0.
        cardUseInfos.clear();
        measuredCount = 0;
        measuredHeight = 0;
        // Your own profile reads card_settings and any other profile reads uid_card_setting,
        // because the response carries the two lists separately.
        if (friendship.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {
            for (CardUseInfo c : responsor.card_settings) {
                if (c.is_used == 1) {
                    cardUseInfos.add(c);
                }
            }
        } else {
            for (CardUseInfo c : responsor.uid_card_setting) {
                if (c.is_used == 1) {
                    cardUseInfos.add(c);
                }
            }
        }
        adapter.notifyDataSetChanged();
        fitListHeight(listView);
    }
    private void fitListHeight(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Starts after the rows already summed; for example, 3 cached rows and a count of 5 means
        // only rows 3 and 4 are measured.
        int startPosition = measuredCount;
        //第一次添加第一个
        if (listAdapter.getCount() == 1) {
            startPosition =0;
        }
        for (int i = startPosition; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // Passing 0, which is MeasureSpec UNSPECIFIED, makes each row report its natural
            // height.
            listItem.measure(0, 0);
            measuredHeight += listItem.getMeasuredHeight();
        }
        measuredCount = listAdapter.getCount();
        // Adds one divider between each pair of rows; for example, 4 rows of 100 with a 2px
        // divider give 406.
        int totalHeight = measuredHeight + ((listView.getDividerHeight()) * (listAdapter.getCount() - 1));
        int height = 0;

        // Own profile: the screen minus header and status bar, minus diary_margin_top, is the
        // threshold. For example, with 1920, 600, 60 and 40 the threshold is 1220. A total of 500
        // gives 1920-600-60+40 = 1300, and a total of 1500 gives 1540.
        if(profileActivity.profile.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid))
        {
            height = totalHeight < (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                    - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                    - (int) getResources().getDimension(R.dimen.diary_margin_top))
                    ? (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                            - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                            + (int) getResources().getDimension(R.dimen.diary_margin_top)) : (totalHeight + (int) getResources().getDimension(R.dimen.diary_margin_top));
        }
        else
        {
            // Other profiles also subtract profile_send_letter, for example 100, which gives a
            // threshold of 1120. A total of 500 then gives 1200, and a total of 1500 gives
            // 1500+100+40 = 1640.
            height = totalHeight < (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                    - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                    - (int) getResources().getDimension(R.dimen.profile_send_letter)
                    - (int) getResources().getDimension(R.dimen.diary_margin_top))
                    ? (ScreenUtils.getScreenHeight(MyApplication.fragmentActivity) - ProfileActivity.headerOffset
                            - ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)
                            - (int) getResources().getDimension(R.dimen.profile_send_letter)
                            + (int) getResources().getDimension(R.dimen.diary_margin_top)) : (totalHeight + ((int) getResources().getDimension(R.dimen.profile_send_letter) + (int) getResources().getDimension(R.dimen.diary_margin_top)));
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
        // Pull-to-refresh reloads the whole card list.
        loadCards();
    }

    @Override
    public void onLoadMore() {

    }



    @Override
    public void markShown() {
        super.markShown();
        // The shown hook clears both flags at once because no further pages are loaded here.
        setLoaded(false);
        setShown(false);
    }

}
