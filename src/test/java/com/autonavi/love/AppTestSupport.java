package com.autonavi.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.dialog.DynamicSettingDialog;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.LetterListManager;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.ConfigUtil;
import com.autonavi.love.util.ContactSync;
import com.autonavi.server.aos.account.LoginCode;
import com.autonavi.server.aos.account.Register;
import com.autonavi.server.aos.responsor.LoginResponsor;
import com.autonavi.server.aos.responsor.RegisterResponsor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.network.HttpUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The host's part of a run, for the start class and tests: the local server and the two settings
 * that point the app at it, an activity host that opens each activity the app starts and runs the
 * main looper, and a login through the app's own requests. Classes using it run with
 * {@code @LazyApplication(LazyLoad.ON)}, so that the SDK setting is in place before MyApplication
 * starts.
 */
public final class AppTestSupport {

    /** App time per turn of the main looper, in ms. */
    private static final long STEP = 100;

    /** Class names of the activities opened, in order. */
    public final List<String> opened = new ArrayList<>();
    /** The intents started for other apps (SMS, dialer, browser), which are not opened. */
    public final List<Intent> outside = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final boolean print;

    public AppTestSupport(boolean print) {
        this.print = print;
    }

    /**
     * The tests share one sandbox: sets back the process-wide statics that a new process starts
     * without (the signed-in state, the open screens, the managers' caches and counts).
     */
    public static void newProcess() {
        FriendshipManager.getInstance().friendships = new ArrayList<Friendship>();
        FriendshipManager.getInstance().selectedIndex = 0;
        MainActivity.serviceEnabled = false;
        MainActivity.loggedIn = false;
        MyApplication.phoneActivity = null;
        MyApplication.fragmentActivity = null;
        MyApplication.activityStack.clear();
        MyApplication.active = false;
        AppHelper.pendingText = "";
        LetterListManager.instance = null;
        NoticeManager.instance = null;
        NoticeCacheManager.instance = null;
        for (NoticeDispatcher.NoticeType type : NoticeDispatcher.NoticeType.values()) {
            type.setCount(0);
        }
        DynamicFeedFragment.sNeedRefresh = false;
        MyDynamicFragment.pendingRefresh = false;
        FootListFragment.adapter = null;
        ContactSync sync = ContactSync.getInstance();
        try {
            set(sync, "friends", null);
            set(sync, "allFriends", new ArrayList<>());
            Field dispatcher = NoticeDispatcher.class.getDeclaredField("instance");
            dispatcher.setAccessible(true);
            dispatcher.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sync.getContacts().clear();
        sync.loaded = false;
        sync.uploaded = false;
    }

    /**
     * Starts the local server afresh (so that each test begins with the seed alone), points both
     * settings at it and starts the application.
     */
    public static Application startServer() {
        LocalServer.stop();
        LocalServer.start();
        System.setProperty("ixnoria.api.url", LocalServer.sdkUrl());
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ConfigUtil.KEY_SERVER_URL, LocalServer.appUrl()).commit();
        return app;
    }

