package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.fragment;
import static com.autonavi.love.AppTestSupport.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.adapter.DiaryViewHolder;
import com.autonavi.love.adapter.DynamicAdpter;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Memo;
import com.autonavi.love.data.MyBbs;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.holder.DiaryFragmentHolder;
import com.autonavi.love.holder.DynamicListHolader;
import com.autonavi.love.holder.FavoriteListHolader;
import com.autonavi.love.holder.ProfileFavoriteListHolder;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.server.aos.request.BbsUserBbsRequest;
import com.autonavi.server.aos.request.FavoriteAddRequest;
import com.autonavi.server.aos.request.FavoriteListRequest;
import com.autonavi.server.aos.request.MemoListRequest;
import com.autonavi.server.aos.responsor.AddFavoriteResponsor;
import com.autonavi.server.aos.responsor.FavoriteListResponsor;
import com.autonavi.server.aos.responsor.MemoListResponsor;
import com.autonavi.server.aos.responsor.UserBbsResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Favourites, memos at a place and the diary tab, each from the app's start, logged in through the
 * local server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FavoriteJobsTest {

    private static final double LAT = 39.98330, LNG = 116.31610;

    private Application app;
    private AppTestSupport host;
    private MainActivity main;
    private Friendship me;

    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
        app = AppTestSupport.startServer();
        GuidePrefs.disableHelp(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new AppTestSupport(false);
    }

    @Test
    public void placesFavouredFromMyRouteAreListedInMyFavouritesAndOnMyProfileAndCancelledThere() throws Exception {
        login("13600000001");
        pastStay("紫竹院公园", 5 * 3600L);
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && route.feeds.size() == 2, 3000);
        // the older row first, a second apart (the server dates favourites to the second)
        for (int i = 1; i >= 0; i--) {
            final int row = i;
            route.adapter.getView(row, null, route.routeList.getRefreshableView()).findViewById(R.id.iv_favorite_icon).performClick();
            host.until(() -> route.feeds.get(row).is_favorite, 3000);
            assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
            AppTestSupport.sleep(1100);
        }
        assertEquals(2, serverFavorites().size());

        // The side menu's "my favourites"; the newest first.
        FavoriteListActivity list = openFavorites();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter favorites = unwrap(rows.getAdapter());
        host.until(() -> favorites.getCount() == 2, 3000);
        assertEquals("街角咖啡馆", ((Zfavorite) favorites.getItem(0)).poi.name);
        ((FavoriteListHolader) favorites.getView(0, null, rows).getTag()).delete.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> favorites.getCount() == 1, 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("(1)", ((TextView) list.findViewById(R.id.tv_title_des)).getText().toString());
        assertEquals("紫竹院公园", serverFavorites().get(0).poi.name);
        list.finish();
        host.run(300);

        // The own profile opens on its favourites tab, whose rows can be cancelled.
        main.menuFragment.getView().findViewById(R.id.avatar).performClick();
        host.run(300);
        ProfileActivity profile = (ProfileActivity) host.current();
        ProfileFavoriteFragment tab = (ProfileFavoriteFragment) fragment(profile, "CollectFragment");
        host.until(() -> tab.favorites != null && tab.favorites.size() == 1, 3000);
        assertEquals("紫竹院公园", tab.favorites.get(0).poi.name);
        ProfileFavoriteListHolder holder = (ProfileFavoriteListHolder) unwrap(tab.listView.getAdapter())
                .getView(0, null, tab.listView).getTag();
        assertEquals(View.VISIBLE, holder.favoriteIcon.getVisibility());
        holder.favoriteIcon.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> tab.favorites.isEmpty(), 3000);
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        assertTrue(serverFavorites().isEmpty());
    }

    @Test
    public void myFavouritesComeThirtyAPageTheEndLoadsOlderAndTheFirstPageIsKeptForTheNextOpening() throws Exception {
        login("13600000004");
        favour(pastStay("老地方", 7200L));
        // The next page starts before the last row's create_time (seconds): one second later.
        long first = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == first) {
            sleep(50);
        }
        for (int i = 0; i < 30; i++) {
            favour(pastStay("地点" + i, 3600L));
        }
        main = host.openMain();

        FavoriteListActivity list = openFavorites();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter favorites = unwrap(rows.getAdapter());
        host.until(() -> favorites.getCount() == 30, 3000);
        host.scrollToEnd(rows);
        host.until(() -> favorites.getCount() == 31, 3000);
        assertEquals("老地方", ((Zfavorite) favorites.getItem(30)).poi.name);
        list.finish();
        host.run(300);

        // Opened again, it shows the stored first page and does not ask the server.
        favour(pastStay("新地方", 60L));
        FavoriteListActivity again = openFavorites();
        host.run(1000);
        ListView againRows = ((PullToRefreshListView) again.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter shown = unwrap(againRows.getAdapter());
        assertEquals(30, shown.getCount());
        assertFalse("新地方".equals(((Zfavorite) shown.getItem(0)).poi.name));
        // Its end still loads the page after the stored one.
        host.scrollToEnd(againRows);
        host.until(() -> shown.getCount() == 31, 3000);
    }

    @Test
    public void aMemoWrittenFromMyFavouritesShowsOnItsRowAndTheListOpensAgain() throws Exception {
        login("13600000005");
        favour(pastStay("国家图书馆", 3600L));
        main = host.openMain();
        FavoriteListActivity list = openFavorites();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter favorites = unwrap(rows.getAdapter());
        host.until(() -> favorites.getCount() == 1, 3000);
        ((FavoriteListHolader) favorites.getView(0, null, rows).getTag()).icon.performClick();
        host.run(300);
        PublicDiscussActivity write = (PublicDiscussActivity) host.current();
        ((EditText) write.findViewById(R.id.post_content)).setText("周一闭馆");
        write.findViewById(R.id.btn_right).performClick();
        host.until(() -> host.current() == list, 3000);
        assertEquals("周一闭馆", ((Zfavorite) favorites.getItem(0)).favorite_memo);
        assertEquals("周一闭馆", serverFavorites().get(0).favorite_memo);
        list.finish();
        host.run(300);

        FavoriteListActivity again = openFavorites();
        host.run(500);
        assertEquals(again, host.current());
        ListAdapter shown = unwrap(((PullToRefreshListView) again.findViewById(R.id.listview)).getRefreshableView().getAdapter());
        assertEquals("周一闭馆", ((Zfavorite) shown.getItem(0)).favorite_memo);
    }

    @Test
    public void theFeedShowsAPlaceFavouredElsewhereOnCode12AndUnfavouredOnCode15() throws Exception {
        login("13600000002");
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();
        host.until(() -> main.dynamicFragment.dynamics != null && ownDynamic() >= 0, 3000);
        Dynamic dynamic = main.dynamicFragment.dynamics.get(ownDynamic());
        assertFalse(dynamic.stay.is_favorite);

        // Favoured from the route while the feed still shows the place as not favoured.
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && route.feeds.size() == 1, 3000);
        route.adapter.getView(0, null, route.routeList.getRefreshableView()).findViewById(R.id.iv_favorite_icon).performClick();
        host.until(() -> route.feeds.get(0).is_favorite, 3000);

        DynamicListHolader row = feedRow(dynamic);
        row.btnCollect.performClick();
        host.until(() -> dynamic.stay.is_favorite, 3000);
        assertEquals(1, serverFavorites().size());

        // Cancelled from the route; the feed's cancel then finds it gone.
        route.adapter.getView(0, null, route.routeList.getRefreshableView()).findViewById(R.id.iv_favorite_icon).performClick();
        host.until(() -> !route.feeds.get(0).is_favorite, 3000);
        assertTrue(serverFavorites().isEmpty());
        feedRow(dynamic).btnCollect.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> !dynamic.stay.is_favorite, 3000);
        assertTrue(serverFavorites().isEmpty());
    }

    @Test
    public void aMemoWrittenAtAPlaceIsListedInMyDiaryAndAtThePlaceAndDeletedThere() throws Exception {
        login("13600000003");
        pastStay("紫竹院公园", 3600L);
        main = host.openMain();
        MyRouteFragment route = host.openMyRoute(main);
        host.until(() -> route.feeds != null && route.feeds.size() == 1, 3000);
        route.adapter.getView(0, null, route.routeList.getRefreshableView()).findViewById(R.id.publish_diary).performClick();
        host.run(300);
        PublicDiscussActivity write = (PublicDiscussActivity) host.current();
        assertEquals("紫竹院公园", ((TextView) write.findViewById(R.id.tv_address_name)).getText().toString());

        // Blank text is refused on the screen and never sent.
        EditText input = (EditText) write.findViewById(R.id.post_content);
        input.setText("   ");
        write.findViewById(R.id.btn_right).performClick();
        host.run(500);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());
        assertTrue(serverMemos().isEmpty());

        input.setText("湖边的长椅很安静");
        write.findViewById(R.id.btn_right).performClick();
        host.until(() -> host.current() == main, 3000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("湖边的长椅很安静", serverMemos().get(0).content);

        // My diary (no screen of the app opens it) lists it; its row opens the place's memos.
        main.startActivity(new Intent(main, DiaryActivity.class));
        host.run(300);
        DiaryActivity diary = (DiaryActivity) host.current();
        ListView diaryRows = ((PullToRefreshListView) diary.findViewById(R.id.listview)).getRefreshableView();
        host.until(() -> diaryRows.getAdapter().getCount() - diaryRows.getHeaderViewsCount() == 1, 3000);
        Memo memo = (Memo) diaryRows.getAdapter().getItem(diaryRows.getHeaderViewsCount());
        assertEquals("湖边的长椅很安静", memo.content);
        assertEquals("紫竹院公园", memo.poi.name);
        diaryRows.performItemClick(null, 1, 1);
        host.run(300);
        PublishDiaryActivity place = (PublishDiaryActivity) host.current();
        ListView placeRows = (ListView) place.findViewById(R.id.listview);
        ListAdapter memos = unwrap(placeRows.getAdapter());
        host.until(() -> memos.getCount() == 1, 3000);
        assertEquals(memo.memo_id, ((Memo) memos.getItem(0)).memo_id);

        ((DiaryViewHolder) memos.getView(0, null, placeRows).getTag()).Btndel.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> memos.getCount() == 0, 3000);
        assertTrue(serverMemos().isEmpty());
        // What is typed in the place's header is what the publish screen opens with.
        ((EditText) place.findViewById(R.id.edit_diary)).setText("又来了一次");
        place.findViewById(R.id.btn_right).performClick();
        host.run(300);
        assertEquals("又来了一次", ((EditText) host.current().findViewById(R.id.post_content)).getText().toString());

        // Past a full page, my diary's end brings the older memos.
        String device = DeviceIdHelper.getDeviceId2(app);
        String memoCall = "favorite/memo/?place_id=" + memo.poi.place_id + "&content=";
        AppTestSupport.deviceCall(device, memoCall + AppTestSupport.enc("第一篇"), null);
        sleep(1100);
        for (int i = 0; i < 30; i++) {
            AppTestSupport.deviceCall(device, memoCall + i, null);
        }
        main.startActivity(new Intent(main, DiaryActivity.class));
        host.run(300);
        ListView moreRows = ((PullToRefreshListView) host.current().findViewById(R.id.listview)).getRefreshableView();
        host.until(() -> moreRows.getAdapter().getCount() - moreRows.getHeaderViewsCount() == 30, 3000);
        host.scrollToEnd(moreRows);
        host.until(() -> moreRows.getAdapter().getCount() - moreRows.getHeaderViewsCount() == 31, 3000);
        assertEquals("第一篇", ((Memo) moreRows.getAdapter().getItem(moreRows.getHeaderViewsCount() + 30)).content);
    }

    @Test
    public void theDiaryTabListsMyPostsAndDeletesOne() {
        GuidePrefs.setGuideShown(app);
        me = AppTestSupport.login("13900000002");
        main = host.openMain();
        List<MyBbs> mine = serverPosts();
        assertFalse(mine.isEmpty());

        main.menuFragment.getView().findViewById(R.id.avatar).performClick();
        host.run(300);
        ProfileActivity profile = (ProfileActivity) host.current();
        profile.findViewById(R.id.btn_bbs).performClick();
        host.run(300);
        DiaryFragment tab = (DiaryFragment) fragment(profile, "DiaryFragment");
        host.until(() -> tab.bbsList != null && tab.bbsList.size() == mine.size(), 3000);
        assertEquals(mine.get(0).content, tab.bbsList.get(0).content);

        long deleted = tab.bbsList.get(0).bbs_id;
        DiaryFragmentHolder row = (DiaryFragmentHolder) tab.adapter.getView(0, null, tab.listView).getTag();
        assertEquals(View.VISIBLE, row.opration.getVisibility());
        row.opration.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_one).performClick();
        host.until(() -> tab.bbsList.size() == mine.size() - 1, 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        List<MyBbs> left = serverPosts();
        assertEquals(mine.size() - 1, left.size());
        for (MyBbs b : left) {
            assertFalse(b.bbs_id == deleted);
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Registers with the SDK as the first run does (so stays are the user's own), then logs phone in. */
    private void login(String phone) {
        AppTestSupport.firstRun();
        GuidePrefs.setGuideShown(app);
        me = AppTestSupport.login(phone);
    }

    /** An earlier stay as the SDK reports a check-in, made secondsAgo; returns its place's id. */
    private long pastStay(String name, long secondsAgo) throws Exception {
        return AppTestSupport.ownCheckIn(name, secondsAgo, LAT, LNG).getJSONObject("place").getLong("id");
    }

    /** The side menu's "my favourites". */
    private FavoriteListActivity openFavorites() {
        main.menuFragment.getView().findViewById(R.id.btn_my_collect).performClick();
        host.run(300);
        return (FavoriteListActivity) host.current();
    }

    /** Adds the place to the user's favourites through the app's own request. */
    private void favour(long placeId) {
        assertTrue(host.call(new FavoriteAddRequest(app, String.valueOf(placeId)).buildUrl(), new TypeToken<AddFavoriteResponsor>() {
        }).result);
    }

    private int ownDynamic() {
        List<Dynamic> dynamics = main.dynamicFragment.dynamics;
        for (int i = 0; i < dynamics.size(); i++) {
            Dynamic d = dynamics.get(i);
            if (d.source == 3 && d.from_user != null && me.uid.equals(d.from_user.uid)) {
                return i;
            }
        }
        return -1;
    }

    /** The feed row of dynamic, as the feed's list shows it. */
    private DynamicListHolader feedRow(Dynamic dynamic) {
        DynamicAdpter adapter = main.dynamicFragment.adapter;
        ListView list = ((PullToRefreshListView) main.dynamicFragment.getView().findViewById(R.id.listview)).getRefreshableView();
        int pos = main.dynamicFragment.dynamics.indexOf(dynamic);
        return (DynamicListHolader) adapter.getView(pos, null, list).getTag();
    }

    private List<Zfavorite> serverFavorites() {
        return host.call(new FavoriteListRequest(app, me.uid, 0, 0, 30).buildUrl(), new TypeToken<FavoriteListResponsor>() {
        }).favorites;
    }

    private List<Memo> serverMemos() {
        return host.call(new MemoListRequest(app, "", 0, 0).buildUrl(), new TypeToken<MemoListResponsor>() {
        }).memo_list;
    }

    private List<MyBbs> serverPosts() {
        return host.call(new BbsUserBbsRequest(app, me.uid).buildUrl(), new TypeToken<UserBbsResponsor>() {
        }).bbs_list;
    }

    private static ListAdapter unwrap(ListAdapter adapter) {
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}
