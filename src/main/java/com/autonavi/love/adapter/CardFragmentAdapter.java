/*
 * Binds a list of CardUseInfo cards into rows and handles their buttons in one of two modes,
 * chosen by comparing mFriendship.uid with the uid from FriendshipManager.getCurrentFriend().
 * Owner mode shows each card's name, audience, text and open count, and makes the whole row open
 * that card's dynamic page. Guest mode shows one action button per card, whose label follows
 * me_is_used and status_between. handleView sets the tags and visibility that setListener and
 * onClick rely on, so the owner test must stay the same in all three. A guest click sends a
 * request through HttpHelper, changes the card's fields in place and calls notifyDataSetChanged,
 * so handleView redraws the row from the new state.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.CardNearDynamicActivity;
import com.autonavi.love.CardRouteDynamicActivity;
import com.autonavi.love.CardWeatherDynamicActivity;
import com.autonavi.love.FootListActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyLikeDynamicActivity;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.CardUseInfo;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.holder.CardFragmentHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.CardOpenRequest;
import com.autonavi.server.aos.request.CardUserSetRequest;
import com.autonavi.server.aos.request.FriendDelRequest;
import com.autonavi.server.aos.request.FriendInviteRequest;
import com.autonavi.server.aos.responsor.CardBlockResponsor;
import com.autonavi.server.aos.responsor.CardInfoResponsor;
import com.autonavi.server.aos.responsor.InvitationResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

/**
 * 卡牌信息Adapter
 */
public class CardFragmentAdapter extends BaseAdpter<CardUseInfo, CardFragmentHolder> implements View.OnClickListener {

    /**
     * 好友信息
     */
    private Friendship mFriendship;

    /**
     * The friendship passed here decides the mode and supplies the uid for every request; with a
     * null friendship, every row is drawn in guest mode.
     */
    public CardFragmentAdapter(BaseActivity context, List<CardUseInfo> list, int layoutId, Class<CardFragmentHolder> clazz, Friendship friendship) {
        super(context, list, layoutId, clazz);
        mFriendship = friendship;
    }

