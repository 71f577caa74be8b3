/*
 * Drives the app's left side menu: it shows the current user's profile, counts and notice badges,
 * and a switch that turns footprint recording on or off on the server. The profile is shown first
 * from the cached current friend in FriendshipManager, then refetched over HTTP; the response is
 * saved back and redrawn by showProfile. Badge counts arrive through NoticeDispatcher, and profile
 * edits through ProfileNotifier. Flipping the switch updates the static
 * MainActivity.serviceEnabled at once, refreshes the feed fragments, and asks FootprintSwitcher to
 * send the change. The server's confirmed state is then written back to the flag, the cached
 * friend and the shared preferences.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.listener.ProfileNotifier;
import com.autonavi.love.listener.ProfileNotifier.ProfileListener;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeDispatcher.NoticeCountListener;
import com.autonavi.love.helper.NoticeDispatcher.NoticeType;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.AccountGetProfileRequest;
import com.autonavi.server.aos.request.AccountChangeSwitchRequest;
import com.autonavi.server.aos.responsor.FootprintChangeSwitchResponsor;
import com.autonavi.server.aos.responsor.MyProfileResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class LeftMenuFragment extends Fragment implements View.OnClickListener,
		ProfileListener, NoticeCountListener {

	/**
	 * Set in onAttach by casting the host, so the hosting activity must be a MainActivity;
	 * loadProfile can also fill it from MyApplication.fragmentActivity.
	 */
	private MainActivity activity;
	private FootprintSwitcher switcher;
	private Profile profile;

	public ImageView avatarView;
	public TextView remarkView;
	private TextView stayNameView;
	private ImageView genderView;
	private TextView timeView;
	private TextView collectCountView;
	private TextView diaryCountView;
	private TextView friendCountView;
	private TextView noticeCountView;
	private CheckBox serviceSwitch;
	private TextView switchDescription;

	/**
	 * Sum of the contact invite, contact result and new contact counts; also passed to
	 * FriendsActivity when the friends row is tapped.
	 */
	public int contactNoticeCount;
	public int letterNoticeCount;
	public SharedPreferences preferences;

	public static LeftMenuFragment newInstance() {
		return new LeftMenuFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Comment and Favour are registered too, but onCountChanged does not add them to either
		// badge.
		NoticeType[] types = {
				NoticeType.Letter,
				NoticeType.ContactInvite,
				NoticeType.ContactResult,
				NoticeType.Comment,
				NoticeType.Favour,
				NoticeType.NewContact
		};
		NoticeDispatcher.getInstance().registerCallback(this, types);
		switcher = new FootprintSwitcher(activity);
		// Runs only after the server confirms a change; the confirmed value goes to the static
		// flag and the cached friend's is_open as 1 or 0, and is stored under a key that ends with
		// that friend's phone number, so each account keeps its own setting.
		switcher.setListener(new FootprintSwitcher.SwitchListener() {
			@Override
			public void onSwitched(boolean responseEnable) {
				MainActivity.serviceEnabled = responseEnable;
				FriendshipManager.getInstance().getCurrentFriend().is_open = responseEnable ? 1 : 0;
				MyApplication.sharedPreferences.edit().putBoolean("key_service_switch" + FriendshipManager.getInstance().getCurrentFriend().phone_number,MainActivity.serviceEnabled).commit();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent; the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.left_menu, null);

		RelativeLayout tv_setting = (RelativeLayout) rootView.findViewById(R.id.rl_setting);
		tv_setting.setOnClickListener(this);

		avatarView = (ImageView) rootView.findViewById(R.id.avatar);
		remarkView = (TextView) rootView.findViewById(R.id.remark);
		avatarView.setOnClickListener(this);

		stayNameView = (TextView) rootView.findViewById(R.id.tv_stay_name);
		RelativeLayout rl_stay_name = (RelativeLayout) rootView.findViewById(R.id.rl_stay_name);
		rl_stay_name.setOnClickListener(this);
		genderView = (ImageView) rootView.findViewById(R.id.iv_sex);
		timeView = (TextView) rootView.findViewById(R.id.tv_time);

		RelativeLayout collect = (RelativeLayout) rootView.findViewById(R.id.btn_my_collect);
		collect.setOnClickListener(this);
		collectCountView = (TextView) rootView.findViewById(R.id.tv_collect_count);
		RelativeLayout diary = (RelativeLayout) rootView.findViewById(R.id.btn_my_diary);
		diary.setOnClickListener(this);
		diaryCountView = (TextView) rootView.findViewById(R.id.tv_diary_count);

		RelativeLayout btn_my_friend = (RelativeLayout) rootView.findViewById(R.id.btn_my_friend);
		btn_my_friend.setOnClickListener(this);
		friendCountView = (TextView) rootView.findViewById(R.id.tv_friend_count);

		RelativeLayout btn_my_notice = (RelativeLayout) rootView.findViewById(R.id.btn_my_notice);
		btn_my_notice.setOnClickListener(this);
		noticeCountView = (TextView) rootView.findViewById(R.id.tv_notice_count);

		RelativeLayout btn_checkInPoi = (RelativeLayout) rootView.findViewById(R.id.btn_signIn);
		btn_checkInPoi.setOnClickListener(this);

		switchDescription = (TextView) rootView.findViewById(R.id.route_switch_discribe);

		// The colour is set from the flag before the switch is bound, so the first draw matches
		// the stored state without firing the listener.
		if(MainActivity.serviceEnabled){
			switchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_gray));
		}else{
			switchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_red));
		}

		serviceSwitch = (CheckBox) rootView.findViewById(R.id.service);
		// The initial state is applied before the listener is attached, so opening the menu sends
		// no switch request.
		serviceSwitch.setChecked(MainActivity.serviceEnabled);
		serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.serviceEnabled = isChecked;
				// On enable both feed fragments are reloaded from the start (0L, 0, null); a
				// fragment that has not been added is not found by its tag and is skipped.
				if (MainActivity.serviceEnabled) {
					DynamicFeedFragment newdynamicfragment = (DynamicFeedFragment) activity
							.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
					if (newdynamicfragment != null) {
						newdynamicfragment.loadFeed(0L, 0, null);
					}

					MyDynamicFragment mydyanmicfragment = (MyDynamicFragment) activity
							.getSupportFragmentManager().findFragmentByTag(
									"MyDynamicFragment");
					if (mydyanmicfragment != null) {
						mydyanmicfragment.loadFeed(0L, 0, null);
					}
					Toast.makeText(MyApplication.getInstance(), "已开启，为你自动记录到过的地方。", Toast.LENGTH_SHORT).show();
					switchDescription.setText("已开启，为你自动记录到过的地方。");
				} else {
					Toast.makeText(MyApplication.getInstance(), "已暂停，行程已停止更新，所有卡牌无法使用。", Toast.LENGTH_SHORT).show();
					switchDescription.setText("已暂停，行程已停止更新，所有卡牌无法使用。");
				}

				if(isChecked) {
					MobclickAgent.onEvent(activity.getApplicationContext(), "100007");
					switchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_gray));
				}else{
					switchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_red));
				}
				// Removing before posting means that quick repeated toggles run the activity's
				// state task only once, 3000 ms after the last toggle.
				activity.uiHandler.removeCallbacks(activity.ixnoriaStateTask);
				activity.uiHandler.postDelayed(activity.ixnoriaStateTask, 3000);
				// The server request goes out after the local flag and UI are already changed; if
				// the request fails, the switch keeps the user's choice.
				onServiceSwitchChanged(isChecked);
				// Headers are updated in both states, after the flag changes, so they can read the
				// new value.
				DynamicFeedFragment newdynamicfragment = (DynamicFeedFragment) activity
						.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
				if (newdynamicfragment != null) {
					newdynamicfragment.updateHeaderPadding();
				}

				MyDynamicFragment mydyanmicfragment = (MyDynamicFragment) activity
						.getSupportFragmentManager().findFragmentByTag(
								"MyDynamicFragment");
				if (mydyanmicfragment != null) {
					mydyanmicfragment.updateHeader();
				}
			}

		});
		if(MainActivity.serviceEnabled) {
			switchDescription.setText("已开启，为你自动记录到过的地方。");
		}else{
			switchDescription.setText("已暂停，行程已停止更新，所有卡牌无法使用。");
		}

		// Registered here but removed in onDestroy, so a recreated view registers the same
		// fragment again.
		ProfileNotifier.getInstance().addListener(this);

		// Must be set before loadProfile's callback runs, since that callback writes these
		// preferences; onViewCreated starts the load only after this returns.
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ProfileNotifier.getInstance().removeListener(this);
		NoticeDispatcher.getInstance().unregisterCallback(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The cached profile is drawn at once so the menu is not blank while the network request
		// runs.
		profile = FriendshipManager.getInstance().getCurrentFriend();
		showProfile();
		loadProfile();
	}

	/**
	 * Does nothing while profile is null. The stay start time is in seconds, so it is scaled to
	 * milliseconds; the long literal keeps the product from overflowing int, e.g. 1400000000
	 * becomes 1400000000000.
	 */
	private void showProfile() {
		if (profile != null) {
			if (!TextUtils.isEmpty(profile.avatar_big)) {
				ImageLoader.getInstance().displayImage(profile.getAvatarUri(), avatarView);
			}

			remarkView.setText(profile.getName());

			if (profile.stay != null) {
				stayNameView.setText(profile.stay.poi.name);
				timeView.setText(TimeFormatter.formatTime(profile.stay.startTime * 1000L));
			}

			updateGender();

			collectCountView.setText(String.valueOf(profile.total_favorite));
			diaryCountView.setText(String.valueOf(profile.all_bbs));
		}
	}

	/**
	 * Requires profile to be non-null. Blank or whitespace-only values are skipped, and a value
	 * that matches neither localized string leaves the previous icon in place.
	 */
	public void updateGender() {
		if (!TextUtils.isEmpty(profile.gender)) {
			if (TextUtils.getTrimmedLength(profile.gender) != 0) {
				if (profile.gender.equals(getString(R.string.male))) {
					genderView.setImageResource(R.drawable.friends_detail_boy);
				} else if (profile.gender.equals(getString(R.string.female))) {
					genderView.setImageResource(R.drawable.friends_detail_girl);
				}
			}
		}
	}

	/**
	 * Can run before onAttach, so it falls back to the application's stored activity to get a
	 * context for the request.
	 */
	public void loadProfile() {
		if(activity == null){
			Activity myapp = MyApplication.fragmentActivity;
			activity = (MainActivity) myapp;
		}
		AccountGetProfileRequest myProfileRequest = new AccountGetProfileRequest(activity.getApplicationContext(),3,10);
		TypeToken<MyProfileResponsor> profileResponsor = new TypeToken<MyProfileResponsor>(){};
		FutureCallback callback = new FutureCallback() {
			@Override
			public void onCompleted(Exception e, Object result) {
				handleProfile(e,(MyProfileResponsor) result);
			}

			public void handleProfile(Exception e, MyProfileResponsor data) {
				// A null result or a false result flag is ignored, and the exception is never
				// inspected, so on failure the cached profile stays on screen.
				if(data!=null){
					if (data.result) {
						if (profile == null) {
							profile = data.profile;
							preferences.edit().putString("last_user_head", profile.avatar).commit();
							preferences.edit().putString("last_user_mobile", profile.phone_number).commit();
						} else {
							// When a cached profile exists, the fresh one replaces entry 0 of the
							// friendship list and the list is saved, so the next getCurrentFriend
							// call sees the new data.
							profile = data.profile;
							FriendshipManager friendshipManager = FriendshipManager.getInstance();
							friendshipManager.friendships.set(0, data.profile);
							friendshipManager.saveFriendships();
							preferences.edit().putString("last_user_head", profile.avatar).commit();
							preferences.edit().putString("last_user_mobile", profile.phone_number).commit();
                        }
                        showProfile();
					}
				}
			}
		};

		HttpHelper.get(activity, myProfileRequest.buildUrl(), profileResponsor, callback);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each row opens its own screen; the avatar passes the current friend with source 1, while
		// the favourites and diary rows pass this fragment's profile field.
		switch (v.getId()) {
		case R.id.avatar:
			intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("friendship", FriendshipManager.getInstance().getCurrentFriend());
			intent.putExtra("source", 1);
			startActivity(intent);
			break;
		case R.id.rl_setting:
			intent = new Intent(activity,ProfileSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_my_collect:
			intent = new Intent(activity, FavoriteListActivity.class);
			intent.putExtra("friendship", profile);
			startActivity(intent);
			break;
		case R.id.btn_my_diary:
			intent = new Intent(activity, MyWordsPublishActivity.class);
			Bundle bundle = new Bundle();
			// The diary screen takes a Friendship built from the profile and type 0 under
			// MyWordsActivity's key.
			Friendship friendship = new Friendship(profile);
			bundle.putInt(MyWordsActivity.typeExtraKey, 0);
			bundle.putParcelable("bundle_key_profile", friendship);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.btn_my_friend:
			intent = new Intent(activity, FriendsActivity.class);
			intent.putExtra("notice", contactNoticeCount);
			startActivity(intent);
			break;
		case R.id.btn_my_notice:
			intent = new Intent(activity, MyLetterActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_signIn:
			CheckInFragment dialogFragment = new CheckInFragment();
			// Added without a container id, so the check-in fragment has no layout slot here.
			activity.getSupportFragmentManager().beginTransaction().add(dialogFragment, "MyCheckKInFragment").commit();
			break;
		}
	}

	private void onServiceSwitchChanged(boolean enabled) {
		switchService(enabled);
	}

	/**
	 * Public entry point to the same server request the switch uses; the result comes back through
	 * the listener set in onCreate.
	 */
	public void switchService(boolean enabled) {
    	switcher.requestSwitch(enabled);
    }

	/**
	 * Zero hides a badge; any other count is shown, capped as text at 99+, e.g. 150 shows 99+ and
	 * 7 shows 7.
	 */
	public void updateBadges() {
		if (contactNoticeCount != 0) {
			if (contactNoticeCount > 99) {
				friendCountView.setText("99+");
			} else {
				friendCountView.setText(String.valueOf(contactNoticeCount));
			}
			friendCountView.setVisibility(View.VISIBLE);
		} else {
			friendCountView.setVisibility(View.GONE);
		}
		if (letterNoticeCount != 0) {
			if (letterNoticeCount > 99) {
				noticeCountView.setText("99+");
			} else {
				noticeCountView.setText(String.valueOf(letterNoticeCount));
			}
			noticeCountView.setVisibility(View.VISIBLE);
		} else {
			noticeCountView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCountChanged(int count) {
		contactNoticeCount = NoticeType.ContactInvite.getCount()
				+ NoticeType.ContactResult.getCount() + NoticeType.NewContact.getCount();
		letterNoticeCount = NoticeType.Letter.getCount();

		updateBadges();
	}

	/**
	 * CompoundButton calls its listener only when the state differs, so this sends a server
	 * request only if the flag changed elsewhere.
	 */
	public void syncServiceSwitch() {
		serviceSwitch.setChecked(MainActivity.serviceEnabled);
	}

	@Override
	public void onProfileChanged(Profile newProfile) {
		profile.avatar = newProfile.avatar;
		profile.remark = newProfile.remark;
		profile.mFaceUrl = newProfile.mFaceUrl;
		profile.nickname = newProfile.nickname;
		profile.gender = newProfile.gender;
		// Checks the avatar URI itself, unlike showProfile, which checks avatar_big.
		if (!TextUtils.isEmpty(profile.getAvatarUri())) {
			ImageLoader.getInstance().displayImage(profile.getAvatarUri(), avatarView);
		}

		remarkView.setText(profile.getName());
		updateGender();
	}

	/**
	 * Sends the on/off change to the server and reports the result through a single listener,
	 * which must be set before a response arrives.
	 */
	public static class FootprintSwitcher{

		interface SwitchListener{
			void onSwitched(boolean enabled);
		}

		private SwitchListener listener;
		private Activity activity;

		public FootprintSwitcher(Activity activity) {
			this.activity = activity;
		}

		public void setListener(SwitchListener listener) {
			this.listener = listener;
		}

		public void requestSwitch(boolean enabled){
			// The requested state is sent as 1 for on and 0 for off.
			AccountChangeSwitchRequest request=new AccountChangeSwitchRequest(activity.getApplicationContext(), enabled ? 1 : 0);
			TypeToken<FootprintChangeSwitchResponsor> input = new TypeToken<FootprintChangeSwitchResponsor>(){};
			FutureCallback callback = new FutureCallback() {
				@Override
				public void onCompleted(Exception e, Object result) {
					handleResponse(e, (FootprintChangeSwitchResponsor) result);
				}

				public void handleResponse(Exception e,	FootprintChangeSwitchResponsor resp) {
					if(resp != null){
						if(resp.result){
							// Reports the is_open value echoed in the server's profile, not the
							// requested value, so the stored state follows what the server
							// accepted; a null or unsuccessful response leaves the listener
							// uncalled.
							listener.onSwitched(resp.profile.is_open == 1);
						}
					}
				}
			};
						
			HttpHelper.get(activity, request.buildUrl(), input , callback);
		}
	}
}
