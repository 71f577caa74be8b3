/*
 * Runs the main screen and the current user's session. initViews takes the friendships from a
 * login or registration, or the stored ones, and from them sets the current profile, uid, login
 * flag and footprint switch. It then creates the engine and helper objects and puts the menu, the
 * feed and the hidden own-profile fragments in place. loadData then starts the engine when the
 * switch is on, schedules the notice poll and shows a stored update note. State shared with other
 * screens lives in the static fields and in MyApplication.fragmentActivity. logout undoes the
 * session state but leaves navigation to its caller.
 */
package com.autonavi.love;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Version;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.JsonPrefs;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.helper.StayListLoader;
import com.autonavi.love.helper.VisitorManager;
import com.autonavi.love.notification.AlarmService_Service;
import com.autonavi.love.widget.SlidingMenu;
import com.google.gson.reflect.TypeToken;
import com.ixnoria.sdk.core.EngineFacade;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The main screen: the side menu (LeftMenuFragment in menu_frame) over the feed
 * (DynamicFeedFragment, tag "NewDynamicFragment", in content_frame), with the user's
 * MyProfileFragment (tag "ProfileFragment") held hidden beside it. It is the current user's
 * ProfileActivity, and MyApplication.fragmentActivity points at it from its creation on.
 * Extras: "isLogin" 1/0 from the init reply, -1 when none came (from Splash); "data" the
 * friendships with the user's own entry at index 0 (after login or registration).
 */
public class MainActivity extends ProfileActivity {

	/**
	 * 足迹服务开关
	 */
	public static boolean serviceEnabled;
	/**
	 * 服务端登录状态
	 */
	public static boolean loggedIn;
	/**
	 * The engine's id, sent as alohaId where there is no uid.
	 */
	public static String ixnoriaUid;

	/**
	 * Uid of the current profile, or null when there is none or after logout.
	 */
	public String currentUid;
	/**
	 * Default preferences; they hold the footprint switch per phone number and the current user
	 * key.
	 */
	public SharedPreferences prefs;

	public EngineFacade ixnoriaService;
	public StayListLoader profileSync;
	public VisitorManager locationHelper;
	public NoticeManager statsTracker;
	public NoticeCacheManager settingsHolder;
	/**
	 * firstStayTimer; StayListLoader stops it when the first stays arrive.
	 */
	public ScheduledExecutorService stayExecutor;

	public LeftMenuFragment menuFragment;
	public DynamicFeedFragment dynamicFragment;
	public MyProfileFragment profileFragment;
	public CardFragment cardFragment;

	public int unreadCard;
	public int unreadDynamic;
	public int unreadFriends;
	public int unreadInvite;
	public int feedbackCount;
	public int cardNoticeCount;
	public int interactionNoticeTotal;
	public int contactNoticeTotal;
	public int inviteNoticeTotal;

	private SlidingMenu slidingMenu;

	public Handler uiHandler = new Handler();

