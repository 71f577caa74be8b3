/*
 * Robolectric tests that start the app in a fresh process against a local server, log one user in,
 * and let other users act through otherCall with their own phone's identity. Each test opens
 * screens through host and waits with host.until for the asynchronous server replies, then checks
 * badges, notifications, toasts or list rows. The fields app and host are rebuilt for every test
 * by the @Before method. Badge counts, the friendship list and the last dialog are read from
 * static or singleton state (NoticeDispatcher, FriendshipManager, DialogHelper). The private
 * helpers at the end find list rows by shown text or notice uid, wait for rows to be laid out, and
 * post check-ins for the logged-in phone.
 */
package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.enc;
import static com.autonavi.love.AppTestSupport.otherCall;
import static com.autonavi.love.AppTestSupport.otherUid;
import static com.autonavi.love.AppTestSupport.pullDown;
import static com.autonavi.love.AppTestSupport.sdkUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.notification.AlarmService_Service;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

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

    /**
     * The application returned by the server start; used for system services, strings and the
     * device id.
     */
    private Application app;
    /**
     * Test driver that opens screens, records started activities in opened, and polls conditions
     * with a time limit.
     */
    private AppTestSupport host;

    /**
     * Order matters: the process is reset first, then the server is started, which also yields
     * app, and only then is the driver built on top of them.
     */
    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
        app = AppTestSupport.startServer();
        GuidePrefs.setGuideShown(app);
        host = new AppTestSupport(false);
    }

    @Test
    public void pollingAlarmPostsTheServerWordsAsANotificationThatOpensTheMainScreen() throws Exception {
        // login returns the user's Friendship; its uid is the target of the other user's invite.
        Friendship me = AppTestSupport.login("13800013101");
        host.openMain();
        // otherUid sets up the second phone's account before it calls; the phone number passed to
        // otherCall picks which user acts.
        otherUid("13800013102");
        otherCall("13800013102", "friend/invite/?uid=" + me.uid);

        // The shadow alarm manager exposes what the app scheduled; getNextScheduledAlarm gives the
        // earliest alarm, which must repeat every fifteen minutes.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        // The alarm's PendingIntent keeps the Intent it wraps, so the test can read the component
        // it would start and rebuild the service from it.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService_Service.class.getName(), service.getComponent().getClassName());

        // The alarm goes off: the system creates the service from the alarm's intent.
        Robolectric.buildService(AlarmService_Service.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's fetch is asynchronous, so this polls for up to 3000 ms until a
        // notification is posted.
        host.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 3000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("你有1条新通知", shadowOf(n).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());

        // Cleared so that index 0 holds the activity started by the notification rather than the
        // main screen opened earlier.
        host.opened.clear();
        n.contentIntent.send();
        host.run(500);
        assertEquals(MainActivity.class.getName(), host.opened.get(0));
    }

    @Test
    public void noticeCountsOfEveryReplyReachTheBadgesAndALoginElsewhereLogsOut() throws Exception {
        // Three actions by the other user feed the badges: an invite, a letter and a favour on a
        // stay checked in from this phone's device id.
        Friendship me = AppTestSupport.login("13800013201");
        otherUid("13800013202");
        otherCall("13800013202", "friend/invite/?uid=" + me.uid);
        otherCall("13800013202", "letter/send/?to_uid=" + me.uid + "&body=" + enc("在吗"));
        otherCall("13800013202", "feed/favour/?feed_id=" + checkIn(DeviceIdHelper.getDeviceId2(app), "南锣鼓巷") + "&favour_type=2");

        MainActivity main = host.openMain();
        // Both badges are awaited together because they need not be updated by the same reply.
        host.until(() -> main.dynamicFragment.unreadCountRight == 1 && main.menuFragment.letterNoticeCount == 1, 3000);
        assertEquals(1, NoticeDispatcher.NoticeType.CardInvite.getCount());
        assertEquals(1, NoticeDispatcher.NoticeType.Concern.getCount());
        // The left count expects 2 while the right count and the letter count each expect 1.
        assertEquals(2, main.dynamicFragment.unreadCountLeft);
        assertEquals("1", ((TextView) main.menuFragment.getView().findViewById(R.id.tv_notice_count)).getText().toString());

        // The same account logs in on another phone; the next reply here says so (code -2).
        otherCall("second-phone", "account/login_code/?phone_number=" + me.phone_number + "&code=1234");
        // Only create is called here, with no startCommand; per the comment above, the reply that
        // follows carries code -2.
        Robolectric.buildService(AlarmService_Service.class).create();
        host.until(() -> host.current() instanceof PhoneActivity, 3000);
        assertTrue(main.isFinishing());
        // The toast is read through its view tree, because text(View) returns the first TextView
        // found in it.
        assertEquals("登录异常，请重新登录", text(ShadowToast.getLatestToast().getView()));
        // The logout empties the friendship list held by the FriendshipManager singleton.
        assertTrue(FriendshipManager.getInstance().friendships.isEmpty());
    }

    @Test
    public void routeInvitesListInCardNoticesAreAcceptedOnceAndDeletedBySwiping() throws Exception {
        Friendship me = AppTestSupport.login("13800013301");
        // otherUid returns each user's uid, used later to find that user's notice row.
        String wang = otherUid("13800013302");
        String li = otherUid("13800013303");
        otherCall("13800013302", "friend/invite/?uid=" + me.uid + "&body=" + enc("一起走吧"));
        otherCall("13800013303", "friend/invite/?uid=" + me.uid);
        MainActivity main = host.openMain();
        host.until(() -> main.dynamicFragment.unreadCountRight == 2, 3000);

        main.dynamicFragment.getView().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof CardInfoListActivity, 3000);
        // The click goes to the parent of rl_new_notice, the header row of the card list.
        View header = (View) host.current().findViewById(R.id.rl_new_notice).getParent();
        header.performClick();
        host.until(() -> host.current() instanceof CardNewNoticeActivity, 3000);
        CardNewNoticeActivity notices = (CardNewNoticeActivity) host.current();
        ListView list = (ListView) notices.findViewById(R.id.listview);
        // Waits for both the adapter count and the laid-out child count, so that getChildAt below
        // finds real rows.
        host.until(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 3000);

        // Wang's invite: accepted; a second tap is told it is already done (code 12) and the row stays accepted.
        int w = position(list, wang);
        // The position found by uid is used directly as a child index, and the row's tag holds its
        // CardNoticeHolder.
        CardNoticeHolder wangRow = (CardNoticeHolder) list.getChildAt(w).getTag();
        assertEquals(View.VISIBLE, wangRow.waitOther.getVisibility());
        wangRow.btnOperate.performClick();
        host.until(() -> wangRow.agreedOther.getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.GONE, wangRow.waitOther.getVisibility());
        // Asks the server, as the inviter, for their notices of type 3; status 2 is the server's
        // record of the accepted invite.
        JsonObject answered = otherCall("13800013302", "notice/?notice_type=3&is_read=0").getAsJsonArray("notice_list").get(0).getAsJsonObject();
        assertEquals(2, answered.get("status").getAsInt());
        wangRow.btnOperate.performClick();
        // A repeated accept produces this toast and must not change the row.
        host.until(() -> "invite already dealt with".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 3000);
        assertEquals(View.VISIBLE, wangRow.agreedOther.getVisibility());
        assertEquals(1, ((NoticeItem) list.getAdapter().getItem(w)).noticeCategory);

        // Li's row: swiped open, then deleted through the confirm dialog.
        View liRow = list.getChildAt(position(list, li));
        // The swipe is followed by 500 ms of run time so the list can settle, and the activity
        // then records the opened row as swipeItem.
        swipeLeft(liRow);
        host.run(500);
        assertEquals(liRow, notices.swipeItem);
        ((CardNoticeHolder) liRow.getTag()).delete.performClick();
        // DialogHelper.dialog holds the confirm dialog just shown; confirming removes Li's notice
        // and leaves only Wang's.
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> list.getAdapter().getCount() == 1, 3000);
        assertEquals(wang, ((NoticeItem) list.getAdapter().getItem(0)).getProfile().uid);
    }

    @Test
    public void greetingsOnTheUsersStaysListInTheCareListWhichKeepsTheOlderOnes() throws Exception {
        AppTestSupport.login("13800013401");
        // The stay belongs to the logged-in phone, so favours on it become greetings for this
        // user.
        long stay = checkIn(DeviceIdHelper.getDeviceId2(app), "西山书店");
        otherUid("13800013402");
        otherCall("13800013402", "account/edit_profile/?nickname=" + enc("小马"));
        // A favour_type of 3 is expected to show the face3 drawable in the row's icon.
        otherCall("13800013402", "feed/favour/?feed_id=" + stay + "&favour_type=3");
        MainActivity main = host.openMain();

        PullToRefreshListView list = openList(main, CareListActivity.class);
        // shown returns -1 until the first row is laid out, so this waits for exactly one laid-out
        // notice.
        host.until(() -> shown(list) == 1, 3000);
        CareListHolder row = (CareListHolder) row(list, 0).getTag();
        assertEquals("小马", row.name.getText().toString());
        assertEquals("你到达了", row.bigIconDis.getText().toString());
        assertEquals("西山书店", row.bigIconDis2.getText().toString());
        assertEquals(R.drawable.face3, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
        // Leaving the screen means the second openList starts a new activity that loads its list
        // again.
        host.current().findViewById(R.id.btn_left).performClick();
        host.run(500);

        // A second greeting: the new one on top, the one seen before kept below it.
        otherUid("13800013403");
        otherCall("13800013403", "account/edit_profile/?nickname=" + enc("阿兰"));
        otherCall("13800013403", "feed/favour/?feed_id=" + stay + "&favour_type=5");
        PullToRefreshListView again = openList(main, CareListActivity.class);
        // Two rows now: the new greeting first, the earlier one still kept below it.
        host.until(() -> shown(again) == 2, 3000);
        assertEquals("阿兰", ((CareListHolder) row(again, 0).getTag()).name.getText().toString());
        assertEquals("小马", ((CareListHolder) row(again, 1).getTag()).name.getText().toString());
    }

    @Test
    public void commentsAndPraiseOnTheUsersPostsListWithThePostAndPullingFetchesNewerOnes() throws Exception {
        // This account is expected to own posts already, since get(0) on its post list and the
        // later row counts depend on them.
        Friendship me = AppTestSupport.login("13900000001");
        otherUid("13800013502");
        // Another user reads this user's posts to learn the first post's id, text and place name.
        JsonObject post = otherCall("13800013502", "bbs/user_bbs/?uid=" + me.uid).getAsJsonArray("bbs_list").get(0).getAsJsonObject();
        long bbs = post.get("bbs_id").getAsLong();
        String content = post.get("content").getAsString();
        String place = post.getAsJsonObject("poi").get("name").getAsString();
        otherCall("13800013502", "account/edit_profile/?nickname=" + enc("大刘"));
        otherCall("13800013502", "bbs/comment/?bbs_id=" + bbs + "&content=" + enc("说得对") + "&is_anonymity=0");
        otherUid("13800013503");
        otherCall("13800013503", "account/edit_profile/?nickname=" + enc("小红"));
        otherCall("13800013503", "bbs/favour/?bbs_id=" + bbs);
        MainActivity main = host.openMain();

        PullToRefreshListView pull = openList(main, PraiseAndCommentActivity.class);
        host.until(() -> shown(pull) >= 2, 3000);
        // The row count before pulling is kept so the refresh can be checked as exactly one more
        // row.
        int rows = shown(pull);
        View praise = row(pull, position(pull, R.id.nicename, "小红"));
        assertEquals(View.VISIBLE, praise.findViewById(R.id.iv_praise).getVisibility());
        View comment = row(pull, position(pull, R.id.nicename, "大刘"));
        assertEquals("说得对", text(comment, R.id.comment_content));
        assertEquals(content, text(comment, R.id.theme_content));
        assertEquals(place, text(comment, R.id.tv_place));

        // A newer comment arrives; pulling the list down fetches it above the others.
        otherCall("13800013503", "bbs/comment/?bbs_id=" + bbs + "&content=" + enc("我也去过") + "&is_anonymity=1");
        // pullDown starts the list's refresh, which fetches the comment posted just above.
        pullDown(pull);
        host.until(() -> shown(pull) == rows + 1, 3000);
        // The new comment was posted with is_anonymity=1, so its top row shows the anonymous name
        // instead of the nickname.
        assertEquals("匿名用户", text(row(pull, 0), R.id.nicename));
        assertEquals("我也去过", text(row(pull, 0), R.id.comment_content));
    }

    @Test
    public void aUsersPostsListWithTheirCommentCountsAndPullingReloadsThem() throws Exception {
        AppTestSupport.login("13900000001");
        otherUid("13800013602");
        MainActivity main = host.openMain();
        PullToRefreshListView list = openUserList(main, UserShoutActivity.class, R.id.discuss_list);
        host.until(() -> shown(list) >= 2, 3000);
        // bbsId keeps the id of the last post whose content matches, and stays 0 when none does.
        long bbsId = 0;
        for (com.google.gson.JsonElement e : otherCall("13800013602", "bbs/user_bbs/?uid=" + main.currentUid).getAsJsonArray("bbs_list")) {
            if ("周一闭馆，别白跑一趟。".equals(e.getAsJsonObject().get("content").getAsString())) {
                bbsId = e.getAsJsonObject().get("bbs_id").getAsLong();
            }
        }
        int library = position(list, R.id.discuss_content, "周一闭馆，别白跑一趟。");
        // For this row the poi_name view is expected to show a nickname.
        assertEquals("小林", text(row(list, library), R.id.poi_name));
        String before = text(row(list, library), R.id.reply_btn);
        otherCall("13800013602", "bbs/comment/?bbs_id=" + bbsId + "&content=" + enc("记住了") + "&is_anonymity=0");
        pullDown(list);
        host.until(() -> !before.equals(text(row(list, library), R.id.reply_btn)), 3000);
        // An empty reply count counts as zero: "" becomes "1", while "3" becomes "4".
        assertEquals(String.valueOf(before.isEmpty() ? 1 : Integer.parseInt(before) + 1), text(row(list, library), R.id.reply_btn));
    }

    @Test
    public void commentsLeftOnTheUsersPostsListAndPullingFetchesTheNewOnes() throws Exception {
        Friendship me = AppTestSupport.login("13900000001");
        otherUid("13800013702");
        otherCall("13800013702", "account/edit_profile/?nickname=" + enc("老孟"));
        JsonObject post = otherCall("13800013702", "bbs/user_bbs/?uid=" + me.uid).getAsJsonArray("bbs_list").get(0).getAsJsonObject();
        otherCall("13800013702", "bbs/comment/?bbs_id=" + post.get("bbs_id").getAsLong() + "&content=" + enc("下午去") + "&is_anonymity=0");
        MainActivity main = host.openMain();
        PullToRefreshListView list = openUserList(main, UserMessagesActivity.class, R.id.messages_list);
        host.until(() -> shown(list) >= 1, 3000);
        // The row count before pulling, compared below with the count after the new comment is
        // fetched.
        int rows = shown(list);
        assertEquals("老孟", text(row(list, position(list, R.id.discuss_content, "下午去")), R.id.discuss_name));

        otherCall("13800013702", "bbs/comment/?bbs_id=" + post.get("bbs_id").getAsLong() + "&content=" + enc("人多吗") + "&is_anonymity=0");
        pullDown(list);
        host.until(() -> shown(list) == rows + 1, 3000);
        assertEquals("老孟", text(row(list, position(list, R.id.discuss_content, "人多吗")), R.id.discuss_name));
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Opens the user's list screen for the current user's profile, from the main screen; returns its list. */
    private PullToRefreshListView openUserList(MainActivity main, Class<? extends BaseActivity> screen, int listId) {
        // The profile of the current user goes in under "bundle_key_profile", so the screen lists
        // that user's own posts or messages.
        Intent intent = new Intent(main, screen);
        intent.putExtra("bundle_key_profile", FriendshipManager.getInstance().getCurrentFriend());
        main.startActivity(intent);
        host.until(() -> screen.isInstance(host.current()), 3000);
        return (PullToRefreshListView) host.current().findViewById(listId);
    }

    /** The position of the row whose view id shows text. */
    private int position(PullToRefreshListView list, int id, String text) {
        // Checks every adapter position in turn, and row scrolls each one into view before its
        // text is read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(text(row(list, i), id))) {
                return i;
            }
        }
        // Fails the test with the missing text rather than returning an invalid position.
        throw new AssertionError("no row shows " + text);
    }

    /** Opens the list screen as the notice list's header rows do, from the main screen; returns its list. */
    private PullToRefreshListView openList(MainActivity main, Class<? extends BaseActivity> screen) {
        // Starts the screen directly from the main activity, without going through the notice
        // list.
        main.startActivity(new Intent(main, screen));
        host.until(() -> screen.isInstance(host.current()), 3000);
        return (PullToRefreshListView) host.current().findViewById(R.id.listview);
    }

    /** The number of the app's rows in the list, once the first is laid out (-1 before). */
    private static int shown(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        // A missing adapter counts as zero rows.
        int rows = pull.getAdapter() == null ? 0 : pull.getAdapter().getCount();
        // With 3 rows and only header views laid out, 0 < 1 gives -1; once one row is laid out, 1
        // >= 1 gives 3; an empty adapter gives 0 at once, because min(0, 1) is 0.
        return list.getChildCount() - list.getHeaderViewsCount() >= Math.min(rows, 1) ? rows : -1;
    }

    /** The row view of the app's item at position, scrolled into view. */
    private View row(PullToRefreshListView pull, int position) {
        // Row positions exclude headers; host.row maps them onto the inner ListView.
        return host.row(pull.getRefreshableView(), position);
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView inside the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A check-in reported by an SDK account that the phone of device binds to its user (as the
     * app's engine does); returns the stay's id.
     */
    private static long checkIn(String device, String name) throws Exception {
        // sdkUser gives the SDK account bound to this device, whose first two parts are passed as
        // the first two arguments of the check-in.
        String[] sdk = sdkUser(device);
        // Only the name varies between calls; the district, coordinates and other values are
        // fixed, and the stay id is read from the userStay object in the reply.
        return AppTestSupport.checkIn(sdk[0], sdk[1], null, name, "海淀区", "060100", "n-" + name, 39.99, 116.30, 600)
                .getJSONObject("userStay").getLong("id");
    }

    /** The list position of the notice from uid. */
    private static int position(ListView list, String uid) {
        // Matches by the uid of each notice's profile, so the list's adapter items must be
        // NoticeItem objects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (uid.equals(((NoticeItem) list.getAdapter().getItem(i)).getProfile().uid)) {
                return i;
            }
        }
        throw new AssertionError("no notice from " + uid);
    }

    /** Drags the row slowly to the left by most of its width and lets go. */
    private static void swipeLeft(View row) {
        // Starts 10 px from the right edge at mid-height; for a row 720 px wide, x is 710, and the
        // moves go to 670 and then 410.
        float y = row.getHeight() / 2f, x = row.getWidth() - 10;
        // All four events share the down time t, and their event times increase up to the lift at
        // t + 2000.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x - 300, y, 0));
    }

    /** The text of the first TextView in the view's tree. */
    private static String text(View v) {
        // A depth-first search; an empty TextView returns "" and still ends the search, because
        // only null moves on to the next child.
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
        // Null when the tree holds no TextView at all.
        return null;
    }
}
