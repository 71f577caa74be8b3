package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeDispatcher.NoticeType;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.ui.ObservableScrollView;
import com.autonavi.love.util.BitmapUtil;
import com.autonavi.love.util.ImageUtils;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.AccountGetProfileRequest;
import com.autonavi.server.aos.responsor.MyProfileResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class MyProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks,
		View.OnClickListener, AdapterView.OnItemClickListener, NoticeDispatcher.NoticeCountListener {
	public TextView remarkView;
	public ImageView genderIcon;
	public static int headerHeight;
	public ImageView backgroundImage;
	public ImageView avatarView;

	private MainActivity activity;
	private Profile profile = null;
	private ArrayList<Visitor> visitors;

	private ImageView settingMessageDot;

	private TextView phoneView;
	private TextView praiseCommentBadge;
	private TextView letterCountView;

	private TextView diaryCountView;
	private TextView routeDaysView;
	private LinearLayout headerLayout;

	private LinearLayout navigationBar;

	private ImageView settingButton;

	private BaseProfileFragment currentFragment;
	private int currentTab;

	//设置头像相关变量
	private String avatarFileName;
	File photoFile;
	private String photoPath;
	private Bitmap avatarBitmap = null;

	public static MyProfileFragment newInstance() {
		MyProfileFragment fragment = new MyProfileFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	public int favourCommentUnread;
	public int feedbackUnread;
	public int pendingCount;
	public int letterUnread;
	public int praiseCommentCount;
	public int newFeedbackCount;
	public int newLetterCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.activity == null) {
			this.activity = (MainActivity) MyApplication.fragmentActivity;
		}

		this.profile = FriendshipManager.getInstance().getCurrentFriend();
		NoticeDispatcher.getInstance().registerCallback(this, NoticeType.Favour, NoticeType.Comment,
				NoticeType.Feedback, NoticeType.Letter);

		praiseCommentCount = activity.prefs.getInt("praise_comment_count", 0);
		newFeedbackCount = activity.prefs.getInt("newfeedback_count", 0);
		newLetterCount = activity.prefs.getInt("new_letter_count", 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content =  inflater.inflate(R.layout.profile_me, null);

		headerLayout = (LinearLayout) content.findViewById(R.id.userinfo_head);
        measureView(headerLayout);
        headerHeight = headerLayout.getMeasuredHeight();

        final LinearLayout topNavigation = (LinearLayout) content.findViewById(R.id.ll_navigation_top);
        content.findViewById(R.id.btn_bbs_top).setOnClickListener(this);
        content.findViewById(R.id.btn_route_top).setOnClickListener(this);
        content.findViewById(R.id.btn_interest_top).setOnClickListener(this);
        navigationBar = (LinearLayout) content.findViewById(R.id.ll_navigation);

        final ObservableScrollView scrollView = (ObservableScrollView) content.findViewById(R.id.scroll);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int[] location = new int[2];
                navigationBar.getLocationInWindow(location);
                int phoneY = ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity);
                if (location[1] <= phoneY) {
                    topNavigation.setVisibility(View.VISIBLE);
                } else {
                    topNavigation.setVisibility(View.GONE);
                }

            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float fingerY = scrollView.lastTouchY;
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_MOVE:
                        float tempY = event.getY();
                        boolean isOnTop = (v.getScrollY() > 0 && scrollView.getChildAt(0).getMeasuredHeight() <= v.getHeight() + v.getScrollY());
                        if (isOnTop && !(tempY > fingerY)) {
                            currentFragment.markShown();
                        }
                        break;
                }
                return false;
            }
        });

		settingButton = (ImageView) content.findViewById(R.id.iv_setting);
		settingButton.setVisibility(View.VISIBLE);
		settingButton.setOnClickListener(this);
		settingMessageDot = (ImageView) content.findViewById(R.id.setting_message);

		TextView bbsTextView = (TextView) content.findViewById(R.id.bbs);
		bbsTextView.setText("日记");
		content.findViewById(R.id.ll_cards).setVisibility(View.GONE);

		backgroundImage = ((ImageView) content.findViewById(R.id.bg_image));
		backgroundImage.setFocusable(true);
		backgroundImage.setFocusableInTouchMode(true);
		backgroundImage.requestFocus();

		content.findViewById(R.id.praise_comment_layout).setOnClickListener(this);
		content.findViewById(R.id.btn_my_letter).setOnClickListener(this);
		praiseCommentBadge = (TextView) content.findViewById(R.id.praise_comment_message);
		letterCountView = (TextView) content.findViewById(R.id.my_letter_count);

		avatarView = ((ImageView) content.findViewById(R.id.avatar));
		avatarView.setOnClickListener(this);
		remarkView = (TextView) content.findViewById(R.id.remark);

		genderIcon = ((ImageView) content.findViewById(R.id.iv_sex));

		phoneView = (TextView) content.findViewById(R.id.contact_phone);

		diaryCountView = (TextView) content.findViewById(R.id.bbs_count);
		routeDaysView = (TextView)  content.findViewById(R.id.route_count);
		favoriteCountView = (TextView) content.findViewById(R.id.interest_count);
		diaryCountTopView = (TextView) content.findViewById(R.id.bbs_count_top);
		routeDaysTopView = (TextView) content.findViewById(R.id.route_count_top);
		favoriteCountTopView = (TextView) content.findViewById(R.id.interest_count_top);

		content.findViewById(R.id.btn_bbs).setOnClickListener(this);
		LinearLayout routeLayout = (LinearLayout) content.findViewById(R.id.btn_route);
        routeLayout.setVisibility(View.VISIBLE);
        routeLayout.setOnClickListener(this);
        content.findViewById(R.id.route_div).setVisibility(View.VISIBLE);
        content.findViewById(R.id.btn_interest).setOnClickListener(this);

		bindProfile();
		fetchProfile();
        ProfileFavoriteFragment fragment = (ProfileFavoriteFragment) activity.getSupportFragmentManager().findFragmentByTag("CollectFragment");
        if (fragment == null)
        {
            fragment = new ProfileFavoriteFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("friendship", profile);
            fragment.setArguments(bundle);
            activity.getSupportFragmentManager().beginTransaction().add(R.id.rl_content, fragment, "CollectFragment").commit();
        } else {
            activity.getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
        currentFragment = fragment;

		return content;
	}

    public void reloadProfile() {
        this.profile = FriendshipManager.getInstance().getCurrentFriend();
        fetchProfile();
    }

	private void fetchProfile() {
		AccountGetProfileRequest request = new AccountGetProfileRequest(activity.getApplicationContext(), 3, 10);
		HttpHelper.get(activity, request.buildUrl(), new TypeToken<MyProfileResponsor>() {},
			new FutureCallback() {
				@Override
				public void onCompleted(Exception e, Object response) {
					handleProfile(e, (MyProfileResponsor) response);
				}});
	}

	private void handleProfile(Exception e, MyProfileResponsor response) {
		if (response != null && response.result) {
			//更新profile
			MyProfileFragment.this.profile.all_bbs = response.profile.all_bbs;
			MyProfileFragment.this.profile.ixnoria_id = response.profile.ixnoria_id;
			MyProfileFragment.this.profile.avatar = response.profile.avatar;
			MyProfileFragment.this.profile.city = response.profile.city;
			MyProfileFragment.this.profile.date_joined = response.profile.date_joined;
			MyProfileFragment.this.profile.gender = response.profile.gender;
			MyProfileFragment.this.profile.is_open = response.profile.is_open;
			MyProfileFragment.this.profile.level = response.profile.level;
			MyProfileFragment.this.profile.name = response.profile.name;
			MyProfileFragment.this.profile.nickname = response.profile.nickname;
			MyProfileFragment.this.profile.phone_number = response.profile.phone_number;
			MyProfileFragment.this.profile.poi = response.profile.poi;
			MyProfileFragment.this.profile.total_bbs = response.profile.total_bbs;
			MyProfileFragment.this.profile.total_memo = response.profile.total_memo;
			MyProfileFragment.this.profile.total_visited = response.profile.total_visited;
			MyProfileFragment.this.profile.uid = response.profile.uid;
			MyProfileFragment.this.profile.total_favorite = response.profile.total_favorite;
			MyProfileFragment.this.visitors = response.visitors;

			MyProfileFragment.this.bindProfile();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.praise_comment_layout:
				startActivity(new Intent(activity, PraiseAndCommentActivity.class));
				break;
			case R.id.about_layout:
				startActivity(new Intent(activity, AboutActivity.class));
			break;
			case R.id.iv_setting:
				startActivity(new Intent(activity, ProfileSettingActivity.class));
				break;
			case R.id.btn_my_letter:
				startActivity(new Intent(activity, MyLetterActivity.class));
				break;
			case R.id.btn_bbs_top:
			case R.id.btn_bbs:
				DiaryFragment diaryFragment = (DiaryFragment) activity.getSupportFragmentManager().findFragmentByTag("DiaryFragment");
				if (currentFragment != null && diaryFragment != null && currentFragment.getClass() == diaryFragment.getClass()) break;
                if (diaryFragment == null)
                {
                    diaryFragment = new DiaryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("friendship", profile);
                    diaryFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.rl_content, diaryFragment, "DiaryFragment").commit();
                } else {
                    activity.getSupportFragmentManager().beginTransaction().show(diaryFragment).commit();
                }
                if (currentFragment != null) {
                    Fragment current = activity.getSupportFragmentManager().findFragmentByTag(currentFragment.getTag());
                    if (current != null) {
                        activity.getSupportFragmentManager().beginTransaction().hide(current).commit();
                    } else {
                        activity.getSupportFragmentManager().beginTransaction().hide(currentFragment).commit();
                    }
                }
				activity.getSupportFragmentManager().executePendingTransactions();
                currentFragment = diaryFragment;
				currentTab = 1;
				break;
			case R.id.btn_route_top:
			case R.id.btn_route:
				ProfileCardFragment cardFragment = (ProfileCardFragment) activity.getSupportFragmentManager().findFragmentByTag("CardProfileFragment");
                if (currentFragment != null && cardFragment != null && currentFragment.getClass() == cardFragment.getClass()) break;
                if (cardFragment == null) {
                    cardFragment = new ProfileCardFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("friendship", profile);
                    cardFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.rl_content, cardFragment, "CardProfileFragment").commit();
                } else {
                    activity.getSupportFragmentManager().beginTransaction().show(cardFragment).commit();
                }
                if (currentFragment != null) {
                    Fragment current = activity.getSupportFragmentManager().findFragmentByTag(currentFragment.getTag());
                    if (current != null) {
                        activity.getSupportFragmentManager().beginTransaction().hide(current).commit();
                    } else {
                        activity.getSupportFragmentManager().beginTransaction().hide(currentFragment).commit();
                    }
                }
                activity.getSupportFragmentManager().executePendingTransactions();
                currentFragment = cardFragment;
                currentTab = 2;
                break;
			case R.id.btn_interest_top:
			case R.id.btn_interest:
                ProfileFavoriteFragment favoriteFragment = (ProfileFavoriteFragment) activity.getSupportFragmentManager().findFragmentByTag("CollectFragment");
                if (currentFragment != null && favoriteFragment != null && currentFragment.getClass() == favoriteFragment.getClass()) break;
                if (favoriteFragment == null) {
                    favoriteFragment = new ProfileFavoriteFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("friendship", profile);
                    favoriteFragment.setArguments(bundle);
                    activity.getSupportFragmentManager().beginTransaction().add(R.id.rl_content, favoriteFragment, "CollectFragment").commit();
                } else {
                    activity.getSupportFragmentManager().beginTransaction().show(favoriteFragment).commit();
                }
                if (currentFragment != null) {
                    Fragment current = activity.getSupportFragmentManager().findFragmentByTag(currentFragment.getTag());
                    if (current != null) {
                        activity.getSupportFragmentManager().beginTransaction().hide(current).commit();
                    } else {
                        activity.getSupportFragmentManager().beginTransaction().hide(currentFragment).commit();
                    }
                }
				activity.getSupportFragmentManager().executePendingTransactions();
                currentFragment = favoriteFragment;
                currentTab = 0;
                break;


				}
	}

	private TextView routeDaysTopView;
	private TextView diaryCountTopView;
	private TextView favoriteCountTopView;
	private TextView favoriteCountView;

	private void bindProfile() {
		refreshBadges();

		if (!TextUtils.isEmpty(this.profile.getAvatarUri())) {
			ImageLoader.getInstance().displayImage(this.profile.getAvatarUri(), this.avatarView);
		}
		this.remarkView.setText(this.profile.nickname);

		updateGenderIcon();

		diaryCountView.setText(this.profile.all_bbs + "篇");
			routeDaysView.setText(TimeFormatter.getDaysSince(this.profile.date_joined) + "天");

		favoriteCountView.setText(this.profile.total_favorite + "个");


		diaryCountTopView.setText(this.profile.all_bbs + "篇");
			routeDaysTopView.setText(TimeFormatter.getDaysSince(this.profile.date_joined) + "天");

		favoriteCountTopView.setText(this.profile.total_favorite + "个");
	}

	public void updateGenderIcon() {
		if (!TextUtils.isEmpty(this.profile.gender) && TextUtils.getTrimmedLength(this.profile.gender) != 0) {
			if (this.profile.gender.equals(getString(R.string.male))) {
				this.genderIcon.setImageResource(R.drawable.friends_detail_boy);
			} else if (this.profile.gender.equals(getString(R.string.female))) {
				this.genderIcon.setImageResource(R.drawable.friends_detail_girl);
			}
		}
	}

	public void refreshBadges() {
		((MainActivity) MyApplication.fragmentActivity).refreshStub();

		ProfileEditFragment editFragment = (ProfileEditFragment) activity.getSupportFragmentManager().findFragmentByTag("ProfileEditFragment");
		if (editFragment != null) {
			editFragment.refreshFeedbackBadge();
		}

		if (favourCommentUnread > 0) {
			if (favourCommentUnread > 99) {
				praiseCommentBadge.setText("99+");
			} else {
				praiseCommentBadge.setText("" + favourCommentUnread);
			}
			praiseCommentBadge.setVisibility(View.VISIBLE);
		} else {
			praiseCommentBadge.setVisibility(View.GONE);
		}

		if (letterUnread > 0) {
			if (letterUnread > 99) {
				letterCountView.setText("99+");
			} else {
				letterCountView.setText("" + letterUnread);
			}
			letterCountView.setVisibility(View.VISIBLE);
		} else {
			letterCountView.setVisibility(View.GONE);
		}

		if (feedbackUnread > 0) {
			settingMessageDot.setVisibility(View.VISIBLE);
		} else {
			settingMessageDot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCountChanged(int count) {
		favourCommentUnread = NoticeType.Favour.getCount() + NoticeType.Comment.getCount() + praiseCommentCount;
		feedbackUnread = NoticeType.Feedback.getCount() + newFeedbackCount;
		letterUnread = NoticeType.Letter.getCount() + newLetterCount;
		refreshBadges();
	}

	@Override
	public void onItemClick(AdapterView<?> view, View convertView , int position, long id) {
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshBadges();
	}

	//设置头像相关代码
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == activity.RESULT_OK) {
			switch (requestCode) {
				// 选择图片
				case 12321:
					Uri uri = data.getData(); //传递图片的uri,通过uri加载其路径
					if (uri != null) {
						if (uri.toString().contains("file://")) {
							String temp = uri.toString();
							String filePath = temp.substring(temp.indexOf(":") + 3);//这里得到的就是文件的绝对路径
							File file = new File(filePath);
							if (file.exists() && file.isFile()) {
								Intent intent = new Intent(activity, ClippingPhotoActivity.class);
								intent.putExtra("image", filePath);
								startActivityForResult(intent, 12322);
							} else {
								Toast.makeText(activity, "文件路径不能解析", Toast.LENGTH_SHORT).show();
							}
						} else {
							Bundle args = new Bundle();
							args.putParcelable("uri", uri);
							activity.getSupportLoaderManager().restartLoader(0, args, this);
						}
					} else {
						// 图库取出为空，相机返回data为空
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap bm = extras.getParcelable("data");
							photoPath = ImageUtils.saveBitmapToCamera(activity, bm);
							Intent intent = new Intent(activity, ClippingPhotoActivity.class);
							intent.putExtra("image", photoPath);
							startActivityForResult(intent, 12322);
						}
					}
					break;
				// 裁剪后的图片
				case 12322:
					avatarBitmap = data.getParcelableExtra("data");
					if (avatarBitmap != null) {
						// 生成缓存文件
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						byte[] fileData = baos.toByteArray();
						BitmapUtil.AvatarResult result = BitmapUtil.makeCircleAvatar(activity.getApplicationContext(), fileData, 100);
						avatarBitmap = result.bitmap;
						avatarFileName = result.path;

						if (photoPath == null) {
							photoPath = ImageUtils.saveBitmapToCamera(activity, avatarBitmap);
						} else {
							photoPath = ImageUtils.saveBitmapToPath(activity, avatarBitmap, photoPath);
						}
						backgroundImage.setImageBitmap(avatarBitmap);
					}
					break;
				// 拍照
				case 12323:
				{
					Intent intent = new Intent(activity, ClippingPhotoActivity.class);
					intent.putExtra("image", photoFile.getAbsolutePath());
					startActivityForResult(intent, 12322);
				}
				break;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri parcelable = args.getParcelable("uri");
		// 图库取出
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader cursorLoader = new CursorLoader(activity, parcelable, proj, null, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader obj, Object data) {
		Cursor cursor = (Cursor)data;
		onCursorLoaded((Loader<Cursor>)obj, cursor);
	}

	public void onCursorLoaded(Loader<Cursor> obj, Cursor cursor) {
		if (activity !=null && !isDetached() && cursor != null) {
			cursor.moveToFirst();
			int columnIndex = 0;
			String filePath = cursor.getString(columnIndex);
			if (filePath != null && filePath.length() > 0) {
				Intent intent = new Intent(activity, ClippingPhotoActivity.class);
				intent.putExtra("image", filePath);
				startActivityForResult(intent, 12322);
			}
			if (Build.VERSION.SDK_INT < 14) {
				cursor.close();
			}
		}
	}


	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			backgroundImage.setFocusable(true);
			backgroundImage.setFocusableInTouchMode(true);
			backgroundImage.requestFocus();
		}

	}

    /**
     * Measures the view in advance so that its measured height is available.
     */
    private void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		view.measure(childWidthSpec, childHeightSpec);
	}
}
