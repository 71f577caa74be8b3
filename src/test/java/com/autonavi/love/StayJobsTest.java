package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.fragment;
import static com.autonavi.love.AppTestSupport.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.UserList;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.f.RemarkHistory;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.AccountInfoRequest;
import com.autonavi.server.aos.request.ContactInviteRequest;
import com.autonavi.server.aos.request.FriendDealRequest;
import com.autonavi.server.aos.request.StayListRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.FriendInfoResponsor;
import com.autonavi.server.aos.responsor.InvitationResponsor;
import com.autonavi.server.aos.responsor.StayListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.model.PoiSource;
import com.ixnoria.sdk.model.ServerCallbackType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The stay jobs, each from the app's start against the local server (the app's API and the SDK's):
 * check-in, the stay list and route, footprints, correcting a stay's place, remarks, deleting a
 * stay, and visitors.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StayJobsTest {

    /** Near the seeded places 街角咖啡馆 and 中关村地铁站. */
    private static final double LAT = 39.98330, LNG = 116.31610;

    private Application app;
    private AppTestSupport host;
    /** The first run, which registers with the SDK. */
    private AppTestSupport guide;
    private MainActivity main;
    private Friendship me;

    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
        // StayDao keeps the first test's database for the whole sandbox, and each test's new server
        // numbers its users afresh: start with the empty cache of a new install.
        if (StayDao.getInstance() != null) {
            SQLiteDatabase db = StayDao.getInstance().openDatabase();
            db.delete("userstay", null, null);
            db.delete("visitors", null, null);
            StayDao.getInstance().closeDatabase();
        }
        app = AppTestSupport.startServer();
        // The empty list's help row swings its icon with an endless NineOldAndroids animator, whose
        // next frame is due at once when a frame took longer than 10 ms of real time; under the
        // paused main looper that never lets app time move on. Help as after the first run.
        GuidePrefs.disableHelp(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new AppTestSupport(false);
    }

    @After
    public void leaveTheApp() {
        host.close();
        if (guide != null) {
            guide.close();
        }
    }

    @Test
    public void checkInFromTheMenuListsNearbyPlacesAndTheStayShowsInMyRoute() {
        start("13700000001");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        main.findViewById(R.id.btn_signIn).performClick();
        host.run(300);
        CheckInFragment checkIn = (CheckInFragment) fragment(main, "MyCheckKInFragment");
        shadowOf(locations).simulateLocation(fix(LAT, LNG));
        host.until(() -> checkIn.pois != null && !checkIn.pois.isEmpty(), 3000);
        assertEquals(LAT, checkIn.latitude, 1e-9);

        ListView list = (ListView) checkIn.getDialog().findViewById(R.id.list_view);
        // Typing keeps the places whose name holds the text; the clear button brings all back.
        EditText filter = (EditText) checkIn.getDialog().findViewById(R.id.edit_filter);
        filter.setText("地铁");
        host.run(300);
        long named = checkIn.pois.stream().filter(p -> p.name.contains("地铁")).count();
        assertTrue(named > 0 && named < checkIn.pois.size());
        assertEquals(named, list.getAdapter().getCount());
        checkIn.getDialog().findViewById(R.id.btn_clear).performClick();
        host.run(300);
        assertEquals(checkIn.pois.size(), list.getAdapter().getCount());
        int cafe = position(list.getAdapter(), "街角咖啡馆");
        list.performItemClick(list.getAdapter().getView(cafe, null, list), cafe, cafe);
        host.until(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 6000);
        assertNull(fragment(main, "MyCheckKInFragment"));

        // The list asks for stays that began before the current second; the 2 s before the toast
        // are app time here, so let a real second pass as it would on a device.
        sleep(1100);
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && findPlace(route.feeds, "街角咖啡馆") != null, 3000);
    }

    @Test
    public void myStaysShowDayByDayFromTheServerAreCachedPullRefreshesAndTheEndLoadsOlder() throws Exception {
        login("13700000002");
        // 32 earlier stays, three hours apart, as the SDK reported them: more than one page (30).
        long oldest = 0;
        for (int i = 32; i >= 1; i--) {
            long id = pastStay(i % 2 == 0 ? "街角咖啡馆" : "紫竹院公园", i * 3 * 3600L);
            if (i == 32) {
                oldest = id;
            }
        }
        main = host.openMain();

        FootListActivity list = openOwnFootprints();
        host.until(() -> FootListFragment.adapter != null && FootListFragment.adapter.feeds != null
                && FootListFragment.adapter.feeds.size() == 30, 3000);
        MapFeedAdapter adapter = FootListFragment.adapter;
        assertEquals(days(adapter.feeds), headers(adapter));
        host.until(() -> storedStays(me.uid).size() == 20, 3000);

        host.scrollToEnd(list.detailFragment.pinnedListView);
        final long oldestId = oldest;
        host.until(() -> FootListFragment.adapter.feeds.size() == 32, 3000);
        assertEquals(oldestId, FootListFragment.adapter.feeds.get(31).stay_id);

        checkInThroughSdk("中关村地铁站", "海淀区中关村大街", "t-station", 39.98395, 116.31672);
        host.pull(FootListFragment.listView);
        host.until(() -> FootListFragment.adapter.feeds.size() == 33, 3000);
        assertEquals("中关村地铁站", FootListFragment.adapter.feeds.get(0).poi.name);

        // Opened again (in a later second: the cache is read before "now"), the list comes from
        // the cache without asking the server.
        while (System.currentTimeMillis() / 1000 <= FootListFragment.adapter.feeds.get(0).startTime) {
            sleep(50);
        }
        list.finish();
        host.run(300);
        openOwnFootprints();
        assertEquals(20, FootListFragment.adapter.feeds.size());
        assertEquals("中关村地铁站", FootListFragment.adapter.feeds.get(0).poi.name);
    }

    @Test
    public void aFriendsStaysOpenFromHisStayInTheFeedAndCannotBeEdited() throws Exception {
        login("13700000011");
        Friendship a = me;
        // The friend, first run on a device of his own (another SDK user), has two stays and
        // invites; then the user's device runs anew and takes the invite.
        login("13700000012");
        Friendship b = me;
        pastStay("紫竹院公园", 5 * 3600L);
        pastStay("街角咖啡馆", 3600L);
        InvitationResponsor invite = host.call(new ContactInviteRequest(app, a.uid).buildUrl(), new TypeToken<InvitationResponsor>() {
        });
        login("13700000011");
        assertTrue(host.call(new FriendDealRequest(app, invite.invite.invite_id).buildUrl(), new TypeToken<AosResponsor>() {
        }).result);
        main = host.openMain();

        host.until(() -> main.dynamicFragment.dynamics != null && dynamicOf(b.uid) >= 0, 3000);
        ListView feedList = ((PullToRefreshListView) main.dynamicFragment.getView().findViewById(R.id.listview)).getRefreshableView();
        int pos = dynamicOf(b.uid) + feedList.getHeaderViewsCount();
        feedList.performItemClick(null, pos, pos);
        host.run(300);
        fragment(main, "FootOneDetailDialogFragment").getView().findViewById(R.id.look_user_feed).performClick();
        host.run(500);
        FootListActivity list = (FootListActivity) host.current();
        host.until(() -> FootListFragment.adapter != null && FootListFragment.adapter.feeds != null
                && FootListFragment.adapter.feeds.size() == 2, 3000);
        assertEquals("街角咖啡馆", FootListFragment.adapter.feeds.get(0).poi.name);
        assertFalse(FootListFragment.adapter.showVisitors);
        assertEquals(2, storedStays(b.uid).size());
        // A friend's rows open no correction.
        FootListFragment.adapter.getView(feedRow(FootListFragment.adapter, null), null, list.detailFragment.pinnedListView)
                .findViewById(R.id.feed_layout).performClick();
        host.run(300);
        assertNull(fragment(list, "CandinatesFragment"));
    }

    @Test
    public void aStrangersStayListIsRefusedWithCode25AndTheListStaysEmpty() {
        start("13700000003");
        main.startActivity(new Intent(main, FootListActivity.class).putExtra("bundle_key_user_id", "999999")
                .putExtra("bundle_key_user_name", "陌生人").putExtra("bundle_key_from", "2"));
        host.run(300);
        assertTrue(host.current() instanceof FootListActivity);
        host.until(() -> main.profileSync.feedsByUser != null && main.profileSync.feedsByUser.containsKey("999999"), 3000);
        // The same request, sent after the list's: its answer is code 25, and the list's is in.
        assertEquals(25, stayList("999999").code);
        host.run(300);
        assertTrue(main.profileSync.feedsByUser.get("999999").isEmpty());
        assertTrue(FootListFragment.listView.getAdapter() instanceof FeedAdapter);
        assertTrue(storedStays("999999").isEmpty());
    }

    @Test
    public void footprintsShowEachPlaceWithLevelAndAPlaceIsRemoved() throws Exception {
        login("13700000004");
        pastStay("街角咖啡馆", 5 * 3600L);
        pastStay("紫竹院公园", 3 * 3600L);
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();

        main.showFragment(new FootPrintFragment(), "MyFootPrintListFragment");
        host.run(300);
        FootPrintFragment footprints = (FootPrintFragment) fragment(main, "MyFootPrintListFragment");
        host.until(() -> footprints.footList != null && footprints.footList.size() == 2, 3000);
        assertEquals("街角咖啡馆", footprints.footList.get(0).poi.name);
        assertEquals(3, footprints.footList.get(0).level.num);

        ListView list = (ListView) footprints.getView().findViewById(R.id.my_print_list).findViewById(android.R.id.list);
        footprints.footAdapter.getView(1, null, list).findViewById(R.id.clear_btn).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> footprints.footList.size() == 1, 3000);
        assertEquals("街角咖啡馆", footprints.footList.get(0).poi.name);

        FootPrintFragment.FootAdapter shown = footprints.footAdapter;
        host.pull((PullToRefreshListView) footprints.getView().findViewById(R.id.my_print_list));
        host.until(() -> footprints.footAdapter != shown, 3000);
        assertEquals(1, footprints.footList.size());
    }

    @Test
    public void aStaysPlaceIsCorrectedFromTheCandidatesOrNamedByHand() throws Exception {
        login("13700000005");
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();

        // From the stay's menu in the feed (DynamicPoiCorrectDialog).
        openOwnDetail();
        int position = ownDynamic();
        fragment(main, "FootOneDetailDialogFragment").getView().findViewById(R.id.btn_more).performClick();
        host.run(300);
        ((DialogFragment) fragment(main, "FeedSettingFragment")).getDialog().findViewById(R.id.choice_one).performClick();
        host.run(300);
        pick((DialogFragment) fragment(main, "CandinatesDynamicFragment"), "中关村地铁站");
        host.until(() -> "中关村地铁站".equals(main.dynamicFragment.dynamics.get(position).stay.poi.name), 3000);
        assertEquals("中关村地铁站", serverStays().get(0).poi.name);

        // From the stay's row in MyRouteFragment (StayPoiCorrectDialog); the cache follows.
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && route.feeds.size() == 1, 3000);
        pick(openCorrection(route), "街角咖啡馆");
        host.until(() -> "街角咖啡馆".equals(route.feeds.get(0).poi.name), 3000);
        StayDao.getInstance().openDatabase();
        assertEquals("街角咖啡馆", StayDao.getInstance().loadFeed(route.feeds.get(0).stay_id + "").poi.name);
        StayDao.getInstance().closeDatabase();

        // A name that no candidate has is added by hand.
        StayPoiCorrectDialog byHand = openCorrection(route);
        ListView list = (ListView) byHand.getDialog().findViewById(R.id.list_view);
        host.until(() -> list.getAdapter().getCount() > 0, 3000);
        ((EditText) byHand.getDialog().findViewById(R.id.edit_filter)).setText("我的小屋");
        host.run(300);
        View add = byHand.getDialog().findViewById(R.id.add_remark);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        host.run(500);
        host.pull(route.routeList);
        host.until(() -> "我的小屋".equals(route.feeds.get(0).poi.name), 3000);

        // From the stay's row in the footprint list (PoiCorrectDialog).
        FootListActivity footprints = openOwnFootprints();
        host.until(() -> FootListFragment.adapter != null && FootListFragment.adapter.feeds != null
                && FootListFragment.adapter.feeds.size() == 1, 3000);
        int row = feedRow(FootListFragment.adapter, null);
        FootListFragment.adapter.getView(row, null, footprints.detailFragment.pinnedListView).findViewById(R.id.feed_layout).performClick();
        host.run(300);
        pick((DialogFragment) fragment(footprints, "CandinatesFragment"), "中关村地铁站");
        host.until(() -> "中关村地铁站".equals(FootListFragment.adapter.feeds.get(0).poi.name), 3000);
        host.until(() -> "中关村地铁站".equals(serverStays().get(0).poi.name), 3000);
    }

    @Test
    public void aRemarkIsPickedFromHistoryOrTypedAndCleared() throws Exception {
        login("13700000006");
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();
        FootListActivity list = openOwnFootprints();
        host.until(() -> FootListFragment.adapter != null && FootListFragment.adapter.feeds != null
                && FootListFragment.adapter.feeds.size() == 1, 3000);

        RemarkDialog picked = openRemark(list);
        ListView history = (ListView) picked.getDialog().findViewById(R.id.list_view);
        assertEquals(4, history.getAdapter().getCount());
        assertEquals("家", ((RemarkHistory.HistoryItem) history.getAdapter().getItem(0)).keyword);
        history.performItemClick(null, 0, 0);
        host.until(() -> "家".equals(FootListFragment.adapter.feeds.get(0).getName()), 3000);
        host.until(() -> "家".equals(serverStays().get(0).getRemark()), 3000);

        RemarkDialog remark = openRemark(list);
        ((EditText) remark.getDialog().findViewById(R.id.remark)).setText("常去的店");
        remark.getDialog().findViewById(R.id.btn_save).performClick();
        host.until(() -> "常去的店".equals(FootListFragment.adapter.feeds.get(0).getName()), 3000);
        host.until(() -> "常去的店".equals(serverStays().get(0).getRemark()), 3000);
        assertEquals("常去的店", storedStays(me.uid).get(0).getName());

        // The typed remark is first in the history now; clearing removes it on the server.
        RemarkDialog again = openRemark(list);
        ListView history2 = (ListView) again.getDialog().findViewById(R.id.list_view);
        assertEquals("常去的店", ((RemarkHistory.HistoryItem) history2.getAdapter().getItem(0)).keyword);
        again.getDialog().findViewById(R.id.btn_cancel).performClick();
        host.until(() -> serverStays().get(0).getRemark().isEmpty(), 3000);
        assertEquals("街角咖啡馆", FootListFragment.adapter.feeds.get(0).getName());
    }

    @Test
    public void aStayIsDeletedFromTheFootprintListAndFromTheFeed() throws Exception {
        login("13700000007");
        pastStay("紫竹院公园", 5 * 3600L);
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();
        FootListActivity list = openOwnFootprints();
        host.until(() -> FootListFragment.adapter != null && FootListFragment.adapter.feeds != null
                && FootListFragment.adapter.feeds.size() == 2, 3000);

        int row = feedRow(FootListFragment.adapter, "街角咖啡馆");
        ListView rows = list.detailFragment.pinnedListView;
        FootListFragment.adapter.getView(row, null, rows).findViewById(R.id.clear_btn).performClick();
        host.run(300);
        DialogFragment confirm = (DialogFragment) fragment(list, "DeleteMapStayConfirmFragment");
        confirm.getDialog().findViewById(R.id.confirm).performClick();
        host.until(() -> FootListFragment.adapter.feeds.size() == 1, 3000);
        host.until(() -> serverStays().size() == 1, 3000);
        assertEquals(1, storedStays(me.uid).size());

        // The feed's stay menu deletes the other one (and its place from the footprints).
        list.finish();
        host.run(300);
        host.pull((PullToRefreshListView) main.dynamicFragment.getView().findViewById(R.id.listview));
        host.until(() -> main.dynamicFragment.dynamics.size() == 1, 3000);
        openOwnDetail();
        Fragment detail = fragment(main, "FootOneDetailDialogFragment");
        detail.getView().findViewById(R.id.btn_more).performClick();
        host.run(300);
        ((DialogFragment) fragment(main, "FeedSettingFragment")).getDialog().findViewById(R.id.choice_three).performClick();
        host.run(300);
        ((DialogFragment) fragment(main, "DeleteConfirmDynamicFragment")).getDialog().findViewById(R.id.confirm).performClick();
        host.until(() -> serverStays().isEmpty(), 3000);
        host.until(() -> ownDynamic() < 0, 3000);
    }

    @Test
    public void visitorsOfMyProfileAndOfMyDayAndPeopleWhoStayedAtAPlace() throws Exception {
        login("13700000008");
        Friendship a = me;
        checkInThroughSdk("街角咖啡馆", "海淀区中关村大街1号", "t-visit", LAT, LNG);
        // Another user looks at this user's profile.
        AppTestSupport.login("13700000009");
        assertTrue(host.call(new AccountInfoRequest(app, a.uid).buildUrl(), new TypeToken<FriendInfoResponsor>() {
        }).result);
        sleep(1100);
        for (int i = 0; i < 30; i++) {
            AppTestSupport.deviceCall(DeviceIdHelper.getDeviceId2(app), "account/info/?uid=" + a.uid, null);
        }
        me = AppTestSupport.login("13700000008");
        sleep(1100); // lists ask for stays that began before the current second
        main = host.openMain();

        main.startActivity(new Intent(main, VisitorActivity.class));
        host.run(300);
        VisitorActivity visitors = (VisitorActivity) host.current();
        ListView visitorList = ((PullToRefreshListView) visitors.findViewById(R.id.listview)).getRefreshableView();
        host.until(() -> visitorList.getAdapter().getCount() - visitorList.getHeaderViewsCount() == 30, 3000);
        Visitor v = (Visitor) visitorList.getAdapter().getItem(visitorList.getHeaderViewsCount());
        assertEquals("13700000009", v.profile.phone_number);
        // The first visit, older than a full page, comes by scrolling to the end.
        host.scrollToEnd(visitorList);
        host.until(() -> visitorList.getAdapter().getCount() - visitorList.getHeaderViewsCount() >= 31, 3000);
        host.run(300);
        assertEquals(31, visitorList.getAdapter().getCount() - visitorList.getHeaderViewsCount());
        visitors.finish();
        host.run(300);

        // The day's row of the footprint list shows the day's visitors.
        FootListActivity list = openOwnFootprints();
        host.until(() -> !main.locationHelper.getVisitors(System.currentTimeMillis(), System.currentTimeMillis(), me.uid).isEmpty(), 3000);
        ListView rows = list.detailFragment.pinnedListView;
        View day = FootListFragment.adapter.getView(0, null, rows);
        assertEquals(View.VISIBLE, day.findViewById(R.id.listview).getVisibility());
        list.finish();
        host.run(300);

        // Who stayed at the place: from the stay's menu in the feed.
        openOwnDetail();
        fragment(main, "FootOneDetailDialogFragment").getView().findViewById(R.id.btn_more).performClick();
        host.run(300);
        ((DialogFragment) fragment(main, "FeedSettingFragment")).getDialog().findViewById(R.id.choice_four).performClick();
        host.run(300);
        UserStayListActivity users = (UserStayListActivity) host.current();
        host.until(() -> users.listView.getAdapter().getCount() == 1, 3000);
        assertEquals(a.uid, ((UserList) users.listView.getAdapter().getItem(0)).profile.uid);
    }

    @Test
    public void aStaysDetailFromMyRouteShowsThePlaceOnTheMap() throws Exception {
        login("13700000010");
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && route.feeds.size() == 1, 3000);
        ListView rows = route.routeList.getRefreshableView();
        route.adapter.getView(0, null, rows).findViewById(R.id.ll).performClick();
        host.run(500);
        FootListActivity detailHost = (FootListActivity) host.current();
        FootGuestDetailFragment detail = (FootGuestDetailFragment) fragment(detailHost, "FootOneDetailFragment");
        assertEquals("" + FriendshipManager.getInstance().getCurrentFriend().getName(), detail.userNameView.getText().toString());
        assertTrue(detail.timeView.getText().toString().endsWith("到达 "));
        assertEquals(LAT, detail.location.latitude, 1e-6);
        assertEquals(View.GONE, detail.lookFeedView.getVisibility());
        host.until(() -> detail.favorites != null && detail.favoriteCountView.getText().length() > 0, 3000);

        // The place's window on the map keeps it among my favourites.
        detailHost.findViewById(R.id.map).findViewById(R.id.collect_btn).performClick();
        host.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 3000);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /**
     * Registers with the SDK as the first run does (the SDK user the server knows in this test)
     * and logs phone in; seeds then run while no screen is open yet.
     */
    private void login(String phone) {
        if (guide != null) {
            guide.close();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("guide_v1", false).commit();
        guide = AppTestSupport.firstRun();
        GuidePrefs.setGuideShown(app);
        me = AppTestSupport.login(phone);
    }

    private void start(String phone) {
        login(phone);
        main = host.openMain();
    }

    /** A check-in through the SDK, as CheckInFragment makes it; returns the SDK's reply. */
    private void checkInThroughSdk(String name, String address, String poiId, double lat, double lng) {
        AtomicReference<ServerCallbackType> reply = new AtomicReference<ServerCallbackType>();
        EngineFacade.getExistingInstance().getEngineState().manualCheckin(address, name, "050500",
                PoiSource.ALPOISourceAmap, poiId, LAT, LNG, lat, lng, new CallbackListener() {
                    @Override
                    public void onCallback(ServerCallbackType type, Object response) {
                        reply.set(type);
                    }
                });
        host.until(() -> reply.get() != null, 3000);
        assertEquals(ServerCallbackType.MANUAL_CHECKIN_CALLBACK, reply.get());
    }

    /** The stay's row in MyRouteFragment opens StayPoiCorrectDialog. */
    private StayPoiCorrectDialog openCorrection(MyRouteFragment route) {
        route.adapter.getView(0, null, route.routeList.getRefreshableView()).findViewById(R.id.my_toute).performClick();
        host.run(300);
        StayPoiCorrectDialog dialog = (StayPoiCorrectDialog) fragment(main, "CandinatesFragment");
        assertNotNull(dialog);
        return dialog;
    }

    /** Waits for the correction dialog's candidates and picks the named place. */
    private void pick(DialogFragment correct, String name) {
        assertNotNull(correct);
        ListView list = (ListView) correct.getDialog().findViewById(R.id.list_view);
        host.until(() -> list.getAdapter().getCount() > 0, 3000);
        int position = placePosition(list.getAdapter(), name);
        list.performItemClick(null, position, position);
        host.run(300);
    }

    /** The first stay row's modify button of the footprint list opens RemarkDialog. */
    private RemarkDialog openRemark(FootListActivity list) {
        int row = feedRow(FootListFragment.adapter, null);
        FootListFragment.adapter.getView(row, null, list.detailFragment.pinnedListView).findViewById(R.id.modify_btn).performClick();
        host.run(300);
        RemarkDialog dialog = (RemarkDialog) fragment(list, "StayListEditRemarkFragment");
        assertNotNull(dialog);
        return dialog;
    }

    /** Position of the first stay row (of the named place, if given) in the footprint list. */
    private static int feedRow(MapFeedAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MapFeedAdapter.ListItem item = (MapFeedAdapter.ListItem) adapter.getItem(i);
            if (item != null && item.feed != null && (name == null || name.equals(item.feed.poi.name))) {
                return i;
            }
        }
        throw new AssertionError("no stay row for " + name);
    }

    /** The user's stays as the server lists them now. */
    private List<Feed> serverStays() {
        return stayList(me.uid).stays;
    }

    /** The server's stay list of uid, through the app's own request. */
    private StayListResponsor stayList(String uid) {
        StayListRequest request = new StayListRequest(app, 1, System.currentTimeMillis() / 1000 + 1);
        request.setUid(uid);
        return host.call(request.buildUrl(), new TypeToken<StayListResponsor>() {
        });
    }

    /** The user's stay in the feed opens its detail (FeedDetailFragment). */
    private void openOwnDetail() {
        host.until(() -> main.dynamicFragment.dynamics != null && ownDynamic() >= 0, 3000);
        ListView feedList = ((PullToRefreshListView) main.dynamicFragment.getView().findViewById(R.id.listview)).getRefreshableView();
        int pos = ownDynamic() + feedList.getHeaderViewsCount();
        feedList.performItemClick(null, pos, pos);
        host.run(300);
        assertNotNull(fragment(main, "FootOneDetailDialogFragment"));
    }

    private static int placePosition(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Place) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " not among the candidates");
    }

    /**
     * The user's own footprint list, opened as the feed does: his stay in the feed opens its
     * detail, whose "look" button opens FootListActivity with FootListFragment.
     */
    private FootListActivity openOwnFootprints() {
        openOwnDetail();
        fragment(main, "FootOneDetailDialogFragment").getView().findViewById(R.id.look_user_feed).performClick();
        host.run(500);
        assertTrue(host.current() instanceof FootListActivity);
        return (FootListActivity) host.current();
    }

    /** Position in the feed of a stay dynamic of uid, or -1. */
    private int dynamicOf(String uid) {
        List<Dynamic> dynamics = main.dynamicFragment.dynamics;
        for (int i = 0; i < dynamics.size(); i++) {
            Dynamic d = dynamics.get(i);
            if (d.source == 3 && d.from_user != null && uid.equals(d.from_user.uid)) {
                return i;
            }
        }
        return -1;
    }

    private int ownDynamic() {
        return dynamicOf(me.uid);
    }

    /** An earlier stay as the SDK reports a check-in, made secondsAgo; returns the stay id. */
    private long pastStay(String name, long secondsAgo) throws Exception {
        return AppTestSupport.ownCheckIn(name, secondsAgo, LAT, LNG).getJSONObject("userStay").getLong("id");
    }

    private static List<Feed> storedStays(String uid) {
        StayDao.getInstance().openDatabase();
        try {
            return StayDao.getInstance().loadFeeds(System.currentTimeMillis() / 1000 + 1, uid);
        } finally {
            StayDao.getInstance().closeDatabase();
        }
    }

    private static int days(List<Feed> feeds) {
        java.util.Set<Long> days = new java.util.HashSet<Long>();
        for (Feed f : feeds) {
            days.add(TimeFormatter.getDayStart(f.startTime * 1000L).getTime());
        }
        return days.size();
    }

    /** Date rows of the footprint list (the pinned view type). */
    private static int headers(MapFeedAdapter adapter) {
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isItemViewTypePinned(adapter.getItemViewType(i))) {
                n++;
            }
        }
        return n;
    }

    private static Feed findPlace(List<Feed> feeds, String name) {
        for (Feed f : feeds) {
            if (f.poi != null && name.equals(f.poi.name)) {
                return f;
            }
        }
        return null;
    }

    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof com.autonavi.love.data.AroundPoi && name.equals(((com.autonavi.love.data.AroundPoi) item).name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(30);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
