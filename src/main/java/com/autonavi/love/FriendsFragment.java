package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.listener.FriendshipListener;
import com.autonavi.love.data.CardSetting;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipListenerHub;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.PinyinUtil;
import com.autonavi.love.widget.ContactListView;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.ContactDelRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Friend list screen with an A–Z jump bar, a text filter and swipe-to-delete rows. It registers in
 * onCreate for contact notice counts and for friendship changes, so the badge and rows update
 * while the fragment is alive.
 */
public class FriendsFragment extends Fragment implements View.OnClickListener, FriendshipListener, NoticeDispatcher.NoticeCountListener, ContactSync.FriendCallback {

    private MainActivity mainActivity;
    public int unreadCount;
    public int newFriendsNoticeCount;
    private TextView unreadBadge;
    private HashMap<String, Integer> letterPositions;
    private String[] letters;
    private static Handler mainHandler = new Handler();
    private static Handler uiHandler;
    private ListView listView;
    public FriendsAdapter adapter;
    private TextView loadingView;
    private RelativeLayout rootLayout;
    private ContactSync.NameComparator friendshipComparator;
    private SwipeItem openItem;
    private SwipeItem scrolledItem;
    private HideLetterHintTask hideHintTask;
    private TextView letterHintView;
    private boolean isLoaded = false;
    private ContactListView letterListView;
    /**
     * Jumps to the first row whose initial is the touched letter. The letter is shown in a hint
     * that hides 1000 ms after the last touch.
     */
    private final ContactListView.LetterTouchListener letterTouchListener = new ContactListView.LetterTouchListener() {
        @Override
        public void onTouchingLetterChanged(String s) {
            if (letterPositions != null && letterPositions.size() != 0 && letterPositions.get(s) != null) {
                int index = letterPositions.get(s);
                letterHintView.setVisibility(View.VISIBLE);
                // setSelection counts header views, so they are added. For example, index 5 with
                // one header selects position 6.
                final int pos = listView.getHeaderViewsCount();
                listView.setSelection(index + pos);
                // letters is filled only at the first row of each letter, so letters[index] holds
                // the same letter as s.
                letterHintView.setText(letters[index]);
                // Removing the pending hide restarts the 1 s countdown, so a continuous drag keeps
                // the hint visible.
                uiHandler.removeCallbacks(hideHintTask);
                uiHandler.postDelayed(hideHintTask, 1000);
            }
        }
    };
    private List<Friendship> friendships;

    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prefs and unreadDynamic reads below need an activity, so the shared
        // MyApplication.fragmentActivity is used if none was attached.
        if (mainActivity == null) {
            mainActivity = (MainActivity) MyApplication.fragmentActivity;
        }
        friendshipComparator = new ContactSync.NameComparator();
        uiHandler = new Handler();
        hideHintTask = new HideLetterHintTask();
        adapter = new FriendsAdapter();
        newFriendsNoticeCount = mainActivity.prefs.getInt("new_friends_notice_count", 0);
        unreadCount = mainActivity.unreadDynamic;
        // onCountChanged sums exactly these two types, plus newFriendsNoticeCount.
        NoticeDispatcher.getInstance().registerCallback(this, NoticeDispatcher.NoticeType.ContactInvite,
                NoticeDispatcher.NoticeType.ContactResult);
        FriendshipListenerHub.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        FriendshipListenerHub.getInstance().removeListener(this);
        NoticeDispatcher.getInstance().unregisterCallback(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.family_list, null);
        TextView txt = (TextView) view.findViewById(R.id.txt_title);
        txt.setText("好友");
        Button leftBtn = (Button) view.findViewById(R.id.btn_left);
        leftBtn.setBackgroundResource(R.drawable.my_notice);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(this);
        unreadBadge = (TextView) view.findViewById(R.id.title_left_message);
        unreadBadge.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.family_listview);
        ImageView rightBtn = (ImageView) view.findViewById(R.id.iv_right);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        letterListView = (ContactListView) view.findViewById(R.id.MyLetterListView01);
        letterListView.setOnTouchingLetterChangedListener(letterTouchListener);
        letterHintView = (TextView) view.findViewById(R.id.text);
        // Alpha runs from 0 to 255, so 150 is about 59% opaque.
        letterHintView.getBackground().setAlpha(150);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_bg);
        rootLayout.setOnClickListener(this);
        loadingView = (TextView) view.findViewById(R.id.tv_loading);
        loadingView.setOnClickListener(this);
        EditText filterView = (EditText) view.findViewById(R.id.edit_filter);
        filterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (adapter != null)
                    adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showUnreadCount(unreadCount);
        loadFriends();
        return view;
    }

    /**
     * Sources are tried in order: the in-memory list in ContactSync, then the per-user JSON cache
     * written in onPause. The adapter is set before data arrives, and getCount returns 0 while the
     * list is null. If no list is found, loading is started and the result comes back through
     * onFriends.
     */
    private void loadFriends() {
        friendships = ContactSync.getInstance().getFriends();
        if (friendships == null) {
            // The key matches the one written in onPause. The "" default means there is no cache,
            // so friendships stays null.
            String cached = mainActivity.prefs.getString("friends_cache" + FriendshipManager.getInstance().getCurrentFriend().phone_number, "");
            if (!TextUtils.isEmpty(cached)) {
                Gson gson = new Gson();
                friendships = gson.fromJson(cached, new TypeToken<List<Friendship>>() {
                }.getType());
            }
        }
        listView.setAdapter(adapter);
        if (friendships == null || friendships.size() <= 0)
            loadingView.setVisibility(View.VISIBLE);
        else
            loadingView.setVisibility(View.GONE);
        // This resets the network error text that onFriends sets on failure.
        loadingView.setText("加载中...");
        if (friendships == null) {
            // The loaded and uploaded flags decide whether contacts are read and uploaded or only
            // uploaded.
            if (!ContactSync.getInstance().loaded) {
                ContactSync.getInstance().loadAndUpload(mainActivity, this);
            } else if (!ContactSync.getInstance().uploaded) {
                ContactSync.getInstance().uploadContacts(this);
            }
        } else {
            buildLetterIndex();
        }
    }

    /**
     * Each row's name is its remark, else name, else nickname. The initial is the first character
     * of its pinyin, upper-cased, or "#". A row is recorded only when its initial differs from the
     * previous row's, so this relies on friendships being sorted by name. For example, "an", "bo",
     * "bai" give A→0 and B→1, with letters = ["A", "B", null].
     */
    private void buildLetterIndex() {
        letterPositions = new HashMap<String, Integer>();
        String currentLetter;
        letters = new String[friendships.size()];
        // 记录每个首字母在列表中第一次出现的位置
        for (int i = 0; i < friendships.size(); i++) {
            Friendship friendship = friendships.get(i);
            String friendName = "";
            if (TextUtils.isEmpty(friendship.remark)) {
                friendName = friendship.name;
                if (TextUtils.isEmpty(friendName))
                    friendName = friendship.nickname;
            } else {
                friendName = friendship.remark;
            }
            if (friendName != null)
                currentLetter = letterOf(PinyinUtil.toPinyin(friendName));
            else
                currentLetter = null;
            String prevLetter = "";
            if (i > 0) {
                if (TextUtils.isEmpty(friendships.get(i - 1).remark)) {
                    prevLetter = friendships.get(i - 1).name;
                    if (TextUtils.isEmpty(prevLetter))
                        prevLetter = friendships.get(i - 1).nickname;
                } else {
                    prevLetter = friendships.get(i - 1).remark;
                }
            }
            prevLetter = letterOf(PinyinUtil.toPinyin(prevLetter));
            // Rows inside a run of the same letter leave letters[i] null and add nothing to the
            // map.
            if (!prevLetter.equals(currentLetter)) {
                letterPositions.put(currentLetter, i);
                letters[i] = currentLetter;
            }
        }
        adapter.refresh();
    }

    @Override
    public void onClick(View v) {
        // Tapping the background retries loading after the error text is shown. Both the notice
        // button and its badge open the notice screen with the current unread count.
        switch (v.getId()) {
            case R.id.rl_bg:
                loadingView.setText("加载中...");
                loadFriends();
                break;
            case R.id.btn_left:
            case R.id.title_left_message:
                Intent lightIntent = new Intent(mainActivity, NewFriendsNoticeActivity.class);
                lightIntent.putExtra("mNoticeCount", unreadCount);
                startActivity(lightIntent);
                break;
            case R.id.iv_right:
                Intent addFriendsIntent = new Intent(mainActivity, AddFriendsActivity.class);
                startActivity(addFriendsIntent);
                break;
        }
    }

    /**
     * Returns the upper-cased first character if it is an ASCII letter A–Z, else "#". For example,
     * "  zhang" gives "Z", "3d" gives "#", and null or blank gives "#".
     */
    private String letterOf(String friendName) {
        String sealedName = "";
        if (friendName == null)
            sealedName = "#";
        else if (friendName.trim().length() == 0)
            sealedName = "#";
        else {
            char letter = friendName.trim().substring(0, 1).charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(letter + "").matches())
                sealedName = (letter + "").toUpperCase(Locale.CHINA);
            else
                sealedName = "#";
        }
        return sealedName;
    }

    @Override
    public void onCountChanged(int countU) {
        unreadCount = NoticeDispatcher.NoticeType.ContactInvite.getCount()
                + NoticeDispatcher.NoticeType.ContactResult.getCount()
                + newFriendsNoticeCount;
        showUnreadCount(unreadCount);
    }

    /**
     * 显示未读通知数
     *
     * @param count 未读数目
     */
    public void showUnreadCount(int count) {
        ((MainActivity) MyApplication.fragmentActivity).refreshStub();
        // The badge is null until onCreateView runs. Counts above 99 show as "99+", and 0 or less
        // hides the badge.
        if (unreadBadge != null) {
            if (count > 0) {
                if (count > 99)
                    unreadBadge.setText("99+");
                else
                    unreadBadge.setText(count + "");
                unreadBadge.setVisibility(View.VISIBLE);
            } else
                unreadBadge.setVisibility(View.GONE);
        }
    }

    /**
     * A null list means loading failed. The error text is shown, and a tap on the background calls
     * loadFriends again.
     */
    @Override
    public void onFriends(final List<Friendship> friends) {
        if (friends != null) {
            // Filling the existing list in place keeps the same object that the adapter and the
            // onPause cache refer to.
            if (friendships != null) {
                friendships.clear();
                friendships.addAll(friends);
            } else {
                friendships = friends;
            }
            buildLetterIndex();
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.refresh();
            if (mainActivity.dynamicFragment != null && mainActivity.dynamicFragment.friendships != null) {
                // Copies contactName and remark onto the dynamic feed items by matching uid, off
                // the main thread. The feed adapter is notified back on mainHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < mainActivity.dynamicFragment.friendships.size(); i++) {
                            for (int j = 0; j < friendships.size(); j++) {
                                if (mainActivity.dynamicFragment.friendships.get(i).uid.equals(friendships.get(j).uid)) {
                                    mainActivity.dynamicFragment.friendships.get(i).contactName = friendships.get(j).contactName;
                                    mainActivity.dynamicFragment.friendships.get(i).remark = friendships.get(j).remark;
                                }
                            }
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.dynamicFragment.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        } else {
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setText("网络异常，请点击刷新");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (MainActivity.loggedIn && FriendshipManager.getInstance().getCurrentFriend() != null) {
            Gson gson = new Gson();
            // commit writes synchronously, so the cache is on disk before the fragment is paused.
            mainActivity.prefs.edit().putString("friends_cache" + FriendshipManager.getInstance().getCurrentFriend().phone_number,
                    gson.toJson(friendships)).commit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Closes any swiped-open row whenever the fragment is hidden or shown.
        super.onHiddenChanged(hidden);
        if (openItem != null) {
            openItem.scrollToStart();
        }
    }

    @Override
    public void onFriendshipChanged(String uid, final Friendship changedFriendship) {
        if (friendships != null && friendships.contains(changedFriendship)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Friendship friendship : friendships) {
                        if (friendship.equals(changedFriendship)) {
                            friendship.remark = changedFriendship.remark;
                            break;
                        }
                    }
                    Collections.sort(friendships, friendshipComparator);
                    buildLetterIndex();
                }
            });
        }
    }

    /**
     * displayedFriends is either the full friendships list (after refresh) or a filtered copy
     * (after publishResults). Row positions always index into it.
     */
    public class FriendsAdapter extends BaseAdapter implements Filterable {

        /**
         * These initialisers run when the adapter is built in onCreate, before friendships is
         * loaded, so the adapter starts empty.
         */
        private LayoutInflater inflater = mainActivity.getLayoutInflater();
        private List<Friendship> displayedFriends = friendships;

        public void refresh() {
            displayedFriends = friendships;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return displayedFriends == null ? 0 : displayedFriends.size();
        }

        @Override
        public Object getItem(final int position) {
            return displayedFriends.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Listeners are attached once per inflated row. They read the position from the tags
            // set on every bind, so a recycled row acts on the item it currently shows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.family_list_item, parent, false);
                final SwipeItem swipeItem = (SwipeItem) convertView;
                swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {
                    @Override
                    public void onScrollFinished(int screen) {
                        // When a row reports screen 1, it becomes the swiped row. Any other open
                        // row is scrolled back first, so at most one row stays open.
                        if (screen == 1) {
                            scrolledItem = swipeItem;
                            if (swipeItem != openItem) {
                                if (openItem != null) {
                                    openItem.scrollToPosition(0);
                                }
                                openItem = swipeItem;
                            }
                        }
                    }
                });
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.addressView = (TextView) convertView.findViewById(R.id.address);
                holder.bottomDivider = convertView.findViewById(R.id.bottom_divider);
                holder.alphaLayout = (RelativeLayout) convertView.findViewById(R.id.alpha);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.btn_item);
                holder.weatherIcon = (ImageView) convertView.findViewById(R.id.weather);
                holder.nearIcon = (ImageView) convertView.findViewById(R.id.near);
                holder.routeIcon = (ImageView) convertView.findViewById(R.id.route);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (scrolledItem != null)
                            scrolledItem.scrollToPosition(0);
                        int position = (Integer) v.getTag();
                        Friendship friendship = displayedFriends.get(position);
                        Intent intent = new Intent(mainActivity, UserInfoActivity.class);
                        intent.putExtra("friendship", friendship);
                        startActivity(intent);
                    }
                });
                holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        // The friend is captured now, so the delete acts on the tapped friend even
                        // if the list changes while the dialog is open.
                        final Friendship friendship = displayedFriends.get(position);
                        DialogHelper.showDialog(mainActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogHelper.dismissDialog();
                                if (scrolledItem != null)
                                    scrolledItem.scrollToPosition(0);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogHelper.dismissDialog();
                                if (scrolledItem != null)
                                    scrolledItem.scrollToPosition(0);
                                // The second listener sends the delete. The loading dialog is
                                // dismissed whether the request succeeds or fails.
                                ContactDelRequest req = new ContactDelRequest(mainActivity.getApplicationContext(), friendship.uid);
                                HttpHelper.getWithDialog(mainActivity.getApplicationContext(), req.buildUrl(), new TypeToken<AosResponsor>() {
                                }, new FutureCallback<AosResponsor>() {
                                    @Override
                                    public void onCompleted(Exception e, AosResponsor rsp) {
                                        mainActivity.mLoadingDialog.dismiss();
                                        // A null response or result == false counts as failure,
                                        // and the list is left unchanged.
                                        if (rsp != null && rsp.result) {
                                            Toast.makeText(mainActivity, "删除成功", Toast.LENGTH_SHORT).show();
                                            FriendshipManager.getInstance().removeFriend(friendship);
                                            NoticeManager.getInstance(mainActivity).removeCurrentFriendNotice(friendship);
                                            friendships.remove(friendship);
                                            // buildLetterIndex ends with refresh, which points the
                                            // adapter back at the full list and drops any active
                                            // filter result.
                                            buildLetterIndex();
                                        } else
                                            Toast.makeText(mainActivity, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                        DialogHelper.dismissDialog();
                                    }
                                }, mainActivity.mLoadingDialog);
                            }
                        }, "", "您确定要删除么？", "取消", "确定");
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.deleteButton.setTag(position);
            holder.itemLayout.setTag(position);
            Friendship friend = displayedFriends.get(position);
            // A recycled view that was the open row is scrolled back, so the new item does not
            // appear swiped.
            if (convertView == openItem) {
                openItem.scrollToStart();
            }
            // With no avatar URL, the _blue default is used only when the friend has a uid.
            if (TextUtils.isEmpty(friend.avatar)) {
                if (TextUtils.isEmpty(friend.uid))
                    holder.avatarView.setImageResource(R.drawable.userinfo_avatar);
                else
                    holder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
            } else {
                ImageLoader.getInstance().displayImage(friend.avatar, holder.avatarView);
            }
            holder.nameView.setText(friend.getName());
            CardSetting cardSetting = friend.card_setting;
            // Only the exact value "1" shows an icon: card_1 for near, card_2 for weather, card_3
            // for route. Every branch sets visibility because views are recycled.
            if (cardSetting != null) {
                if ("1".equals(cardSetting.card_1))
                    holder.nearIcon.setVisibility(View.VISIBLE);
                else
                    holder.nearIcon.setVisibility(View.GONE);
                if ("1".equals(cardSetting.card_2))
                    holder.weatherIcon.setVisibility(View.VISIBLE);
                else
                    holder.weatherIcon.setVisibility(View.GONE);
                if ("1".equals(cardSetting.card_3))
                    holder.routeIcon.setVisibility(View.VISIBLE);
                else
                    holder.routeIcon.setVisibility(View.GONE);
            } else {
                holder.routeIcon.setVisibility(View.GONE);
                holder.weatherIcon.setVisibility(View.GONE);
                holder.nearIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is made on each keystroke. Matching is a case-insensitive substring of
            // getName, or a substring of phone_number when the text is all digits. Empty text
            // matches every name, so everyone is shown, as a copied list.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<Friendship> newDisplayedFriends = new ArrayList<Friendship>();
                    // With a null constraint, results.values stays null, and the adapter then
                    // shows no rows.
                    if (constraint != null) {
                        if (friendships != null && friendships.size() > 0) {
                            for (Friendship friendship : friendships) {
                                if (friendship.getName().toLowerCase(Locale.CHINA).contains(constraint.toString().toLowerCase(Locale.CHINA)))
                                    newDisplayedFriends.add(friendship);
                                else if (TextUtils.isDigitsOnly(constraint) && friendship.phone_number.contains(constraint))
                                    newDisplayedFriends.add(friendship);
                            }
                        }
                        results.values = newDisplayedFriends;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The filtered list is a snapshot, so later changes to friendships show only
                    // after refresh or the next filter.
                    displayedFriends = (ArrayList<Friendship>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    static class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView addressView;
        View bottomDivider;
        RelativeLayout alphaLayout;
        Button deleteButton;
        RelativeLayout itemLayout;
        ImageView weatherIcon;
        ImageView nearIcon;
        ImageView routeIcon;
    }

    /**
     * Posted 1000 ms after the last letter touch to hide the letter hint.
     */
    private class HideLetterHintTask implements Runnable {

        @Override
        public void run() {
            letterHintView.setVisibility(View.GONE);
        }
    }
}
