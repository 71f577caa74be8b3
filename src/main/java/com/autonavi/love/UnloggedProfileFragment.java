/*
 * Shows the profile tab while no one is logged in: entry points that lead to phone login, about,
 * feedback and the route list, plus a service switch. The switch is drawn inverted: checked means
 * MainActivity.serviceEnabled is false. Toggling it updates that static flag and the label color,
 * reschedules the activity's state task, and stores the choice per phone number. onResume rereads
 * the flag so the switch matches changes made elsewhere.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.autonavi.love.feedback.FeedbackActivity;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.login.PhoneActivity;
import com.umeng.analytics.MobclickAgent;

public class UnloggedProfileFragment extends Fragment implements View.OnClickListener {

		private MainActivity activity;
		private TextView levelLabel;
		private CheckBox serviceSwitch;
		private TextView routeSwitchDescription;

		public static UnloggedProfileFragment newInstance() {
			UnloggedProfileFragment fragment = new UnloggedProfileFragment();
			return fragment;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = (MainActivity) activity;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View profile = inflater.inflate(R.layout.profile_unlogged, container, false);
			profile.findViewById(R.id.avatar).setOnClickListener(this);


			levelLabel = ((TextView) profile.findViewById(R.id.route_count));
			profile.findViewById(R.id.about_layout).setOnClickListener(this);
			profile.findViewById(R.id.btn_route).setOnClickListener(this);
			profile.findViewById(R.id.rl_feedback).setOnClickListener(this);
			profile.findViewById(R.id.btn_bbs).setOnClickListener(this);
            profile.findViewById(R.id.btn_describe).setOnClickListener(this);

			routeSwitchDescription = ((TextView) profile.findViewById(R.id.route_switch_discribe));
			// The description is gray while the service is enabled and red while it is disabled;
			// the toggle listener keeps the same mapping.
			if (MainActivity.serviceEnabled) {
				routeSwitchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_gray));
			} else {
				routeSwitchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_red));
			}

			serviceSwitch = (CheckBox) profile.findViewById(R.id.service);
			serviceSwitch.setChecked(!MainActivity.serviceEnabled);
			serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The flag is always the inverse of the checkbox.
					MainActivity.serviceEnabled = !isChecked;
					if (isChecked) {
						// The analytics event is sent only when the switch is checked, that is,
						// when the service is turned off.
						MobclickAgent.onEvent(activity.getApplicationContext(), "100007");

						routeSwitchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_red));
					} else {
						routeSwitchDescription.setTextColor(getResources().getColor(R.color.route_switch_discribe_gray));
					}
					// Removing the pending run before posting a new one means rapid toggles lead
					// to a single run, 3000 ms after the last change.
					activity.uiHandler.removeCallbacks(activity.ixnoriaStateTask);
					activity.uiHandler.postDelayed(activity.ixnoriaStateTask, 3000);

					//保留用户开关服务的选择
					if (null != FriendshipManager.getInstance().getCurrentFriend()) {
						// The choice is stored under a key that ends with the current friend's
						// phone number, and only when a current friend exists.
						MyApplication.sharedPreferences.edit().putBoolean("key_service_switch" + FriendshipManager.getInstance().getCurrentFriend().phone_number, MainActivity.serviceEnabled).commit();
					}
				}
			});

			profile.findViewById(R.id.about_layout).setOnClickListener(this);

			return profile;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.avatar:
				case R.id.btn_bbs:
                case R.id.btn_describe:
    				startActivity(new Intent(activity, PhoneActivity.class));
						break;
			case R.id.about_layout:
					startActivity(new Intent(activity, AboutActivity.class));
			break;
		case R.id.rl_feedback: {
				Intent intent = new Intent(activity, FeedbackActivity.class);
				// The phone number is attached only when the user is logged in and a current
				// friend exists; otherwise feedback opens without it.
				if (MainActivity.loggedIn && null != FriendshipManager.getInstance().getCurrentFriend()) {
					intent.putExtra("phone", FriendshipManager.getInstance().getCurrentFriend().phone_number);
				}
				startActivity(intent);
				break;
			}
			case R.id.btn_route:
				Intent intent = new Intent(activity, FootListActivity.class);
				activity.startActivity(intent);
				break;
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			if (serviceSwitch != null) {
				// If the static flag changed while away, setChecked fires the change listener,
				// which re-posts the state task and stores the choice again.
				serviceSwitch.setChecked(!MainActivity.serviceEnabled);
			}
		}
	}
