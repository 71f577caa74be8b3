/*
 * Lists the people attached to one card, merged with phone contacts not yet on it. loadData reads
 * the card id from the intent and the phone contacts, then requests the card's invite lists. The
 * response is merged on a background thread, and the adapter is created or refreshed through the
 * handler. The title-bar right button opens a member-list screen chosen by card id.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.adapter.AddCardFriendsAdpter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.holder.AddCardFriendsHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.server.aos.request.CardInviteUsersRequest;
import com.autonavi.server.aos.responsor.CardInviteListResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

public class AddCardFriendsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the card id. A missing extra leaves cardId at -1, and then no request
     * is made.
     */
    public static String EXTRA_CARD_ID = "cardID";

    private ListView listView;
    private Button backButton;
    private int cardId = -1;
    private List<Friendship> friends;
    private List<ContactSync.ContactEntry> contacts;
    private List<Friendship> notOpenFriends;
    public AddCardFriendsAdpter adapter;
    /**
     * Static handler shared by all instances; the merge thread posts its adapter updates through
     * it.
     */
    private static Handler handler = new Handler();

    @Override
    protected void initViews() {

        super.initViews();
        setContentView(R.layout.activity_add_card_friends);
        listView = (ListView) findViewById(R.id.listview);
        TextView titleText = (TextView) findViewById(R.id.txt_title);
        titleText.setText("添加联系人");
        backButton = (Button) findViewById(R.id.btn_left);
        backButton.setVisibility(View.VISIBLE);
        TextView nameText = (TextView) findViewById(R.id.btn_right);
        nameText.setOnClickListener(this);
        nameText.setTextColor(getResources().getColor(R.color.delet));
        nameText.setVisibility(View.VISIBLE);
        nameText.setText("使用名单");
    }

    /**
     * Fetches the card's invite lists behind a progress dialog and passes the outcome to
     * handleResponse.
     */
    private void loadCardInvites() {
        HttpHelper.getWithDialog(this, new CardInviteUsersRequest(getApplicationContext(), cardId).buildUrl(),
                new TypeToken<CardInviteListResponsor>() {
        }, new FutureCallback<CardInviteListResponsor>() {

            @Override
            public void onCompleted(Exception e, CardInviteListResponsor responsor) {
                handleResponse(e, responsor);
            }


            public void handleResponse(Exception e, final CardInviteListResponsor responsor) {
                // Ignores failed calls and responses where users and not_open_users are both
                // missing or empty, so the previous lists and adapter stay as they were.
                if (responsor != null && responsor.result && ((responsor.users != null && responsor.users
                        .size() > 0) || (responsor.not_open_users != null && responsor.not_open_users.size() > 0))) {
                    if (responsor.users != null) {
                        friends = responsor.users;
                    }
                    if (responsor.not_open_users != null) {
                        notOpenFriends = responsor.not_open_users;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // allFriends aliases an existing list, not a copy. The contacts added
                            // below therefore end up inside friends, or inside notOpenFriends when
                            // users was missing, and reach the adapter that way.
                            List<Friendship> allFriends = null;
                            if (friends != null) {
                                allFriends = friends;
                            } else if (notOpenFriends != null) {
                                allFriends = notOpenFriends;
                            }
                            List<Friendship> phoneFriends = new ArrayList<Friendship>();
                            for (ContactSync.ContactEntry contactEntry : contacts) {
                                Friendship friendship = new Friendship(contactEntry
                                        .getName(), contactEntry.getNumber());
                                // A contact is added only when contains finds it in neither
                                // allFriends nor notOpenFriends, so people already linked to the
                                // card are not listed twice.
                                if (allFriends != null && !allFriends.contains(friendship)
                                        && (notOpenFriends == null || !notOpenFriends.contains(friendship))) {
                                    phoneFriends.add(friendship);
                                }
                            }
                            allFriends.addAll(phoneFriends);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is built on the first successful response; later
                                    // responses only call notifyDataSetChanged on it.
                                    if (adapter == null) {
                                        adapter = new AddCardFriendsAdpter(AddCardFriendsActivity.this, friends,
                                                notOpenFriends, cardId, R.layout.add_card_friends_item,
                                                AddCardFriendsHolder.class);
                                        listView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        }, null);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Contacts must be loaded before loadCardInvites runs, because the merge thread iterates
        // them.
        contacts = ContactSync.getInstance().getContacts();
        cardId = getIntent().getIntExtra(EXTRA_CARD_ID, -1);
        if (cardId != -1) {
            loadCardInvites();
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // 返回按钮
                finish();
                break;
            case R.id.btn_right:
                // Card id 3 opens the route member list with card type 0, and every other id opens
                // the plain member list. Both screens receive the id as a string.
                if (cardId != 3) {
                    Intent intent = new Intent(this, CardFriendListActivity.class);
                    intent.putExtra("bundle_key_card_id", cardId + "");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, CardRouteFriendListActivity.class);
                    intent.putExtra("bundle_key_card_id", cardId + "");
                    intent.putExtra("bundle_key_card_type", 0);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }

    }
}
