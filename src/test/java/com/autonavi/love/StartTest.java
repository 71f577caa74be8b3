/*
 * Checks the three routes out of Splash in one sandbox and in order, since each stage builds on
 * what the one before stored: nothing stored, the guide marked shown with no user, then a
 * logged-in user. Each stage launches a fresh AppTestSupport, runs 3000 ms of app time and
 * compares the opened activity class names, in order, against the expected pair.
 */
package com.autonavi.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.login.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;

/** Where a start leads, from what Splash finds stored. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Test
    public void firstRunShowsTheGuideThenLoginWithoutUserThenMainWithStoredUser() {
        Application app = AppTestSupport.startServer();

        // A new host per stage, so each opened list starts empty.
        AppTestSupport first = new AppTestSupport(false);
        first.launch();
        first.run(3000);
        assertEquals(Arrays.asList(Splash.class.getName(), UserGuideActivity.class.getName()), first.opened);

        // The first stage showed the guide while this flag was unset; setting it is what moves the
        // second start on to login.
        GuidePrefs.setGuideShown(app);
        AppTestSupport noUser = new AppTestSupport(false);
        noUser.launch();
        noUser.run(3000);
        assertEquals(Arrays.asList(Splash.class.getName(), PhoneActivity.class.getName()), noUser.opened);

        // The stored login is what sends the third start to MainActivity; its user is kept to
        // check what the main screen shows.
        Friendship me = AppTestSupport.login("13900000001");
        AppTestSupport stored = new AppTestSupport(false);
        stored.launch();
        stored.run(3000);
        assertEquals(Arrays.asList(Splash.class.getName(), MainActivity.class.getName()), stored.opened);
        // current() is the last opened activity, MainActivity per the assertion above.
        MainActivity main = (MainActivity) stored.current();
        assertTrue(main.menuFragment.isVisible());
        assertTrue(main.dynamicFragment.isVisible());
        assertEquals(main.dynamicFragment, main.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment"));
        // The main screen's uid and the menu's remark text must both come from the stored user.
        assertEquals(me.uid, main.currentUid);
        assertEquals(me.getName(), ((TextView) main.menuFragment.getView().findViewById(R.id.remark)).getText().toString());
    }
}
