/*
 * Robolectric tests that run the account screens end to end, each through an AppTestSupport host
 * that opens every activity the app starts and runs the main looper. Before each test the process
 * statics are reset and the local server is restarted, so only the seed data exists. After each
 * test the host closes every open screen. A test either signs in through the login screen
 * (openLogin, then submitCode) or calls AppTestSupport.login before launching. Waits that depend
 * on the server use host.until rather than fixed delays.
 */
package com.autonavi.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.login.AvatarSettingActivity;
import com.autonavi.love.login.NameSettingActivity;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.ProfileEditRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.core.SessionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import localserver.LocalServer;

/**
 * The account jobs, each from the app's start against the local server: the first-run guide,
 * login, registration, logout, the own profile and its settings, and the footprint switch.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountJobsTest {

    /**
     * The application returned by startServer, whose preferences already point at the local
     * server.
     */
    private Application app;
    /**
     * newProcess replaces this field, including in the middle of a test that simulates a restart,
     * so always read the field rather than a saved copy.
     */
    private AppTestSupport host;

    @Before
    public void start() {
        // The statics are reset before startServer touches the application, so the new app run
        // begins without state left by the previous test.
        newProcess();
        app = AppTestSupport.startServer();
    }

    /** A new process: the statics it starts without (AppTestSupport.newProcess) and a new host. */
    private void newProcess() {
        AppTestSupport.newProcess();
        // false keeps the host from printing each activity it opens.
        host = new AppTestSupport(false);
    }

    @After
    public void leaveTheApp() {
        // This runs even after a failed test, so a half-finished flow leaves no live screens or
        // callbacks behind.
        host.close();
    }

    @Test
    public void guideRegistersWithTheSdkAsksForLocationThenOpensLogin() {
        // The token, not the id: a fresh server store hands out the same first ids again.
        String before = SessionInfo.getInstance().token;
        // With GPS off, the guide's last page offers to open the location settings; the test
        // checks both that text and the intent the button starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.launch();
        host.until(() -> host.current() instanceof UserGuideActivity, 3000);
        UserGuideActivity guide = (UserGuideActivity) host.current();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // The pager has three pages; index 2 is the last one, which holds the button used below.
        assertEquals(3, pager.getAdapter().getCount());
        // Waits until the SDK has registered a new user on the fresh server, then until its engine
        // reports ready.
        host.until(() -> !TextUtils.isEmpty(SessionInfo.getInstance().token) && !SessionInfo.getInstance().token.equals(before)
                && !TextUtils.isEmpty(EngineFacade.getExistingInstance().getEngineInfo()), 5000);
        host.until(() -> EngineFacade.getExistingInstance().isEngineReady(), 3000);

        pager.setCurrentItem(2);
        TextView next = (TextView) guide.findViewById(R.id.welcome_btn_mext);
        assertEquals(guide.getString(R.string.open_gps), next.getText().toString());
        // With GPS off, the first click only starts the system location settings, which the host
        // records in outside instead of opening, and the guide is not yet marked as shown.
        next.performClick();
        host.run(500);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(0).getAction());
        assertFalse(GuidePrefs.isGuideShown(app));
        // The second click on the same button goes on to login and marks the guide shown; opened
        // must then list exactly the splash, the guide and the login screen, in that order.
        next.performClick();
        host.run(500);

        assertTrue(GuidePrefs.isGuideShown(app));
        assertEquals(Arrays.asList(Splash.class.getName(), UserGuideActivity.class.getName(),
                PhoneActivity.class.getName()), host.opened);
    }

    @Test
    public void existingUserLogsInWithACodeAndTheNextStartGoesStraightToMain() {
        // With the guide already marked as shown, openLogin's launch is expected to reach the
        // login screen directly.
        GuidePrefs.setGuideShown(app);
        PhoneActivity phone = openLogin("13900000002");
        // A number the seed already holds gives type 2; the new-user test below sees 1 for an
        // unknown number.
        assertEquals(2, phone.type);
        submitCode(phone);
        host.until(() -> host.current() instanceof MainActivity, 3000);

        Friendship me = FriendshipManager.getInstance().getCurrentFriend();
        assertEquals("13900000002", me.phone_number);
        assertEquals("老周", me.nickname);
        assertEquals("老周", ((TextView) ((MainActivity) host.current()).menuFragment.getView().findViewById(R.id.remark)).getText().toString());

        // Simulates a restart: the screens and statics are reset, but the server and preferences
        // are kept, so the stored user alone must take the splash straight to main.
        host.close();
        newProcess();
        host.launch();
        // A fixed run rather than until, because the check is that nothing else, such as the guide
        // or login, opened during that time.
        host.run(3000);
        assertEquals(Arrays.asList(Splash.class.getName(), MainActivity.class.getName()), host.opened);
        assertEquals("13900000002", FriendshipManager.getInstance().getCurrentFriend().phone_number);
    }

    @Test
    public void phoneNumberIsRefusedWhenEmptyOrMalformed() {
        // The screen is built directly, without the host, because only its own input checks are
        // tested.
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        TextView verify = (TextView) phone.findViewById(R.id.btn_verify);
        verify.performClick();
        assertEquals(phone.getString(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) phone.findViewById(R.id.edit_phone)).setText("23900000002");
        verify.performClick();
        assertEquals(phone.getString(R.string.phone_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", phone.phone);
    }

    @Test
    public void newUserRegistersWithNameGenderAndCroppedAvatar() {
        GuidePrefs.setGuideShown(app);
        PhoneActivity phone = openLogin("13811110003");
        // An unknown number gives type 1, and after the code it leads to the name screen rather
        // than to main.
        assertEquals(1, phone.type);
        submitCode(phone);
        host.until(() -> host.current() instanceof NameSettingActivity, 3000);

        Activity name = host.current();
        ((EditText) name.findViewById(R.id.edit_name)).setText("小明");
        name.findViewById(R.id.btn_next).performClick();
        host.run(300);
        AvatarSettingActivity avatar = (AvatarSettingActivity) host.current();
        // The name typed on the previous screen reaches the avatar screen through its username
        // field.
        assertEquals("小明", avatar.username);

        avatar.findViewById(R.id.btn_girl).performClick();
        avatar.findViewById(R.id.image_avatar).performClick();
        host.run(300);
        DialogFragment picker = (DialogFragment) avatar.getSupportFragmentManager().findFragmentByTag("PhotoPickerFragment");
        // choice_two is the option that starts an ACTION_PICK for a result.
        picker.getDialog().findViewById(R.id.choice_two).performClick();
        IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the pick makes the screen start a crop for a result with request code 12322,
        // which is answered with a 200-pixel bitmap in the data extra.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(400)));
        IntentForResult crop = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals(12322, crop.requestCode);
        shadowOf(avatar).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(200)));

        avatar.findViewById(R.id.register_user).performClick();
        host.until(() -> host.current() instanceof MainActivity, 3000);
        Friendship me = FriendshipManager.getInstance().getCurrentFriend();
        assertEquals("13811110003", me.phone_number);
        assertEquals("小明", me.nickname);
        assertEquals("女", me.gender);
        // The avatar URL must point into the local server's avatar path, so the cropped image went
        // through an upload.
        assertTrue(me.avatar, me.avatar.startsWith(LocalServer.appUrl() + "avatar/"));
        // key_current_user holds the signed-in number; the logout tests check that it goes back to
        // empty.
        assertEquals("13811110003", PreferenceManager.getDefaultSharedPreferences(app).getString("key_current_user", ""));
        // The server answered is_open=1: footprints on, as after a login, and the engine started.
        MainActivity main = (MainActivity) host.current();
        assertTrue(MainActivity.serviceEnabled);
        assertTrue(((CheckBox) main.findViewById(R.id.service)).isChecked());
        // Robolectric records startService without running the service, so the test starts it
        // itself.
        runEngineService();
        host.until(() -> EngineFacade.getExistingInstance().isEngineReady(), 3000);
    }

    @Test
    public void logoutFromSettingsClearsTheUserAndReturnsToLogin() {
        // Signing in before the launch makes the launch go straight to main.
        AppTestSupport.login("13800000014");
        GuidePrefs.setGuideShown(app);
        host.launch();
        host.until(() -> host.current() instanceof MainActivity, 3000);
        MainActivity main = (MainActivity) host.current();
        main.findViewById(R.id.rl_setting).performClick();
        host.run(300);
        assertTrue(host.current() instanceof ProfileSettingActivity);

        host.current().findViewById(R.id.btn_logout).performClick();
        // DialogHelper.dialog is the helper's static dialog; its confirm button carries out the
        // logout.
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> host.current() instanceof PhoneActivity, 3000);

        assertTrue(main.isFinishing());
        assertFalse(MainActivity.loggedIn);
        assertTrue(FriendshipManager.getInstance().friendships.isEmpty());
        // With the default "x", a missing key would fail this check, so the key must be present
        // with an empty value.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("key_current_user", "x"));
    }

    @Test
    public void menuShowsTheProfileFromTheServerAndSettingsEditNameGenderAndAvatar() {
        Friendship me = AppTestSupport.login("13800000011");
        // The nickname is set on the server after the login stored the profile, as another device would.
        ProfileEditRequest edit = new ProfileEditRequest(app);
        edit.setNickname("阿花");
        edit.setGender("女");
        AosResponsor[] reply = new AosResponsor[1];
        // The edit goes through the app's own network layer as the signed-in user; the callback
        // fills reply[0], and until polls it.
        HttpHelper.get(app, edit.buildUrl(), new TypeToken<AosResponsor>() {
        }, (FutureCallback<AosResponsor>) (e, r) -> reply[0] = r);
        // The result must be true, not just any reply, before the app starts, so the menu's fetch
        // sees the new values.
        host.until(() -> reply[0] != null && reply[0].result, 3000);
        GuidePrefs.setGuideShown(app);
        host.launch();
        host.until(() -> host.current() instanceof MainActivity, 3000);
        MainActivity main = (MainActivity) host.current();
        // Waits for the menu to replace the nickname stored at login with the one now on the
        // server.
        host.until(() -> "阿花".equals(((TextView) main.menuFragment.getView().findViewById(R.id.remark)).getText().toString()), 3000);
        assertEquals(me.phone_number, PreferenceManager.getDefaultSharedPreferences(app).getString("last_user_mobile", ""));
        assertEquals("0", ((TextView) main.findViewById(R.id.tv_diary_count)).getText().toString());

        main.findViewById(R.id.rl_setting).performClick();
        host.run(300);
        ProfileSettingActivity settings = (ProfileSettingActivity) host.current();
        // The female box reflects the gender set on the server, not the one stored at login.
        assertTrue(((CheckBox) settings.findViewById(R.id.btn_cb_female)).isChecked());
        ((EditText) settings.findViewById(R.id.edit_name)).setText("阿华");
        settings.findViewById(R.id.btn_male).performClick();
        settings.findViewById(R.id.btn_album).performClick();
        IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(400)));
        IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(200)));
        // btn_right saves the changes. The menu name changes at once, but the avatar URL arrives
        // only after the upload answers, which is why an until follows.
        settings.findViewById(R.id.btn_right).performClick();
        assertEquals("阿华", ((TextView) main.menuFragment.getView().findViewById(R.id.remark)).getText().toString());
        Friendship current = FriendshipManager.getInstance().getCurrentFriend();
        host.until(() -> current.avatar != null && current.avatar.startsWith(LocalServer.appUrl() + "avatar/"), 3000);
        // Saving finishes the settings screen; the host brings main back once it sees the screen
        // finishing.
        host.until(() -> host.current() == main, 1000);

        // Reloading from the server shows that the name and gender were stored there, not only in
        // memory.
        main.menuFragment.loadProfile();
        host.until(() -> "男".equals(FriendshipManager.getInstance().getCurrentFriend().gender), 3000);
        assertEquals("阿华", FriendshipManager.getInstance().getCurrentFriend().nickname);
    }

    @Test
    public void ownProfileFragmentsShowTheUserAndLogOut() {
        // No screen of the app opens these two; MainActivity holds the first hidden, as its
        // profileFragment, and the second is hosted by the tag they look each other up with.
        Friendship me = AppTestSupport.login("13800000012");
        GuidePrefs.setGuideShown(app);
        host.launch();
        host.until(() -> host.current() instanceof MainActivity, 3000);
        MainActivity main = (MainActivity) host.current();
        MyProfileFragment profile = main.profileFragment;
        main.showFragment(profile, "ProfileFragment");
        host.run(500);
        // The count label shows zero for this user, who has no posts.
        assertEquals("0篇", ((TextView) profile.getView().findViewById(R.id.bbs_count)).getText().toString());
        ProfileEditFragment edit = new ProfileEditFragment();
        main.showFragment(edit, "ProfileEditFragment");
        host.run(500);
        assertEquals(me.phone_number, ((TextView) edit.getView().findViewById(R.id.contact_phone)).getText().toString());

        edit.getView().findViewById(R.id.btn_logout).performClick();
        host.run(300);
        // This logout confirms through a platform AlertDialog, found through Robolectric's
        // latest-dialog shadow, unlike the DialogHelper dialog in the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the static flag instead of asserting at once.
        host.until(() -> !MainActivity.loggedIn, 3000);
        assertTrue(FriendshipManager.getInstance().friendships.isEmpty());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("key_current_user", "x"));
    }

    @Test
    public void loggedOutScreensLeadToLoginAndLevelPagesFollowTheButtons() {
        AppTestSupport.login("13800000013");
        GuidePrefs.setGuideShown(app);
        host.launch();
        host.until(() -> host.current() instanceof MainActivity, 3000);
        MainActivity main = (MainActivity) host.current();
        // ProfileEditFragment.logout shows this one; nothing shows FriendsLoginFragment.
        UnloggedProfileFragment unlogged = UnloggedProfileFragment.newInstance();
        main.showFragment(unlogged, "ProfileLoginFragment");
        host.run(300);
        // Tapping the avatar of the logged-out profile starts the login screen. That screen is
        // then finished, so main is back on top before the next fragment is shown.
        unlogged.getView().findViewById(R.id.avatar).performClick();
        host.run(300);
        assertTrue(host.current() instanceof PhoneActivity);
        host.current().finish();
        host.run(300);
        FriendsLoginFragment friends = FriendsLoginFragment.newInstance();
        main.showFragment(friends, "FriendsLoginFragment");
        host.run(300);
        friends.getView().findViewById(R.id.btn_login).performClick();
        host.run(300);
        assertTrue(host.current() instanceof PhoneActivity);

        // Built outside the host, because only the pager and its buttons are checked: there are
        // five pages, and the selected button follows the current page.
        LevelInfoActivity levels = Robolectric.buildActivity(LevelInfoActivity.class).setup().get();
        ViewPager pager = (ViewPager) levels.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(levels.buttons.get(0).isSelected());
        pager.setCurrentItem(3);
        assertTrue(levels.buttons.get(3).isSelected());
        assertFalse(levels.buttons.get(0).isSelected());
    }

    @Test
    public void footprintSwitchTellsTheServerStoresItAndStopsTheEngine() {
        Friendship me = AppTestSupport.login("13800000015");
        GuidePrefs.setGuideShown(app);
        host.launch();
        host.until(() -> host.current() instanceof MainActivity, 3000);
        MainActivity main = (MainActivity) host.current();
        // login set serviceEnabled from the profile's is_open, which must be 1 for this user.
        assertTrue(MainActivity.serviceEnabled);
        runEngineService();
        host.until(() -> EngineFacade.getExistingInstance().isEngineReady(), 3000);

        CheckBox service = (CheckBox) main.findViewById(R.id.service);
        assertTrue(service.isChecked());
        service.performClick();
        // The per-user switch is stored under the key plus the phone number; with a default of
        // true, a missing key would not pass, so it must be present and false.
        host.until(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("key_service_switch" + me.phone_number)
                && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_service_switch" + me.phone_number, true), 3000);
        assertFalse(MainActivity.serviceEnabled);
        // The off state must also have reached the stored profile of the current user.
        assertEquals(0, FriendshipManager.getInstance().getCurrentFriend().is_open);
        // After 3 s of app time, the latest engine-service request is run, and this time it must
        // leave the engine not ready.
        host.run(3000);
        runEngineService();
        host.until(() -> !EngineFacade.getExistingInstance().isEngineReady(), 3000);
    }

    /** Enters the number on the login screen the start leads to and asks for a code. */
    private PhoneActivity openLogin(String number) {
        host.launch();
        host.until(() -> host.current() instanceof PhoneActivity, 3000);
        PhoneActivity phone = (PhoneActivity) host.current();
        ((EditText) phone.findViewById(R.id.edit_phone)).setText(number);
        phone.findViewById(R.id.btn_verify).performClick();
        // type stays 0 until the server answers the code request, so this wait makes the returned
        // screen's type meaningful.
        host.until(() -> phone.type != 0, 3000);
        return phone;
    }

    private void submitCode(PhoneActivity phone) {
        ((EditText) phone.findViewById(R.id.verify_txt)).setText("1234");
        phone.findViewById(R.id.btn_continue).performClick();
    }

    /** Starts, as Android would, the engine service the app asked for last (other services stay unstarted). */
    private void runEngineService() {
        Intent intent;
        Intent last = null;
        // Takes every recorded service start, keeping only the last one for ServiceStartArguments;
        // the others are dropped, so each call needs a new start request from the app.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ServiceStartArguments.class.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        assertNotNull(last);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ServiceStartArguments.class, last).create().startCommand(0, 1);
    }

    /**
     * A square ARGB_8888 bitmap of one colour, used as the image data in results.
     */
    private static Bitmap picture(int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        return b;
    }
}
