package com.autonavi.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.adapter.CardNoticeAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.holder.CardNoticeHolder;
import com.autonavi.love.holder.CareListHolder;
import com.autonavi.love.net.DeviceIdHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnoria.sdk.network.HttpUtil;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.notification.AlarmService_Service;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The notice jobs, each from the app's start against the local server: the polling alarm and its
 * notification, the badges fed by every reply's notice counts (and the logout when the account
 * logs in on another phone), the card notices with accepting and deleting, and the lists of care,
 * praise and comment notices and of a user's posts and messages. Other users act from their own
 * phones (plain requests with their own device id).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NoticeJobsTest {

    private Application app;
    private AppTestSupport host;

    @Before
    public void newProcess() {
        // The tests share one sandbox; these are the process-wide statics a new process starts without.
        FriendshipManager.getInstance().friendships = new ArrayList<Friendship>();
        FriendshipManager.getInstance().selectedIndex = 0;
        MainActivity.serviceEnabled = false;
        MainActivity.loggedIn = false;
        MyApplication.phoneActivity = null;
        MyApplication.fragmentActivity = null;
        MyApplication.activityStack.clear();
        NoticeManager.instance = null;
        NoticeCacheManager.instance = null;
        for (NoticeDispatcher.NoticeType type : NoticeDispatcher.NoticeType.values()) {
            type.setCount(0);
        }
        app = AppTestSupport.startServer();
        GuidePrefs.setGuideShown(app);
        host = new AppTestSupport(false);
    }

    @Test
    public void pollingAlarmPostsTheServerWordsAsANotificationThatOpensTheMainScreen() throws Exception {
        Friendship me = AppTestSupport.login("13800013101");
        launch();
        other("13800013102");
        call("13800013102", "friend/invite/?uid=" + me.uid);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService_Service.class.getName(), service.getComponent().getClassName());

        // The alarm goes off: the system creates the service from the alarm's intent.
        Robolectric.buildService(AlarmService_Service.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 3000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("你有1条新通知", shadowOf(n).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());

        host.opened.clear();
        n.contentIntent.send();
        host.run(500);
        assertEquals(MainActivity.class.getName(), host.opened.get(0));
    }

    @Test
    public void noticeCountsOfEveryReplyReachTheBadgesAndALoginElsewhereLogsOut() throws Exception {
        Friendship me = AppTestSupport.login("13800013201");
        other("13800013202");
        call("13800013202", "friend/invite/?uid=" + me.uid);
        call("13800013202", "letter/send/?to_uid=" + me.uid + "&body=" + enc("在吗"));
        call("13800013202", "feed/favour/?feed_id=" + checkIn(DeviceIdHelper.getDeviceId2(app), "南锣鼓巷") + "&favour_type=2");

        MainActivity main = launch();
        until(() -> main.dynamicFragment.unreadCountRight == 1 && main.menuFragment.letterNoticeCount == 1, 3000);
        assertEquals(1, NoticeDispatcher.NoticeType.CardInvite.getCount());
        assertEquals(1, NoticeDispatcher.NoticeType.Concern.getCount());
        assertEquals(2, main.dynamicFragment.unreadCountLeft);
        assertEquals("1", ((TextView) main.menuFragment.getView().findViewById(R.id.tv_notice_count)).getText().toString());

        // The same account logs in on another phone; the next reply here says so (code -2).
        call("second-phone", "account/login_code/?phone_number=" + me.phone_number + "&code=1234");
        Robolectric.buildService(AlarmService_Service.class).create();
        until(() -> host.current() instanceof PhoneActivity, 3000);
        assertTrue(main.isFinishing());
        assertEquals("登录异常，请重新登录", text(ShadowToast.getLatestToast().getView()));
        assertTrue(FriendshipManager.getInstance().friendships.isEmpty());
    }

    @Test
    public void routeInvitesListInCardNoticesAreAcceptedOnceAndDeletedBySwiping() throws Exception {
        Friendship me = AppTestSupport.login("13800013301");
        String wang = other("13800013302");
        String li = other("13800013303");
        call("13800013302", "friend/invite/?uid=" + me.uid + "&body=" + enc("一起走吧"));
        call("13800013303", "friend/invite/?uid=" + me.uid);
        MainActivity main = launch();
        until(() -> main.dynamicFragment.unreadCountRight == 2, 3000);

        main.dynamicFragment.getView().findViewById(R.id.iv_right).performClick();
        until(() -> host.current() instanceof CardInfoListActivity, 3000);
        View header = (View) host.current().findViewById(R.id.rl_new_notice).getParent();
        header.performClick();
        until(() -> host.current() instanceof CardNewNoticeActivity, 3000);
        CardNewNoticeActivity notices = (CardNewNoticeActivity) host.current();
        ListView list = (ListView) notices.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 3000);

        // Wang's invite: accepted; a second tap is told it is already done (code 12) and the row stays accepted.
        int w = position(list, wang);
        CardNoticeHolder wangRow = (CardNoticeHolder) list.getChildAt(w).getTag();
        assertEquals(View.VISIBLE, wangRow.waitOther.getVisibility());
        wangRow.btnOperate.performClick();
        until(() -> wangRow.agreedOther.getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.GONE, wangRow.waitOther.getVisibility());
        JsonObject answered = call("13800013302", "notice/?notice_type=3&is_read=0").getAsJsonArray("notice_list").get(0).getAsJsonObject();
        assertEquals(2, answered.get("status").getAsInt());
        wangRow.btnOperate.performClick();
        until(() -> "invite already dealt with".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000);
        assertEquals(View.VISIBLE, wangRow.agreedOther.getVisibility());
        assertEquals(1, ((NoticeItem) list.getAdapter().getItem(w)).noticeCategory);

        // Li's row: swiped open, then deleted through the confirm dialog.
        View liRow = list.getChildAt(position(list, li));
        swipeLeft(liRow);
        host.run(500);
        assertEquals(liRow, notices.swipeItem);
        ((CardNoticeHolder) liRow.getTag()).delete.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        until(() -> list.getAdapter().getCount() == 1, 3000);
        assertEquals(wang, ((NoticeItem) list.getAdapter().getItem(0)).getProfile().uid);
    }

    @Test
    public void greetingsOnTheUsersStaysListInTheCareListWhichKeepsTheOlderOnes() throws Exception {
        AppTestSupport.login("13800013401");
        long stay = checkIn(DeviceIdHelper.getDeviceId2(app), "西山书店");
        other("13800013402");
        call("13800013402", "account/edit_profile/?nickname=" + enc("小马"));
        call("13800013402", "feed/favour/?feed_id=" + stay + "&favour_type=3");
        MainActivity main = launch();

        PullToRefreshListView list = openList(main, CareListActivity.class);
        until(() -> shown(list) == 1, 3000);
        CareListHolder row = (CareListHolder) row(list, 0).getTag();
        assertEquals("小马", row.name.getText().toString());
        assertEquals("你到达了", row.bigIconDis.getText().toString());
        assertEquals("西山书店", row.bigIconDis2.getText().toString());
        assertEquals(R.drawable.face3, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
        host.current().findViewById(R.id.btn_left).performClick();
        host.run(500);

        // A second greeting: the new one on top, the one seen before kept below it.
        other("13800013403");
        call("13800013403", "account/edit_profile/?nickname=" + enc("阿兰"));
        call("13800013403", "feed/favour/?feed_id=" + stay + "&favour_type=5");
        PullToRefreshListView again = openList(main, CareListActivity.class);
        until(() -> shown(again) == 2, 3000);
        assertEquals("阿兰", ((CareListHolder) row(again, 0).getTag()).name.getText().toString());
        assertEquals("小马", ((CareListHolder) row(again, 1).getTag()).name.getText().toString());
    }

    @Test
    public void commentsAndPraiseOnTheUsersPostsListWithThePostAndPullingFetchesNewerOnes() throws Exception {
        Friendship me = AppTestSupport.login("13900000001");
        other("13800013502");
        JsonObject post = call("13800013502", "bbs/user_bbs/?uid=" + me.uid).getAsJsonArray("bbs_list").get(0).getAsJsonObject();
        long bbs = post.get("bbs_id").getAsLong();
        String content = post.get("content").getAsString();
        String place = post.getAsJsonObject("poi").get("name").getAsString();
        call("13800013502", "account/edit_profile/?nickname=" + enc("大刘"));
        call("13800013502", "bbs/comment/?bbs_id=" + bbs + "&content=" + enc("说得对") + "&is_anonymity=0");
        other("13800013503");
        call("13800013503", "account/edit_profile/?nickname=" + enc("小红"));
        call("13800013503", "bbs/favour/?bbs_id=" + bbs);
        MainActivity main = launch();

        PullToRefreshListView pull = openList(main, PraiseAndCommentActivity.class);
        until(() -> shown(pull) >= 2, 3000);
        int rows = shown(pull);
        View praise = row(pull, position(pull, R.id.nicename, "小红"));
        assertEquals(View.VISIBLE, praise.findViewById(R.id.iv_praise).getVisibility());
        View comment = row(pull, position(pull, R.id.nicename, "大刘"));
        assertEquals("说得对", text(comment, R.id.comment_content));
        assertEquals(content, text(comment, R.id.theme_content));
        assertEquals(place, text(comment, R.id.tv_place));

        // A newer comment arrives; pulling the list down fetches it above the others.
        call("13800013503", "bbs/comment/?bbs_id=" + bbs + "&content=" + enc("我也去过") + "&is_anonymity=1");
        pullDown(pull);
        until(() -> shown(pull) == rows + 1, 3000);
        assertEquals("匿名用户", text(row(pull, 0), R.id.nicename));
        assertEquals("我也去过", text(row(pull, 0), R.id.comment_content));
    }

    @Test
    public void aUsersPostsListWithTheirCommentCountsAndPullingReloadsThem() throws Exception {
        AppTestSupport.login("13900000001");
        other("13800013602");
        MainActivity main = launch();
        PullToRefreshListView list = openUserList(main, UserShoutActivity.class, R.id.discuss_list);
        until(() -> shown(list) >= 2, 3000);
        long bbsId = 0;
        for (com.google.gson.JsonElement e : call("13800013602", "bbs/user_bbs/?uid=" + main.currentUid).getAsJsonArray("bbs_list")) {
            if ("周一闭馆，别白跑一趟。".equals(e.getAsJsonObject().get("content").getAsString())) {
                bbsId = e.getAsJsonObject().get("bbs_id").getAsLong();
            }
        }
        int library = position(list, R.id.discuss_content, "周一闭馆，别白跑一趟。");
        assertEquals("小林", text(row(list, library), R.id.poi_name));
        String before = text(row(list, library), R.id.reply_btn);
        call("13800013602", "bbs/comment/?bbs_id=" + bbsId + "&content=" + enc("记住了") + "&is_anonymity=0");
        pullDown(list);
        until(() -> !before.equals(text(row(list, library), R.id.reply_btn)), 3000);
        assertEquals(String.valueOf(before.isEmpty() ? 1 : Integer.parseInt(before) + 1), text(row(list, library), R.id.reply_btn));
    }

    @Test
    public void commentsLeftOnTheUsersPostsListAndPullingFetchesTheNewOnes() throws Exception {
        Friendship me = AppTestSupport.login("13900000001");
        other("13800013702");
        call("13800013702", "account/edit_profile/?nickname=" + enc("老孟"));
        JsonObject post = call("13800013702", "bbs/user_bbs/?uid=" + me.uid).getAsJsonArray("bbs_list").get(0).getAsJsonObject();
        call("13800013702", "bbs/comment/?bbs_id=" + post.get("bbs_id").getAsLong() + "&content=" + enc("下午去") + "&is_anonymity=0");
        MainActivity main = launch();
        PullToRefreshListView list = openUserList(main, UserMessagesActivity.class, R.id.messages_list);
        until(() -> shown(list) >= 1, 3000);
        int rows = shown(list);
        assertEquals("老孟", text(row(list, position(list, R.id.discuss_content, "下午去")), R.id.discuss_name));

        call("13800013702", "bbs/comment/?bbs_id=" + post.get("bbs_id").getAsLong() + "&content=" + enc("人多吗") + "&is_anonymity=0");
        pullDown(list);
        until(() -> shown(list) == rows + 1, 3000);
        assertEquals("老孟", text(row(list, position(list, R.id.discuss_content, "人多吗")), R.id.discuss_name));
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Opens the user's list screen for the current user's profile, from the main screen; returns its list. */
    private PullToRefreshListView openUserList(MainActivity main, Class<? extends BaseActivity> screen, int listId) {
        Intent intent = new Intent(main, screen);
        intent.putExtra("bundle_key_profile", FriendshipManager.getInstance().getCurrentFriend());
        main.startActivity(intent);
        until(() -> screen.isInstance(host.current()), 3000);
        return (PullToRefreshListView) host.current().findViewById(listId);
    }

    /** The position of the row whose view id shows text. */
    private int position(PullToRefreshListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(text(row(list, i), id))) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Opens the list screen as the notice list's header rows do, from the main screen; returns its list. */
    private PullToRefreshListView openList(MainActivity main, Class<? extends BaseActivity> screen) {
        main.startActivity(new Intent(main, screen));
        until(() -> screen.isInstance(host.current()), 3000);
        return (PullToRefreshListView) host.current().findViewById(R.id.listview);
    }

    /** The number of the app's rows in the list, once the first is laid out (-1 before). */
    private static int shown(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        int rows = pull.getAdapter() == null ? 0 : pull.getAdapter().getCount();
        return list.getChildCount() - list.getHeaderViewsCount() >= Math.min(rows, 1) ? rows : -1;
    }

    /** The row view of the app's item at position, scrolled into view. */
    private View row(PullToRefreshListView pull, int position) {
        ListView list = pull.getRefreshableView();
        int at = position + list.getHeaderViewsCount();
        if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
            list.setSelection(at);
            host.run(100);
        }
        View row = list.getChildAt(at - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Drags the list down from its top and lets go, as a pull to refresh. */
    private void pullDown(View view) {
        float x = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 900, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, 900, 0));
    }

    /**
     * A check-in reported by an SDK account that the phone of device binds to its user (as the
     * app's engine does); returns the stay's id.
     */
    private static long checkIn(String device, String name) throws Exception {
        JSONObject account = new JSONObject(HttpUtil.request(LocalServer.sdkUrl() + "/user/register/", "POST", new Bundle()));
        call(device, "account/bind_ixnoria/?ixnoria_id=" + account.getString("uid"));
        Bundle p = new Bundle();
        p.putString("userId", account.getJSONObject("user").getString("userid"));
        p.putString("token", account.getJSONObject("user").getString("token"));
        p.putString("creationTime", String.valueOf(System.currentTimeMillis() / 1000 - 600));
        p.putString("latitude", "39.99");
        p.putString("longitude", "116.30");
        p.putString("source", "amap");
        p.putString("name", name);
        p.putString("address", "海淀区");
        p.putString("category", "060100");
        p.putString("poiId", "n-" + name);
        p.putString("poiLat", "39.99");
        p.putString("poiLng", "116.30");
        String reply = HttpUtil.request(LocalServer.sdkUrl() + "/user/" + p.getString("userId") + "/checkin/", "POST", p);
        return new JSONObject(reply).getJSONObject("userStay").getLong("id");
    }

    /** The list position of the notice from uid. */
    private static int position(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (uid.equals(((NoticeItem) list.getAdapter().getItem(i)).getProfile().uid)) {
                return i;
            }
        }
        throw new AssertionError("no notice from " + uid);
    }

    /** Drags the row slowly to the left by most of its width and lets go. */
    private static void swipeLeft(View row) {
        float y = row.getHeight() / 2f, x = row.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x - 300, y, 0));
    }

    private MainActivity start(String phone) {
        AppTestSupport.login(phone);
        return launch();
    }

    /** Starts the app of the logged-in user and waits for the main screen. */
    private MainActivity launch() {
        host.launch();
        until(() -> host.current() instanceof MainActivity, 3000);
        return (MainActivity) host.current();
    }

    /** The text of the first TextView in the view's tree. */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = text(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Another user logs in on their own phone (registering the number); returns the uid. */
    private static String other(String phone) {
        return call(phone, "account/login_code/?phone_number=" + phone + "&code=1234")
                .getAsJsonObject("profile").get("uid").getAsString();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A request from another phone (device id "phone-" + number, or the id itself when it is not a number), answered by the local server. */
    private static JsonObject call(String phone, String pathAndQuery) {
        try {
            String device = phone.matches("\\d+") ? "phone-" + phone : phone;
            String url = LocalServer.appUrl() + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?")
                    + "device_info=" + device + "&output=json";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            JsonObject reply = JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
            assertTrue(pathAndQuery + ": " + reply, reply.get("result").getAsBoolean());
            return reply;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the app until done, for at most ms of app time (and at least a few seconds of real time). */
    private void until(BooleanSupplier done, long ms) {
        for (long t = 0; (t < ms || t < 5000) && !done.getAsBoolean(); t += 100) {
            host.run(100);
            sleep(20);
        }
        assertTrue("not reached within " + ms + " ms", done.getAsBoolean());
    }
}
