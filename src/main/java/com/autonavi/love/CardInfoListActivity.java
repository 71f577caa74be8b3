/*
 * Shows the signed-in user's cards in a list, with a notice header on top and a fixed footer.
 * onCreate builds the views, registers for four notice types and starts the first fetch through
 * loadCardList, whose callback puts a new CardAdapter on the list. Each row opens its card screen,
 * or turns the card on or pauses it through a server request that changes the is_used value of
 * that row's CardUseInfo in cardList. noticeCount holds the sum of the four notice counts and
 * decides which of three states updateNoticeView gives the header.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.CardUseInfo;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.server.aos.request.CardOpenRequest;
import com.autonavi.server.aos.request.CardPauseRequest;
import com.autonavi.server.aos.request.CardRequest;
import com.autonavi.server.aos.responsor.CardBlockResponsor;
import com.autonavi.server.aos.responsor.CardInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Listens for clicks on the title bar buttons and for notice count changes, which NoticeDispatcher
 * reports through onCountChanged.
 */
public class CardInfoListActivity extends BaseActivity implements OnClickListener, NoticeDispatcher.NoticeCountListener {

    /**
     * Shared by the adapter and the enable and pause callbacks, which index it by row position.
     * loadCardList replaces the whole list on each successful fetch, so a position is only valid
     * for the list that was shown when the row was bound.
     */
    ArrayList<CardUseInfo> cardList = new ArrayList<CardUseInfo>();
    public ListView cardListView;
    CardAdapter cardAdapter;
    TextView titleView;
    private View noticeView;
    /**
     * Sum of the InviteResult, AcceptInvite, CardInvite and CardContact counts as last read in
     * onCountChanged. Zero means the header shows either nothing or the service prompt.
     */
    private int noticeCount;
    private TextView rightMessageView;
    private TextView familyMessageView;
    private RelativeLayout alohaNoticeLayout;
    private RelativeLayout newNoticeLayout;
    private LeftMenuFragment.FootprintSwitcher serviceSwitch;
    private ImageView rightButton;
    /**
     * Set when a screen for turning a card on is opened, so that onResume fetches the list again
     * when the user comes back.
     */
    public Boolean pendingReload = false;
    private static Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four types listed here are the same four that onCountChanged adds up and the header
        // click resets to zero. The registration is undone in onDestroy.
        NoticeDispatcher
                .getInstance()
                .registerCallback(this,
                        NoticeDispatcher.NoticeType.AcceptInvite,
                        NoticeDispatcher.NoticeType.InviteResult,
                        NoticeDispatcher.NoticeType.CardInvite,
                        NoticeDispatcher.NoticeType.CardContact);

        // Any exception from loading cached notices for the current friend's phone number is
        // dropped, so the screen is still built when that load fails.
        try {
            NoticeCacheManager.getInstance().loadNotices(
                    FriendshipManager.getInstance().getCurrentFriend().phone_number);
        } catch (Exception e) {
        }

        serviceSwitch = new LeftMenuFragment.FootprintSwitcher(this);
        // When the footprint switch changes, the new state is written to the shared flag, to the
        // current friend's is_open field (1 for on, 0 for off) and to preferences, and then the
        // cards are fetched again.
        serviceSwitch.setListener(new LeftMenuFragment.FootprintSwitcher.SwitchListener() {

            @Override
            public void onSwitched(boolean isOn) {
                MainActivity.serviceEnabled = isOn;
                FriendshipManager.getInstance().getCurrentFriend().is_open = isOn ? 1 : 0;
                // The key ends with the phone number, so each account keeps its own switch value.
                // commit() writes it synchronously before the reload starts.
                MyApplication.sharedPreferences
                        .edit()
                        .putBoolean(
                                "key_service_switch"
                                        + FriendshipManager.getInstance().getCurrentFriend().phone_number,
                                MainActivity.serviceEnabled).commit();
                loadCardList();
            }
        });

