/*
 * Shows a card screen with two horizontal strips: one lists all three cards with friend counts,
 * the other lists the user's own used cards. It also shows a notice badge. Card settings for the
 * current friend are fetched through CardRequest, either with a loading dialog (loadCards, from
 * onCreateView when logged in) or silently (refreshCards, from onResume). Both responses go
 * through showCards, which sets view visibility and records which cards are opened. onClick reads
 * those flags to choose between a card's dynamic activity and its open-card activity. previousFlag
 * and pendingOpen link onCreateView, onClick and onResume so cards are refetched after a login
 * change or after an open-card screen.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.autonavi.love.data.CardUseInfo;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeDispatcher.NoticeCountListener;
import com.autonavi.love.helper.NoticeDispatcher.NoticeType;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.server.aos.request.CardRequest;
import com.autonavi.server.aos.responsor.CardInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class CardFragment extends Fragment implements View.OnClickListener,
		NoticeCountListener {
	/**
	 * Set in onAttach; onCreate reads preferences and unread counts through it, so onAttach must
	 * run first.
	 */
	private MainActivity mainActivity;
	private View rootView;
	public LinearLayout cardHorizontal;
	private TextView messageView;
	private TextView titleView;
	public Button leftButton;
	private TextView myCardTitle;
	private TextView checkInView;

	public LinearLayout nearNumInfo;
	public LinearLayout weatherNumInfo;
	public LinearLayout routeNumInfo;
	public TextView nearNumView;
	public TextView weatherNumView;
	public TextView routeNumView;

	public LinearLayout nearAllCard;
	public LinearLayout weatherAllCard;
	public LinearLayout routeAllCard;

	public LinearLayout myCardHorizontal;

	public LinearLayout nearCard;
	public LinearLayout weatherCard;
	public LinearLayout routeCard;

	private HorizontalScrollView horizontalView;
	public HorizontalScrollView myHorizontalView;

	/**
	 * Read once from preferences in onCreate and added into every recount in onCountChanged.
	 */
	public int newCardCount;

	/**
	 * Set by showCards from each response and read by onClick; while false, a tap starts the
	 * card's open-card activity instead of its dynamic one.
	 */
	public Boolean nearOpened = false;
	public Boolean weatherOpened = false;
	public Boolean routeOpened = false;

	/**
	 * Replaced by each successful response; clearCards empties it.
	 */
	public ArrayList<CardUseInfo> cardSettings = new ArrayList<CardUseInfo>();
	/**
	 * showCards only increments this, so both loaders reset it to 0 before calling it.
	 */
	public int usedCardCount = 0;
	/**
	 * Login state as last acted on; onResume compares it with MainActivity.loggedIn to decide
	 * whether to refetch.
	 */
	public Boolean previousFlag = false;

	public int noticeCount = 0;
	/**
	 * Set only from used cards' friend_open_num and passed as bundle_key_user_num to the open-card
	 * activities; stays 0 until such a card is reported.
	 */
	public int nearUserNum = 0;
	public int weatherUserNum = 0;
	public int routeUserNum = 0;

	public static CardFragment newInstance() {
		return new CardFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newCardCount = mainActivity.prefs.getInt("new_card_notice_count", 0);
		noticeCount = mainActivity.unreadFriends;
		// onCountChanged ignores the count it is given and recomputes the sum from both notice
		// types, so registering for exactly these two keeps the badge consistent.
		NoticeDispatcher.getInstance().registerCallback(this,
				NoticeType.AcceptInvite, NoticeType.InviteResult);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.card, null);
		messageView = (TextView) rootView.findViewById(R.id.message);
		titleView = (TextView) rootView.findViewById(R.id.txt_title);
		leftButton = (Button) rootView.findViewById(R.id.btn_left);
		checkInView = (TextView) rootView.findViewById(R.id.btn_right);
		checkInView.setText("签到 ");
		checkInView.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		// The left button, which opens CardNoticeActivity, is shown only while there are pending
		// notices.
		if (noticeCount > 0) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.GONE);
		}

		titleView.setText("卡牌");

		LayoutInflater mInflater = LayoutInflater.from(mainActivity);
		cardHorizontal = (LinearLayout) mInflater.inflate(
				R.layout.card_horizontal, null);
		horizontalView = (HorizontalScrollView) rootView
				.findViewById(R.id.horizontal_view);
		// The all-cards strip is attached once here; the my-card strip is attached later by the
		// loaders, and only when a response has at least one setting.
		horizontalView.addView(cardHorizontal);

		nearAllCard = (LinearLayout) cardHorizontal
				.findViewById(R.id.card_near_all);
		weatherAllCard = (LinearLayout) cardHorizontal
				.findViewById(R.id.card_weather_all);
		routeAllCard = (LinearLayout) cardHorizontal
				.findViewById(R.id.card_route_all);
		nearAllCard.setOnClickListener(this);
		weatherAllCard.setOnClickListener(this);
		routeAllCard.setOnClickListener(this);

		nearNumInfo = (LinearLayout) cardHorizontal
				.findViewById(R.id.near_num_info);
		weatherNumInfo = (LinearLayout) cardHorizontal
				.findViewById(R.id.weather_num_info);
		routeNumInfo = (LinearLayout) cardHorizontal
				.findViewById(R.id.route_num_info);

		nearNumView = (TextView) cardHorizontal.findViewById(R.id.near_num);
		weatherNumView = (TextView) cardHorizontal
				.findViewById(R.id.weather_num);
		routeNumView = (TextView) cardHorizontal.findViewById(R.id.route_num);

		myCardTitle = (TextView) rootView.findViewById(R.id.txt_my_card);

		myHorizontalView = (HorizontalScrollView) rootView
				.findViewById(R.id.my_horizontal_view);
		myCardHorizontal = (LinearLayout) mInflater.inflate(
				R.layout.my_card_horizontal, null);

		nearCard = (LinearLayout) myCardHorizontal.findViewById(R.id.card_near);
		weatherCard = (LinearLayout) myCardHorizontal
				.findViewById(R.id.card_weather);
		routeCard = (LinearLayout) myCardHorizontal
				.findViewById(R.id.card_route);

		nearCard.setOnClickListener(this);
		weatherCard.setOnClickListener(this);
		routeCard.setOnClickListener(this);

		// updateNoticeBadge also calls mainActivity.refreshStub, so the activity is refreshed
		// together with the badge.
		updateNoticeBadge(noticeCount);

		// Recording the login state right after the initial load keeps the next onResume from
		// fetching again for the same state.
		if (MainActivity.loggedIn)
			loadCards();

		previousFlag = MainActivity.loggedIn;

		return rootView;
	}

	/**
	 * Requests this friend's card settings with a loading dialog; the callback applies a response
	 * only when it is non-null, its result flag is true, and card_settings is present.
	 */
	public void loadCards() {
		mainActivity.mLoadingDialog.dismiss();
		CardRequest request = new CardRequest(mainActivity, FriendshipManager
				.getInstance().getCurrentFriend().uid);
		HttpHelper.getWithDialog(getActivity(), request.buildUrl(),
				new TypeToken<CardInfoResponsor>() {
				}, new FutureCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						handleResponse(e, (CardInfoResponsor) result);
					}

					public void handleResponse(Exception e,
							CardInfoResponsor responsor) {
						mainActivity.mLoadingDialog.dismiss();
						if (responsor != null && responsor.result
								&& responsor.card_settings != null) {
							cardSettings = responsor.card_settings;
							if (cardSettings != null && cardSettings.size() > 0) {
								// A HorizontalScrollView holds at most one child, so the strip is
								// removed before being re-added on every successful load.
								myHorizontalView.removeAllViews();
								myHorizontalView.addView(myCardHorizontal);
								myCardHorizontal.setVisibility(View.VISIBLE);
							}
							usedCardCount = 0;
							showCards(cardSettings);
						}
					}
				}, mainActivity.mLoadingDialog);
	}

	/**
	 * Same flow as loadCards but without a loading dialog; used from onResume.
	 */
	public void refreshCards() {
		CardRequest request = new CardRequest(mainActivity, FriendshipManager
				.getInstance().getCurrentFriend().uid);
		HttpHelper.get(getActivity(), request.buildUrl(),
				new TypeToken<CardInfoResponsor>() {
				}, new FutureCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						handleResponse(e, (CardInfoResponsor) result);
					}

					public void handleResponse(Exception e,
							CardInfoResponsor responsor) {
						if (responsor != null && responsor.result
								&& responsor.card_settings != null) {
							cardSettings = responsor.card_settings;
							if (cardSettings != null && cardSettings.size() > 0) {
								myHorizontalView.removeAllViews();
								myHorizontalView.addView(myCardHorizontal);
								myCardHorizontal.setVisibility(View.VISIBLE);
							}
							usedCardCount = 0;
							showCards(cardSettings);
						}
					}
				});
	}

	/**
	 * Card ids 1, 2 and 3 map to near, weather and route, and other ids are skipped. Unused cards
	 * are set GONE and used cards VISIBLE, and friend counts above zero are set VISIBLE.
	 */
	public void showCards(ArrayList<CardUseInfo> cardSettings)

	{
		// Example: [{cardID 1, used, 3 friends}, {cardID 2, unused}] sets nearOpened true, shows
		// "3" in the near count, hides weatherCard, and brings usedCardCount to 1.
		for (CardUseInfo card : cardSettings) {
			switch (card.cardID) {
			case 1:
				if (card.is_used == 1) {
					nearOpened = true;
					usedCardCount++;
					nearCard.setVisibility(View.VISIBLE);
					if (card.friend_open_num > 0) {
						nearNumInfo.setVisibility(View.VISIBLE);
						nearNumView.setText("" + card.friend_open_num);
					}
					nearUserNum = card.friend_open_num;
				} else {
					nearOpened = false;
					nearCard.setVisibility(View.GONE);
				}
				break;

			case 2:
				if (card.is_used == 1) {
					usedCardCount++;
					weatherOpened = true;
					weatherCard.setVisibility(View.VISIBLE);
					if (card.friend_open_num > 0) {
						weatherNumInfo.setVisibility(View.VISIBLE);
						weatherNumView.setText("" + card.friend_open_num);
					}
					weatherUserNum = card.friend_open_num;
				} else {
					weatherOpened = false;
					weatherCard.setVisibility(View.GONE);
				}
				break;

			case 3:
				if (card.is_used == 1) {
					usedCardCount++;
					routeOpened = true;
					routeCard.setVisibility(View.VISIBLE);
					if (card.friend_open_num > 0) {
						routeNumInfo.setVisibility(View.VISIBLE);
						routeNumView.setText("" + card.friend_open_num);
					}
					routeUserNum = card.friend_open_num;
				} else {
					routeOpened = false;
					routeCard.setVisibility(View.GONE);
				}
				break;

			}
			// Rewritten after every entry, so once the loop ends the title shows the total used
			// count.
			myCardTitle.setText("我的卡牌 ( " + usedCardCount + " ) ");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: created logged out (previousFlag false), then logged in elsewhere; the next
		// resume differs, calls refreshCards and stores true. A change to logged out only updates
		// the flag.
		if (previousFlag != MainActivity.loggedIn) {
			if (MainActivity.loggedIn) {
				refreshCards();
			}
			previousFlag = MainActivity.loggedIn;
		} else if (pendingOpen) {
			refreshCards();
			pendingOpen = false;
		}

	}

	/**
	 * Set whenever onClick starts an open-card activity and cleared by onResume once it has
	 * refetched.
	 */
	public Boolean pendingOpen = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			startActivity(new Intent(mainActivity, CardNoticeActivity.class));
			break;

		case R.id.btn_right:
			// Added without a container, under its own tag.
			CheckInFragment checkInFragment = new CheckInFragment();
			mainActivity.getSupportFragmentManager().beginTransaction()
					.add(checkInFragment, "MyCheckKInFragment").commit();
			break;

		case R.id.card_near:
		case R.id.card_near_all:

			// The card screen opens only when AppHelper.ensureLoggedIn returns false.
			if (!AppHelper.ensureLoggedIn(mainActivity)) {
				if (nearOpened) {
					Intent intent = new Intent(mainActivity,
							CardNearDynamicActivity.class);
					// Card ids are passed as strings that match the numeric cardID cases in
					// showCards: "1" near, "2" weather, "3" route.
					intent.putExtra("bundle_key_card_id", "1");
					startActivity(intent);

				} else {
					pendingOpen = true;
					Intent intent = new Intent(mainActivity,
							OpenNearCardActivity.class);
					intent.putExtra("bundle_key_user_num", nearUserNum);
					intent.putExtra("bundle_key_card_id", "1");
					startActivity(intent);
				}
			}
			break;

		case R.id.card_weather_all:
		case R.id.card_weather:

			if (!AppHelper.ensureLoggedIn(mainActivity)) {
				if (weatherOpened) {
					Intent intent = new Intent(mainActivity,
							CardWeatherDynamicActivity.class);
					intent.putExtra("bundle_key_card_id", "2");
					startActivity(intent);
				} else {
					pendingOpen = true;
					Intent intent = new Intent(mainActivity,
							OpenWeatherCardActivity.class);
					intent.putExtra("bundle_key_card_id", "2");
					intent.putExtra("bundle_key_user_num", weatherUserNum);
					startActivity(intent);
				}
			}
			break;

		case R.id.card_route_all:
		case R.id.card_route:

			if (!AppHelper.ensureLoggedIn(mainActivity)) {
				if (routeOpened) {
					Intent intent = new Intent(mainActivity,
							CardRouteDynamicActivity.class);
					intent.putExtra("bundle_key_card_id", "3");
					startActivity(intent);
				} else {
					pendingOpen = true;
					Intent intent = new Intent(mainActivity,
							OpenRouteCardActivity.class);
					intent.putExtra("bundle_key_card_id", "3");
					intent.putExtra("bundle_key_user_num", routeUserNum);
					startActivity(intent);
				}
			}

			break;

		}
	}

	@Override
	public void onCountChanged(int count) {
		// Example: 2 AcceptInvite, 1 InviteResult and newCardCount 0 give noticeCount 3, so the
		// button shows and the badge reads "3".
		noticeCount = NoticeType.AcceptInvite.getCount()
				+ NoticeType.InviteResult.getCount() + newCardCount;
		if (noticeCount > 0) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.GONE);
		}
		updateNoticeBadge(noticeCount);
	}

	/**
	 * Caps the badge text: 150 shows "99+", 7 shows "7", and 0 or less hides the badge.
	 */
	public void updateNoticeBadge(int count) {
		mainActivity.refreshStub();
		if (count > 0) {
			if (count > 99) {
				messageView.setText("99+");
			} else {
				messageView.setText(String.valueOf(count));
			}
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets only the list, the used count, the title and the my-card strip.
	 */
	public void clearCards() {
		cardSettings.clear();
		usedCardCount = 0;
		myCardTitle.setText("我的卡牌   ");
		myCardHorizontal.setVisibility(View.GONE);
	}

}
