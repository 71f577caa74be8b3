package com.autonavi.love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ConfigUtil;
import com.autonavi.server.aos.account.LoginCode;
import com.autonavi.server.aos.account.Register;
import com.autonavi.server.aos.responsor.LoginResponsor;
import com.autonavi.server.aos.responsor.RegisterResponsor;
import com.google.gson.reflect.TypeToken;
import com.ixnoria.sdk.core.EngineFacade;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
    private final boolean print;

    public AppTestSupport(boolean print) {
        this.print = print;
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
                open(next);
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
                stack.peek().restart().resume();
            }
        }
    }

    private void say(String line) {
        if (print) {
            System.out.println(line);
        }
    }
}