    /** Opens the app as the launcher does. */
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs the main looper for ms of app time, opening the activities the app starts and closing the finished ones. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += STEP) {
            turn();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                int requestCode = requestCode(next);
                Activity caller = current();
                open(next);
                if (requestCode >= 0 && current() != caller) {
                    requestCodes.put(current(), requestCode);
                }
            }
            closeFinished();
        }
    }

    /** The activity on top, or null. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Leaves the app: stops and destroys every activity still open, top first (which cancels their
     * requests, as BaseActivity.onStop does), then lets replies already under way arrive, so that
     * none reaches the next test.
     */
    public void close() {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            if (top) {
                c.pause().stop();
            }
            c.destroy();
            top = false;
        }
        for (int i = 0; i < 10; i++) {
            turn();
        }
    }

    /**
     * Runs the app's first start (the guide) in a host of its own until the location SDK has
     * registered a new user of its own, for at least 100 turns and 15 s; returns that host, still
     * open. A new token tells the new user: each test's server numbers its users afresh, so the
     * ids (and the engine info, the SDK's uid) may repeat.
     */
    public static AppTestSupport firstRun() {
        String before = SessionInfo.getInstance().token;
        AppTestSupport guide = new AppTestSupport(false);
        guide.launch();
        BooleanSupplier registered = () -> !TextUtils.isEmpty(SessionInfo.getInstance().token)
                && !SessionInfo.getInstance().token.equals(before)
                && !TextUtils.isEmpty(EngineFacade.getExistingInstance().getEngineInfo());
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; !registered.getAsBoolean() && (i < 100 || System.currentTimeMillis() < end); i++) {
            guide.run(100);
            sleep(20);
        }
        assertTrue("the location SDK registered no new user", registered.getAsBoolean());
        return guide;
    }

    /** Registers phone (or logs it in when it exists) and stores the user as PhoneActivity does. */
    public static Friendship login(String phone) {
        Context app = RuntimeEnvironment.getApplication();
        AtomicReference<Object> reply = new AtomicReference<>();
        HttpHelper.get(app, new Register(app, phone).buildUrl(), new TypeToken<RegisterResponsor>() {
        }, (FutureCallback<RegisterResponsor>) (e, result) -> reply.set(e != null ? e : result));
        await(reply);
        reply.set(null);
        String engineInfo = EngineFacade.getExistingInstance().getEngineInfo();
        HttpHelper.getWithResponse(app, new LoginCode(app, phone, "1234", DeviceIdHelper.getDeviceId2(app),
                engineInfo).buildUrl(), new TypeToken<LoginResponsor>() {
        }, (FutureCallback<Response<LoginResponsor>>) (e, result) -> reply.set(e != null ? e : result), null);
        LoginResponsor login = ((Response<LoginResponsor>) await(reply)).getResult();
        if (login == null || !login.result) {
            throw new IllegalStateException("login of " + phone + " failed");
        }
        Friendship myself = new Friendship(login.profile);
        MainActivity.serviceEnabled = login.profile.is_open == 1;
        ArrayList<Friendship> friendships = FriendshipManager.getInstance().loadFriendships(myself.phone_number);
        friendships.add(myself);
        if (login.friendships != null) {
            for (Friendship f : login.friendships) {
                f.reset();
                friendships.add(f);
            }
        }
        FriendshipManager.getInstance().saveFriendships();
        return myself;
    }

    /**
     * Runs the app until done holds, for at least ms of app time and at least 15 s of real time
     * (the local server answers on threads of its own), and fails when it never does.
     */
    public void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + 15000;
        for (long t = 0; !done.getAsBoolean() && (t < ms || System.currentTimeMillis() < end); t += 100) {
            run(100);
            sleep(20);
        }
        assertTrue("not reached within " + ms + " ms; opened " + opened, done.getAsBoolean());
    }

    /** Logs phone in as the login screen does, starts the app and waits for the main screen. */
    public MainActivity loginAndOpen(String phone) {
        login(phone);
        return openMain();
    }

    /** Opens the app after login, as the launcher does, up to the main screen. */
    public MainActivity openMain() {
        launch();
        until(() -> current() instanceof MainActivity, 5000);
        return (MainActivity) current();
    }

    /**
     * The setting dialog the feed's title would open (no title view is wired to it) shows
     * MyRouteFragment from its route entry.
     */
    public MyRouteFragment openMyRoute(MainActivity main) {
        DynamicSettingDialog setting = new DynamicSettingDialog();
        Bundle args = new Bundle();
        args.putInt("type", 0);
        setting.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(setting, "DynamicSettingFragmentDialog").commit();
        run(300);
        setting.getDialog().findViewById(R.id.tv_route).performClick();
        run(300);
        MyRouteFragment route = (MyRouteFragment) fragment(main, "MyRouteFragment");
        assertNotNull(route);
        return route;
    }

    /** Scrolls the list to its last row; a finger's short drag upwards lets the scrolling come to rest. */
    public void scrollToEnd(ListView list) {
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            run(100);
        }
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 100, 0));
        run(300);
    }

    /** The row view of the list at position of the app's adapter (after the list's own header rows), scrolled into view. */
    public View row(ListView list, int position) {
        int at = position + list.getHeaderViewsCount();
        if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
            list.setSelection(at);
            run(100);
        }
        View row = list.getChildAt(at - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", row);
        return row;
    }

    /** A finger pulling the list down from its top and letting go. */
    public void pull(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        list.setSelection(0);
        run(100);
        for (int i = 0; i < 100 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            run(100);
        }
        pullDown(view);
    }

    /** Drags the view down from its top and lets go, as a pull to refresh. */
    public static void pullDown(View view) {
        float x = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 900, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, 900, 0));
    }

    /**
     * What the server answers now to one of the app's requests (url), as the logged-in user, through
     * the app's own network layer and without a screen; waits 300 turns and at least 15 s.
     */
    public <T> T call(String url, TypeToken<T> type) {
        AtomicReference<T> reply = new AtomicReference<T>();
        HttpHelper.get(RuntimeEnvironment.getApplication(), url, type, (FutureCallback<T>) (e, r) -> reply.set(r));
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; reply.get() == null && (i < 300 || System.currentTimeMillis() < end); i++) {
            run(10);
            sleep(10);
        }
        assertNotNull(url, reply.get());
        return reply.get();
    }

    // ---- other users' phones and location SDKs, against the local server ----------------------

    /** This phone's address book: pairs of name and number, as the contacts provider lists them. */
    public static void addressBook(final String... nameNumber) {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor c = new MatrixCursor(projection);
                for (int i = 0; i + 1 < nameNumber.length; i += 2) {
                    c.addRow(new Object[] {i / 2 + 1, nameNumber[i], nameNumber[i + 1], 2});
                }
                return c;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /**
     * Another user on their own phone: logs in (registering the number), sets the nickname and
     * uploads an address book with the given numbers. Returns the uid.
     */
    public static String other(String phone, String nickname, String... book) {
        String uid = otherUid(phone);
        otherCall(phone, "account/edit_profile/?nickname=" + enc(nickname));
        StringBuilder json = new StringBuilder("[");
        for (String number : book) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"\",\"number\":\"").append(number).append("\"}");
        }
        otherCall(phone, "contact/", json.append("]").toString());
        return uid;
    }

    /** Another user logs in on their own phone (registering the number); returns the uid. */
    public static String otherUid(String phone) {
        return otherCall(phone, "account/login_code/?phone_number=" + phone + "&code=1234")
                .getAsJsonObject("profile").get("uid").getAsString();
    }

    public static JsonObject otherCall(String phone, String pathAndQuery) {
        return otherCall(phone, pathAndQuery, null);
    }

    /**
     * A request from another phone (device id "phone-" + number, or the id itself when it is not a
     * number), answered by the local server; body, when not null, is posted.
     */
    public static JsonObject otherCall(String phone, String pathAndQuery, String body) {
        return deviceCall(phone.matches("\\d+") ? "phone-" + phone : phone, pathAndQuery, body);
    }

    /** A request from the device with the given id, answered by the local server; the reply's result must hold. */
    public static JsonObject deviceCall(String device, String pathAndQuery, String body) {
        try {
            String url = LocalServer.appUrl() + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?")
                    + "device_info=" + device + "&output=json";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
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

    /**
     * Another user's location SDK, registered on their phone (as otherCall names it) and bound to
     * their account; returns its user id and token.
     */
    public static String[] sdkUser(String phone) throws Exception {
        JSONObject account = new JSONObject(HttpUtil.request(LocalServer.sdkUrl() + "/user/register/", "POST", new Bundle()));
        otherCall(phone, "account/bind_ixnoria/?ixnoria_id=" + account.getString("uid"));
        JSONObject user = account.getJSONObject("user");
        return new String[] {user.getString("userid"), user.getString("token")};
    }

    /** A check-in as this phone's own SDK session reports it, made secondsAgo; returns the SDK's reply. */
    public static JSONObject ownCheckIn(String name, long secondsAgo, double lat, double lng) throws Exception {
        SessionInfo session = SessionInfo.getInstance();
        return checkIn(String.valueOf(session.userId), session.token, String.valueOf(session.getDeviceId()),
                name, "海淀区", "050500", "t-" + name, lat, lng, secondsAgo);
    }

    /**
     * A check-in through a location SDK user's session (deviceId is left out when null), made
     * secondsAgo at the place's own position; returns the SDK's reply, whose status must be ok.
     */
    public static JSONObject checkIn(String userId, String token, String deviceId, String name, String address,
            String category, String poiId, double lat, double lng, long secondsAgo) throws Exception {
        Bundle p = new Bundle();
        p.putString("userId", userId);
        p.putString("token", token);
        if (deviceId != null) {
            p.putString("deviceId", deviceId);
        }
        p.putString("creationTime", String.valueOf(System.currentTimeMillis() / 1000 - secondsAgo));
        p.putString("latitude", String.valueOf(lat));
        p.putString("longitude", String.valueOf(lng));
        p.putString("source", "amap");
        p.putString("name", name);
        p.putString("address", address);
        p.putString("category", category);
        p.putString("poiId", poiId);
        p.putString("poiLat", String.valueOf(lat));
        p.putString("poiLng", String.valueOf(lng));
        String reply = HttpUtil.request(LocalServer.sdkUrl() + "/user/" + userId + "/checkin/", "POST", p);
        assertEquals(reply, "ok", new JSONObject(reply).getString("status"));
        return new JSONObject(reply);
    }

    // ---- small things ---------------------------------------------------------------------------

    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object await(AtomicReference<Object> reply) {
        for (int i = 0; i < 200 && reply.get() == null; i++) {
            turn();
        }
        if (reply.get() instanceof Exception) {
            throw new IllegalStateException((Exception) reply.get());
        }
        return reply.get();
    }

    /** Gives the server's replies a moment to arrive, then runs what is due on the main looper. */
    private static void turn() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                outside.add(intent);
                say("not opened (outside the app): " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
            say("not opened (outside the app): " + intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.push(controller);
        opened.add(type.getName());
        say("opened " + type.getName());
    }

    /** The request code the top activity started intent with, or -1 when it wants no result. */
    private int requestCode(Intent intent) {
        ShadowActivity.IntentForResult started;
        while (current() != null && (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            if (started.intent.filterEquals(intent)) {
                return started.requestCode;
            }
        }
        return -1;
    }

    /** Closes the finished activities; one started for a result hands it to the activity below, as Android does. */
    private void closeFinished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) {
                continue;
            }
            boolean top = c == stack.peek();
            if (top) {
                c.pause().stop();
            }
            c.destroy();
            stack.remove(c);
            if (top && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.peek().restart();
                Integer requestCode = requestCodes.remove(c.get());
                if (requestCode != null) {
                    ShadowActivity done = shadowOf(c.get());
                    shadowOf(below.get()).callOnActivityResult(requestCode, done.getResultCode(), done.getResultIntent());
                }
                below.resume();
            }
        }
    }

    private void say(String line) {
        if (print) {
            System.out.println(line);
        }
    }
}
