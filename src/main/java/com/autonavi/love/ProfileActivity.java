/*
 * Builds a user's profile screen. initViews turns the extra into a Friendship, fills the header,
 * measures it for the tab fragments and opens the favourites tab. The tab buttons then call
 * showTab, which reuses a fragment by tag or adds a new one with arguments, and hides the one
 * shown before. The header height and the button flag are static, so the last screen set up
 * decides them for every reader.
 */
package com.autonavi.love;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.util.ContactSync;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * A user's profile, one's own or a friend's, from the Parcelable extra "friendship" (a Profile or a
 * Friendship). Its tabs show the favourites ("CollectFragment"), the diary ("DiaryFragment") and
 * the cards ("CardProfileFragment") in rl_content; each tab fragment gets the Friendship as its
 * "friendship" argument. Extra "source" 1 means one's own profile, opened from the side menu.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Height of the header above the tab content, read by the tab fragments to size their lists.
	 */
	public static int headerHeight;
	public static int headerOffset;
	/**
	 * 根据界面来源判断是否显示卡牌操作按钮
	 */
	public static boolean showOperateButton;

	public Friendship profile;
	/**
	 * Tag of the visible tab; null until the first showTab.
	 */
	private String currentTag;

	@Override
	protected void initViews() {
		super.initViews();
		MyApplication.profileActivity = this;
		setContentView(R.layout.activity_profile);

		Profile p = getIntent().getParcelableExtra("friendship");
		// A plain Profile is wrapped so the rest of the screen reads one type.
		profile = (p instanceof Friendship) ? (Friendship) p : new Friendship(p);
		// Any source but 1, including a missing extra read as 0, shows the buttons.
		showOperateButton = getIntent().getIntExtra("source", 0) != 1;

		findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(profile.getName());
		((TextView) findViewById(R.id.remark)).setText(profile.getName());
		if (!TextUtils.isEmpty(profile.getAvatarUri())) {
			ImageLoader.getInstance().displayImage(profile.getAvatarUri(),
					(ImageView) findViewById(R.id.avatar));
		}
		findViewById(R.id.btn_interest).setOnClickListener(this);
		findViewById(R.id.btn_bbs).setOnClickListener(this);
		findViewById(R.id.btn_route).setOnClickListener(this);

		LinearLayout header = (LinearLayout) findViewById(R.id.userinfo_head);
		// Measured with no constraint before any layout pass, because the view has no laid-out
		// height yet when the tab fragments read it.
		header.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		headerHeight = header.getMeasuredHeight();
		headerOffset = headerHeight;

		showTab(new ProfileFavoriteFragment(), "CollectFragment");
	}

	/**
	 * Shows the tab fragment found by tag, or adds the given one, and hides the tab shown before.
	 */
	private void showTab(Fragment target, String tag) {
		// Tapping the visible tab changes nothing; the fragment the caller created then goes
		// unused.
		if (tag.equals(currentTag)) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			ft.show(fragment);
		} else {
			Bundle bundle = new Bundle();
			// Arguments are set only on a newly added fragment; one found by tag keeps those it
			// got first.
			bundle.putParcelable("friendship", profile);
			// The cards tab lists cards only for oneself and friends.
			List<Friendship> friends = ContactSync.getInstance().getFriends();
			// True for one's own profile, matched by uid, or for a profile in the synced friend
			// list; a profile with no uid is never a friend here. A current friend must exist.
			bundle.putBoolean("is_friend", profile.uid != null && (profile.uid.equals(
					FriendshipManager.getInstance().getCurrentFriend().uid)
					|| (friends != null && friends.contains(profile))));
			target.setArguments(bundle);
			ft.add(R.id.rl_content, target, tag);
		}
		if (currentTag != null) {
			Fragment current = getSupportFragmentManager().findFragmentByTag(currentTag);
			if (current != null) {
				ft.hide(current);
			}
		}
		ft.commit();
		// Updated after commit so the next call hides this tab.
		currentTag = tag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_interest:
			showTab(new ProfileFavoriteFragment(), "CollectFragment");
			break;
		case R.id.btn_bbs:
			showTab(new DiaryFragment(), "DiaryFragment");
			break;
		case R.id.btn_route:
			showTab(new ProfileCardFragment(), "CardProfileFragment");
			break;
		}
	}
}
