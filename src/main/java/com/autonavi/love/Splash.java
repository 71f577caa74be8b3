/*
 * Shows the splash screen for two seconds while it starts shared services and asks the server for
 * app init data, then sends the user to the right screen. onCreate loads contacts, sets up
 * analytics, image loading, map storage and the database, reads the saved user and fires
 * loadAppInit. A delayed runnable then opens the guide, main or phone login screen. If the init
 * response arrives within the delay, it can clear currentUser and set isLogin, and the runnable
 * reads both.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.maps.MapsInitializer;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.db.StayDbHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.helper.JsonPrefs;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.ContactSync.ContactCallback;
import com.autonavi.love.util.ContactSync.ContactEntry;
import com.autonavi.server.aos.request.AppInitRequest;
import com.autonavi.server.aos.responsor.AppInitResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 应用启动画面
 */
public class Splash extends FragmentActivity implements
        ContactCallback {

    /**
     * 闪屏持续时间
     */
    private static final long WELCOME_DURATION = 2000;

    /**
     * 用来处理延迟跳转
     */
    private Handler delayHandler = new Handler();

    /**
     * 当前是否已登录用户
     */
    private boolean loggedIn;

    /**
     * 欢迎页背景图
     */
    public ImageView splashImage;

    /**
     * 当前用户ID
     */
    private String currentUser;
    /**
     * Stays -1 until an init response succeeds; after that it is 1 if the server reports a login
     * and 0 otherwise. The value is passed to MainActivity as the "isLogin" extra.
     */
    private int isLogin = -1;

    /**
     * For message code 1, shows msg.obj as a long toast when the text is non-empty; other codes
     * are ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String body = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    if (!TextUtils.isEmpty(body)) {
                        Toast.makeText(MyApplication.getInstance(), body, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        ;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes this activity as the contact callback; onContacts ignores the result here.
        ContactSync.getInstance().startLoading(this, this);

        // 初始化友盟统计配置
        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setCatchUncaughtExceptions(true);

        // 初始化Ion工具配置
        com.koushikdutta.ion.Ion.getDefault(getApplicationContext()).configure().setLogging("MyLogs", Log.DEBUG);

        //修改高德地图SDK地图数据离线储存的路径
        MapsInitializer.sdcardDir = getFilesDir() + "/mini_mapv3/vmap/";

        //初始化数据库
        StayDao.init(getApplicationContext(), new StayDbHelper(getApplicationContext()));

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        // requestWindowFeature must run before setContentView, or the platform rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        splashImage = (ImageView) findViewById(R.id.splash_bg);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string means there is no saved user; the friendships loaded for this id let the
        // runnable check getCurrentFriend later.
        currentUser = pref.getString("key_current_user", "");
        FriendshipManager.getInstance().loadFriendships(currentUser);

        loadAppInit();

        // Fires after WELCOME_DURATION (2000 ms) and reads currentUser at that moment, so an
        // earlier not-logged-in init response sends the user to PhoneActivity.
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                if (!GuidePrefs.isGuideShown(getApplicationContext())) {
                    // 显示起始引导页
                    Intent intent = new Intent(Splash.this, UserGuideActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                // A saved user with no current friend record counts as logged out, and the stored
                // id is erased so the next launch also starts without a user.
                if (TextUtils.isEmpty(currentUser) == true) {
                    loggedIn = false;
                } else if (FriendshipManager.getInstance().getCurrentFriend() == null) {
                    loggedIn = false;
                    // 清除记录
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("key_current_user", "").commit();
                } else {
                    loggedIn = true;
                }

                // 跳转登录图
                if (loggedIn) {
                    Intent intent = new Intent(Splash.this, MainActivity.class);
                    intent.putExtra("isLogin", isLogin);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Splash.this, PhoneActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        }, WELCOME_DURATION);
    }

    /**
     * Fetches app init data asynchronously; an exception, a null response or result=false leaves
     * every field unchanged.
     */
    private void loadAppInit() {
        final Context context = getApplicationContext();
        AppInitRequest request = new AppInitRequest(context);
        HttpHelper.get(context, request.buildUrl(),
                new TypeToken<AppInitResponsor>() {
                }, new FutureCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleResponse(e, (AppInitResponsor) result);
                    }

                    public void handleResponse(Exception e, AppInitResponsor responsor) {
                        if (e != null || responsor == null || !responsor.result) {
                            return;
                        }
                        // Stores the new version info under "app_version_data", or null so that
                        // any earlier value is cleared.
                        if (responsor.new_version != null) {
                            JsonPrefs.putJson(getApplicationContext(),
                                    "app_version_data", responsor.new_version);
                        } else {
                            JsonPrefs.putJson(getApplicationContext(),
                                    "app_version_data", (Object) null);
                        }
                        // When logged in, uploads contacts; otherwise blanks currentUser so the
                        // delayed runnable treats the user as logged out.
                        isLogin = (responsor.is_login) ? 1 : 0;
                        if (responsor.is_login) {
                            ContactSync.getInstance().upload();
                        } else {
                            currentUser = "";
                        }
                    }
                }
        );
    }

    @Override
    public void onContacts(List<ContactEntry> contacts) {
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Drops the pending navigation runnable so that finishing here does not open
                // another screen two seconds later.
                delayHandler.removeCallbacksAndMessages(null);
                finish();
                break;
            default:
                break;
        }
        // Returns true for every key, marking it handled after the base class has processed it.
        return true;
    }
}