	/**
	 * Applies serviceEnabled to the engine; posted 3 s after the switch was last toggled.
	 */
	public Runnable ixnoriaStateTask = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(MainActivity.this, ServiceStartArguments.class);
			// 0 is what startServices sends; 1 is sent when the switch is off. serviceEnabled is
			// read when the task runs, so only the last toggle counts.
			intent.putExtra("what", serviceEnabled ? 0 : 1);
			startService(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first: the menu, the feed and the helpers all reach this activity through it.
		MyApplication.fragmentActivity = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		// initViews does not call super, so ProfileActivity's extra-based header and tabs never
		// run here; profile comes from FriendshipManager instead.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Intent intent = getIntent();
		@SuppressWarnings("unchecked")
		ArrayList<Friendship> data = (ArrayList<Friendship>) intent.getSerializableExtra("data");
		// A non-null list must hold the user's own entry at index 0, because data.get(0) reads it.
		if (data != null) {
			FriendshipManager.getInstance().friendships = data;
			// A login has set the switch from the server's answer; a registration has not, and the
			// new user has no stored switch yet: it follows the profile the server answered.
			if (!prefs.contains("key_service_switch" + data.get(0).phone_number)) {
				serviceEnabled = data.get(0).is_open == 1;
			}
			FriendshipManager.getInstance().saveFriendships();
		}
		profile = FriendshipManager.getInstance().getCurrentFriend();
		currentUid = profile != null ? profile.uid : null;
		// Only an explicit 0 means logged out: 1 and a missing extra (-1, a Splash start) both
		// give true.
		loggedIn = intent.getIntExtra("isLogin", -1) != 0;
		// Without new friendships the stored per-phone switch wins, falling back to the profile's
		// is_open; with no profile at all, the static value from before is kept.
		if (data == null && profile != null) {
			serviceEnabled = prefs.getBoolean("key_service_switch" + profile.phone_number,
					profile.is_open == 1);
		}

		ixnoriaService = EngineFacade.getInstance(getApplicationContext());
		ixnoriaUid = ixnoriaService.getEngineInfo();
		profileSync = new StayListLoader(this);
		locationHelper = new VisitorManager(this);
		statsTracker = NoticeManager.getInstance(this);
		settingsHolder = NoticeCacheManager.getInstance();

		setContentView(R.layout.activity_main);
		slidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		menuFragment = LeftMenuFragment.newInstance();
		dynamicFragment = DynamicFeedFragment.newInstance();
		profileFragment = MyProfileFragment.newInstance();
		// The feed and the profile both sit in content_frame. The profile is added hidden, so
		// showFragment with tag "ProfileFragment" later finds and shows it rather than adding a
		// new one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment)
				.replace(R.id.content_frame, dynamicFragment, "NewDynamicFragment")
				.add(R.id.content_frame, profileFragment, "ProfileFragment")
				.hide(profileFragment)
				.commit();
	}

	@Override
	protected void loadData() {
		// With the switch off, nothing is started or stopped here.
		if (serviceEnabled) {
			startServices();
		}
		startNoticePolling();
		Version version = JsonPrefs.getJson(this, "app_version_data", new TypeToken<Version>() {
		});
		if (version != null && !TextUtils.isEmpty(version.UpdateDesc)) {
			UpdateDialog.newInstance(version.UpdateDesc).show(getSupportFragmentManager(), "UpdateDialog");
		}
	}

	/**
	 * 启动足迹引擎
	 */
	public void startServices() {
		Intent intent = new Intent(this, ServiceStartArguments.class);
		intent.putExtra("what", 0);
		startService(intent);
	}

	/**
	 * 定时轮询消息通知
	 */
	private void startNoticePolling() {
		// Request code 0 and an equal intent give the same PendingIntent each time, and
		// setInexactRepeating replaces an alarm set with an equal one, so repeated calls keep a
		// single alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				new Intent(this, AlarmService_Service.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; the first run comes about 15 minutes after
		// this call, then roughly every 15 minutes.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggleMenu() {
		slidingMenu.toggle();
	}

	/**
	 * Shows the fragment found by tag, or adds the given one over the content.
	 */
	public void showFragment(Fragment target, String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// An existing fragment is only shown: other fragments are not hidden and nothing goes on
		// the back stack. A new one is added over the content with a back-stack entry, so Back
		// removes it.
		if (null != fragment) {
			ft.show(fragment).commitAllowingStateLoss();
		} else {
			ft.add(R.id.content_frame, target, tag);
			ft.addToBackStack(null);
			// commitAllowingStateLoss lets this run after the state was saved; the change may then
			// be lost on restore.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * 刷新未读数角标
	 */
	public void refreshStub() {
		// The menu is asked only once its view exists; the feed is asked whenever it was created.
		if (menuFragment != null && menuFragment.getView() != null) {
			menuFragment.updateBadges();
		}
		if (dynamicFragment != null) {
			dynamicFragment.updateBadges();
		}
	}

	public void openAboutPage() {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * Clears the login state only; callers open the login screen and finish this activity.
	 */
	public void logout() {
		loggedIn = false;
		currentUid = null;
		profileSync.clearStayLists();
		FriendshipManager.getInstance().friendships.clear();
		// The key is overwritten rather than removed, and commit writes it before returning.
		prefs.edit().putString("key_current_user", "").commit();
		// hides the feed, whose rows read the current user
		if (dynamicFragment != null && dynamicFragment.getView() != null) {
			dynamicFragment.getView().setVisibility(android.view.View.GONE);
		}
	}
}
