/*
 * Shows the discussion list for one place. The place id, name and profile arrive as Intent extras,
 * the title shows the name, and the send bar opens a reply screen for the same place. Each time
 * the activity starts it requests the place's discussion list with a loading dialog. A
 * pull-to-refresh repeats the request without a dialog and pushes the returned list into the
 * current DiscussAdapter. Both reply paths go through checkResponse, which decides whether the
 * data is usable and shows error toasts.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Profile;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.PoiBbsListByPlaceRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.DiscussListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class PoiDiscussListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>{
	/**
	 * Set from the Intent with -1 as the default; a negative value means no place, and both load
	 * paths then skip the request.
	 */
	private long placeId;
	private String placeName;
	private Profile profile = null;
	
    private ImageButton backButton;
    private ImageButton rightButton;
	private TextView titleView;
    private RelativeLayout sendLayout;
	
	private PullToRefreshListView discussListView;
	private DisplayImageOptions displayOptions;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_discuss_list);
        
        Intent intent = getIntent();
        placeId = intent.getLongExtra("bundle_key_placeId", -1L);
        placeName = intent.getStringExtra("bundle_key_placeName");
        profile = (Profile) intent.getSerializableExtra("bundle_key_profile");
        
        discussListView = (PullToRefreshListView) findViewById(R.id.discuss_list);
        
        displayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
        
        sendLayout = (RelativeLayout) findViewById(R.id.send_layout);
        sendLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent(PoiDiscussListActivity.this, DiscussReplyActivity.class);
				// Passes the same place id so the reply screen works on this place.
				sendIntent.putExtra("bundle_key_placeId", placeId);
				startActivity(sendIntent);
			}
		});
        
        titleView = (TextView) findViewById(R.id.txt_title);
        // A missing name leaves the title text that the layout defines.
        if(placeName != null){
        	titleView.setText(placeName);
        }
        
        
        backButton = (ImageButton) findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        rightButton = (ImageButton) findViewById(R.id.btn_right);
        
		// Each of the three choice listeners adds its own dialog fragment under its own tag when
		// its menu entry is chosen.
		ChoiceDialogFragment.OnChoiceListener addRemarkListener = new ChoiceDialogFragment.OnChoiceListener() {
			
			@Override
			public void onChoiceSelected(View v, int which) {
				
				RemarkDialog2 f = new RemarkDialog2();
				getSupportFragmentManager().beginTransaction()
				.add(f, "EditRemarkFragment").commit();
			}
		};
		
		ChoiceDialogFragment.OnChoiceListener deleteListener = new ChoiceDialogFragment.OnChoiceListener() {
			
			@Override
			public void onChoiceSelected(View v, int which) {
				DeleteFeedDialogFragment f = new DeleteFeedDialogFragment();
				getSupportFragmentManager().beginTransaction()
				.add(f, "DeleteConfirmFragment").commit();				                             
			}
		};
		
		ChoiceDialogFragment.OnChoiceListener correctListener = new ChoiceDialogFragment.OnChoiceListener() {
			
			@Override
			public void onChoiceSelected(View v, int which) {
				StayPoiCorrectDialog f = new StayPoiCorrectDialog();
				getSupportFragmentManager().beginTransaction()
				.add(f, "CandinatesFragment").commit();
			}
		};
		
        
        rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three labels are passed in the same order as the three listeners that follow
				// them.
				ChoiceDialogFragment f = ChoiceDialogFragment.newInstance("添加备注", "抹掉", "修正", 
						addRemarkListener, deleteListener,correctListener);
				getSupportFragmentManager().beginTransaction()
		        .add(f, "MenuSettingFragment").commit();
				
			}
		});
	
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The request runs on every onStart, so coming back from the reply screen reloads the
        // list.
        if (discussListView != null) {
            mLoadingDialog.dismiss();
            // Without a valid place id from the Intent there is nothing to load, so no request is
            // made.
            if (placeId < 0) {
                return;
            }
            // When the network check fails, the request is skipped entirely.
            if(HttpHelper.isNetworkAvailable(this, false)){
            	PoiBbsListByPlaceRequest req = new PoiBbsListByPlaceRequest(this, placeId);
            	String url = req.buildUrl();
            	HttpHelper.getWithDialog(this,url, new TypeToken<DiscussListResponsor>(){},
    					new FutureCallback<DiscussListResponsor>() {

    						@Override
    						public void onCompleted(Exception ex, DiscussListResponsor Responsor) {
    							// Data is used only when checkResponse returns true, that is, a
    							// successful reply whose notice reports a non-zero total.
    							if(checkResponse(ex, Responsor)){
									ArrayList<Discuss> discusses = Responsor.bbs_list;
									
									discussListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											
											
										}
									});

								}
    							mLoadingDialog.dismiss();
    					        
    						}
    					}, mLoadingDialog);
	        }
        }
    }
    
    
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A refresh needs both a valid place id and a network. Otherwise the connection-error
		// toast is shown and the pull indicator is reset.
		if(placeId >= 0 && HttpHelper.isNetworkAvailable(this, false)){
			PoiBbsListByPlaceRequest req = new PoiBbsListByPlaceRequest(this, placeId);
			String url = req.buildUrl();
        	HttpHelper.get(this,url, new TypeToken<DiscussListResponsor>(){},
					new FutureCallback<DiscussListResponsor>() {

						@Override
						public void onCompleted(Exception ex, DiscussListResponsor Responsor) {
							// Called before the reply is checked, so the pull indicator stops even
							// when the request failed.
							discussListView.onRefreshComplete();
							if(checkResponse(ex, Responsor)){
								// The new list replaces the adapter's data and
								// notifyDataSetChanged redraws the rows. This requires the list's
								// adapter to be a DiscussAdapter.
								DiscussAdapter adapter = (DiscussAdapter) discussListView.getAdapter();
								adapter.discusses = Responsor.bbs_list;
								adapter.notifyDataSetChanged();
								
							}
							mLoadingDialog.dismiss();
						}
					});
		}else{
			Toast.makeText(this, getResources().getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
			discussListView.onRefreshComplete();
		}
		
	}

	/**
	 * Returns true only when there is no exception, the reply is non-null, its result flag is
	 * true, and notice is present with a total other than zero. For example, a successful reply
	 * with total 0 returns false without any toast. A reply with result false shows its server
	 * message, and an exception or a null reply shows the connection-error toast.
	 */
	private boolean checkResponse(Exception ex, AosResponsor responsor){
		boolean result = false;
		if (ex == null && responsor != null) {
			if (responsor.result) {
				result = (responsor.notice != null)
						&& (responsor.notice.total != 0);

			} else {
				// error code 25 is not shown to the user
				if(!(responsor.code == 25)){
					// Duration 0 is Toast.LENGTH_SHORT.
					Toast.makeText(getApplicationContext(), responsor.message, 0).show();
				}
			}

		} else {
			 if (ex != null) {
				 // The exception is only logged. The user sees the generic connection message
				 // below, which is also shown when the reply is null with no exception.
				 ex.printStackTrace();
			 }
			 Toast.makeText(getApplicationContext(),
					 getString(R.string.connect_exception), 1).show();
		}

		return result;
	}

	
}
