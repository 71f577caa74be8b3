/*
 * Drives the signed-in user's settings screen: avatar, nickname, phone, gender, a route-service
 * switch, a feedback entry with an unread badge, and logout. A new avatar comes from the album
 * (request 12321) or the camera (12323). Either path ends in a crop (12322), whose bitmap is made
 * circular and shown. Album content URIs are first turned into a file path through a CursorLoader
 * (loader id 0). The service switch is inverted (checked means off) and is sent to the server,
 * which decides the stored value. Logout goes through a confirm dialog and a server request, then
 * swaps this fragment for the logged-out profile screen.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Profile;
import com.autonavi.love.feedback.FeedbackActivity;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.BitmapUtil;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.ImageUtils;
import com.autonavi.server.aos.request.AccountChangeSwitchRequest;
import com.autonavi.server.aos.account.Logout;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.FootprintChangeSwitchResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 我的界面
 */
public class ProfileEditFragment extends Fragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Current friend from FriendshipManager, read in onCreateView; onViewCreated dereferences it,
	 * so it must be non-null by then.
	 */
	private Profile profile = null;

	private ImageView avatarView;
	private ImageView clearButton;
	private ImageButton backButton;
	private TextView saveButton;
	private TextView titleView;
	TextView nameView;
	private TextView phoneView;
	private TextView feedbackBadge;

	private CheckBox maleCheck;
	private CheckBox femaleCheck;

	/**
	 * Path returned by BitmapUtil.makeCircleAvatar for the last cropped avatar.
	 */
	private String avatarUrl;
	private Bitmap avatarBitmap = null;

	/**
	 * File the avatar bitmap was written to; when already set, a later crop overwrites this same
	 * file instead of creating a new one.
	 */
	private String avatarPath;
	/**
	 * Set to true once a crop result has been shown in avatarView.
	 */
	private boolean avatarChanged = false;
	/**
	 * Output file handed to the camera app; kept in the saved state so the camera result can still
	 * be cropped after the fragment is recreated.
	 */
	File photoFile;
	/**
	 * Set in onAttach, which runs before onCreate and onCreateView, which both use it.
	 */
	private MainActivity mainActivity;
	/**
	 * Inverted switch: checked means the service is off.
	 */
	private CheckBox serviceSwitch;

	private TextView routeSwitchDescView;

	private DisplayImageOptions displayOptions;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadPickedImage(loader, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		profile = FriendshipManager.getInstance().getCurrentFriend();
		View view = inflater.inflate(R.layout.profile_edit, null);

		phoneView = (TextView) view.findViewById(R.id.contact_phone);

		view.findViewById(R.id.about_layout).setOnClickListener(this);

		view.findViewById(R.id.rl_feedback).setOnClickListener(this);

		routeSwitchDescView = (TextView) view
				.findViewById(R.id.route_switch_discribe);
		// The description is gray while the service is on and red while it is off, matching the
		// listener below.
		if (MainActivity.serviceEnabled) {
			routeSwitchDescView.setTextColor(getResources().getColor(
					R.color.route_switch_discribe_gray));
		} else {
			routeSwitchDescView.setTextColor(getResources().getColor(
					R.color.route_switch_discribe_red));
		}

		serviceSwitch = (CheckBox) view.findViewById(R.id.service);
		serviceSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox means "off", so the enabled flag is its negation.
						MainActivity.serviceEnabled = !isChecked;

						if (isChecked) { // 关，checkbox状态，反向
							MobclickAgent.onEvent(mainActivity.getApplicationContext(),
									"100007");
							routeSwitchDescView.setTextColor(getResources()
									.getColor(R.color.route_switch_discribe_red));
						} else {
							routeSwitchDescView
									.setTextColor(getResources()
											.getColor(
													R.color.route_switch_discribe_gray));
						}
						// Removing before posting collapses rapid toggles, so the state task runs
						// once, 3000 ms after the last change.
						mainActivity.uiHandler
								.removeCallbacks(mainActivity.ixnoriaStateTask);
						mainActivity.uiHandler.postDelayed(
								mainActivity.ixnoriaStateTask, 3000);
						updateServiceSwitch(!isChecked);
					}
				});
		// The listener is already attached, so this fires it whenever the value differs from the
		// box's current state, which also sends a switch request.
		serviceSwitch.setChecked(!MainActivity.serviceEnabled);

		feedbackBadge = (TextView) view.findViewById(R.id.feedback_message);
		refreshFeedbackBadge();

		avatarView = (ImageView) view.findViewById(R.id.avatar);
		clearButton = (ImageView) view.findViewById(R.id.edit_clear);
		clearButton.setOnClickListener(this);

		nameView = (TextView) view.findViewById(R.id.edit_name);

		view.findViewById(R.id.btn_album).setOnClickListener(this);
		view.findViewById(R.id.btn_photo).setOnClickListener(this);

		view.findViewById(R.id.btn_male).setOnClickListener(this);
		view.findViewById(R.id.btn_female).setOnClickListener(this);

		maleCheck = (CheckBox) view.findViewById(R.id.btn_cb_male);
		femaleCheck = (CheckBox) view.findViewById(R.id.btn_cb_female);

		view.findViewById(R.id.btn_logout).setOnClickListener(this);

		backButton = (ImageButton) view.findViewById(R.id.btn_img_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		saveButton = (TextView) view.findViewById(R.id.btn_right);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(this);
		saveButton.setText("保存");

		titleView = (TextView) view.findViewById(R.id.txt_title);
		titleView.setText("个人设置");
		titleView.setVisibility(View.VISIBLE);

		return view;
	}

	public void refreshFeedbackBadge() {
		// Counts above 99 are capped: 150 shows "99+", 5 shows "5", and 0 hides the badge.
		if (mainActivity.profileFragment.feedbackUnread > 0) {
			if (mainActivity.profileFragment.feedbackUnread > 99) {
				feedbackBadge.setText("99+");
			} else {
				feedbackBadge.setText(mainActivity.profileFragment.feedbackUnread
						+ "");
			}
			feedbackBadge.setVisibility(View.VISIBLE);
		} else {
			feedbackBadge.setVisibility(View.GONE);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output file saved by onSaveInstanceState, so a pending 12323 result
		// still has a file to crop.
		if (savedInstanceState != null
				&& savedInstanceState.getString("photo_file") != null) {
			photoFile = new File(savedInstanceState.getString("photo_file"));
		}

		// Pan mode keeps the layout from resizing when the keyboard opens over the name field.
		mainActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The avatar is only requested when the profile has a non-empty URI; otherwise the
		// layout's default image stays.
		if (!TextUtils.isEmpty(profile.getAvatarUri())) {
			ImageLoader.getInstance().displayImage(profile.getAvatarUri(),
					avatarView, displayOptions);
		}
		phoneView.setText(profile.phone_number);
		nameView.setText(profile.nickname);
		// The clear button is visible only while the name field holds text.
		nameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Gender is matched against the localized male and female strings; any other non-blank
		// value leaves both boxes unchecked.
		if (!TextUtils.isEmpty(profile.gender)
				&& (TextUtils.getTrimmedLength(profile.gender) != 0)) {
			if (profile.gender.equals(getString(R.string.male))) {
				maleCheck.setChecked(true);
			} else if (profile.gender.equals(getString(R.string.female))) {
				femaleCheck.setChecked(true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photo_file", photoFile.getAbsolutePath());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {

		Intent intent = null;
		// Each clickable row or button registered in onCreateView is dispatched here by view id.
		switch (view.getId()) {
		case R.id.about_layout: {
			intent = new Intent(mainActivity, AboutActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.edit_clear:
			nameView.setText("");
			break;
		case R.id.btn_album:
			// Album pick; the result arrives in onActivityResult under 12321.
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 12321);
			break;
		case R.id.btn_photo: {
			// The camera writes into ImageUtils.cameraDir on external storage, so without mounted
			// storage only a toast is shown.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				takePhoto();
			} else {
				Toast.makeText(mainActivity.getApplicationContext(),
						getResources().getString(R.string.sd_not_exist),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.btn_male:
			// Toggling one gender clears the other when it becomes checked, so at most one is
			// checked, but both may be unchecked.
			maleCheck.toggle();
			if (maleCheck.isChecked()) {
				femaleCheck.setChecked(false);
			}
			break;
		case R.id.btn_female:
			femaleCheck.toggle();
			if (femaleCheck.isChecked()) {
				maleCheck.setChecked(false);
			}
			break;
		case R.id.rl_feedback: {
			Intent feedbackIntent = new Intent(mainActivity,
					FeedbackActivity.class);
			// The phone number is passed to feedback only when logged in with a current friend.
			if (MainActivity.loggedIn
					&& FriendshipManager.getInstance().getCurrentFriend() != null) {
				feedbackIntent.putExtra("phone", FriendshipManager
						.getInstance().getCurrentFriend().phone_number);
			}
			if (mainActivity.profileFragment.feedbackUnread > 0) {
				feedbackIntent.putExtra("has_message", true);
			}
			startActivity(feedbackIntent);

			// Opening feedback counts as reading it: unread counts are zeroed and the badges
			// redrawn.
			mainActivity.unreadInvite = 0;
			if (mainActivity.profileFragment != null) {
				mainActivity.profileFragment.feedbackUnread = 0;
				mainActivity.profileFragment.pendingCount = 0;
				mainActivity.profileFragment.refreshBadges();
			}
			break;
		}
		case R.id.btn_logout:

			new LogoutConfirmDialog().show(mainActivity
					.getSupportFragmentManager(), "ConfirmDialog");
			break;
		}

	}

	/**
	 * Creates the camera directory if needed, names a new JPEG in it, and asks the camera app to
	 * write the photo there. An ActivityNotFoundException is only printed.
	 */
	public void takePhoto() {
		try {
			if (!ImageUtils.cameraDir.exists()) {
				ImageUtils.cameraDir.mkdirs();
			}
			photoFile = new File(ImageUtils.cameraDir,
					ImageUtils.createJpgName());
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			// Drops any earlier gallery query on loader 0, so its cursor is not delivered again to
			// onLoadFinished and does not start a second crop.
			mainActivity.getSupportLoaderManager().destroyLoader(0);
			startActivityForResult(intent, 12323);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Canceled or failed results are ignored for all three request codes.
		if (resultCode == MainActivity.RESULT_OK) {
			switch (requestCode) {
			case 12321: {
				Uri uri = intent.getData();
				if (uri != null) {
					if (uri.toString().contains("file://")) {
						String path = uri.toString();
						path = path.substring(path.indexOf(":") + 3);
						File camera = new File(path);
						if (camera.exists() && camera.isFile()) {
							intent = ImageUtils.createCropIntent(
									mainActivity,
									Uri.fromFile(camera),
									AppHelper.dpToPx(mainActivity, 100));
							startActivityForResult(intent, 12322);
						} else {
							Toast.makeText(mainActivity, "文件路径不能解析",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// Content URIs are resolved to a file path by loader 0; restartLoader
						// makes a new URI be queried even if that loader already exists.
						Bundle bundle = new Bundle();
						bundle.putParcelable("uri", uri);
						mainActivity.getSupportLoaderManager().restartLoader(0,
								bundle, this);
					}
				} else {
					// With no URI, the picker's "data" bitmap is saved to a file, and that file is
					// cropped. This also sets avatarPath, so the crop result will overwrite it.
					Bundle extras = intent.getExtras();
					if (extras != null) {
						Bitmap photo = (Bitmap) extras.getParcelable("data");
						avatarPath = ImageUtils.saveBitmapToCamera(
								mainActivity, photo);
						intent = ImageUtils.createCropIntent(mainActivity,
								Uri.fromFile(new File(avatarPath)),
								AppHelper.dpToPx(mainActivity, 100));
						startActivityForResult(intent, 12322);
					}
				}
				break;
			}
			case 12322: {
				// The crop activity returns its result as a bitmap in the "data" extra; without it
				// nothing changes.
				avatarBitmap = (Bitmap) intent.getParcelableExtra("data");

				if (avatarBitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument has no effect; the bytes feed
					// makeCircleAvatar.
					avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] datas = baos.toByteArray();

					BitmapUtil.AvatarResult avatarResult = BitmapUtil
							.makeCircleAvatar(mainActivity
									.getApplicationContext(), datas, 100);
					avatarBitmap = avatarResult.bitmap;
					avatarUrl = avatarResult.path;
					// The first crop gets a new file; later ones reuse avatarPath.
					if (avatarPath == null) {
						avatarPath = ImageUtils.saveBitmapToCamera(mainActivity,
								avatarBitmap);
					} else {
						avatarPath = ImageUtils.saveBitmapToPath(mainActivity,
								avatarBitmap, avatarPath);
					}
					avatarView.setImageBitmap(avatarBitmap);
					avatarChanged = true;
				}
				break;
			}
			// After the camera writes photoFile, that file is sent to the crop, and its result
			// comes back as 12322.
			case 12323: {
				// 去裁剪图片
				intent = ImageUtils.createCropIntent(mainActivity,
						Uri.fromFile(photoFile),
						AppHelper.dpToPx(mainActivity, 100));
				startActivityForResult(intent, 12322);
				break;
			}
			}
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Args must carry the picked "uri"; only the DATA column is queried, so column 0 in
		// loadPickedImage is the file path.
		Uri uri = args.getParcelable("uri");
		String[] projection = new String[] { MediaStore.Images.Media.DATA };
		CursorLoader cursorLoader = new CursorLoader(mainActivity, uri,
				projection, null, null, "bucket_display_name");
		return cursorLoader;
	}

	public void loadPickedImage(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Skips work once the fragment is detached, since startActivityForResult needs an attached
		// fragment.
		if ((mainActivity != null) && (isDetached() == false)) {
			if (cursor != null) {
				// Only the first row is used; a non-empty path is sent to the crop and comes back
				// as 12322.
				cursor.moveToFirst();
				String strPath = cursor.getString(0);
				if (strPath != null && strPath.length() > 0) {
					File photo = new File(strPath);
					Intent intent = ImageUtils.createCropIntent(mainActivity,
							Uri.fromFile(photo),
							AppHelper.dpToPx(mainActivity, 100));
					startActivityForResult(intent, 12322);

				}
				// Below API 14 the cursor is closed here; from 14 on it is left open for the
				// loader to manage.
				if (Build.VERSION.SDK_INT < 14) {
					cursor.close();
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Static dialog that reaches the activity through MyApplication.fragmentActivity instead of a
	 * reference to the outer fragment.
	 */
	public static class LogoutConfirmDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle("退出登录")
					.setMessage("退出后新产生的记录将无法保存，仍要退出？")
					.setPositiveButton("退出登录",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									final MainActivity activity = (MainActivity) MyApplication.fragmentActivity;
									activity.mLoadingDialog.show();
									// The loading dialog covers the request; this confirm dialog
									// is dismissed right away.
									LogoutConfirmDialog.this.dismiss();
									Logout logout = new Logout(activity);
									HttpHelper
											.get(
													activity,
													logout.buildUrl(),
													new TypeToken<AosResponsor>() {
													},
													new FutureCallback<AosResponsor>() {

														@Override
														public void onCompleted(
																Exception e,
																AosResponsor result) {
															handleLogoutResponse(
																	e, result);
														}

														public void handleLogoutResponse(
																Exception e,
																AosResponsor result) {
															activity.mLoadingDialog
																	.dismiss();
															// The loading dialog is already dismissed above, so
															// a network error only prints its stack trace and
															// leaves the screen as it is.
															if (e != null) {
																e
																		.printStackTrace();
															} else {
																// On success, the fragment tagged
																// "ProfileEditFragment" runs the local logout; on a
																// server failure its message is shown in a toast.
																if (result != null
																		&& result.result) {
																	ProfileEditFragment profileFragment = (ProfileEditFragment) MyApplication.fragmentActivity
																			.getSupportFragmentManager()
																			.findFragmentByTag(
																					"ProfileEditFragment");
																	profileFragment
																			.logout();
																} else if (result != null) {
																	Toast
																			.makeText(
																					activity,
																					result.message,
																					Toast.LENGTH_SHORT)
																			.show();
																}
																// In both non-exception cases the back stack is
																// popped and flushed at once.
																activity
																		.getSupportFragmentManager()
																		.popBackStack();
																activity
																		.getSupportFragmentManager()
																		.executePendingTransactions();
																activity.mLoadingDialog
																		.dismiss();
															}
														}
													});
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}
	}

	/**
	 * Clears contact-sync state and removes this fragment by tag. The pending transaction is
	 * executed before the logged-out screen is shown, so the two don't overlap. Finally it clears
	 * the stats cache and tells the activity to log out. commitAllowingStateLoss keeps the removal
	 * from throwing if state was already saved.
	 */
	public void logout() {
		ContactSync.getInstance().refreshFiltered();
		ContactSync.getInstance().uploaded = false;
		ProfileEditFragment profileFragment = (ProfileEditFragment) MyApplication.fragmentActivity
				.getSupportFragmentManager().findFragmentByTag(
						"ProfileEditFragment");
		MyApplication.fragmentActivity.getSupportFragmentManager()
				.beginTransaction().remove(profileFragment)
				.commitAllowingStateLoss();
		MyApplication.fragmentActivity.getSupportFragmentManager()
				.executePendingTransactions();
		UnloggedProfileFragment fragment = UnloggedProfileFragment
				.newInstance();
		mainActivity.showFragment(fragment, "ProfileLoginFragment");
		mainActivity.statsTracker.clearCache();
		mainActivity.logout();
	}

	/**
	 * Sends 1 for enabled and 0 for disabled; the local flag has already been changed by the
	 * switch listener.
	 */
	private void updateServiceSwitch(boolean isEnabled) {
		AccountChangeSwitchRequest switchRequest = new AccountChangeSwitchRequest(
				mainActivity.getApplicationContext(), isEnabled ? 1 : 0);

		HttpHelper
				.get(
						mainActivity,
						switchRequest.buildUrl(),
						new TypeToken<FootprintChangeSwitchResponsor>() {
						},
						new FutureCallback<FootprintChangeSwitchResponsor>() {

							@Override
							public void onCompleted(Exception e,
									FootprintChangeSwitchResponsor result) {
								handleSwitchResponse(e, result);
							}

							public void handleSwitchResponse(Exception e,
									FootprintChangeSwitchResponsor result) {
								// On success the server's is_open is taken as the truth and stored
								// under a key that ends with the phone number, so each account
								// keeps its own setting. On failure the local flag stays as the
								// user set it.
								if (result != null && result.result) {
									MainActivity.serviceEnabled = result.profile.is_open == 1;
									MyApplication.sharedPreferences
											.edit()
											.putBoolean(
													"key_service_switch"
															+ result.profile.phone_number,
													MainActivity.serviceEnabled)
											.commit();
								}
							}
						});
	}
}