        setContentView(R.layout.card_list_view);
        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText("全部卡牌");
        cardListView = (ListView) findViewById(R.id.card_list_view);
        findViewById(R.id.btn_left).setOnClickListener(this);
        rightButton = (ImageView) findViewById(R.id.iv_btn_right);
        rightButton.setOnClickListener(this);
        rightMessageView = (TextView) findViewById(R.id.title_right_message);
        rightMessageView.setOnClickListener(this);
        // The header view is inflated without a parent and holds two panels. updateNoticeView
        // shows at most one of them at a time.
        noticeView = getLayoutInflater().inflate(R.layout.family_new_friends, null);
        alohaNoticeLayout = (RelativeLayout) noticeView.findViewById(R.id.rl_ixnoria_notice);
        newNoticeLayout = (RelativeLayout) noticeView.findViewById(R.id.rl_new_notice);

        ((TextView) noticeView.findViewById(R.id.title)).setText("卡牌提醒");
        ((ImageView) noticeView.findViewById(R.id.avatar))
                .setImageResource(R.drawable.friend_notice);
        // Footer rows passed isSelectable false cannot be selected or clicked as list items.
        LinearLayout fl = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.card_list_bottom, null);
        cardListView.addFooterView(fl, null, false);
        noticeView.setVisibility(View.GONE);
        noticeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With pending notices, a click opens the notice screen and clears every count.
                // Without notices and with the service off, the click turns the service on.
                // Otherwise the click does nothing.
                if (noticeCount > 0) {
                    Intent intent = new Intent(CardInfoListActivity.this,
                            CardNewNoticeActivity.class);
                    intent.putExtra("notice", noticeCount);
                    startActivity(intent);
                    // The header is redrawn while noticeCount still holds its old value, so it
                    // keeps showing the count. The counts are only zeroed after that.
                    updateNoticeView();
                    noticeCount = 0;
                    NoticeDispatcher.NoticeType.InviteResult.setCount(0);
                    NoticeDispatcher.NoticeType.AcceptInvite.setCount(0);
                    NoticeDispatcher.NoticeType.CardInvite.setCount(0);
                    NoticeDispatcher.NoticeType.CardContact.setCount(0);
                } else if (!MainActivity.serviceEnabled) {
                    switchServiceOn();
                }
            }
        });
        familyMessageView = (TextView) noticeView.findViewById(R.id.family_message);
        // The header and the footer are both added before loadCardList sets any adapter. The fetch
        // is asynchronous, so the adapter always arrives after them.
        cardListView.addHeaderView(noticeView);
        NoticeCacheManager.getInstance().getNotices(
                FriendshipManager.getInstance().getCurrentFriend().phone_number);

        // First fetch. Later fetches come from the footprint switch and from onResume when
        // pendingReload is set.
        loadCardList();
    }

    /**
     * This assumes MyApplication.fragmentActivity is a MainActivity. The pending ixnoriaStateTask
     * is removed before it is posted again, so only one run is queued, 3000 ms from now.
     */
    private void switchServiceOn() {
        MainActivity.serviceEnabled = true;
        ((MainActivity) MyApplication.fragmentActivity).uiHandler
                .removeCallbacks(((MainActivity) MyApplication.fragmentActivity).ixnoriaStateTask);
        ((MainActivity) MyApplication.fragmentActivity).uiHandler.postDelayed(
                ((MainActivity) MyApplication.fragmentActivity).ixnoriaStateTask, 3000);
        // Each fragment is looked up by tag or id and refreshed only if it exists, because the
        // lookup returns null when that fragment is not currently added.
        DynamicFeedFragment dynamicFeedFragment = (DynamicFeedFragment) (((MainActivity) MyApplication.fragmentActivity)
                .getSupportFragmentManager().findFragmentByTag(
                        "NewDynamicFragment"));
        if (dynamicFeedFragment != null) {
            dynamicFeedFragment.updateHeaderPadding();
        }

        MyDynamicFragment myDynamicFragment = (MyDynamicFragment) (((MainActivity) MyApplication.fragmentActivity)
                .getSupportFragmentManager().findFragmentByTag(
                        "MyDynamicFragment"));
        if (myDynamicFragment != null)
            myDynamicFragment.updateHeader();

        LeftMenuFragment menuFragment = (LeftMenuFragment) (((MainActivity) MyApplication.fragmentActivity)
                .getSupportFragmentManager().findFragmentById(R.id.menu_frame));
        if (menuFragment != null)
            menuFragment.syncServiceSwitch();

        // Also moves this screen's own switch to on. Its listener then saves the state and calls
        // loadCardList again.
        serviceSwitch.requestSwitch(true);
        updateNoticeView();
    }

    /**
     * The header has three states. With notices, the new-notice panel shows the count. With no
     * notices and the service on, the header is hidden. With the service off, the prompt panel is
     * shown, and clicking it turns the service on.
     */
    public void updateNoticeView() {
        if (noticeCount > 0) {
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setPadding(0, 0, 0, 0);
            alohaNoticeLayout.setVisibility(View.GONE);
            newNoticeLayout.setVisibility(View.VISIBLE);
            if (noticeCount > 0) {
                familyMessageView.setVisibility(View.VISIBLE);
                familyMessageView.setText(String.valueOf(noticeCount));
            } else {
                familyMessageView.setVisibility(View.GONE);
            }
        } else if (MainActivity.serviceEnabled) {
            noticeView.setVisibility(View.GONE);
            alohaNoticeLayout.setVisibility(View.GONE);
            newNoticeLayout.setVisibility(View.GONE);
            // Hiding the header is not enough to remove its space as a list row. The negative top
            // padding pulls it up by the px equivalent of 53 dp.
            noticeView.setPadding(0, AppHelper.dpToPx(getApplicationContext(), -53), 0, 0);
        } else {
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setPadding(0, 0, 0, 0);
            alohaNoticeLayout.setVisibility(View.VISIBLE);
            newNoticeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the right message text and the right image button open the notice list after
        // noticeCount is reset. btn_add has a case here, but this screen never registers a
        // listener on it.
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.title_right_message:
            case R.id.iv_btn_right:
                noticeCount = 0;
                clearNotices();
                startActivity(new Intent(this, CardNewNoticeActivity.class));
                break;
            case R.id.btn_add:
                startActivity(new Intent(this, RouteFriendsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Any open loading dialog is dismissed before a new request starts. getWithDialog receives the
     * same dialog to show while the request runs.
     */
    public void loadCardList() {
        mLoadingDialog.dismiss();

        String url = new CardRequest(this, FriendshipManager.getInstance().getCurrentFriend().uid).buildUrl();

        // The anonymous TypeToken subclass carries the CardInfoResponsor type so the response can
        // be parsed into it. The callback then casts the response back to that type.
        HttpHelper.getWithDialog(this, url, new TypeToken<CardInfoResponsor>() {
        }, new FutureCallback() {

            @Override
            public void onCompleted(Exception exception, Object response) {
                CardInfoResponsor resultSt = (CardInfoResponsor) response;

                handleCardList(exception, resultSt);
            }

            public void handleCardList(Exception exception, CardInfoResponsor result) {
                mLoadingDialog.dismiss();

                // The adapter is only replaced for a successful response with a non-empty
                // card_settings list. On an error, a null result or an empty list, the rows
                // already shown stay as they were. The exception itself is not read; it only
                // matters through a null result.
                if (result != null && result.result) {
                    if (result.card_settings != null) {
                        cardList = result.card_settings;

                        if (cardList != null && cardList.size() > 0) {
                            cardAdapter = new CardAdapter(cardList);
                            cardListView.setAdapter(cardAdapter);
                            cardAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }, mLoadingDialog);

    }

    /**
     * Binds each CardUseInfo to a row and wires the row's tap and the open button of each card. It
     * reads the activity's cardList directly, so any changes to that list show after
     * notifyDataSetChanged.
     */
    public class CardAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * A null list is replaced by an empty one, so getCount returns 0 rather than failing.
         */
        public CardAdapter(ArrayList<CardUseInfo> cardList) {
            if (cardList != null)
                CardInfoListActivity.this.cardList = cardList;
            else
                CardInfoListActivity.this.cardList = new ArrayList<CardUseInfo>();
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return cardList.size();
        }

        public CardUseInfo getCardAt(int position) {
            return cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getCardAt(position);
        }

        /**
         * Rows are recycled through the ViewHolder kept in the view's tag. Every field and
         * listener is set again on each bind so that a reused row never keeps another card's
         * state. The ListView wraps this adapter for its header and footer, so the position here
         * already counts from the first card.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CardViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new CardViewHolder();
                convertView = inflater.inflate(R.layout.card_item, parent, false);
                viewHolder.cardName = (TextView) convertView.findViewById(R.id.card_name);
                viewHolder.cardPeople = (TextView) convertView.findViewById(R.id.card_people);
                viewHolder.cardUseNum = (TextView) convertView.findViewById(R.id.card_use_num);
                viewHolder.cardDetail = (TextView) convertView.findViewById(R.id.card_detail_info);
                viewHolder.openButton = (Button) convertView.findViewById(R.id.open_btn);
                viewHolder.openCardButton = ((Button) convertView.findViewById(R.id.open_card_btn));
                viewHolder.cardRootView = (View) convertView.findViewById(R.id.card_view_root);
                viewHolder.lockImage=(ImageView)convertView.findViewById(R.id.car_item_image_lock);
                viewHolder.cardImage=(ImageView)convertView.findViewById(R.id.car_item_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CardViewHolder) convertView.getTag();
            }
            final CardUseInfo cardUseInfo = getCardAt(position);
            viewHolder.cardUseNum.setText("" + cardUseInfo.friend_open_num);
            // An is_used value of 1 means the card is on: the button shows the open image and the
            // lock is hidden. Any other value, including 0 and -1, shows the closed image and the
            // lock.
            if (cardUseInfo.is_used == 1) {
                viewHolder.openCardButton.setBackgroundResource(R.drawable.kapai_open_yes);
                viewHolder.lockImage.setVisibility(View.GONE);
            } else {
                viewHolder.openCardButton.setBackgroundResource(R.drawable.kapai_open);
                viewHolder.lockImage.setVisibility(View.VISIBLE);
            }
            // Each of the four known ids sets its own name, people line, description, card image
            // and lock image. A row for any other id keeps whatever text and images its recycled
            // view last had.
            if (cardUseInfo.cardID == 1) {
                viewHolder.cardName.setText("雷达卡");
                viewHolder.cardDetail.setText("无论专程还是路过，让乱入你附近的好友即刻现形。");
                viewHolder.cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_kaojin));
                viewHolder.cardPeople.setText("全部好友");
                viewHolder.lockImage.setImageDrawable(getResources().getDrawable(R.drawable.s2));
            } else if (cardUseInfo.cardID == 2) {
                viewHolder.cardName.setText("晴雨卡");
                viewHolder.cardDetail.setText("朋友不仅要分享晴天的美景，更要送上雨天的关爱。");
                viewHolder.cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_tianqi));
                viewHolder.lockImage.setImageDrawable(getResources().getDrawable(R.drawable.s3));
                viewHolder.cardPeople.setText("全部好友");
            } else if (cardUseInfo.cardID == 3) {
                viewHolder.cardName.setText("出没卡");
                viewHolder.cardPeople.setText("家人、闺蜜、基友");
                viewHolder.cardDetail.setText("和对方分享每一次停留，好爱，感觉不会再累了。");
                viewHolder.cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_xingchenggongxiang));
                viewHolder.lockImage.setImageDrawable(getResources().getDrawable(R.drawable.s4));
            } else if (cardUseInfo.cardID == 4) {
                viewHolder.cardName.setText("情缘卡");
                viewHolder.cardPeople.setText("自己");
                viewHolder.cardDetail.setText("地球仪在转动，找个点，凭直觉按下去，可不可以按住你？");
                viewHolder.cardImage.setImageDrawable(getResources().getDrawable(R.drawable.card_yuanfen));
                viewHolder.lockImage.setImageDrawable(getResources().getDrawable(R.drawable.s1));
            }

            // Tapping anywhere on the row goes to openCard, which picks the screen from the card's
            // id and state.
            viewHolder.cardRootView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openCard(cardUseInfo);
                }
            });

            // A card that is off (0) or paused (-1) turns on at once when the button is pressed. A
            // card that is on (1) first asks for confirmation and only pauses when the user
            // confirms. The position captured here is the index later written to in cardList.
            if (cardUseInfo.is_used == 0 || cardUseInfo.is_used == -1) {
                viewHolder.openCardButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        enableCard(cardUseInfo.cardID + "", position);
                    }
                });
            } else if (cardUseInfo.is_used == 1) {
                viewHolder.openCardButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DialogHelper.showDialog(CardInfoListActivity.this, new OnClickListener() {

                            @Override
                            public void onClick(View cancelView) {
                                DialogHelper.dismissDialog();
                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(View confirmView) {
                                pauseCard(cardUseInfo.cardID + "", position);
                                DialogHelper.dismissDialog();
                            }
                        }, "", "关闭后你将接收不到好友的卡牌动态", "取消", "确定");
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches the views of one row so that rebinding does not repeat the findViewById lookups.
         */
        class CardViewHolder {
            TextView cardName, cardPeople, cardUseNum, cardDetail;
            ImageView cardImage;
            Button openButton, openCardButton;
            View cardRootView;
            ImageView lockImage;
        }
    }

    /**
     * For each of the four ids, a card that is on logs an analytics event and opens its feed
     * screen. A card in any other state opens its setup screen instead. Both screens get the card
     * id as a string and the friend_open_num count.
     */
    public void openCard(CardUseInfo cardUseInfo) {

        switch (cardUseInfo.cardID) {
            case 1:
                if (cardUseInfo.is_used == 1) {
                    MobclickAgent.onEvent(this, "100026");
                    Intent intent = new Intent(this, CardNearDynamicActivity.class);
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    intent.putExtra("bundle_key_card_id", "1");
                    startActivity(intent);
                } else {
                    // The setup screen may change the card's state, so the list is marked for a
                    // fresh fetch when this activity resumes.
                    pendingReload = true;
                    Intent intent = new Intent(this, OpenNearCardActivity.class);
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    intent.putExtra("bundle_key_card_id", "1");
                    startActivity(intent);
                }
                break;
            case 2:
                if (cardUseInfo.is_used == 1) {
                    MobclickAgent.onEvent(this, "100025");
                    Intent intent = new Intent(this, CardWeatherDynamicActivity.class);
                    intent.putExtra("bundle_key_card_id", "2");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    startActivity(intent);
                } else {
                    pendingReload = true;
                    Intent intent = new Intent(this, OpenWeatherCardActivity.class);
                    intent.putExtra("bundle_key_card_id", "2");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    startActivity(intent);
                }

                break;
            case 3:
                if (cardUseInfo.is_used == 1) {
                    MobclickAgent.onEvent(this, "100024");
                    Intent intent = new Intent(this, CardRouteDynamicActivity.class);
                    intent.putExtra("bundle_key_card_id", "3");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    startActivity(intent);
                } else {
                    pendingReload = true;
                    Intent intent = new Intent(this, OpenRouteCardActivity.class);
                    intent.putExtra("bundle_key_card_id", "3");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    startActivity(intent);
                }
                break;
            case 4:
                if (cardUseInfo.is_used == 1) {
                    MobclickAgent.onEvent(this, "100027");
                    Intent intent = new Intent(this, MyLikeDynamicActivity.class);
                    intent.putExtra("bundle_key_card_id", "4");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    startActivity(intent);
                } else {
                    pendingReload = true;
                    Intent intent = new Intent(this, OpenQingYuanActivity.class);
                    intent.putExtra("bundle_key_card_id", "4");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    startActivity(intent);
                }

                break;
            default:
                break;
        }

    }

    /**
     * The type argument is ignored, and all four counts are summed again on every call. For
     * example, counts of 2, 0, 1 and 0 give noticeCount 3 and a header showing "3".
     */
    @Override
    public void onCountChanged(int type) {
        noticeCount = NoticeDispatcher.NoticeType.InviteResult.getCount()
                + NoticeDispatcher.NoticeType.AcceptInvite.getCount()
                + NoticeDispatcher.NoticeType.CardInvite.getCount()
                + NoticeDispatcher.NoticeType.CardContact.getCount();
        updateNoticeView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the counts again in case they changed while another screen was in front. The call
        // already redraws the header.
        onCountChanged(0);
        updateNoticeView();
        // The flag is cleared right after the fetch is started, not when it finishes, so one
        // return from a setup screen triggers only one reload.
        if (pendingReload) {
            loadCardList();
            pendingReload = false;
        }
        // The right title button is shown only when the notice cache holds notices.
        if (NoticeCacheManager.getInstance().hasNotices()) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    private void clearNotices() {

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the dispatcher does not keep calling this
        // finished activity.
        NoticeDispatcher.getInstance().unregisterCallback(this);
        super.onDestroy();
    }

    /**
     * Turns a card on at the server. On success, the row at position is marked as on locally,
     * without fetching the whole list again. On failure, nothing changes and no message is shown.
     */
    public void enableCard(String cardId, final int position) {
        mLoadingDialog.dismiss();

        CardOpenRequest enableRequest = new CardOpenRequest(this);
        enableRequest.setCardId(cardId);
        HttpHelper.getWithDialog(this, enableRequest.buildUrl(), new TypeToken<CardInfoResponsor>() {
        }, new FutureCallback() {

            @Override
            public void onCompleted(Exception exception, Object response) {
                CardInfoResponsor responsor = (CardInfoResponsor) response;

                handleEnableResult(exception, responsor);
            }

            public void handleEnableResult(Exception exception, CardInfoResponsor result) {
                if (result != null && result.result == true) {

                    // Setting is_used to 1 and redrawing swaps that row's button to the open image
                    // and its listener to the pause confirmation.
                    cardList.get(position).is_used = 1;
                    cardAdapter.notifyDataSetChanged();
                    Toast.makeText(getApplicationContext(),
                            "卡牌已开启，您将接收到好友的卡牌动态啦！", Toast.LENGTH_LONG).show();

                }
                mLoadingDialog.dismiss();
            }
        }, mLoadingDialog);
    }

    /**
     * Pauses a card at the server. The response is parsed as CardBlockResponsor, and either
     * success or failure is reported in a toast.
     */
    public void pauseCard(String cardId, final int position) {
        mLoadingDialog.dismiss();
        CardPauseRequest pauserequest = new CardPauseRequest(this);
        pauserequest.setCardId(cardId);
        HttpHelper.getWithDialog(this, pauserequest.buildUrl(), new TypeToken<CardBlockResponsor>() {
        }, new FutureCallback() {

            @Override
            public void onCompleted(Exception exception, Object responsorSt) {
                CardBlockResponsor responsor = (CardBlockResponsor) responsorSt;

                handlePauseResult(exception, responsor);
            }

            public void handlePauseResult(Exception exception, CardBlockResponsor result) {
                if (result != null && result.result == true) {
                    // A value of -1 marks the card as paused. getView treats it like 0, so the
                    // button turns it back on with no confirmation.
                    cardList.get(position).is_used = -1;
                    Toast.makeText(getApplicationContext(), "暂停成功", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(), "暂停失败,请稍后再试", Toast.LENGTH_LONG)
                            .show();
                }
                // The list is redrawn on both success and failure. On failure nothing in cardList
                // has changed, so the row looks the same.
                cardAdapter.notifyDataSetChanged();
                mLoadingDialog.dismiss();
            }
        }, mLoadingDialog);
    }

}
