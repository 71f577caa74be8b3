/*
 * Lists one user's posts inside a profile screen and resizes the list so it fills the space under
 * the profile header. A full reload replaces the list; it runs on view creation and on
 * pull-to-refresh. markLoaded also reloads from the start, and markShown appends the next page
 * keyed on the last post's create_time. Each successful response updates the shared bbsList, the
 * adapter and the cached height sums in measuredHeight and measuredItemCount. fitListHeight then
 * sets the list's layout height.
 */
package com.autonavi.love;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.autonavi.love.adapter.DiaryFragmentAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.MyBbs;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.holder.DiaryFragmentHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.ui.XListView;
import com.autonavi.love.ui.XListView.XListViewListener;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsUserBbsRequest;
import com.autonavi.server.aos.responsor.UserBbsResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class DiaryFragment extends BaseProfileFragment implements OnItemClickListener,XListViewListener{
	
	public XListView listView;
	public DiaryFragmentAdapter adapter;
	public ArrayList<MyBbs> bbsList;
	private ProfileActivity profileActivity;
	private Friendship friendship;

	//是否显示更多
	private int lastPageSize;
	//允许的分页数目
	private final int pageSize = 20;
	
	/*动态更改list的高度需要的变量*/
	//当前的高度
	private int measuredHeight;
	//当前已经测量过对象个数
	private int measuredItemCount;
	
	
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		profileActivity=(ProfileActivity) activity;
	}

	@Override
	public void markLoaded(){		
		// Time 0 with direction 0 makes the callback clear the list first, so this reloads from
		// the start instead of appending.
		loadBbsPage(0,0);
	}
	
	
	@Override
	public android.view.View onCreateView(LayoutInflater inflater ,ViewGroup container ,Bundle savedInstanceState){
		
		View v=inflater.inflate(R.layout.fragment_diary, null);
		
		listView=(XListView) v.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		
		listView.setXListViewListener(this);
		
		// bbsList and adapter outlive the view, so a recreated view reuses the posts already
		// loaded instead of starting empty.
		if(bbsList==null) bbsList=new ArrayList<MyBbs>();
		
		if(adapter==null) adapter=new DiaryFragmentAdapter(profileActivity, bbsList, R.layout.diary_list_item , DiaryFragmentHolder.class);
		listView.setAdapter(adapter);
		
		fitListHeight(listView);
		
		// The "friendship" argument may be absent; loadBbsList then only clears the flags and
		// stops the refresh indicator.
		friendship = getArguments().getParcelable("friendship");
		loadBbsList();
		return v;
	}
	
	
	@Override
	public void markShown(){
		super.markShown();
		// lastPageSize holds the size of the last successful response, and only a full page of 20
		// asks for more. Example: after a 20-item page, the next request starts from the last
		// item's create_time with direction 1 and appends. A shorter last page resets only the
		// flags.
		if(bbsList!=null&&bbsList.size()>0&&lastPageSize==pageSize)
			loadBbsPage(bbsList.get(bbsList.size()-1).create_time, 1);
		else{
			setLoaded(false);
			setShown(false);
		}
		
	}
	
	private void loadBbsList(){
		super.markLoaded();
		if(friendship==null){
			setShown(false);
			setLoaded(false);	
			listView.stopRefresh();
		}else{
			BbsUserBbsRequest bbsRequest=new BbsUserBbsRequest(profileActivity, friendship.uid);
			HttpHelper.getWithDialog(profileActivity, bbsRequest.buildUrl(),new TypeToken<UserBbsResponsor>() {}, 
			new FutureCallback<UserBbsResponsor>() {
				
				public void onCompleted(Exception ex, UserBbsResponsor result) {
					if(result!=null&&result.result){						
						bbsList.clear();
						// The height cache restarts with a count of 1, so the next fitListHeight
						// sums rows from index 1 on; it uses index 0 only when the adapter holds a
						// single item.
						measuredItemCount=1;
						measuredHeight=0;
						bbsList.addAll(result.bbs_list);
						adapter.notifyDataSetChanged();
						fitListHeight(listView);
						lastPageSize=result.bbs_list.size();
					}
					// The flags are cleared and the refresh header stopped on every outcome,
					// errors included, so a failed load can be started again.
					setShown(false);
					setLoaded(false);
					listView.setRefreshTime(TimeFormatter.getCurrentTime());
					listView.stopRefresh();		
				}
			}, null);
		}
	}
	
	private void loadBbsPage(long create_time,final int direction){
		super.markLoaded();
		if(friendship==null){
			setShown(false);
			setLoaded(false);
		}else{
			BbsUserBbsRequest bbsRequest=new BbsUserBbsRequest(profileActivity, friendship.uid, create_time,String.valueOf(direction));
			HttpHelper.getWithDialog(profileActivity, bbsRequest.buildUrl(),new TypeToken<UserBbsResponsor>() {}, 
			new FutureCallback<UserBbsResponsor>() {
				
				public void onCompleted(Exception ex, UserBbsResponsor result) {
					if(result!=null&&result.result){						
						// Only direction 0 replaces the list and resets its height cache.
						// Direction 1 appends and keeps the cached sum for rows already measured.
						if(direction==0){ bbsList.clear();measuredItemCount=1;measuredHeight=0;};
						bbsList.addAll(result.bbs_list);
						adapter.notifyDataSetChanged();
						fitListHeight(listView);
						lastPageSize=result.bbs_list.size();
					}
					// The loading dialog is handed to the request and also dismissed here once any
					// response arrives.
					profileActivity.mLoadingDialog.dismiss();
					setShown(false);
					setLoaded(false);
				}
			},profileActivity.mLoadingDialog);
		}
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
		
		
	}

	

	public void fitListHeight(ListView listView){
		fitListHeight(listView, false);
	}
	
	/**
	 * 
	 * @param listView
	 * @param hasUpdate  是否重新测量所有的item
	 */
	public void fitListHeight(ListView listView,boolean hasUpdate){
		// Measures only rows at or past measuredItemCount and adds them to the cached
		// measuredHeight, so appending a page costs only the new rows. hasUpdate restarts the sum
		// from index 0.
		ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter != null) {
 
            int totalHeight = 0;
            //重新测量所有的item
            if(hasUpdate){measuredItemCount=0;measuredHeight=0;}
            
            //只有一个item时从第一个开始测量
            int i=measuredItemCount;
            if(listAdapter.getCount()==1) i=0;
            for (; i < listAdapter.getCount(); i++) {				
                View listItem = listAdapter.getView(i, null, listView);
                // Zero measure specs are UNSPECIFIED, so each row reports its natural height.
                listItem.measure(0, 0);
                measuredHeight+=listItem.getMeasuredHeight();
            }
            measuredItemCount=listAdapter.getCount();
            totalHeight=measuredHeight;
 
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Example: rows summing to 300 px, with 3 rows and a 2 px divider, give 300 + 2 × 2 =
            // 304.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

            // On the user's own profile the minimum height is the screen height minus the header
            // and status bar, plus diary_margin_top. On another user's profile,
            // profile_send_letter is also subtracted. A shorter list is stretched to that minimum.
            // A taller one gets the margin added (own profile) or the margin plus
            // profile_send_letter (other profile).
            if(profileActivity.profile.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid))
            	if(params.height<(ScreenUtils.getScreenHeight(MyApplication.fragmentActivity)-ProfileActivity.headerHeight-ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity))+(int)getResources().getDimension(R.dimen.diary_margin_top)){
            		params.height=ScreenUtils.getScreenHeight(MyApplication.fragmentActivity)-ProfileActivity.headerHeight-ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)+(int)getResources().getDimension(R.dimen.diary_margin_top);
            	}else{
            		params.height+=(int)getResources().getDimension(R.dimen.diary_margin_top);
            	}
            else
            	if(params.height<(ScreenUtils.getScreenHeight(MyApplication.fragmentActivity)-ProfileActivity.headerHeight-ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)-(int)getResources().getDimension(R.dimen.profile_send_letter))+(int)getResources().getDimension(R.dimen.diary_margin_top)){
            		params.height=ScreenUtils.getScreenHeight(MyApplication.fragmentActivity)-ProfileActivity.headerHeight-ScreenUtils.getStatusBarHeight(MyApplication.fragmentActivity)-(int)getResources().getDimension(R.dimen.profile_send_letter)+(int)getResources().getDimension(R.dimen.diary_margin_top);
            	}else
            		params.height=(int)(params.height+getResources().getDimension(R.dimen.profile_send_letter)+getResources().getDimension(R.dimen.diary_margin_top));
            
            listView.setLayoutParams(params);
        }
    }

	@Override
	public void onRefresh(){
		// Pull-to-refresh reuses the full reload. onLoadMore does nothing, because paging is
		// driven by markShown.
		loadBbsList();
	}

	@Override
	public void onLoadMore(){
		
	}
	
	
	
}