    /**
     * Runs on every bind, including recycled rows, so each branch sets visibility, enabled state
     * and tags again rather than trusting what the holder held before.
     */
    @Override
    protected void handleView(final CardFragmentHolder holder, final int position) {
        //此处直接获取当前用户的信息进行判断
        if (mFriendship != null && mFriendship.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {
        	
            // Only btnItem gets the position tag in owner mode, which matches setListener
            // registering only btnItem there; onClick reads this tag back to find the card.
            holder.btnItem.setTag(position);
            holder.guestStyle.setVisibility(View.GONE);
            holder.masterStyle.setVisibility(View.VISIBLE);

            holder.btnOperate.setEnabled(true);

            // The cast is needed because getItem is declared to return a general type, while the
            // list holds CardUseInfo.
            CardUseInfo cardInfo = (CardUseInfo) getItem(position);

            // Concatenating with an empty string turns the int into text; passing the int alone to
            // setText would be read as a string resource id.
            holder.cardUseNum.setText("" + cardInfo.friend_open_num);
            if (cardInfo.cardID == 1) {
                holder.cardPeople.setText("所有人");
                holder.cardName.setText(activity.getResources().getString(R.string.card_name_kaojin));
                holder.cardDetailInfo.setText("无论专程还是路过，让乱入你附近的好友即刻现形。");
                holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_kaojin));
            } else if (cardInfo.cardID == 2) {
                holder.cardPeople.setText("所有人");
                holder.cardName.setText(activity.getResources().getString(R.string.card_name_tianqi));
                holder.cardDetailInfo.setText("朋友不仅要分享晴天的美景，更要送上雨天的关爱。");
                holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_tianqi));
            } else if (cardInfo.cardID == 3) {
                holder.cardName.setText(activity.getResources().getString(R.string.card_name_xingcheng));
                holder.cardPeople.setText("家人、闺蜜、基友");
                holder.cardDetailInfo.setText("和对方分享每一次停留，好爱，感觉不会再累了。");
                holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_xingchenggongxiang));
            } else if (cardInfo.cardID == 4) {
                holder.cardName.setText(activity.getResources().getString(R.string.card_name_yuanfen));
                holder.cardPeople.setText("自己");
                holder.cardDetailInfo.setText("地球仪在转动，找个点，凭直觉按下去，可不可以按住你？");
                holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_yuanfen));
            }
        } else {
            // Guest mode: the owner panel is hidden and btnLookDynamic starts hidden; only the
            // route card (cardID 3) can show it again below.
            holder.guestStyle.setVisibility(View.VISIBLE);
            holder.masterStyle.setVisibility(View.GONE);

            holder.btnOperate.setEnabled(true);
            holder.btnLookDynamic.setVisibility(View.GONE);

            final CardUseInfo cardUseInfo = (CardUseInfo) getItem(position);
            // Both guest buttons carry the row position so onClick can look up the card in
            // dataList, whichever of the two was pressed.
            holder.btnOperate.setTag(position);
            holder.btnLookDynamic.setTag(position);
            //根据界面来源判断是否显示操作按钮
            if (ProfileActivity.showOperateButton) {
                holder.btnOperate.setVisibility(View.VISIBLE);

            } else {
                holder.btnOperate.setVisibility(View.GONE);

            }
            // Cards 1 and 2 share one state table and card 3 has its own; card 4 only sets its
            // picture and texts and leaves the button as set above.
            switch (cardUseInfo.cardID) {
                case 1:
                    //靠近
                    holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_kaojin));
                    holder.cardName.setText(activity.getResources().getString(R.string.card_name_kaojin));
                    //设置描述
                    holder.guestCardDetailInfo.setText(activity.getResources().getString(R.string.card_kaojin_guest_des));
                    // me_is_used other than 1 means the viewer has not opened this card, so the
                    // button offers to open it, whatever status_between holds.
                    if (cardUseInfo.me_is_used == 1) {
                        if (cardUseInfo.status_between != null) {
                            // status_between is parsed as an int on each bind, so a non-numeric
                            // value throws NumberFormatException, and a value not listed here
                            // leaves the button's text and background unchanged. For this card, 0
                            // hides the button, 1 (visible to the friend) offers cloaking in gray,
                            // and 2 (cloaked) offers uncloaking in teal.
                            switch (Integer.parseInt(cardUseInfo.status_between)) {
                                case 0:
                                    holder.btnOperate.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    holder.btnOperate.setText("对其隐身");
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_gray_bg);

                                    break;
                                case 2:
                                    holder.btnOperate.setText("取消对其隐身");
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_00a99d_bg);
                                    break;
                            }
                        }
                    } else {
                        holder.btnOperate.setText("立即开启卡牌");
                        holder.btnOperate.setBackgroundResource(R.drawable.button_00a99d_bg);
                    }
                    break;
                case 2:
                    //天气
                    holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_tianqi));
                    holder.cardName.setText(activity.getResources().getString(R.string.card_name_tianqi));
                    //设置描述
                    holder.guestCardDetailInfo.setText(activity.getResources().getString(R.string.card_tianqi_guest_des));

                    // The same state table as card 1; for example, me_is_used 1 with
                    // status_between "2" shows "取消对其隐身" on a teal background.
                    if (cardUseInfo.me_is_used == 1) {
                        if (cardUseInfo.status_between != null) {
                            switch (Integer.parseInt(cardUseInfo.status_between)) {
                                case 0:
                                    holder.btnOperate.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    holder.btnOperate.setText("对其隐身");
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_gray_bg);

                                    break;
                                case 2:
                                    holder.btnOperate.setText("取消对其隐身");
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_00a99d_bg);
                                    break;
                            }
                        }
                    } else {
                        holder.btnOperate.setText("立即开启卡牌");
                        holder.btnOperate.setBackgroundResource(R.drawable.button_00a99d_bg);
                    }
                    break;
                case 3:
                    //分享行程
                    holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_xingchenggongxiang));
                    holder.cardName.setText(activity.getResources().getString(R.string.card_name_xingcheng));
                    //设置描述
                    holder.guestCardDetailInfo.setText(activity.getResources().getString(R.string.card_xingcheng_guest_des));

                    // The dynamic button is shown first and then hidden by any state other than a
                    // linked route, so only status_between "1" with me_is_used 1 leaves it
                    // visible.
                    holder.btnLookDynamic.setVisibility(View.VISIBLE);
                    if (cardUseInfo.me_is_used == 1) {
                        if (cardUseInfo.status_between != null) {
                            // Route-sharing states: -1 means an invite is pending, so the button
                            // is gray and disabled; 0 offers to send an invite; 1 is linked,
                            // offering delete plus the footprint button; 2 hides both buttons.
                            switch (Integer.parseInt(cardUseInfo.status_between)) {
                                case -1:
                                    holder.btnOperate.setText("等待确认");
                                    holder.btnLookDynamic.setVisibility(View.GONE);
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_gray_bg);
                                    holder.btnOperate.setEnabled(false);
                                    break;
                                case 0:
                                    holder.btnOperate.setText("发送邀请");
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_00a99d_bg);
                                    holder.btnLookDynamic.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    holder.btnOperate.setText("删除");
                                    holder.btnLookDynamic.setVisibility(View.VISIBLE);
                                    holder.btnOperate.setBackgroundResource(R.drawable.button_gray_bg);

                                    break;
                                case 2:
                                    holder.btnOperate.setVisibility(View.GONE);
                                    holder.btnLookDynamic.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    } else {
                        holder.btnOperate.setText("立即开启卡牌");
                        holder.btnOperate.setBackgroundResource(R.drawable.button_00a99d_bg);
                        holder.btnLookDynamic.setVisibility(View.GONE);
                    }
                    break;
                // Card 4 has no guest action, so none of its fields are read here.
                case 4:
                    //缘分
                    holder.cardBg.setImageDrawable(activity.getResources().getDrawable(R.drawable.card_yuanfen));
                    holder.cardName.setText(activity.getResources().getString(R.string.card_name_yuanfen));
                    //设置描述
                    holder.guestCardDetailInfo.setText(activity.getResources().getString(R.string.card_yuanfen_guest_des));
                    break;
            }

        }
    }

    /**
     * 删除对方的行程卡牌
     */
    private void postDeleteRouteFriend() {
        // Sends the friend's uid so the server drops the route link; the caller has already set
        // status_between to "0" locally.
        FriendDelRequest request = new FriendDelRequest(activity, mFriendship.uid);
        HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<CardBlockResponsor>() {
        }, new FutureCallback<CardBlockResponsor>() {
            @Override
            public void onCompleted(Exception paramException, CardBlockResponsor cardBlockResponsor) {
                if (cardBlockResponsor != null && cardBlockResponsor.result) {
                    Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }

    /**
     * 添加对方的行程卡牌
     */
    private void postAddRouteFriend() {
        // The invite is addressed by the friend's uid, and their nickname is sent with it; the
        // empty string is passed through as given.
        FriendInviteRequest request = new FriendInviteRequest(activity, mFriendship.uid, "", mFriendship.nickname);
        HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<InvitationResponsor>() {
        }, new FutureCallback<InvitationResponsor>() {
            @Override
            public void onCompleted(Exception paramException, InvitationResponsor cardBlockResponsor) {
                if (cardBlockResponsor != null && cardBlockResponsor.result) {
                    Toast.makeText(activity, "已发送", Toast.LENGTH_SHORT).show();
                    // Before caching, the returned invite is tagged with notice_type 3 and
                    // noticeCategory 1. It is then stored under the current user's phone number so
                    // it appears with that user's notices.
                    cardBlockResponsor.invite.notice_type = 3;
                    cardBlockResponsor.invite.noticeCategory = 1;
                    NoticeCacheManager.getInstance().addNotice(FriendshipManager.getInstance().getCurrentFriend().phone_number, cardBlockResponsor.invite);
                }
            }
        }, null);
    }

    /**
     * 卡牌隐身设置接口(与朋友关系设置)
     *
     * @param cardId   卡牌id
     * @param status   设置状态参数：1恢复可见 2隐身
     * @param friendId 好友id(与对方关系设置时传user_id)
     */
    private void postSetCloaking(String cardId, String status, String friendId) {
        // The friend id scopes the cloak setting to this one friend and this one card rather than
        // to everyone.
        CardUserSetRequest request = new CardUserSetRequest(activity);
        request.setCardId(cardId);
        request.setStatus(status);
        request.setUserId(friendId);
        HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<CardBlockResponsor>() {
        }, new FutureCallback<CardBlockResponsor>() {
            @Override
            public void onCompleted(Exception paramException, CardBlockResponsor cloakingResponsor) {
                if (cloakingResponsor != null && cloakingResponsor.result) {
                    Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }

    /**
     * 开启卡牌
     *
     * @param cardId 卡牌id
     */
    private void postOpenCard(int cardId) {
        // The card id is sent as text, so it is converted with an empty-string concatenation.
        CardOpenRequest request = new CardOpenRequest(activity);
        request.setCardId("" + cardId);
        // The anonymous TypeToken subclass keeps the generic response type available at runtime,
        // so Gson can parse the reply into a CardInfoResponsor.
        HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<CardInfoResponsor>() {
        }, new FutureCallback<CardInfoResponsor>() {
            @Override
            public void onCompleted(Exception paramException, CardInfoResponsor cardInfoResponsor) {
                if (cardInfoResponsor != null && cardInfoResponsor.result) {
                    Toast.makeText(activity.getApplicationContext(), "开启成功", Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }


    /**
     * Registers this adapter as the click listener on the views that handleView tags in the same
     * mode, so every registered view has an Integer tag when onClick runs.
     */
    @Override
    protected void setListener(CardFragmentHolder holder) {
        super.setListener(holder);
        // Uses the same owner test as handleView; if the two drifted apart, a click could reach a
        // view whose tag was never set and fail on the cast in onClick.
        if (mFriendship != null && mFriendship.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {
            mHolder.btnItem.setOnClickListener(this);
        } else {
            mHolder.btnOperate.setOnClickListener(this);
            mHolder.btnLookDynamic.setOnClickListener(this);
        }

    }

    /**
     * One handler serves all rows. It tells the buttons apart by comparing view ids, which come
     * from the row layout, so the check does not depend on which row's holder mHolder refers to.
     */
    @Override
    public void onClick(View v) {
        // The tag set in handleView gives the list position, and the card is read from dataList at
        // that position.
        final int pos = (Integer) v.getTag();
        final CardUseInfo cardUseInfo = dataList.get(pos);
        if (v.getId() == mHolder.btnOperate.getId()) {

            // While MainActivity.serviceEnabled is false, a tap only shows a toast: no request is
            // sent, no state changes and no redraw happens.
            if (!MainActivity.serviceEnabled) {
                Toast.makeText(activity, "已暂停记录", Toast.LENGTH_SHORT).show();
            } else {
                switch (cardUseInfo.cardID) {
                    case 1:
                        //靠近
                        if (cardUseInfo.me_is_used == 1) {
                            if (cardUseInfo.status_between != null) {
                                switch (Integer.parseInt(cardUseInfo.status_between)) {
                                    case 0:
                                        ((TextView) v).setVisibility(View.GONE);
                                        break;
                                    case 1:
                                        // Cloaking asks for confirmation first. The request, the
                                        // change to status_between "2" and the redraw happen only
                                        // when the dialog's confirm button is pressed, which is
                                        // why that callback calls notifyDataSetChanged itself.
                                        DialogHelper.showConfirmDialog(activity, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DialogHelper.dismissDialog();
                                                postSetCloaking(cardUseInfo.cardID + "", "2", mFriendship.uid);
                                                cardUseInfo.status_between = "2";
                                                notifyDataSetChanged();
                                            }
                                        }, "隐身后他将收不到你的雷达卡提示。");
                                        break;
                                    case 2:
                                        // Uncloaking needs no confirmation: the server gets status
                                        // "1", and the local state changes at once. It is redrawn
                                        // by the notifyDataSetChanged after the switch, so the
                                        // button turns gray and reads "对其隐身" again.
                                        postSetCloaking(cardUseInfo.cardID + "", "1", mFriendship.uid);
                                        cardUseInfo.status_between = "1";
                                        break;
                                }
                            }
                        } else {
                            // Opening the card is optimistic. me_is_used and status_between are
                            // set while the request is still running, so the row switches to the
                            // cloak option at once, even if the reply later reports failure.
                            postOpenCard(cardUseInfo.cardID);

                            cardUseInfo.me_is_used = 1;
                            cardUseInfo.status_between = "1";
                        }
                        break;
                    case 2:
                        //天气
                        if (cardUseInfo.me_is_used == 1) {
                            if (cardUseInfo.status_between != null) {
                                switch (Integer.parseInt(cardUseInfo.status_between)) {
                                    case 0:
                                        ((TextView) v).setVisibility(View.GONE);
                                        break;
                                    case 1:
                                        DialogHelper.showConfirmDialog(activity, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DialogHelper.dismissDialog();
                                                postSetCloaking(cardUseInfo.cardID + "", "2", mFriendship.uid);
                                                cardUseInfo.status_between = "2";
                                                notifyDataSetChanged();
                                            }
                                        }, "隐身后他将收不到你的晴雨卡提示。");
                                        break;
                                    case 2:
                                        postSetCloaking(cardUseInfo.cardID + "", "1", mFriendship.uid);
                                        cardUseInfo.status_between = "1";

                                        break;
                                }
                            }
                        } else {
                            postOpenCard(cardUseInfo.cardID);
                            cardUseInfo.me_is_used = 1;
                            cardUseInfo.status_between = "1";
                        }
                        break;
                    case 3:
                        //分享行程
                        if (cardUseInfo.me_is_used == 1) {
                            if (cardUseInfo.status_between != null) {
                                switch (Integer.parseInt(cardUseInfo.status_between)) {
                                    // Sending an invite marks the card -1 locally. On the redraw,
                                    // handleView shows the disabled gray "等待确认" button and hides
                                    // the footprint button until fresh data arrives.
                                    case 0:
                                        postAddRouteFriend();
                                        cardUseInfo.status_between = "-1";
                                        break;
                                    case 1:
                                        // Deleting the route link is confirmed first. On confirm,
                                        // the card drops to status_between "0", so the next bind
                                        // offers "发送邀请" again.
                                        DialogHelper.showConfirmDialog(activity, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                DialogHelper.dismissDialog();
                                                postDeleteRouteFriend();
                                                cardUseInfo.status_between = "0";
                                                notifyDataSetChanged();
                                            }
                                        }, "删除后你们将看不到彼此的行程。");
                                        break;
                                    case 2:
                                        ((TextView) v).setVisibility(View.GONE);
                                        break;
                                }
                            }
                        } else {
                            // Unlike cards 1 and 2, a newly opened route card starts at
                            // status_between "0" rather than "1", because a link still needs an
                            // invite. For example, cardID 3 with me_is_used 0 becomes 1 and "0",
                            // and the button then reads "发送邀请".
                            postOpenCard(cardUseInfo.cardID);
                            cardUseInfo.me_is_used = 1;
                            cardUseInfo.status_between = "0";
                        }
                        break;
                }
                // Redraws the list for the changes made directly in the switch above; changes made
                // inside dialog callbacks happen later and redraw themselves.
                notifyDataSetChanged();
            }

        } else if (v.getId() == mHolder.btnItem.getId()) {
            final CardUseInfo item = dataList.get(pos);
            // Repeats the owner check, so a btnItem click leads to a page only when the profile
            // shown is the current user's own.
            if (mFriendship != null && mFriendship.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {
                changePage(item);
            }
        } else if (v.getId() == mHolder.btnLookDynamic.getId()) {
            // Opens the footprint list for the friend shown, passing their uid and display name.
            Intent intent = new Intent(activity, FootListActivity.class);
            intent.putExtra("bundle_key_user_id", mFriendship.uid);
            intent.putExtra("bundle_key_user_name", mFriendship.getName());
            intent.putExtra("bundle_key_from", "2");//查看好友足迹
            activity.startActivity(intent);
        }

    }

    /**
     * 跳转页面
     */
    public void changePage(CardUseInfo cardUseInfo) {
        // Each card id maps to its own activity, and the card id is passed as a string together
        // with friend_open_num. Navigation happens only when is_used is 1, so tapping an unopened
        // card does nothing; ids outside 1 to 4 are ignored as well.
        switch (cardUseInfo.cardID) {
            case 1:
                //靠近
                if (cardUseInfo.is_used == 1) {
                    Intent intent = new Intent(activity, CardNearDynamicActivity.class);
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    intent.putExtra("bundle_key_card_id", "1");
                    activity.startActivity(intent);
                }
                break;
            case 2:
                //天气
                if (cardUseInfo.is_used == 1) {
                    Intent intent = new Intent(activity, CardWeatherDynamicActivity.class);
                    intent.putExtra("bundle_key_card_id", "2");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    activity.startActivity(intent);
                }
                break;
            case 3:
                //分享行程
                if (cardUseInfo.is_used == 1) {
                    Intent intent = new Intent(activity, CardRouteDynamicActivity.class);
                    intent.putExtra("bundle_key_card_id", "3");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    activity.startActivity(intent);
                }
                break;
            case 4:
                //缘分
                if (cardUseInfo.is_used == 1) {
                    Intent intent = new Intent(activity, MyLikeDynamicActivity.class);
                    intent.putExtra("bundle_key_card_id", "4");
                    intent.putExtra("bundle_key_user_num", cardUseInfo.friend_open_num);
                    activity.startActivity(intent);
                }
                break;
        }
    }

}
