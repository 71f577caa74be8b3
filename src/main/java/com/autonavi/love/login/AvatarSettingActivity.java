/*
 * Final registration screen: it greets the username passed from the previous screen, lets the user
 * pick a gender and an avatar, then posts the profile to the server. Avatar handling runs through
 * onActivityResult. A picked image arrives either as a content URI, which a CursorLoader turns
 * into a file path, or as an inline bitmap, which is saved to a file. Either way a crop activity
 * is started with request code 12322, and its result is made into a circular avatar saved at
 * avatarPath. On a successful register, the friendship list is stored in shared preferences and
 * MainActivity is started.
 */
package com.autonavi.love.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.BitmapUtil;
import com.autonavi.love.util.ImageUtils;
import com.autonavi.server.aos.account.SetRegisterProfile;
import com.autonavi.server.aos.responsor.LoginResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AvatarSettingActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	
	public TextView wordingView ;
	public Button registerButton;
	public ImageView avatarView;
	public ImageButton boyButton,girlButton;
	
	/**
	 * Crop source for result 12323. It is kept in the instance state bundle so it survives the
	 * activity being recreated while another activity is in front.
	 */
	File photoFile;
	private List<Friendship> friendships;
	/**
	 * Null until an image is saved. Whether it is empty at register time chooses between a plain
	 * form post and a file upload.
	 */
	private String avatarPath = null;
	/**
	 * Ends up holding the circular avatar, which onDestroy recycles.
	 */
	private Bitmap avatarBitmap = null;
	public String username = "";
	public String nickname = "";
	/**
	 * Defaults to the same value the boy button sets.
	 */
	public String gender = "男";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.avatar_setting);
		avatarView = (ImageView) findViewById(R.id.image_avatar);
		avatarView.setOnClickListener(AvatarSettingActivity.this);
		Intent i = getIntent();
		username = i.getStringExtra("username");
		registerButton = (Button) findViewById(R.id.register_user);
		registerButton.setOnClickListener(this);
		wordingView = (TextView) findViewById(R.id.wording);
		wordingView.setText("Hi ,  " + username);
		boyButton = (ImageButton) findViewById(R.id.btn_boy);
		girlButton = (ImageButton) findViewById(R.id.btn_girl);
		boyButton.setOnClickListener(this);
		girlButton.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// initLoader reuses an existing loader with the same id and ignores new arguments.
		// Destroying loader 0 here means the next picked URI starts a fresh query.
		getSupportLoaderManager().destroyLoader(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancel, is ignored and the current avatar is
		// left unchanged.
		if (resultCode == RESULT_OK) {
			try {
				// 从系统图片选择
				if (requestCode == 12321) {
					Uri uri = data.getData();
					if (uri != null) {
						Bundle bundle = new Bundle();
						bundle.putParcelable("uri", uri);
						// The URI travels to onCreateLoader in the args bundle under key "uri".
						getSupportLoaderManager().initLoader(0, bundle, this);
					} else {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap bitmap = extras.getParcelable("data");
							// The inline bitmap is written to a file so the crop intent can take a
							// file URI. Setting avatarPath here makes the save after cropping
							// overwrite this same file.
							avatarPath = ImageUtils.saveBitmapToCamera(this, bitmap);
							data = ImageUtils.createCropIntent(this, Uri.fromFile(new File(avatarPath)), AppHelper.dpToPx(this, 100));
							startActivityForResult(data, 12322);
						}
					}
				// 从拍照图片裁剪
				} else if (requestCode == 12323) {
					data = ImageUtils.createCropIntent(AvatarSettingActivity.this, Uri.fromFile(photoFile), AppHelper.dpToPx(this, 100));
					AvatarSettingActivity.this.startActivityForResult(data, 12322);
				// 裁剪之后入库
				} else if (requestCode == 12322) {
					// The crop activity returns its bitmap in the "data" extra.
					avatarBitmap = (Bitmap) data.getParcelableExtra("data");
					if (avatarBitmap != null) {
						// 保存
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Encoded to PNG bytes because makeCircleAvatar takes bytes. PNG is
						// lossless, so the quality argument has no effect.
						avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						byte[] bytes = out.toByteArray();
						// The view shows the square crop. avatarBitmap is then replaced by the
						// circular version, and that circular version is what gets saved.
						avatarView.setImageBitmap(avatarBitmap);
						
						BitmapUtil.AvatarResult bitmapHolder = BitmapUtil.makeCircleAvatar(this.getApplicationContext(), bytes, 100);
						avatarBitmap = bitmapHolder.bitmap;

			        	// If a file already exists from the inline-bitmap path, it is overwritten.
			        	// Otherwise a new file is created and its path kept.
			        	if (avatarPath == null) {
			        		avatarPath = ImageUtils.saveBitmapToCamera(this, avatarBitmap);
						} else {
							avatarPath = ImageUtils.saveBitmapToPath(this, avatarBitmap, avatarPath);
						}
					}
				}
			} catch (Exception e) {
				// Any exception during this handling is printed and swallowed, so a failed step
				// leaves the previous avatar in place.
				e.printStackTrace();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = (Uri) args.getParcelable("uri");
		String[] columns = { MediaStore.Images.Media.DATA };
		// Asks only for the DATA column, which is the file path that loadAvatarFromCursor reads as
		// column 0.
		CursorLoader cl = new CursorLoader(this, uri, columns, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadAvatarFromCursor(loader, data);
	}

	public void loadAvatarFromCursor(Loader<Cursor> loader, Cursor data) {
		if (data != null) {
			data.moveToFirst();
			String path = data.getString(0);
			// A null or empty path starts no crop, and the avatar stays as it was.
			if (path != null && path.length() > 0) {
				Intent intent = ImageUtils.createCropIntent(this, Uri.fromFile(new File(path)), AppHelper.dpToPx(this, 100));
				startActivityForResult(intent, 12322);
			}
			
			// Below API 14 the cursor is closed here. From API 14 on it is left to the loader to
			// manage.
			if (Build.VERSION.SDK_INT < 14) {
				data.close();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.register_user:
			// May be null, and then the ixnoria_id parameter is left out.
			String engineInfo = com.ixnoria.sdk.core.EngineFacade.getExistingInstance().getEngineInfo();
			SetRegisterProfile request = new SetRegisterProfile(AvatarSettingActivity.this, engineInfo,username, gender);
			TypeToken<LoginResponsor> type = new TypeToken<LoginResponsor>() {};
			FutureCallback<Response<LoginResponsor>> callback = new FutureCallback<Response<LoginResponsor>>() {
				 @Override
			 		public void onCompleted(Exception e, Response<LoginResponsor> result) {
			 			// The loading dialog is dismissed first, whatever the outcome. The same
			 			// dialog is passed to both HttpHelper calls below.
			 			mLoadingDialog.dismiss();
			 			if (e != null) {
			 				e.printStackTrace();
			 				Toast.makeText(getApplicationContext(), getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
			 			} else {
							// The server's result flag decides success. On false, the server's
							// message is shown instead.
							if (result.getResult().result) {
								// Loads the friendships stored for the returned phone number and
								// appends the new profile. That entry's face URL points at the
								// local avatar file when one was saved.
								friendships = FriendshipManager.getInstance().loadFriendships(result.getResult().profile.phone_number);
								Friendship friend = new Friendship(result.getResult().profile);
								if (avatarPath != null) {
									friend.mFaceUrl = avatarPath;
								}
								friendships.add(friend);
									
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("key_current_user", result.getResult().profile.phone_number);
								// The phone number is stored as the current user, and the
								// friendship list is stored as JSON under the phone number itself.
								// Both puts share one editor, and commit writes them together
								// before MainActivity starts.
								editor.putString(result.getResult().profile.phone_number, new Gson().toJson(friendships)).commit();
								
								Intent intent = new Intent(AvatarSettingActivity.this, MainActivity.class);
								// The cast requires loadFriendships to return an ArrayList,
								// because the list is passed as a Serializable extra.
								intent.putExtra("data", (ArrayList<Friendship>) friendships);
								intent.putExtra("type", 1);
								
								startActivity(intent);
								// Finishing keeps the back button from returning to this screen
								// after registering.
								AvatarSettingActivity.this.finish();
							} else {
								Toast.makeText(getApplicationContext(), result.getResult().message, Toast.LENGTH_LONG).show();
							}
						}
			 		}
			 	};
			 	
			 		// Both branches send the same parameters in the same order, then the common
			 		// parameters. The upload branch also attaches the avatar file as the "avatar"
			 		// part.
			 		if (TextUtils.isEmpty(avatarPath)) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						if (engineInfo != null) {
							params.add(new BasicNameValuePair("ixnoria_id", request.getAlohaId()));
						}
						params.add(new BasicNameValuePair("gender", request.getGender()));
						params.add(new BasicNameValuePair("nickname", request.getNickname()));
						
						HttpHelper.postFormWithResponse(this, request.buildUrl(), request.addCommonParams(params), type, callback, mLoadingDialog);
						
					} else {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						if (engineInfo != null) {
							params.add(new BasicNameValuePair("ixnoria_id", request.getAlohaId()));
						}
						params.add(new BasicNameValuePair("gender", request.getGender()));
						params.add(new BasicNameValuePair("nickname", request.getNickname()));
						HttpHelper.uploadFileWithParams(this, request.buildUrl(), "avatar", new File(avatarPath), request.addCommonParams(params), type, callback, mLoadingDialog);
					}

			break;
			
		case R.id.image_avatar:
			AvatarPickerDialog photoPicker = AvatarPickerDialog.newInstance();
			// commitAllowingStateLoss lets the dialog be added even after the state has been
			// saved, at the cost that it may not be restored.
			getSupportFragmentManager().beginTransaction().add(photoPicker, "PhotoPickerFragment").commitAllowingStateLoss();
			break;
		case R.id.btn_boy:
			// Each gender button sets the value and swaps the colours and icons of both buttons,
			// so only the chosen one is highlighted.
			gender = "男";
			boyButton.setBackgroundColor(getResources().getColor(R.color.dynamic_green));
			boyButton.setImageDrawable(getResources().getDrawable(R.drawable.men_baise));
			girlButton.setBackgroundColor(getResources().getColor(R.color.delet));
			girlButton.setImageDrawable(getResources().getDrawable(R.drawable.friends_detail_girl));
			break;
		case R.id.btn_girl:
			gender = "女";
			boyButton.setBackgroundColor(getResources().getColor(R.color.delet));
			boyButton.setImageDrawable(getResources().getDrawable(R.drawable.friends_detail_boy));
			girlButton.setBackgroundColor(getResources().getColor(R.color.dynamic_green));
			girlButton.setImageDrawable(getResources().getDrawable(R.drawable.woman_baide));
		break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	protected void onDestroy() {
		if (avatarBitmap != null) {
			// Frees the circular bitmap's pixels before the activity goes away. After this it can
			// no longer be drawn.
			avatarBitmap.recycle();
		}
		super.onDestroy();
	}

}
