/*
 * Base for the app's activities. onCreate hides the title bar, puts the activity at the front of a
 * shared stack and prepares a loading dialog whose cancel aborts this activity's Ion requests. It
 * then calls initViews, initListeners, restoreState and loadData in that order, so loadData can
 * rely on views and listeners already being set. The other lifecycle callbacks report to
 * analytics, dismiss the dialog on pause, cancel requests on stop and unregister on destroy. The
 * back key is first offered to handleBackPressed.
 */
package com.autonavi.love;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.autonavi.love.listener.IndexFilter;
import com.autonavi.love.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity implements IndexFilter {
    public LoadingDialog mLoadingDialog;
   
    protected void restoreState(Bundle savedInstanceState){
        
    } 
    
    protected void loadData(){
        
    }
    
    protected void initListeners(){
        
    }
    
    protected void initViews(){
        
    }
   
    //Activity生命周期
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        super.onCreate(savedInstanceState);
        // Removing before inserting at index 0 keeps the activity in the stack once, at the front.
        if (MyApplication.activityStack.contains(this)) {
        	MyApplication.activityStack.remove(this);
        }
        MyApplication.activityStack.add(0, this);
        MyApplication.baseActivity = this;
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				com.koushikdutta.ion.Ion.getDefault(BaseActivity.this).cancelAll(BaseActivity.this);
			}
		});
        initViews();
        initListeners();
        restoreState(savedInstanceState);
        loadData();
    }   

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (mLoadingDialog!=null)
            mLoadingDialog.dismiss();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Requests are cancelled whenever the activity stops, not only when the dialog is
    	// cancelled.
    	com.koushikdutta.ion.Ion.getDefault(this).cancelAll(this);
    }
    
    @Override   
    protected void onDestroy() {   
        super.onDestroy();   
        MyApplication.activityStack.remove(this);
        // Cleared only when it refers to this activity.
        if (MyApplication.baseActivity==this)
            MyApplication.baseActivity=null;
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        // Only the first back press is offered to subclasses; auto-repeat events go straight to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {              
            if (handleBackPressed())
                return true;
        }   
        return super.onKeyDown(keyCode, event);   
    }   
    
    protected boolean handleBackPressed() {
    	return false;
    }
    
    //IndexFilter接口函数
    @Override
    public boolean accept(int position) {
  	    // By default every position is rejected.
  	    return false;
    }
}
