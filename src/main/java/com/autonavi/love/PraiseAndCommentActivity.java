/*
 * Shows the current user's comment and praise notices in a pull-to-refresh list. The list is first
 * loaded from a per-user JSON cache file and then merged with fresh notices from the server.
 * loadData starts LoadCacheTask, whose result reaches setNoticeList, which triggers loadNotices to
 * fetch notice types 6 and 7 and prepend them. Pulling the list runs the same fetch. onPause
 * cancels any pending load and writes the list back through SaveCacheTask. The clear button
 * deletes the cache file and empties the list once the user confirms.
 */
package com.autonavi.love;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.love.data.Profile;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.FileUtil;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.NoticeRequest;
import com.autonavi.server.aos.responsor.NoticeResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class PraiseAndCommentActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<PinnedSectionListView> {
	/**
	 * Taken from a static application field when the activity is constructed; it supplies the
	 * context, the layout inflater and the preferences used below.
	 */
	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
	private PullToRefreshListView listView;
	private TextView titleView;
	private TextView rightButton;
	private Button leftButton;
	private PraiseAdapter adapter;
	/**
	 * Shared with PraiseAdapter and holds the newest server notices first; it stays null until the
	 * cache load delivers a list, and the adapter reports zero rows meanwhile.
	 */
	private ArrayList<NoticeItem> noticeList;
	private LoadCacheTask loadTask;
	/**
	 * Doubles as the file name under the app's files directory, used for loading, saving and
	 * deleting the cache.
	 */
	private String cacheKey;
	/**
	 * Written to preferences under praise_comment_count and pushed to the main activity and
	 * profile fragment in onDestroy.
	 */
	private int praiseCommentCount;

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_praise_and_comment);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		titleView = (TextView) findViewById(R.id.txt_title);
		rightButton = (TextView) findViewById(R.id.btn_right);
		leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void loadData() {
		super.loadData();
		adapter = new PraiseAdapter();
		listView.setAdapter(adapter);
		titleView.setText("赞与评论");
		rightButton.setText("清空");
		String phoneNumber = FriendshipManager.getInstance().getCurrentFriend().phone_number;
		// Scopes the cache per phone number, so user 123 reads and writes
		// "123_notice_praise_comment"; with no phone number a single shared key is used.
		if (phoneNumber == null) {
			cacheKey = "notice_praise_comment";
		} else {
			cacheKey = phoneNumber + "_notice_praise_comment";
		}
		// The loading dialog is shown in the task's onPreExecute and is later dismissed by the
		// network callback in loadNotices.
		loadTask = new LoadCacheTask(mLoadingDialog, cacheKey);
		loadTask.execute();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
	}

	private void loadNotices(final PullToRefreshBase<PinnedSectionListView> refreshView) {
		NoticeRequest request = new NoticeRequest(mainActivity.getApplicationContext());
		// These two types match the adapter's switch: 6 renders a comment row, 7 renders a praise
		// row using the favour data.
		request.setNoticeType("6,7");
		// The TypeToken makes the helper deliver a NoticeResponsor<NoticeItem>, which is why the
		// raw result in onCompleted can be cast without checking.
		HttpHelper.getWithDialog(mainActivity.getApplicationContext(), request.buildUrl(),
				new TypeToken<NoticeResponsor<NoticeItem>>() {
				}, new FutureCallback() {
					@Override
					public void onCompleted(Exception e, Object result) {
						@SuppressWarnings("unchecked")
						final NoticeResponsor<NoticeItem> responsor = (NoticeResponsor<NoticeItem>) result;
						handleResult(e, responsor);
					}

					public void handleResult(Exception e, NoticeResponsor<NoticeItem> responsor) {
						// On failure the list is left unchanged; only the refresh indicator and
						// the dialog are closed.
						if (e != null) {
							e.printStackTrace();
							if (refreshView != null) {
								refreshView.onRefreshComplete();
							}
							mLoadingDialog.dismiss();
						} else {
							// This early exit applies only to a pull refresh with no network; the
							// initial load passes a null view and always proceeds, and the early
							// return leaves the dialog as it is.
							if (refreshView != null
									&& !HttpHelper.isNetworkAvailable(mainActivity, true)) {
								refreshView.post(new Runnable() {
									@Override
									public void run() {
										refreshView.onRefreshComplete();
									}
								});
								return;
							}
							if (responsor != null && responsor.result) {
								if (responsor.notice_list != null && responsor.notice_list.size() > 0) {
									ArrayList<NoticeItem> notice_list = responsor.notice_list;
									// Inserting at index 0 puts fetched notices above cached ones
									// without comparing them, so cached [A, B] plus fetched [C, A]
									// gives [C, A, A, B].
									noticeList.addAll(0, notice_list);
									adapter.notifyDataSetChanged();
								}
							}

							if (refreshView != null) {
								// Builds the "last updated" text for the pull header from the
								// current time, with the date and time abbreviated.
								String label = DateUtils.formatDateTime(MyApplication.getInstance(),
										System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
								// Call onRefreshComplete when the list has been refreshed.
								refreshView.onRefreshComplete();
								listView.onRefreshComplete();
							}
							mLoadingDialog.dismiss();
						}
					}
				}, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops a late cache result from calling setNoticeList; the save below runs on
		// every pause with whatever list is current, including null.
		if(loadTask!=null)
			loadTask.cancel(true);
		new SaveCacheTask(cacheKey).execute(noticeList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// This activity is passed as the dialog's click listener, so its confirm and cancel
			// buttons come back to this method as R.id.confirm and R.id.cancel.
			DialogHelper.showDialog(this, this, this, "", "确定清空所有内容吗？", "取消", "确定");
			break;
		case R.id.confirm:
			// The file is deleted off the UI thread, and the in-memory list is cleared only
			// afterwards in onPostExecute, which runs on the UI thread.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					FileUtil.deleteFile(cacheKey);
					return null;
				}

				@Override
				protected void onPostExecute(Void cached) {
					DialogHelper.dismissDialog();
					noticeList.clear();
					adapter.notifyDataSetChanged();
				}
			}.execute();
			break;
		case R.id.cancel:
			DialogHelper.dismissDialog();
			break;
		}
	}

	/**
	 * Called with the cached list; the follow-up fetch gets no refresh view, so only the dialog is
	 * dismissed when it finishes.
	 */
	public void setNoticeList(ArrayList<NoticeItem> noticeList) {
		this.noticeList = noticeList;
		loadNotices(null);
	}

	@Override
	public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
		loadNotices(refreshView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's first row is the pull-to-refresh header
		long bbs_id = noticeList.get(position - 1).bbs.bbs_id;
		Profile profile = noticeList.get(position - 1).bbs.profile;
		Intent intent = new Intent(this, ThreadsDetailActivity.class);
		// ThreadsDetailActivity receives the thread id under bundle_key_bbsId and the author
		// profile as a parcelable under bundle_key_profile.
		intent.putExtra("bundle_key_bbsId", bbs_id);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bundle_key_profile", profile);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		mainActivity.prefs.edit().putInt("praise_comment_count", praiseCommentCount).apply();
		mainActivity.feedbackCount = praiseCommentCount;
		// The fragment may not exist yet, so only the preference and the activity field are
		// updated unconditionally.
		if (mainActivity.profileFragment != null) {
			mainActivity.profileFragment.praiseCommentCount = praiseCommentCount;
			mainActivity.profileFragment.onCountChanged(praiseCommentCount);
		}
		super.onDestroy();
	}

	/**
	 * Every row uses the same layout and none are pinned, so the pinned-section list behaves like
	 * a plain list.
	 */
	class PraiseAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
		private LayoutInflater inflater;

		public PraiseAdapter() {
			inflater = mainActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return noticeList == null ? 0 : noticeList.size();
		}

		@Override
		public Object getItem(int position) {
			return noticeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.praise_comment_listitem, null);
				holder = new ViewHolder();
				holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
				holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
				holder.themeView = (TextView) convertView.findViewById(R.id.theme_content);
				holder.nicknameView = (TextView) convertView.findViewById(R.id.nicename);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.placeView = (TextView) convertView.findViewById(R.id.tv_place);
				holder.praiseIcon = (ImageView) convertView.findViewById(R.id.iv_praise);
				// The listener is attached once per inflated row and reads the item from the
				// avatar's tag, which getView resets on every bind, so a recycled row opens the
				// profile of the notice it currently shows.
				holder.avatarView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NoticeItem item = (NoticeItem) v.getTag();
						switch (item.notice_type) {
						case 6:
							// Anonymous comments open no profile.
							if (item.comment.is_anonymity != 1) {
								Intent intent = new Intent(mainActivity, ProfileActivity.class);
								intent.putExtra("friendship", item.comment.profile);
								startActivity(intent);
							}
							break;
						case 7:
							Intent intent = new Intent(mainActivity, ProfileActivity.class);
							intent.putExtra("friendship", item.favour.profile);
							startActivity(intent);
							break;

						default:
							break;
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final NoticeItem item = noticeList.get(position);
			// Recycled rows still carry the previous avatar, so the default image is set before
			// any asynchronous load replaces it.
			holder.avatarView.setImageResource(R.drawable.photo_default_list);
			holder.avatarView.setTag(item);
			switch (item.notice_type) {
			case 6:
				holder.praiseIcon.setVisibility(View.GONE);
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(item.comment.content);
				if (item.comment.is_anonymity == 1) {
					// An anonymous commenter shows this fixed label, and no avatar is loaded for
					// them.
					holder.nicknameView.setText("匿名用户");
				} else {
					if (item.comment.profile != null) {
						if (!TextUtils.isEmpty(item.comment.profile.avatar)
								&& item.comment.profile.avatar != null) {
							ImageLoader.getInstance().displayImage(item.comment.profile.avatar,
									holder.avatarView, DisplayImageOptions.createSimple());

						}
					}
					if (item.comment.profile != null) {
						if (!TextUtils.isEmpty(item.comment.profile.nickname)) {
							holder.nicknameView.setText(item.comment.profile.nickname);
						}
					}
				}
				break;
			case 7:
				holder.praiseIcon.setVisibility(View.VISIBLE);
				holder.contentView.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(item.favour.profile.avatar)
						&& item.favour.profile.avatar != null) {
					ImageLoader.getInstance().displayImage(item.favour.profile.avatar,
							holder.avatarView, DisplayImageOptions.createSimple());
				}
				holder.nicknameView.setText(item.favour.profile.nickname);
				break;

			default:
				break;
			}
			// create_time is treated as seconds; the long multiplier makes the product a long, so
			// 1000 becomes 1000000 milliseconds.
			holder.timeView.setText(TimeFormatter.formatTime(item.create_time * 1000L));
			holder.themeView.setText(item.bbs.content);
			holder.placeView.setText(item.bbs.poi.name);
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView avatarView;
		TextView nicknameView;
		TextView timeView;
		TextView contentView;
		TextView themeView;
		TextView placeView;
		ImageView praiseIcon;
	}

	/**
	 * Reads the cached notice list on a background thread and hands it to setNoticeList, which
	 * starts the network fetch.
	 */
	class LoadCacheTask extends AsyncTask<Void, Void, ArrayList<NoticeItem>> {
		private Dialog dialog;

		private String cacheFileName;

		public LoadCacheTask(Dialog dialog, String cacheFileName) {
			this.dialog = dialog;
			this.cacheFileName = cacheFileName;
		}

		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				dialog.show();
			}
		}

		@Override
		protected ArrayList<NoticeItem> doInBackground(Void... params) {
			// Starts with an empty list, so a missing file or a failed read still produces a
			// usable, empty result.
			ArrayList<NoticeItem> cached = new ArrayList<NoticeItem>();
			File file = new File(MyApplication.getInstance().getFilesDir(), cacheFileName);
			if (file.exists()) {
				String result = null;
				byte[] bytes = FileUtil.readFile(MyApplication.getInstance(), cacheFileName);
				if (bytes != null) {
					result = new String(bytes);
					cached = new Gson().fromJson(result,
							new TypeToken<ArrayList<NoticeItem>>() {
							}.getType());
				}
			}
			// A task cancelled in onPause returns null instead of the parsed list.
			if (this.isCancelled()) {
				return null;
			}
			return cached;
		}

		@Override
		protected void onPostExecute(ArrayList<NoticeItem> cached) {
			if (this.isCancelled()) {
				dialog.dismiss();
			} else {
				setNoticeList(cached);
			}
		}
	}

	/**
	 * Serializes the notice list to JSON and writes it to the cache file named by the key.
	 */
	class SaveCacheTask extends AsyncTask<ArrayList<NoticeItem>, Void, Void> {
		private String cacheKey;

		public SaveCacheTask(String cacheKey) {
			this.cacheKey = cacheKey;
		}

		@Override
		protected Void doInBackground(ArrayList<NoticeItem>... params) {
			ArrayList<NoticeItem> noticeList = params[0];
			String result = null;
			// Null or empty lists are not written, so after a clear the deleted file is not
			// recreated and any existing file is otherwise kept.
			if (noticeList != null && noticeList.size() != 0) {
				result = new Gson().toJson(noticeList);
				FileUtil.writeFile(MyApplication.getInstance(), cacheKey, result);
			}
			return null;
		}
	}
}
