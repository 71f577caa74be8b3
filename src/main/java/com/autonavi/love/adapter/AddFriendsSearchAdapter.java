/*
 * Shows phone contacts and registered users in one list, filters them by typed text, and turns a
 * row click into a friend request or an SMS invitation. The filter scans the full contact list and
 * copies the matches into the displayed list. It tells the listener when nothing matched. Row
 * filling and click handling are static so another list can reuse them. A click reads the row's
 * data back from the view tags that showRow sets, and adding someone without a uid first asks the
 * server whether their phone number is registered.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.autonavi.love.AddFriendsActivity;
import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.holder.AddFriendsListAdapterHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.SmsHelper;
import com.autonavi.server.aos.request.ContactInviteRequest;
import com.autonavi.server.aos.account.ContactsLookup;
import com.autonavi.server.aos.responsor.ContactsLookUpResponsor;
import com.autonavi.server.aos.responsor.InvitationResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddFriendsSearchAdapter extends BaseAdpter<Friendship, AddFriendsListAdapterHolder>
		implements View.OnClickListener ,Filterable {
	/** 通讯录联系人 */
	private List<Friendship> mSourceList;
	private BaseActivity mActivity;
	private EmptyAdapterListener mListener;
	/**
	 * Shared by every instance: the avatar is cached in memory and on disk, and the blue
	 * placeholder is shown while loading, for an empty URL and on failure.
	 */
	static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.userinfo_avatar_blue)
			.showImageOnFail(R.drawable.userinfo_avatar_blue)
			.showStubImage(R.drawable.userinfo_avatar_blue)
			.build();

	/**
	 * contactsList is what the filter searches. dataList is what is shown, and publishing a filter
	 * result clears it in place, so it must be mutable and must not be the same object as
	 * contactsList.
	 */
	public AddFriendsSearchAdapter(BaseActivity activity, List<Friendship> dataList,
								   List<Friendship> contactsList, int listitemResource, Class<AddFriendsListAdapterHolder> holderClazz,
								   EmptyAdapterListener listener) {  
		super(activity, dataList, listitemResource, holderClazz);
		mSourceList = contactsList;
		mListener = listener;
		mActivity = activity;
	}

   /**
    * Swaps the displayed list reference; later filter results clear and refill this new list, not
    * the old one.
    */
   public void refreshData(List<Friendship> datas) {
	   this.dataList = datas;
	   this.notifyDataSetChanged();
   }

	@Override
	protected void handleView(AddFriendsListAdapterHolder holder, int position) {
		Object obj = getItem(position);
		// A null item leaves the recycled row showing whatever it showed before.
		if (obj == null) {
			return;
		}
		showRow(holder, (Friendship) obj);
	}

	/**
	 * Fills a row of the search list or of the add-friends list: a phone contact to invite, or a
	 * registered user to add.
	 */
	public static void showRow(AddFriendsListAdapterHolder holder, Friendship item) {
		Profile pro = item.profile;
		// A profile-less entry is a plain contact: the button invites, and the avatar tag is
		// cleared so clickRow ignores avatar taps on this row.
		if (pro == null) {
			holder.name.setText(item.name);
			holder.contactName.setVisibility(View.GONE);
			holder.avater.setImageResource(R.drawable.photo_default_list);
			holder.avater.setTag(null);
			holder.btnAdd.setText("+ 邀请");
			holder.btnAdd.setBackgroundResource(R.drawable.button_blue_bg);
			holder.btnAdd.setTag(item);
		} else {
			// clickRow reads this tag to open the profile.
			holder.avater.setTag(pro);
			if (!TextUtils.isEmpty(pro.avatar)) {
				ImageLoader.getInstance().displayImage(pro.avatar, holder.avater,options);
			} else {
				holder.avater.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			holder.name.setText(pro.nickname);
			// Both branches set visibility because rows are recycled and may still show the
			// previous row's contact name.
			if (!TextUtils.isEmpty(pro.contactName)) {
				holder.contactName.setVisibility(View.VISIBLE);
				holder.contactName.setText("(" + pro.contactName + ")");
			} else {
				holder.contactName.setVisibility(View.GONE);
			}
			holder.btnAdd.setText("+ 添加");
			holder.btnAdd.setBackgroundResource(R.drawable.button_green_bg);
			// The button tag is what clickRow passes to addFriend.
			holder.btnAdd.setTag(pro);
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				// A null prefix leaves results.values null, so publishResults keeps the current
				// list unchanged.
				FilterResults results = new FilterResults();
				ArrayList<Friendship> filterList = new ArrayList<Friendship>();
				if (null != prefix) {
					if (mSourceList != null && mSourceList.size() > 0) {
						for (Friendship items : mSourceList) {
							if(TextUtils.isEmpty(items.phone_number)){
								items.reset();
							}
							// The match is a case-insensitive substring test, so an empty prefix
							// matches every entry. A digits-only prefix such as "138" also matches
							// a contact whose phone number contains "138", even when the name does
							// not.
							if (items.getNameOrNiceName().toLowerCase(Locale.CHINA).contains(prefix.toString().toLowerCase(Locale.CHINA))) {
								filterList.add(items);
							} else if (TextUtils.isDigitsOnly(prefix)
									&& items.phone_number.contains(prefix)) {
								filterList.add(items);
							}
						}
					}
					results.values = filterList;
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.values != null) {  
					// Android runs performFiltering off the UI thread and publishResults on it, so
					// dataList is only changed here.
					dataList.clear();  
					dataList.addAll((ArrayList<Friendship>) results.values);
					if (dataList.size() == 0) {
						// The listener is called when the list becomes empty and must be non-null
						// by then.
						mListener.empterAdapter();
					} 
					notifyDataSetChanged();  
				}
			}
		};
	}

	@Override
	protected void setListener(AddFriendsListAdapterHolder holder) {
		super.setListener(holder);
		// Every new row sends its button and avatar taps to this adapter's onClick.
		mHolder.btnAdd.setOnClickListener(this);
		mHolder.avater.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		clickRow(activity, mHolder, v);
	}

	/**
	 * A click in a row of either list: the avatar opens the user's profile, the button adds or
	 * invites. lastHolder is any row's holder, used only for the view ids.
	 */
	public static void clickRow(BaseActivity activity, AddFriendsListAdapterHolder lastHolder, View v) {
		// Rows share one layout, so comparing ids with any holder's views tells which kind of view
		// was tapped.
		if (v.getId() == lastHolder.avater.getId()) {
			Profile pro = (Profile) v.getTag();
			if (pro != null) {
				Intent intent = new Intent(activity,ProfileActivity.class);
				intent.putExtra("friendship", new Friendship(pro));
				activity.startActivity(intent);
			}
		} else if (v.getId() == lastHolder.btnAdd.getId()) {
			((AddFriendsActivity)activity).hideKeyboard();
			addFriend(activity, (Profile) v.getTag());
		}
	}

	/**
	 * Used by the search list and by the add-friends list.
	 */
	public static void addFriend(final BaseActivity activity, final Profile profile) {
		// A profile with a uid goes straight to the confirm dialog. Without one, the phone number
		// decides between an in-app request and an SMS.
		if (TextUtils.isEmpty(profile.uid)) {
		    //没有uid的话，用手机号去联系人库匹配，匹配到的话显示邀请，否则发短信邀请
			final String phone_number = profile.phone_number;
			//查询手机是否是已经注册的用户
			ContactsLookup requestBody = new ContactsLookup(activity.getApplicationContext(),phone_number);
			HttpHelper.getWithParam(activity.getApplicationContext(), 
					requestBody.buildUrl(), "contacts", phone_number, new TypeToken<ContactsLookUpResponsor>() {
					}, new FutureCallback<ContactsLookUpResponsor>() {
						@Override
						public void onCompleted(Exception e, ContactsLookUpResponsor result) {
							// The dialog is dismissed in every case. An error, a null result or
							// result false shows nothing more.
							activity.mLoadingDialog.dismiss();
							if (result != null&&result.result) {
								ArrayList<Friendship> contacts = result.contacts;
								if(contacts.size()>0){
									// Only the first registered match is invited.
									Friendship frd = contacts.get(0);
									showInvitaDialog(activity, frd.uid);
								}else{
									SmsHelper.sendSmsWithBody(activity, profile.phone_number, activity.getResources().getString(R.string.invitation_msg));
								}
							}
						}
			}, activity.mLoadingDialog);
		} else {
			showInvitaDialog(activity, profile.uid);
		}
	}

	/**
	 * Nothing is sent until the user confirms. Success and failure are each reported with a toast.
	 */
	public static void showInvitaDialog(final BaseActivity activity, final String uid) {
		DialogHelper.showConfirmDialog(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.dismissDialog();
				activity.mLoadingDialog.show();
				ContactInviteRequest requestBody = new ContactInviteRequest(activity, uid);
				HttpHelper.getWithDialog(activity, requestBody.buildUrl(),
						new TypeToken<InvitationResponsor>() {
						},
						new FutureCallback<InvitationResponsor>() {
							@Override
							public void onCompleted(Exception e,	InvitationResponsor result) {
								activity.mLoadingDialog.dismiss();
								if(result!=null&&result.result){
									NoticeItem invite = result.invite;
									// The notice type is set before the invite is handed to the
									// NoticeManager. That manager is fetched through
									// MyApplication.fragmentActivity, which must be a
									// MainActivity.
									invite.notice_type =	10;
									NoticeManager.getInstance((MainActivity)MyApplication.fragmentActivity).addNotice(invite);
									Toast.makeText(activity, "申请已发出", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(activity, "添加失败", Toast.LENGTH_SHORT).show();
								}
							}
				}, activity.mLoadingDialog);
			}
		},"你确定向对方发送申请么");
	}

	/**
	 * Called when a filter result is empty.
	 */
	public interface EmptyAdapterListener {
		void empterAdapter();
	}
}
