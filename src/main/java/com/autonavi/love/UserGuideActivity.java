/*
 * Walks a first-time user through three guide pages and makes sure location is on before moving to
 * phone login. onCreate registers with the EngineFacade, and onCallback starts auto check-in and
 * the engine once authentication or registration returns a string id. The last page's button opens
 * the system location settings when GPS is off. On a later click it records the guide as shown and
 * opens PhoneActivity. Page changes reach updateIndicator through onPageSelected.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.ixnoria.sdk.listeners.CallbackListener;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.util.DebugLog;
import com.autonavi.love.widget.ViewListPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class UserGuideActivity extends Activity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, CallbackListener {
    private ViewPager viewPager;
    private ViewListPagerAdapter pagerAdapter;
    private ArrayList<View> pageViews;
    private View page1;
    private View page2;
    private View page3;
    private Button nextButton;

    /**
     * There is one dot per page; updateIndicator draws the selected dot with welcome_indin and
     * disables it, and draws the rest with welcome_indin_next.
     */
    private ImageView[] indicators; // 引导小圆点
    private int indicatorCount; // 引导小圆点个数
    private int currentIndex; // 当前单击的小圆点
    private com.ixnoria.sdk.core.EngineFacade ixnoriaInstance;

    private int indicatorMargin = 10;

    /**
     * Read once in onCreate to choose the button label; onClick queries GPS again instead of using
     * this value.
     */
    public Boolean gpsEnabled = false;
    /**
     * Set once the location settings screen has been opened; from then on the button goes on to
     * login even if GPS is still off.
     */
    public Boolean settingsOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Placed before setContentView so the no-title window feature takes effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ixnoriaInstance = com.ixnoria.sdk.core.EngineFacade.getInstance(this.getApplication());
        // This activity is passed as listener, so the server's reply arrives in onCallback.
        ixnoriaInstance.submitRequest(6, "YOUR_IXNORIA_API_KEY", this);
        DebugLog.debug("guide register new ixnoria id");
        setContentView(R.layout.welcome);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels: at density 2.0 the margin becomes 10 px.
        indicatorMargin = (int) (5 * scale);
        gpsEnabled = isGpsEnabled();
        initPages();
        setupViewPager();
        if (gpsEnabled) {
            nextButton.setText("开启我的常在旅程");
        } else {
            nextButton.setText(getString(R.string.open_gps));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (settingsOpened) {
            nextButton.setText("开启我的常在旅程");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initPages() {
        LayoutInflater inflater = LayoutInflater.from(this);
        page1 = inflater.inflate(R.layout.welcome_pager_1, null);
        page2 = inflater.inflate(R.layout.welcome_pager_2, null);
        page3 = inflater.inflate(R.layout.welcome_pager_3, null);
        // The button lives on the third page, so it is looked up inside page3 rather than in the
        // activity layout.
        nextButton = (Button) page3
                .findViewById(R.id.welcome_btn_mext);
        nextButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageViews = new ArrayList<View>();
        pagerAdapter = new ViewListPagerAdapter(pageViews);
        new PagerAdapter() {

            @Override
            public void startUpdate(View container) {

            }

            @Override
            public Object instantiateItem(View container, int position) {
                return null;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return false;
            }

            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public void finishUpdate(View container) {

            }

            @Override
            public void destroyItem(View container, int position, Object object) {

            }

            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {

            }
        };
    }

    private void setupViewPager() {
        viewPager.setOnPageChangeListener(this);
        // The adapter is attached while the list is still empty; notifyDataSetChanged after the
        // three adds makes the pager show them.
        viewPager.setAdapter(pagerAdapter);

        pageViews.add(page1);
        pageViews.add(page2);
        pageViews.add(page3);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 当前单击的小圆点
     */
    private void updateIndicator(int index) {
        try {
            // Ignores indices outside the dot range and reselection of the dot that is already
            // current.
            if (index < 0 || index > indicatorCount - 1
                    || currentIndex == index) {
                return;
            }

            // 先重置所有引导小圆点
            for (int i = 0; i < indicatorCount; ++i) {
                indicators[i]
                        .setImageResource(R.drawable.welcome_indin_next);
            }

            // 再标记当前页的小圆点
            indicators[currentIndex].setEnabled(true);
            // The previous dot was re-enabled above, so after the selected dot is redrawn and
            // disabled it is the only disabled one.
            indicators[index].setImageResource(R.drawable.welcome_indin);
            indicators[index].setEnabled(false);
            currentIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        updateIndicator(index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_btn_mext:
                // The first click with GPS off opens location settings; any later click, or GPS
                // already on, continues to login.
                if (!isGpsEnabled() && !settingsOpened) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    settingsOpened = true;
                } else {
                    // 记录引导页已显示
                    GuidePrefs.setGuideShown(this);
                    // Splash skips the guide once this flag is set, and finish keeps this page out
                    // of the back stack.
                    Intent intent = new Intent(this, PhoneActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; network location alone does not count as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onCallback(com.ixnoria.sdk.model.ServerCallbackType callbackType, Object value) {
        // Acts only on authentication or registration replies whose value is a String, which is
        // logged as the id before the engine starts.
        if ((callbackType == com.ixnoria.sdk.model.ServerCallbackType.AUTHENTICATE_CALLBACK || callbackType == com.ixnoria.sdk.model.ServerCallbackType.REGISTRATION_CALLBACK)
                && value instanceof String) {
            String message = (String) value;
            DebugLog.debug("guide callback ixnoria id=" + message);
            ixnoriaInstance.startAutoCheckin();
            ixnoriaInstance.startEngine();
            DebugLog.debug("startAutoCheckin");
        }
    }
}
