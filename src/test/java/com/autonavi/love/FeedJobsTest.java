/*
 * Drives the feed as a logged-in user whose friend acts from a second phone. friend makes the
 * friendship through server calls and the app's accept request. Other.stay and pastStay seed
 * check-ins for either user through the SDK. openCard opens cards with the app's own request
 * before main is opened. Each test then waits on DynamicFeedFragment's dynamics, taps rows and
 * menus, and finds the detail screens by their fragment tags. The friend's view is checked again
 * through sourceFor.
 */
package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.enc;
import static com.autonavi.love.AppTestSupport.fragment;
import static com.autonavi.love.AppTestSupport.otherCall;
import static com.autonavi.love.AppTestSupport.otherUid;
import static com.autonavi.love.AppTestSupport.sdkUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.dialog.DynamicSettingDialog;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.holder.DynamicListHolader;
import com.autonavi.server.aos.request.CardOpenRequest;
import com.autonavi.server.aos.request.ContactDealRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/**
 * The feed jobs, each from the app's start against the local server: the friends' dynamics in
 * the feed and in the my-dynamics tab, favouring a dynamic with a face, the detail screens a row
 * opens, and the rows' menus.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
// A tall screen: the my-dynamics tab is a whole feed screen inside the feed's list area, and its
// own list gets rows only below its title bars.
@Config(qualifiers = "w360dp-h1280dp")
public class FeedJobsTest {

    /** Near the seeded places 街角咖啡馆 and 中关村地铁站. */
    private static final double LAT = 39.98330, LNG = 116.31610;

    /**
     * Filled in newProcess; login fills me, which friend and pastStay need.
     */
    private Application app;
    private AppTestSupport host;
    private MainActivity main;
    private Friendship me;

    @Before
    public void newProcess() {
        // Each test starts from a new process and a new local server, so no friends, stays or
        // cards carry over.
        AppTestSupport.newProcess();
        app = AppTestSupport.startServer();
        GuidePrefs.disableHelp(app);
        host = new AppTestSupport(false);
    }

    @Test
    public void theFeedListsFriendsStaysNewestFirstScrollsForOlderPullsForNewerAndMyTabListsThemToo() throws Exception {
        login("13600001001");
        Other ma = friend("13600001002", "老马");
        // Thirty-one friend stays, 31 down to 1 hours ago; odd hours go to 紫竹院公园, even to 街角咖啡馆.
        for (int i = 31; i >= 1; i--) {
            ma.stay(i % 2 == 0 ? "街角咖啡馆" : "紫竹院公园", i * 3600L);
        }
        // My stay, half an hour ago, is the newest of all 32 dynamics.
        pastStay("中关村地铁站", 1800L);
        main = host.openMain();

        DynamicFeedFragment feed = main.dynamicFragment;
        // The first page holds 30 of the 32 dynamics.
        host.until(() -> feed.dynamics.size() == 30, 3000);
        assertEquals("中关村地铁站", feed.dynamics.get(0).stay.poi.name);
        for (int i = 1; i < 30; i++) {
            // Each row is strictly newer than the next: newest first with no equal times.
            assertTrue(feed.dynamics.get(i - 1).create_time > feed.dynamics.get(i).create_time);
        }
        // My own stay's row offers the favourite; a friend's row shows his name and a reply face.
        ListView list = listOf(feed.getView());
        DynamicListHolader mine = holder(feed.adapter, list, 0);
        assertEquals(View.VISIBLE, mine.btnCollect.getVisibility());
        assertEquals("中关村地铁站", mine.warningAddress.getText().toString());
        // Row 1 is his stay one hour ago; 1 is odd, so its place is 紫竹院公园.
        DynamicListHolader his = holder(feed.adapter, list, 1);
        assertEquals("老马", his.name.getText().toString());
        assertEquals(View.GONE, his.btnCollect.getVisibility());
        assertEquals("紫竹院公园", his.warningAddress.getText().toString());

        // The end of the list loads the older page.
        scrollToEnd(list);
        // The older page adds the last two: 32 in all, and row 31 is his stay 31 hours ago, odd,
        // so 紫竹院公园.
        host.until(() -> feed.dynamics.size() == 32, 3000);
        assertEquals("紫竹院公园", feed.dynamics.get(31).stay.poi.name);

        // A new stay of the friend shows on top after a pull.
        ma.stay("国家图书馆", 60L);
        host.pull((PullToRefreshListView) feed.getView().findViewById(R.id.listview));
        host.until(() -> "国家图书馆".equals(feed.dynamics.get(0).stay.poi.name), 3000);
        // A pull reloads only the first page, so the list drops back to 30 with the new stay on
        // top.
        assertEquals(30, feed.dynamics.size());

        // The "my" tab lists the same dynamics in its own list.
        ((RadioGroup) feed.getView().findViewById(R.id.rg_new_title)).check(R.id.my_route);
        host.run(300);
        MyDynamicFragment my = (MyDynamicFragment) fragment(main, "MyDynamicFragment");
        assertTrue(my.isVisible());
        host.until(() -> my.dynamics.size() == 30, 3000);
        assertEquals("国家图书馆", my.dynamics.get(0).stay.poi.name);
        scrollToEnd(listOf(my.getView()));
        // The my tab's list ends at 33: 31 of his stays, his new one and mine.
        host.until(() -> my.dynamics.size() == 33, 3000);
    }

    @Test
    public void aFaceOnAFriendsDynamicMarksItCountsOnTheServerAndMyStaysFavoursListTheirUsers() throws Exception {
        login("13600002001");
        Other ma = friend("13600002002", "老马");
        long his = ma.stay("紫竹院公园", 3600L);
        long mine = pastStay("街角咖啡馆", 7200L);
        // The friend answers my stay with a face from his phone.
        otherCall(ma.phone, "feed/favour/?feed_id=" + mine + "&favour_type=5");
        main = host.openMain();

        DynamicFeedFragment feed = main.dynamicFragment;
        host.until(() -> feed.dynamics.size() == 2, 3000);
        // His stay, one hour old, is row 0 ahead of mine from two hours ago; his feed_id is the
        // stay id that stay returned.
        assertEquals(his, feed.dynamics.get(0).feed_id);
        assertEquals(0, feed.dynamics.get(0).is_favour);
        ListView list = listOf(feed.getView());
        DynamicListHolader row = (DynamicListHolader) host.row(list, 0).getTag();
        // With no face given, the reply icon shows the gray letter drawable.
        assertEquals(R.drawable.letter_gray, drawableOf(row.LetterDiaryCommentIcon));

        // His row's reply button offers the faces; the second one answers with [开心].
        row.btnLetterDiaryComment.performClick();
        assertTrue(feed.adapter.mPopupWindow.isShowing());
        feed.adapter.mPopupWindow.getContentView().findViewById(R.id.face12).performClick();
        assertFalse(feed.adapter.mPopupWindow.isShowing());
        // Choosing the face changes the row's icon and sets is_favour on the dynamic object at
        // once, before any reload.
        assertEquals(R.drawable.face2, drawableOf(row.LetterDiaryCommentIcon));
        assertEquals(2, feed.dynamics.get(0).is_favour);

        // Reloaded, his dynamic comes back with my face and its count.
        host.run(1000);
        host.pull((PullToRefreshListView) feed.getView().findViewById(R.id.listview));
        host.until(() -> feed.dynamics.size() == 2 && feed.dynamics.get(0).favour_count == 1, 3000);
        assertEquals(2, feed.dynamics.get(0).is_favour);
        assertEquals(R.drawable.face2, drawableOf(((DynamicListHolader) host.row(list, 0).getTag()).LetterDiaryCommentIcon));
        // My own stay, row 1, carries his face as one favour.
        assertEquals(1, feed.dynamics.get(1).favour_count);

        // My stay's detail lists who favoured it.
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && route.feeds.size() == 1, 3000);
        route.adapter.getView(0, null, route.routeList.getRefreshableView()).findViewById(R.id.ll).performClick();
        host.run(500);
        // The route row's detail screen is this fragment, found under the tag
        // FootOneDetailFragment.
        FootGuestDetailFragment detail = (FootGuestDetailFragment) fragment((FragmentActivity) host.current(), "FootOneDetailFragment");
        host.until(() -> detail.favorites.size() == 1, 3000);
        assertEquals(ma.uid, detail.favorites.get(0).profile.uid);
        // Its counter matches the one favouring user listed above.
        assertEquals("1", detail.favoriteCountView.getText().toString());
    }

    @Test
    public void rowsOpenTheirDetailAFriendsStayWithItsPlaceOnTheMapAndANearbyOneWithItsDistance() throws Exception {
        login("13600003001");
        Other ma = friend("13600003002", "老马");
        // Two places only the two of us go to (other users of the server go to other ones).
        pastStay("知春路茶馆", 7200L);
        pastStay("五道口书店", 9000L);
        ma.stay("知春路茶馆", 12000L);
        ma.stay("五道口书店", 10000L);
        // This stay is far away, at 西单商场's own position, which the map marker must show.
        ma.stay("西单商场", 3600L, 39.91150, 116.37390);
        // 0.005 degrees of latitude north of my stays is about 556 m, which is the distance the
        // nearby row and its detail show.
        ma.stay("中关村地铁站", 1800L, LAT + 0.005, LNG);
        openCard("1");
        openCard("4");
        // Six dynamics load: my two stays and his four.
        main = host.openMain();

        // With the radar card open, his stay 556 m from my last one is a nearby dynamic.
        DynamicFeedFragment feed = main.dynamicFragment;
        host.until(() -> feed.dynamics.size() == 6, 3000);
        // The newest, his stay 1800 s ago near me, is the nearby dynamic with source 6; the next,
        // 西单商场, is an ordinary stay with source 3.
        assertEquals(6, feed.dynamics.get(0).source);
        assertEquals(3, feed.dynamics.get(1).source);
        ListView list = listOf(feed.getView());
        DynamicListHolader near = (DynamicListHolader) host.row(list, 0).getTag();
        assertEquals(View.VISIBLE, near.nearDistance.getVisibility());
        assertEquals("556m", near.nearDistance.getText().toString());
        assertEquals("中关村地铁站", near.routeAddress.getText().toString());
        // A nearby row shows its distance and place in routeAddress and hides the address frame.
        assertEquals(View.GONE, near.adressFrame.getVisibility());

        // His stay opens its detail with the place on the map; a tap beside it closes it.
        click(list, 1);
        FeedDetailFragment detail = (FeedDetailFragment) fragment(main, "FootOneDetailDialogFragment");
        assertEquals("老马", ((TextView) detail.getView().findViewById(R.id.my_name)).getText().toString());
        assertEquals(39.91150, detail.poiMarker.getPosition().latitude, 1e-6);
        assertEquals(116.37390, detail.poiMarker.getPosition().longitude, 1e-6);
        // Opened from a friend's dynamic, the detail does not treat the viewer as the owner.
        assertFalse(detail.isOwner);
        detail.getView().findViewById(R.id.feed_detail_bg).performClick();
        host.run(300);
        // The tap beside the detail removes the fragment, so its tag finds nothing.
        assertNull(fragment(main, "FootOneDetailDialogFragment"));

        // The nearby one opens the radar card's detail: who, and how far from my last stay.
        click(list, 0);
        NearDetailFragment nearby = (NearDetailFragment) fragment(main, "NearDetailFragment");
        assertEquals("【雷达卡】 发现 老马在你附近 556米的某处", nearby.distanceText.getText().toString());
        assertEquals("中关村地铁站", nearby.poi.name);
        nearby.getView().findViewById(R.id.near_lly_bg).performClick();
        host.run(300);
        assertNull(fragment(main, "NearDetailFragment"));

        // The affinity card's feed (from the card list) has him, who goes to my two places; his
        // row opens the affinity detail with his profile.
        feed.getView().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof CardInfoListActivity
                && ((CardInfoListActivity) host.current()).cardList.size() == 4, 3000);
        // The fourth card row opens its feed of matches, which here holds one dynamic with source
        // 8.
        host.row(((CardInfoListActivity) host.current()).cardListView, 3).findViewById(R.id.card_view_root).performClick();
        host.until(() -> host.current() instanceof MyLikeDynamicActivity
                && ((MyLikeDynamicActivity) host.current()).dynamics.size() == 1, 3000);
        MyLikeDynamicActivity matches = (MyLikeDynamicActivity) host.current();
        assertEquals(8, matches.dynamics.get(0).source);
        // The matches screen keeps its rows in a list of its own id, card_near_list_view.
        host.row(listOf(matches.getWindow().getDecorView(), R.id.card_near_list_view), 0).performClick();
        host.run(300);
        YuanfenDetailFragment affinity = (YuanfenDetailFragment) fragment(matches, "YunanFenDetailFragment");
        assertEquals("老马", affinity.name.getText().toString());
    }

    @Test
    public void withTheWeatherCardAFriendsStayInTheRainIsAWeatherDynamicThatOpensItsDetail() throws Exception {
        login("13600005001");
        Other ma = friend("13600005002", "老马");
        // 紫竹院公园 is a place of the server's seed where it rains.
        JsonObject park = otherCall(ma.phone, "stay/around/?location=116.31380,39.94330").getAsJsonArray("pois")
                .get(0).getAsJsonObject();
        // He checks in with the server's own place id, so the stay lands on that seeded place
        // instead of a name-derived one.
        AppTestSupport.checkIn(ma.sdkId, ma.token, null, "紫竹院公园", "海淀区", "110101", park.get("id").getAsString(),
                39.94330, 116.31380, 600);
        openCard("2");
        main = host.openMain();

        DynamicFeedFragment feed = main.dynamicFragment;
        host.until(() -> feed.dynamics.size() == 1, 3000);
        // With card 2 open his stay comes as a source 5 dynamic, whose row opens the weather
        // detail.
        assertEquals(5, feed.dynamics.get(0).source);
        click(listOf(feed.getView()), 0);
        WeatherDetailFragment weather = (WeatherDetailFragment) fragment(main, "WeatherDetailFragment");
        assertEquals("【晴雨卡】 老马那儿有 小雨", ((TextView) weather.getView().findViewById(R.id.weather_detail)).getText().toString());
        assertEquals("紫竹院公园", ((TextView) weather.getView().findViewById(R.id.place_name)).getText().toString());
    }

    @Test
    public void rowMenusCorrectMyStaysPlaceHideMeFromAFriendOnTheRadarAndShowOrHideMyRoute() throws Exception {
        login("13600004001");
        Other ma = friend("13600004002", "老马");
        long mine = pastStay("街角咖啡馆", 7200L);
        ma.stay("中关村地铁站", 1800L, LAT + 0.005, LNG);
        openCard("1");
        // Both users open card 1, so my stay counts as nearby in his feed.
        otherCall(ma.phone, "card/open/?cardID=1");
        // His feed shows my stay as a nearby dynamic, source 6, before any hiding.
        assertEquals(6, sourceFor(ma, mine));
        main = host.openMain();
        DynamicFeedFragment feed = main.dynamicFragment;
        host.until(() -> feed.dynamics.size() == 2, 3000);
        ListView list = listOf(feed.getView());

        // My stay's menu offers the correction; a candidate place renames the row.
        click(list, 1);
        fragment(main, "FootOneDetailDialogFragment").getView().findViewById(R.id.btn_more).performClick();
        host.run(300);
        Dialog menu = ((DialogFragment) fragment(main, "FeedSettingFragment")).getDialog();
        // The menu for my own stay shows its third choice.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.choice_three).getVisibility());
        menu.findViewById(R.id.choice_one).performClick();
        host.run(300);
        // Choosing the correction closes the detail before the candidates dialog opens.
        assertNull(fragment(main, "FootOneDetailDialogFragment"));
        DynamicPoiCorrectDialog correct = (DynamicPoiCorrectDialog) fragment(main, "CandinatesDynamicFragment");
        ListView places = (ListView) correct.getDialog().findViewById(R.id.list_view);
        host.until(() -> places.getAdapter().getCount() > 0, 3000);
        // The candidate's position is found by name, so the order the server returns does not
        // matter.
        int station = placePosition(places.getAdapter(), "中关村地铁站");
        places.performItemClick(null, station, station);
        // The choice renames the stay in the feed's data and in its drawn row.
        host.until(() -> "中关村地铁站".equals(feed.dynamics.get(1).stay.poi.name), 3000);
        assertEquals("中关村地铁站", ((DynamicListHolader) host.row(list, 1).getTag()).warningAddress.getText().toString());

        // The nearby dynamic's menu makes me invisible to him on the radar card.
        click(list, 0);
        fragment(main, "NearDetailFragment").getView().findViewById(R.id.btn_more).performClick();
        host.run(300);
        ((DialogFragment) fragment(main, "SnapShotSettingFragment")).getDialog().findViewById(R.id.choice_one).performClick();
        host.until(() -> "对其隐身成功!".equals(ShadowToast.getTextOfLatestToast()), 3000);
        // The menu closes once the hiding succeeds.
        assertNull(fragment(main, "SnapShotSettingFragment"));
        // After hiding, his feed shows my stay only as an ordinary stay, source 3.
        assertEquals(3, sourceFor(ma, mine));

        // The setting dialog shows my route over the feed, and its other form hides it.
        MyRouteFragment route = host.openMyRoute(main);
        host.run(300);
        assertTrue(route.isVisible());
        DynamicSettingDialog hide = new DynamicSettingDialog();
        Bundle args = new Bundle();
        // type 1 is the form of the setting dialog this test expects to read 常在 and hide the
        // route.
        args.putInt("type", 1);
        hide.setArguments(args);
        // Added under its own tag through main's fragment manager, and the looper is then run so
        // its dialog exists.
        main.getSupportFragmentManager().beginTransaction().add(hide, "DynamicSettingFragmentDialog").commit();
        host.run(300);
        assertEquals("常在", ((TextView) hide.getDialog().findViewById(R.id.tv_route)).getText().toString());
        hide.getDialog().findViewById(R.id.tv_route).performClick();
        host.run(300);
        assertFalse(route.isVisible());
    }

    @Test
    public void withTheServiceSwitchedOffTheFeedAsksNothingAndShowsTheSwitchWhoseTapTurnsItOnAndLoads() throws Exception {
        login("13600005001");
        Other ma = friend("13600005002", "老马");
        ma.stay("紫竹院公园", 3600L);
        // Switched off in the side menu on an earlier run (stored per account).
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_service_switch" + me.phone_number, false).commit();
        main = host.openMain();

        DynamicFeedFragment feed = main.dynamicFragment;
        host.run(1000);
        // With the switch off the feed stays empty and shows its header instead of asking the
        // server.
        assertFalse(MainActivity.serviceEnabled);
        assertEquals(View.VISIBLE, feed.headerView.getVisibility());
        assertTrue(feed.dynamics.isEmpty());

        // The tap sets the switch at once, hides the header and then loads the feed.
        feed.headerView.findViewById(R.id.rl_ixnoria_notice).performClick();
        assertTrue(MainActivity.serviceEnabled);
        assertEquals(View.GONE, feed.headerView.getVisibility());
        host.until(() -> feed.dynamics.size() == 1, 3000);
        assertEquals("紫竹院公园", feed.dynamics.get(0).stay.poi.name);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Another user on his own phone, with an SDK account of his own whose stays are his. */
    private static final class Other {
        /**
         * uid comes from the server for his phone, and phone is used for every call made as him.
         */
        final String phone, uid;
        /**
         * Left null by the constructor; friend or pastStay fills them, and stay must not run
         * before that.
         */
        String sdkId, token;

        Other(String phone, String uid) {
            this.phone = phone;
            this.uid = uid;
        }

        /** A check-in as his SDK reports it, made secondsAgo; returns the stay id. */
        long stay(String name, long secondsAgo) throws Exception {
            return stay(name, secondsAgo, LAT, LNG);
        }

        /** A check-in at the given place's position. */
        long stay(String name, long secondsAgo, double lat, double lng) throws Exception {
            // The place id is "t-" followed by the name, so check-ins under one name share a
            // place; the reply's userStay id is the stay id the feed uses as feed_id.
            return AppTestSupport.checkIn(sdkId, token, null, name, "海淀区", "050500", "t-" + name, lat, lng, secondsAgo)
                    .getJSONObject("userStay").getLong("id");
        }
    }

    /**
     * Another user who becomes this user's friend: he signs up on his phone with an SDK account of
     * his own and invites this user, who accepts through the app's request.
     */
    private Other friend(String phone, String nickname) throws Exception {
        // me must be set before this runs: the invite goes to me.uid.
        Other other = new Other(phone, otherUid(phone));
        otherCall(phone, "account/edit_profile/?nickname=" + enc(nickname));
        // sdkUser gives his SDK user id and token, which his stays are checked in with.
        String[] sdk = sdkUser(phone);
        other.sdkId = sdk[0];
        other.token = sdk[1];
        long invite = otherCall(phone, "contact/invite/?uid=" + me.uid).getAsJsonObject("invite").get("invite_id").getAsLong();
        // The invite is accepted through the app's own request, so the friendship exists before
        // main opens.
        request(new ContactDealRequest(app, invite).buildUrl());
        return other;
    }

    /** Opens one of this user's cards (1 radar, 4 affinity) with the app's request, as the card list does. */
    private void openCard(String id) {
        CardOpenRequest open = new CardOpenRequest(app);
        open.setCardId(id);
        request(open.buildUrl());
    }

    /** Sends one of the app's requests through its network layer and waits for a good reply. */
    private void request(String url) {
        // The URL is the failure message, so a refused request names itself.
        assertTrue(url, host.call(url, new TypeToken<AosResponsor>() {
        }).result);
    }

    /** The source of a stay's dynamic in the other user's feed, as his phone gets it. */
    private static int sourceFor(Other other, long stayId) {
        // Reads his first feed page only, as his phone asks for it.
        for (com.google.gson.JsonElement e : otherCall(other.phone, "feed/list/?create_time=0&direction=0").getAsJsonArray("feed_list")) {
            if (e.getAsJsonObject().get("feed_id").getAsLong() == stayId) {
                return e.getAsJsonObject().get("source").getAsInt();
            }
        }
        // A stay missing from his first page fails the test instead of returning a source.
        throw new AssertionError("stay " + stayId + " not in his feed");
    }

    /**
     * Registers with the SDK as the first run does (each test gets an SDK user of its own, so its
     * stays are its own) and logs phone in.
     */
    private void login(String phone) {
        // firstRun fills the SDK session that pastStay reads, so the order matters.
        AppTestSupport.firstRun();
        GuidePrefs.setGuideShown(app);
        me = AppTestSupport.login(phone);
    }

    /** An earlier stay of this user as his SDK reports a check-in, made secondsAgo; returns the stay id. */
    private long pastStay(String name, long secondsAgo) throws Exception {
        // Uses the SDK session that firstRun made, so this user's check-ins are made with his own
        // SDK id and token.
        SessionInfo session = SessionInfo.getInstance();
        Other self = new Other(me.phone_number, me.uid);
        self.sdkId = String.valueOf(session.userId);
        self.token = session.token;
        return self.stay(name, secondsAgo);
    }

    private static int drawableOf(android.widget.ImageView view) {
        // The resource id the drawable was made from, so icons compare as resource ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A tap on the list's row for position (of the adapter's own items). */
    private void click(ListView list, int position) {
        // Adds the header rows so the click lands on the adapter's own item at position.
        int at = position + list.getHeaderViewsCount();
        list.performItemClick(null, at, at);
        host.run(300);
    }

    private static int placePosition(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Candidate rows are SDK Place objects compared by name.
            if (name.equals(((Place) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        // Fails the test when the place is not offered.
        throw new AssertionError(name + " not among the candidates");
    }

    private static ListView listOf(View root) {
        return listOf(root, R.id.listview);
    }

    private static ListView listOf(View root, int id) {
        // Finds the pull-to-refresh list by id and returns the ListView inside it.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The holder of the row the adapter makes for position (of its own items). */
    private static DynamicListHolader holder(com.autonavi.love.adapter.DynamicAdpter adapter, ListView list, int position) {
        // getView with a null convertView builds a new row for position, and its tag is the row's
        // holder.
        return (DynamicListHolader) adapter.getView(position, null, list).getTag();
    }

    /** Scrolls the list to its last row and lets it come to rest. */
    private void scrollToEnd(ListView list) {
        // Jumps near the end first, then scrolls half a screen at a time until the last row shows;
        // the loop stops after 100 steps if the list never gets there.
        list.setSelection(list.getCount() - 2);
        host.run(100);
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            host.run(100);
        }
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A final drag upward, from y 300 to 100 and released after a second, is sent as real
        // touch events at the list's end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 100, 0));
        host.run(300);
    }
}
