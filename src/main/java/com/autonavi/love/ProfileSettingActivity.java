/*
 * Lets the signed-in user edit nickname, gender and avatar, flip a server-side service switch,
 * open the about and feedback screens, and log out. initViews binds the views and takes the
 * profile from FriendshipManager, and loadData fills the views from it. The save button runs
 * saveProfile, which writes edits into that shared profile object at once and sends them to the
 * server, then mirrors them into the main screen's left menu. A new avatar goes through a chain of
 * activity results: gallery (12321) or camera (12323), then crop (12322), then a circular bitmap,
 * which sets avatarChanged so that save uploads the file. State is shared with MainActivity
 * through its static flags, its fragments, its handler and its loading dialog.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Profile;
import com.autonavi.love.feedback.FeedbackActivity;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.BitmapUtil;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.ImageUtils;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.AccountChangeSwitchRequest;
import com.autonavi.server.aos.request.ProfileEditRequest;
import com.autonavi.server.aos.account.Logout;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.FootprintChangeSwitchResponsor;
import com.autonavi.server.aos.responsor.LoginResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ProfileSettingActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	private DisplayImageOptions displayOptions;

	/**
	 * Read from MyApplication.fragmentActivity once, when this instance is created. The cast
	 * throws if that activity is not a MainActivity. Every update to the menu, badges, handler and
	 * logout goes through this reference.
	 */
	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;

	/**
	 * Copy of the chosen or cropped bitmap saved on disk. On save it becomes profile.mFaceUrl.
	 */
	private String avatarPath;
	/**
	 * File written by makeCircleAvatar after a crop. This is the file uploaded as the "avatar"
	 * part.
	 */
	private String avatarFilePath;
	private ImageView avatarView;
	private ImageView clearNameButton;
	TextView nameView;
	private CheckBox maleCheckBox;
	private CheckBox femaleCheckBox;

	private ImageButton backButton;
	private TextView saveButton;
	private TextView titleView;
	private TextView feedbackMessageView;
	
	private TextView serviceSwitchDescribe;
	
	private CheckBox serviceSwitch;
	
	private Profile profile = null;

	private Bitmap avatarBitmap = null;
	private TextView contactPhoneView;
	/**
	 * Set only when a crop returns a bitmap. It makes saveProfile upload the avatar instead of
	 * sending the plain edit request.
	 */
	private boolean avatarChanged = false;


	/**
	 * Called for gallery picks that return a non-file URI, after the loader started in
	 * onActivityResult has queried it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loadAvatarFromCursor(loader, cursor);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// Pans the window instead of resizing it when the keyboard opens for the nickname field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		profile = FriendshipManager.getInstance().getCurrentFriend();
		setContentView(R.layout.profile_edit);
		contactPhoneView = (TextView) findViewById(R.id.contact_phone);
		findViewById(R.id.about_layout).setOnClickListener(this);
		findViewById(R.id.rl_feedback).setOnClickListener(this);
		serviceSwitchDescribe = (TextView) findViewById(R.id.route_switch_discribe);
		
		// Red text marks the service as off and gray as on. The listener below keeps the color in
		// step with later toggles.
		if(MainActivity.serviceEnabled) {
			serviceSwitchDescribe.setTextColor(getResources().getColor(R.color.route_switch_discribe_gray));
		} else {
			serviceSwitchDescribe.setTextColor(getResources().getColor(R.color.route_switch_discribe_red));
		}
		
		serviceSwitch = (CheckBox) findViewById(R.id.service);
		serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				
				boolean serviceEnabled = !isChecked;
				MainActivity.serviceEnabled = serviceEnabled;
				
				if(isChecked) {
					
					MobclickAgent.onEvent(mainActivity.getApplicationContext(), "100007");
				
					serviceSwitchDescribe.setTextColor(getResources().getColor(R.color.route_switch_discribe_red));
				}else{
					serviceSwitchDescribe.setTextColor(getResources().getColor(R.color.route_switch_discribe_gray));
				}
				// Removing before posting keeps at most one pending ixnoriaStateTask, so quick
				// repeated toggles only restart the 3-second delay.
				mainActivity.uiHandler.removeCallbacks(mainActivity.ixnoriaStateTask);
				mainActivity.uiHandler.postDelayed(mainActivity.ixnoriaStateTask, 3000);
				// The reply may overwrite MainActivity.serviceEnabled again with the server's
				// is_open value.
				setServiceSwitchRemote(serviceEnabled ? true : false);
			}
		});
		// Set after the listener is attached. If this differs from the box's current state, the
		// listener runs now, which also restarts the 3-second task and sends the switch to the
		// server.
		serviceSwitch.setChecked(!MainActivity.serviceEnabled);
		
		feedbackMessageView = (TextView) findViewById(R.id.feedback_message);
		updateFeedbackBadge();
		avatarView = (ImageView) findViewById(R.id.avatar);
		clearNameButton = (ImageView) findViewById(R.id.edit_clear);
		clearNameButton.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.edit_name);
		findViewById(R.id.btn_album).setOnClickListener(this);
		findViewById(R.id.btn_photo).setOnClickListener(this);

		findViewById(R.id.btn_male).setOnClickListener(this);

		findViewById(R.id.btn_female).setOnClickListener(this);

		maleCheckBox = (CheckBox) findViewById(R.id.btn_cb_male);
		
		femaleCheckBox = (CheckBox) findViewById(R.id.btn_cb_female);

		findViewById(R.id.btn_logout).setOnClickListener(this);
		
		backButton = (ImageButton) findViewById(R.id.btn_img_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		saveButton = (TextView) findViewById(R.id.btn_right);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(this);
		saveButton.setText("保存");
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("个人设置");
		titleView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
	}

	@Override
	protected void loadData() {
		super.loadData();
		// With no current profile the views stay empty, but the name watcher below is still
		// attached.
		if (profile != null) {
			if (!TextUtils.isEmpty(profile.getAvatarUri())) {
				ImageLoader.getInstance().displayImage(profile.getAvatarUri(),
						avatarView, displayOptions);
			}
			contactPhoneView.setText(profile.phone_number);
			nameView.setText(profile.nickname);
			// A null, empty or whitespace-only gender leaves both boxes unchecked, and so does a
			// value that matches neither resource string.
			if (TextUtils.isEmpty(profile.gender)
					|| TextUtils.getTrimmedLength(profile.gender) == 0) {

			} else {
				if (profile.gender.equals(getString(R.string.male))) {
					maleCheckBox.setChecked(true);
				} else if (profile.gender.equals(getString(R.string.female))) {
					femaleCheckBox.setChecked(true);
				}
			}
		}
		// Added after the name is filled in, so the initial text does not trigger it. The clear
		// button keeps its layout visibility until the first edit.
		nameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String ine = arg0.toString();
				if (ine.length() > 0) {
					clearNameButton.setVisibility(View.VISIBLE);
				} else {
					clearNameButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Shows the unread feedback count, capped as text: 150 shows "99+", 7 shows "7", and 0 hides
	 * the badge. Nothing changes while profileFragment is null.
	 */
	public void updateFeedbackBadge() {
		if (mainActivity.profileFragment != null) {
			if (mainActivity.profileFragment.feedbackUnread > 0) {
				if (mainActivity.profileFragment.feedbackUnread > 99)
					feedbackMessageView.setText("99+");
				else
					feedbackMessageView.setText(new StringBuilder()
							.append(mainActivity.profileFragment.feedbackUnread)
							.toString());
				feedbackMessageView.setVisibility(View.VISIBLE);
			} else {
				feedbackMessageView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			// The profile object already holds the new values when saveProfile returns true, so
			// the menu is updated without waiting for the server.
			if (saveProfile()) {
				KeyboardUtil.hideKeyboard(this, nameView);
				LeftMenuFragment leftMenu = mainActivity.menuFragment;
				if (!TextUtils.isEmpty(profile.getAvatarUri())) {
					ImageLoader.getInstance().displayImage(
							profile.getAvatarUri(), leftMenu.avatarView);
				}
				leftMenu.remarkView.setText(profile.nickname);
				leftMenu.updateGender();
				Toast.makeText(this, "修改成功!", Toast.LENGTH_LONG).show();
				finish();
			}

			break;

		case R.id.about_layout:
			Intent aboutIntent = new Intent(ProfileSettingActivity.this,
					AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.edit_clear:
			nameView.setText("");
			break;

		case R.id.btn_album:
			System.out.println("kkkkkk");
			// The picked image comes back in onActivityResult under request code 12321.
			Intent albumIntent = new Intent(Intent.ACTION_PICK);
			albumIntent.setType("image/*");
			
			startActivityForResult(albumIntent, 12321);
			break;
		case R.id.btn_photo:
			// The camera writes into ImageUtils.cameraDir, so capture is offered only while
			// external storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				takePhoto();
			} else {
				Toast.makeText(this, getResources().getString(R.string.sd_not_exist), Toast.LENGTH_SHORT).show();
			}
			break;
			
		// The two boxes work as a pair that also allows neither: checking one clears the other,
		// and unchecking leaves both clear, which saveProfile treats as erasing the gender.
		case R.id.btn_male:
			maleCheckBox.toggle();
			if (maleCheckBox.isChecked()) {
				femaleCheckBox.setChecked(false);
			}

			break;

		case R.id.btn_female:
			femaleCheckBox.toggle();
			if (femaleCheckBox.isChecked()) {
				maleCheckBox.setChecked(false);
			}
			break;

		case R.id.rl_feedback:
			Intent feedbackIntent = new Intent(this.mainActivity,
					FeedbackActivity.class);
			// The phone number is passed only when logged in and a current profile exists.
			if (MainActivity.loggedIn
					&& FriendshipManager.getInstance().getCurrentFriend() != null) {
				feedbackIntent.putExtra("phone",
						FriendshipManager.getInstance().getCurrentFriend().phone_number);
			}
			if (this.mainActivity.profileFragment != null) {
				if (this.mainActivity.profileFragment.feedbackUnread > 0) {
					feedbackIntent.putExtra("has_message", true);
				}
			}

			startActivity(feedbackIntent);
			// Clears unreadInvite, feedbackUnread and pendingCount and refreshes the badges as
			// soon as the feedback screen is opened.
			mainActivity.unreadInvite = 0;
			if (this.mainActivity.profileFragment != null) {
				mainActivity.profileFragment.feedbackUnread = 0;
				mainActivity.profileFragment.pendingCount = 0;
				mainActivity.profileFragment.refreshBadges();
			}
			break;

		case R.id.btn_logout:
			// The first listener only closes the dialog. The second shows the loading dialog and
			// sends the logout request.
			DialogHelper.showDialog(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogHelper.dismissDialog();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MainActivity activity = (MainActivity) MyApplication.fragmentActivity;
					activity.mLoadingDialog.show();
					DialogHelper.dismissDialog();
					HttpHelper.get(activity, new Logout(activity).buildUrl(),
							new TypeToken<AosResponsor>() {
							}, new FutureCallback<AosResponsor>() {
								@Override
								public void onCompleted(Exception e,
														AosResponsor responsor) {
									handleResponse(e, responsor);
								}

								public void handleResponse(Exception e,
															AosResponsor responsor) {
									// The loading dialog is dismissed on every outcome. An
									// exception is only printed, a false result shows the server's
									// message, and only a true result logs out locally and closes
									// this screen.
									activity.mLoadingDialog.dismiss();
									if (e != null) {
										e.printStackTrace();
									} else {
										if (responsor != null
												&& responsor.result) {
											ProfileSettingActivity.this
													.logout();
											finish();
										} else if (responsor != null) {
											Toast.makeText(activity,
													responsor.message,
													Toast.LENGTH_SHORT)
													.show();
										}
										activity.mLoadingDialog.dismiss();
									}
								}
							});
				}
			}, "退出登录", "退出后新产生的记录将无法保存，仍要退出？", "取消", "确认");
			break;

		case R.id.btn_img_left:
			finish();
			break;

		default:

			break;
		}
	}

	/**
	 * Target of the camera capture. It is kept in the instance state so that the 12323 result can
	 * still find the photo if this activity is recreated while the camera is open.
	 */
	File photoFile;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			// Only the absolute path is stored. onRestoreInstanceState rebuilds the File from it.
			outState.putString("photo_file", photoFile.getAbsolutePath());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String path = savedInstanceState.getString("photo_file");
		if (path != null) {
			photoFile = new File(path);
		}
	}

	public void takePhoto() {
		try {
			if (!ImageUtils.cameraDir.exists()) {
				ImageUtils.cameraDir.mkdirs();
			}
			// A fresh JPEG name for each capture. Passing it as EXTRA_OUTPUT makes the camera
			// write the image to this file, so the 12323 result is read from photoFile rather than
			// from the returned intent.
			photoFile = new File(ImageUtils.cameraDir,ImageUtils.createJpgName());
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
			mainActivity.getSupportLoaderManager().destroyLoader(0);
			startActivityForResult(cameraIntent,12323);
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		}
	}

	/**
	 * Returns false for a blank nickname or when there is no current profile. It returns true even when nothing changed or the
	 * request is still in flight, because changes are written to the local profile before the
	 * server replies.
	 */
	public boolean saveProfile() {
		if (profile == null) {
			return false;
		}
		// Decides whether the plain edit request is sent when the avatar did not change.
		boolean modified = false;
		ProfileEditRequest request = new ProfileEditRequest(this);
		String nickname = nameView.getEditableText().toString();
		if (!TextUtils.isEmpty(nickname)
				&& TextUtils.getTrimmedLength(nickname) != 0) {
			if (!nickname.equals(profile.nickname)) {
				profile.nickname = nickname;
				request.setNickname(nickname);
				modified = true;
			}
			// The first matching branch wins. For example, with "male" stored and only the female
			// box checked, the male branch fails and the female branch sets and sends the female
			// string.
			if (maleCheckBox.isChecked()
					&& (profile.gender == null || !profile.gender
							.equals(getString(R.string.male)))) {
				profile.gender = getString(R.string.male);
				request.setGender(profile.gender);
				modified = true;
			} else if (femaleCheckBox.isChecked()
					&& (profile.gender == null || !profile.gender
							.equals(getString(R.string.female)))) {
				profile.gender = getString(R.string.female);
				request.setGender(profile.gender);
				modified = true;
			} else if (!maleCheckBox.isChecked()
					&& !femaleCheckBox.isChecked()
					&& !TextUtils.isEmpty(profile.gender)) {
				// With both boxes clear and a non-empty stored gender, an empty gender is stored
				// and sent.
				profile.gender = "";
				request.setGender(profile.gender);
				modified = true;
			}

			// With a new avatar, the multipart upload to the request's URL replaces the GET below.
			// The GET is sent only when something changed and no avatar was picked.
			if (avatarChanged) {
				// The local face URL points at the saved file right away. profile.avatar is
				// replaced with the server's value only if the upload reports success.
				profile.mFaceUrl = avatarPath;
				HttpHelper.uploadFile(mainActivity.getApplicationContext(),
						request.buildUrl(), "avatar", new File(avatarFilePath),
						new TypeToken<LoginResponsor>() {
						}, new FutureCallback<LoginResponsor>() {
							@Override
							public void onCompleted(Exception e,
													LoginResponsor responsor) {
								handleResponse(e, responsor);
							}

							public void handleResponse(Exception e,
													LoginResponsor responsor) {
								if (responsor != null && responsor.result) {
									profile.avatar = responsor.profile.avatar;
								}
							}
						});
			} else {
				if (modified) {
					HttpHelper.get(mainActivity.getApplicationContext(),
							request.buildUrl(), new TypeToken<AosResponsor>() {
							}, new FutureCallback<AosResponsor>() {
								@Override
								public void onCompleted(Exception e,
														AosResponsor responsor) {
									handleResponse(e, responsor);
								}

								public void handleResponse(Exception e,
															AosResponsor responsor) {

								}
							});
				}
			}
		} else {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks, captures and crops are ignored.
		if (resultCode != Activity.RESULT_OK)
			return;
		Uri uri;
		Bundle extras;
		switch (requestCode) {
		case 12321:
			uri = data.getData();
			if (uri != null) {
				if(uri.toString().contains("file://")){
					String str = uri.toString();
					int start = str.indexOf(":") + 3;
					String path =  str.substring(start);
					File file = new File(path);
					if(file.exists() && file.isFile()){
						startActivityForResult(ImageUtils.createCropIntent(this, Uri.fromFile(file), AppHelper.dpToPx(this, 100)), 12322);
					}else{
						Toast.makeText(this, "文件路径不能解析", Toast.LENGTH_SHORT).show();
					}
				}else{
					// Other URIs are resolved to a file path through loader 0. The restart makes a
					// second pick query again.
					Bundle bundle = new Bundle();
					bundle.putParcelable("uri", uri);
					this.getSupportLoaderManager().restartLoader(0, bundle, this);
				}
			} else {
				// With no URI, the picker's "data" bitmap is saved to disk and cropped from that
				// file.
				extras = data.getExtras();
				if (extras != null) {
					avatarPath = ImageUtils.saveBitmapToCamera(this,
							(Bitmap) extras.getParcelable("data"));
					startActivityForResult(
							ImageUtils.createCropIntent(this,
									Uri.fromFile(new File(avatarPath)),
									AppHelper.dpToPx(this, 100)),
							12322);

				}
			}
			break;
		case 12323:
			// Crops the photo the camera wrote into photoFile, at a size of 100 dp.
			startActivityForResult(
					ImageUtils.createCropIntent(this, Uri.fromFile(photoFile), AppHelper.dpToPx(this, 100)),
					12322);
			break;
		case 12322:
			// The cropped bitmap is re-encoded as PNG and made circular at 100. avatarPath then
			// gets a new file, or the file at the existing avatarPath is overwritten.
			avatarBitmap = data.getParcelableExtra("data");
			if (avatarBitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] data2 = baos.toByteArray();
				BitmapUtil.AvatarResult result = BitmapUtil.makeCircleAvatar(
						getApplicationContext(), data2, 100);
				avatarBitmap = result.bitmap;
				avatarFilePath = result.path;

				if (avatarPath == null) {
					avatarPath = ImageUtils.saveBitmapToCamera(this,
							avatarBitmap);
				} else {
					avatarPath = ImageUtils.saveBitmapToPath(this,
							avatarBitmap, avatarPath);
				}
				avatarView.setImageBitmap(avatarBitmap);
				avatarChanged = true;
			}
			break;

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Queries only the DATA column, the file path of the picked image.
		Uri uri = bundle.getParcelable("uri");
		String[] projection = { MediaStore.Images.Media.DATA };
		CursorLoader cursorLoader = new CursorLoader(this, uri, projection,
				null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		return cursorLoader;
	}

	/**
	 * Takes the DATA value of the first row as the image path. A null or empty path starts no
	 * crop.
	 */
	public void loadAvatarFromCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursor != null) {
			cursor.moveToFirst();
			String cameraPath = cursor.getString(0);
			if (cameraPath != null && cameraPath.length() > 0) {
				startActivityForResult(
						ImageUtils.createCropIntent(this,
								Uri.fromFile(new File(cameraPath)),
								AppHelper.dpToPx(this, 100)),
						12322);
			}
			if (Build.VERSION.SDK_INT < 14)
				cursor.close(); // closed here only below API level 14
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Resets contact sync and the stats cache, logs out the main activity, opens PhoneActivity and
	 * finishes the main activity. This screen is finished by the caller.
	 */
	private void logout() {
		ContactSync.getInstance().refreshFiltered();
		ContactSync.getInstance().uploaded = false;
		mainActivity.statsTracker.clearCache();
		mainActivity.logout();
		startActivity(new Intent(this, PhoneActivity.class));
		mainActivity.finish();
	}
	
	/**
	 * Sends 1 for enabled and 0 for disabled. On success the server's is_open becomes the flag and
	 * is stored under "key_service_switch" plus the phone number. On failure the local flag stays
	 * as the toggle set it.
	 */
	private void setServiceSwitchRemote(final boolean serviceEnabled) {

		HttpHelper.get(this,
				new AccountChangeSwitchRequest(this, serviceEnabled ? 1 : 0).buildUrl(),
				new TypeToken<FootprintChangeSwitchResponsor>() {
				}, new FutureCallback<FootprintChangeSwitchResponsor>() {
					@Override
					public void onCompleted(Exception e, FootprintChangeSwitchResponsor responsor) {
						handleResponse(e, responsor);
					}

					public void handleResponse(Exception e,
												FootprintChangeSwitchResponsor responsor) {
						if (responsor != null && responsor.result) {
							MainActivity.serviceEnabled = (responsor.profile.is_open == 1) ? true
									: false;
							MyApplication.sharedPreferences
									.edit()
									.putBoolean(
											"key_service_switch"
													+ responsor.profile.phone_number,
											MainActivity.serviceEnabled)
									.commit();
						}
					}
				});
	}
}
