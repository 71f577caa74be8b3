package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.addressBook;
import static com.autonavi.love.AppTestSupport.enc;
import static com.autonavi.love.AppTestSupport.other;
import static com.autonavi.love.AppTestSupport.otherCall;
import static com.autonavi.love.AppTestSupport.sdkUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.holder.AddCardFriendsHolder;
import com.autonavi.love.holder.AddRouteFriendsListAdapterHolder;
import com.autonavi.love.holder.CardFragmentHolder;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.util.ContactSync;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.core.SessionInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The card jobs, each from the app's start against the local server: the card list, opening and
 * pausing cards, the users of a card, inviting to a card and to share routes, the card feeds, and
 * another user's cards on his profile. Other users act from their own phones (plain requests with
 * their own device id); this phone's address book holds them, so that they are friends.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CardJobsTest {

    private static final String[] NAMES = {"雷达卡", "晴雨卡", "出没卡", "情缘卡"};

    private Application app;
    private AppTestSupport host;

    @Before
    public void newProcess() throws Exception {
        AppTestSupport.newProcess();
        app = AppTestSupport.startServer();
        host = new AppTestSupport(false);
    }

    @Test
    public void cardListShowsTheFourCardsWhichAreOpenAndHowManyFriendsUseThem() {
        String me = "13600001001";
        other("13600001002", "小安", me);
        other("13600001003", "小宝", me);
        otherCall("13600001002", "card/open/?cardID=1", null);
        otherCall("13600001003", "card/open/?cardID=1", null);
        otherCall("13600001003", "card/open/?cardID=3", null);
        addressBook("小安", "13600001002", "小宝", "13600001003");

        MainActivity main = start(me);
        CardInfoListActivity list = openCardList(main);
        assertEquals(Arrays.asList("雷达卡 2 locked", "晴雨卡 0 locked", "出没卡 1 locked", "情缘卡 0 locked"), cards(list));

        // The lock of a row opens its card at once.
        host.row(list.cardListView, 0).findViewById(R.id.open_card_btn).performClick();
        host.until(() -> list.cardList.get(0).is_used == 1, 3000);
        assertEquals("卡牌已开启，您将接收到好友的卡牌动态啦！", ShadowToast.getTextOfLatestToast());
        assertEquals("雷达卡 2 open", cards(list).get(0));

        // The cards tab reads the same cards: the radar card is among mine and two friends use it.
        list.findViewById(R.id.btn_left).performClick();
        host.until(() -> host.current() == main, 3000);
        CardFragment tab = CardFragment.newInstance();
        main.showFragment(tab, "CardFragment");
        host.until(() -> tab.usedCardCount == 1, 3000);
        View root = tab.getView();
        assertEquals("我的卡牌 ( 1 ) ", text(root, R.id.txt_my_card));
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(tab.nearOpened, tab.weatherOpened, tab.routeOpened));
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(tab.nearCard.getVisibility(),
                tab.weatherCard.getVisibility(), tab.routeCard.getVisibility()));
        assertEquals(View.VISIBLE, tab.nearNumInfo.getVisibility());
        assertEquals("2", tab.nearNumView.getText().toString());
        tab.nearCard.performClick();
        host.until(() -> host.current() instanceof CardNearDynamicActivity, 3000);
        assertEquals("1", ((CardNearDynamicActivity) host.current()).cardId);
    }

    @Test
    public void eachCardOpensOnItsOwnScreenGoesOnToItsFeedAndPausesFromTheList() {
        MainActivity main = start("13600002001");
        CardInfoListActivity list = openCardList(main);
        List<Class<? extends Activity>> opens = Arrays.asList(OpenNearCardActivity.class, OpenWeatherCardActivity.class,
                OpenRouteCardActivity.class, OpenQingYuanActivity.class);
        List<Class<? extends Activity>> feeds = Arrays.asList(CardNearDynamicActivity.class, CardWeatherDynamicActivity.class,
                CardRouteDynamicActivity.class, MyLikeDynamicActivity.class);
        for (int i = 0; i < 4; i++) {
            final int card = i;
            host.row(list.cardListView, i).findViewById(R.id.card_view_root).performClick();
            host.until(() -> opens.get(card).isInstance(host.current()), 3000);
            Activity open = host.current();
            assertEquals(NAMES[i], text(open.getWindow().getDecorView(), R.id.txt_title));
            open.findViewById(R.id.open_near_card).performClick();
            host.until(() -> feeds.get(card).isInstance(host.current()), 3000);
            assertTrue(open.isFinishing());
            assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
            host.current().findViewById(R.id.btn_left).performClick();
            host.until(() -> host.current() == list && list.cardList.get(card).is_used == 1, 3000);
        }
        assertEquals(Arrays.asList("雷达卡 0 open", "晴雨卡 0 open", "出没卡 0 open", "情缘卡 0 open"), cards(list));

        // An open card's row goes straight to its feed; its lock pauses it after a confirmation.
        host.row(list.cardListView, 2).findViewById(R.id.card_view_root).performClick();
        host.until(() -> host.current() instanceof CardRouteDynamicActivity, 3000);
        host.current().findViewById(R.id.btn_left).performClick();
        host.until(() -> host.current() == list, 3000);
        host.row(list.cardListView, 2).findViewById(R.id.open_card_btn).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> "暂停成功".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals("出没卡 0 locked", cards(list).get(2));

        list.findViewById(R.id.btn_left).performClick();
        host.until(() -> host.current() == main, 3000);
        CardInfoListActivity again = openCardList(main);
        assertEquals(Arrays.asList("雷达卡 0 open", "晴雨卡 0 open", "出没卡 0 locked", "情缘卡 0 open"), cards(again));
    }

    @Test
    public void theRadarCardsUsersAreHiddenFromAndShownAgainAndAnAcceptedRouteFriendIsRemoved() {
        String me = "13600003001";
        other("13600003002", "小安", me);
        other("13600003003", "小宝", me);
        otherCall("13600003002", "card/open/?cardID=1", null);
        otherCall("13600003003", "card/open/?cardID=1", null);
        otherCall("13600003003", "card/open/?cardID=3", null);
        addressBook("小安", "13600003002", "小宝", "13600003003");
        MainActivity main = start(me);
        otherCall("13600003003", "friend/invite/?uid=" + main.currentUid + "&remark=&body=" + enc("一起共享行程吧"), null);

        CardInfoListActivity list = openCardList(main);
        host.row(list.cardListView, 0).findViewById(R.id.open_card_btn).performClick();
        host.until(() -> list.cardList.get(0).is_used == 1, 3000);
        CardFriendListActivity users = (CardFriendListActivity) openUsers(list, 0, CardNearDynamicActivity.class);
        host.until(() -> users.friends.size() == 2, 3000);
        ListView rows = refreshable(users, R.id.card_friend_list_view);
        assertEquals("对其隐身", text(userRow(rows, "小安"), R.id.block_btn));
        userRow(rows, "小安").findViewById(R.id.block_btn).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> "解除隐身".equals(text(userRow(rows, "小安"), R.id.block_btn)), 3000);
        assertEquals(View.VISIBLE, userRow(rows, "小安").findViewById(R.id.hidden_user).getVisibility());
        assertEquals("对其隐身", text(userRow(rows, "小宝"), R.id.block_btn));

        // The list comes back from the server as it was left; a hidden user is shown again at once.
        users.findViewById(R.id.btn_left).performClick();
        host.until(() -> host.current() instanceof AddCardFriendsActivity, 3000);
        host.current().findViewById(R.id.btn_right).performClick();
        host.until(() -> host.current() instanceof CardFriendListActivity && host.current() != users
                && ((CardFriendListActivity) host.current()).friends.size() == 2, 3000);
        CardFriendListActivity again = (CardFriendListActivity) host.current();
        ListView againRows = refreshable(again, R.id.card_friend_list_view);
        assertEquals("解除隐身", text(userRow(againRows, "小安"), R.id.block_btn));
        userRow(againRows, "小安").findViewById(R.id.block_btn).performClick();
        host.until(() -> "对其隐身".equals(text(userRow(againRows, "小安"), R.id.block_btn)), 3000);
        assertEquals(View.GONE, userRow(againRows, "小安").findViewById(R.id.hidden_user).getVisibility());
        back(list);

        // 小宝's request to share routes waits among the card notices; accepting it makes him a route friend.
        host.row(list.cardListView, 2).findViewById(R.id.open_card_btn).performClick();
        host.until(() -> list.cardList.get(2).is_used == 1, 3000);
        list.findViewById(R.id.iv_btn_right).performClick();
        host.until(() -> host.current() instanceof CardNewNoticeActivity
                && ((ListView) host.current().findViewById(R.id.listview)).getAdapter().getCount() == 1, 3000);
        ListView notices = (ListView) host.current().findViewById(R.id.listview);
        View invite = host.row(notices, 0);
        assertEquals("小宝", text(invite, R.id.nick_name));
        assertTrue(text(invite, R.id.notice_body).contains("请求与你行程共享"));
        invite.findViewById(R.id.btn_operate).performClick();
        host.until(() -> invite.findViewById(R.id.request_stetus_agreed).getVisibility() == View.VISIBLE, 3000);
        back(list);

        // Hidden from the route card, he is shown again by the unhide button, not deleted.
        String appDevice = DeviceIdHelper.getDeviceId2(app);
        AppTestSupport.deviceCall(appDevice, "card/user/set/?cardID=3&status=2&uid=" + AppTestSupport.otherUid("13600003003"), null);
        CardRouteFriendListActivity routeFriends = (CardRouteFriendListActivity) openUsers(list, 2, CardRouteDynamicActivity.class);
        host.until(() -> routeFriends.friends.size() == 1, 3000);
        ListView routeRows = refreshable(routeFriends, R.id.card_friend_list_view);
        assertEquals("解除隐身", text(userRow(routeRows, "小宝"), R.id.block_btn));
        userRow(routeRows, "小宝").findViewById(R.id.block_btn).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> routeFriends.friends.size() == 1 && "删除好友".equals(text(userRow(routeRows, "小宝"), R.id.block_btn)), 3000);
        assertEquals(1, AppTestSupport.deviceCall(appDevice, "card/users/?cardID=3", null).getAsJsonArray("users").get(0).getAsJsonObject().get("status").getAsInt());
        userRow(routeRows, "小宝").findViewById(R.id.block_btn).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> routeFriends.friends.isEmpty(), 3000);
        assertEquals(0, otherCall("13600003003", "card/users/?cardID=3", null).getAsJsonArray("users").size());
    }

    @Test
    public void friendsAreInvitedToACardByTheAppOrByTextAndToShareRoutesFromTheListAndFromTheirCardRow() {
        String me = "13600004001";
        other("13600004002", "小安", me);
        other("13600004003", "小宝", me);
        other("13600004004", "小茜", me);
        otherCall("13600004002", "card/open/?cardID=1", null);
        otherCall("13600004002", "card/open/?cardID=3", null);
        otherCall("13600004004", "card/open/?cardID=3", null);
        addressBook("小安", "13600004002", "小宝", "13600004003", "小茜", "13600004004", "阿明", "13600004009");
        MainActivity main = start(me);
        CardInfoListActivity list = openCardList(main);
        host.row(list.cardListView, 0).findViewById(R.id.open_card_btn).performClick();
        host.until(() -> list.cardList.get(0).is_used == 1, 3000);

        // The radar card's feed leads to inviting friends: those who use it, then phone contacts
        // without an account, then friends who do not use it yet.
        host.row(list.cardListView, 0).findViewById(R.id.card_view_root).performClick();
        host.until(() -> host.current() instanceof CardNearDynamicActivity, 3000);
        host.current().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof AddCardFriendsActivity && ((AddCardFriendsActivity) host.current()).adapter != null, 3000);
        ListView invites = (ListView) host.current().findViewById(R.id.listview);
        assertEquals(Arrays.asList("小安 已开通", "阿明 邀请", "小宝 邀请", "小茜 邀请"), invitations(invites));
        assertTrue(!((AddCardFriendsHolder) host.row(invites, 0).getTag()).btnSend.isEnabled());
        ((AddCardFriendsHolder) host.row(invites, 2).getTag()).btnSend.performClick();
        host.until(() -> "邀请已发出".equals(ShadowToast.getTextOfLatestToast()), 3000);
        JsonObject notice = notices("13600004003", "17").get(0).getAsJsonObject();
        assertEquals(1, notice.get("cardID").getAsInt());
        assertEquals(main.currentUid, notice.getAsJsonObject("from_user__profile").get("uid").getAsString());
        ((AddCardFriendsHolder) host.row(invites, 1).getTag()).btnSend.performClick();
        host.until(() -> !host.outside.isEmpty(), 3000);
        assertEquals("smsto:13600004009", host.outside.get(0).getDataString());
        assertEquals(app.getString(R.string.invitation_msg), host.outside.get(0).getStringExtra("sms_body"));
        back(list);

        // Under the cards, friends who use the route card are asked to share routes, several at once.
        host.row(list.cardListView, 2).findViewById(R.id.open_card_btn).performClick();
        host.until(() -> list.cardList.get(2).is_used == 1, 3000);
        list.cardListView.findViewById(R.id.btn_add).performClick();
        host.until(() -> host.current() instanceof RouteFriendsActivity
                && refreshable(host.current(), R.id.listview).getAdapter().getCount() > 2, 3000);
        RouteFriendsActivity route = (RouteFriendsActivity) host.current();
        ListView candidates = refreshable(route, R.id.listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(((AddRouteFriendsListAdapterHolder) host.row(candidates, i).getTag()).name.getText().toString());
        }
        assertEquals(Arrays.asList("小安", "小茜"), names);
        ((AddRouteFriendsListAdapterHolder) host.row(candidates, 1).getTag()).check.performClick();
        assertEquals("1", text(route.getWindow().getDecorView(), R.id.tv_choose_count));
        route.findViewById(R.id.btn_right).performClick();
        host.until(() -> "共1个人邀请成功".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals(1, candidates.getAdapter().getCount() - candidates.getHeaderViewsCount() - candidates.getFooterViewsCount());
        assertEquals(main.currentUid, notices("13600004004", "2").get(0).getAsJsonObject()
                .getAsJsonObject("from_user__profile").get("uid").getAsString());
        back(main);

        // 小安's cards on his profile: the route card's row asks him to share routes.
        main.findViewById(R.id.btn_my_friend).performClick();
        host.until(() -> host.current() instanceof FriendsActivity && ((FriendsActivity) host.current()).adapter.getCount() == 3, 3000);
        FriendsActivity friends = (FriendsActivity) host.current();
        ListView friendRows = (ListView) friends.findViewById(R.id.family_listview);
        host.run(300);
        for (int i = 0; i < 3; i++) {
            if ("小安".equals(((Friendship) friends.adapter.getItem(i)).getName())) {
                host.row(friendRows, i).findViewById(R.id.btn_item).performClick();
            }
        }
        host.until(() -> host.current() instanceof ProfileActivity, 3000);
        ProfileActivity profile = (ProfileActivity) host.current();
        profile.findViewById(R.id.btn_route).performClick();
        host.until(() -> profile.getSupportFragmentManager().findFragmentByTag("CardProfileFragment") != null
                && ((ProfileCardFragment) profile.getSupportFragmentManager().findFragmentByTag("CardProfileFragment")).cardUseInfos.size() == 2, 3000);
        ListView cardRows = (ListView) profile.getSupportFragmentManager().findFragmentByTag("CardProfileFragment").getView().findViewById(R.id.listview);
        CardFragmentHolder radar = (CardFragmentHolder) host.row(cardRows, 0).getTag();
        CardFragmentHolder routeRow = (CardFragmentHolder) host.row(cardRows, 1).getTag();
        assertEquals(Arrays.asList("对其隐身", "发送邀请"), Arrays.asList(radar.btnOperate.getText().toString(), routeRow.btnOperate.getText().toString()));
        routeRow.btnOperate.performClick();
        host.until(() -> "已发送".equals(ShadowToast.getTextOfLatestToast()), 3000);
        CardFragmentHolder waiting = (CardFragmentHolder) host.row(cardRows, 1).getTag();
        assertEquals("等待确认", waiting.btnOperate.getText().toString());
        assertTrue(!waiting.btnOperate.isEnabled());
        JsonObject request = notices("13600004002", "2").get(0).getAsJsonObject();
        assertEquals(main.currentUid, request.getAsJsonObject("from_user__profile").get("uid").getAsString());
        assertEquals(3, request.get("cardID").getAsInt());
    }

    @Test
    public void eachCardsFeedListsItsOwnStaysAndTheRouteFeedPagesOnAtItsEnd() throws Exception {
        String me = "13600005001";
        other("13600005002", "小安", me);
        other("13600005003", "小宝", me);
        addressBook("小安", "13600005002", "小宝", "13600005003");
        // 小安 shares routes and stayed at the station 31 times; 小宝 was at the café, then far away.
        String[] an = sdkUser("13600005002");
        for (int i = 0; i < 31; i++) {
            checkIn(an, "中关村地铁站", 39.98395, 116.31672, 3600 + i * 600);
        }
        String[] bao = sdkUser("13600005003");
        checkIn(bao, "街角咖啡馆", 39.98321, 116.31603, 600);
        checkIn(bao, "朝阳体育馆", 39.93040, 116.44660, 300);
        MainActivity main = startWithStays(me);
        String[] mine = {String.valueOf(SessionInfo.getInstance().userId), SessionInfo.getInstance().token};
        checkIn(mine, "朝阳体育馆", 39.93040, 116.44660, 7200);
        checkIn(mine, "街角咖啡馆", 39.98330, 116.31610, 1200);
        otherCall("13600005002", "friend/invite/?uid=" + main.currentUid + "&remark=&body=", null);

        CardInfoListActivity list = openCardList(main);
        for (int i = 0; i < 4; i++) {
            final int card = i;
            host.row(list.cardListView, i).findViewById(R.id.open_card_btn).performClick();
            host.until(() -> list.cardList.get(card).is_used == 1, 3000);
        }
        list.findViewById(R.id.iv_btn_right).performClick();
        host.until(() -> host.current() instanceof CardNewNoticeActivity
                && ((ListView) host.current().findViewById(R.id.listview)).getAdapter().getCount() == 1, 3000);
        View invite = host.row((ListView) host.current().findViewById(R.id.listview), 0);
        invite.findViewById(R.id.btn_operate).performClick();
        host.until(() -> invite.findViewById(R.id.request_stetus_agreed).getVisibility() == View.VISIBLE, 3000);
        back(list);

        // The radar card: friends' stays within reach of my last one, newest first.
        CardNearDynamicActivity near = (CardNearDynamicActivity) openFeed(list, 0, CardNearDynamicActivity.class);
        host.until(() -> near.adapter != null, 3000);
        assertEquals(30, near.dynamics.size());
        assertEquals("小宝 街角咖啡馆", text(host.row(refreshable(near, R.id.card_near_list_view), 0), R.id.user_name) + " "
                + text(host.row(refreshable(near, R.id.card_near_list_view), 0), R.id.my_place));
        assertEquals(1, from(near.dynamics, "小宝"));
        back(list);

        // No weather is kept, so the weather card's feed is empty.
        CardWeatherDynamicActivity weather = (CardWeatherDynamicActivity) openFeed(list, 1, CardWeatherDynamicActivity.class);
        host.until(() -> weather.adapter != null, 3000);
        assertEquals(0, weather.adapter.getCount());
        back(list);

        // The route card: only the route friend's stays, 30 a page; the end of the list loads the rest.
        CardRouteDynamicActivity route = (CardRouteDynamicActivity) openFeed(list, 2, CardRouteDynamicActivity.class);
        host.until(() -> route.adapter != null, 3000);
        assertEquals(30, route.dynamics.size());
        assertEquals(30, from(route.dynamics, "小安"));
        ListView routeRows = refreshable(route, R.id.card_near_list_view);
        host.scrollToEnd(routeRows);
        host.until(() -> route.dynamics.size() == 31, 3000);
        assertEquals("加载完毕 ....", ShadowToast.getTextOfLatestToast());
        assertTrue(route.dynamics.get(29).create_time > route.dynamics.get(30).create_time);
        back(list);

        // The affinity card: 小宝 goes to the same two places as I do.
        MyLikeDynamicActivity matches = (MyLikeDynamicActivity) openFeed(list, 3, MyLikeDynamicActivity.class);
        host.until(() -> matches.adapter != null, 3000);
        assertEquals(1, matches.dynamics.size());
        assertEquals("小宝和你都经常去 朝阳体育馆、街角咖啡馆，相遇可以很简单，把握机会吧~",
                text(host.row(refreshable(matches, R.id.card_near_list_view), 0), R.id.yuanfen_detail));
    }

    @Test
    public void aStrangerFromTheAffinityCardShowsNoCardsOnHisProfile() throws Exception {
        other("13600006002", "小路");
        String[] lu = sdkUser("13600006002");
        checkIn(lu, "国家图书馆", 39.94420, 116.32340, 900);
        checkIn(lu, "紫竹院公园", 39.94330, 116.31380, 600);
        MainActivity main = startWithStays("13600006001");
        String[] mine = {String.valueOf(SessionInfo.getInstance().userId), SessionInfo.getInstance().token};
        checkIn(mine, "国家图书馆", 39.94420, 116.32340, 7200);
        checkIn(mine, "紫竹院公园", 39.94330, 116.31380, 3600);

        CardInfoListActivity list = openCardList(main);
        host.row(list.cardListView, 3).findViewById(R.id.open_card_btn).performClick();
        host.until(() -> list.cardList.get(3).is_used == 1, 3000);
        MyLikeDynamicActivity matches = (MyLikeDynamicActivity) openFeed(list, 3, MyLikeDynamicActivity.class);
        host.until(() -> matches.adapter != null && matches.adapter.getCount() == 1, 3000);
        host.row(refreshable(matches, R.id.card_near_list_view), 0).findViewById(R.id.user_avatar).performClick();
        host.until(() -> host.current() instanceof ProfileActivity, 3000);
        ProfileActivity profile = (ProfileActivity) host.current();
        assertEquals("小路", text(profile.getWindow().getDecorView(), R.id.txt_title));
        profile.findViewById(R.id.btn_route).performClick();
        host.run(1000);
        ProfileCardFragment cards = (ProfileCardFragment) profile.getSupportFragmentManager().findFragmentByTag("CardProfileFragment");
        assertTrue(cards.isVisible());
        assertEquals(View.GONE, cards.getView().findViewById(R.id.listview).getVisibility());
        assertTrue(cards.cardUseInfos.isEmpty());
    }

    // ---- the app's screens -----------------------------------------------------------------

    /** The feed's right icon opens the card list; waits for its four cards. */
    private CardInfoListActivity openCardList(MainActivity main) {
        main.dynamicFragment.getView().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof CardInfoListActivity
                && ((CardInfoListActivity) host.current()).cardList.size() == 4, 3000);
        return (CardInfoListActivity) host.current();
    }

    /**
     * The users of card position: its row opens its feed, whose right icon opens the screen for
     * adding friends, whose "使用名单" opens the list of the card's users.
     */
    private Activity openUsers(CardInfoListActivity list, int position, Class<? extends Activity> feed) {
        host.row(list.cardListView, position).findViewById(R.id.card_view_root).performClick();
        host.until(() -> feed.isInstance(host.current()), 3000);
        host.current().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof AddCardFriendsActivity, 3000);
        host.current().findViewById(R.id.btn_right).performClick();
        host.until(() -> host.current() instanceof CardFriendListActivity || host.current() instanceof CardRouteFriendListActivity, 3000);
        return host.current();
    }

    /** Each row of the invitation list as "name button". */
    private List<String> invitations(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = host.row(list, i);
            AddCardFriendsHolder holder = (AddCardFriendsHolder) row.getTag();
            rows.add(holder.name.getText() + " " + holder.btnSend.getText());
        }
        return rows;
    }

    /** The unread notices of the given types that another user's phone gets. */
    private static JsonArray notices(String phone, String types) {
        return otherCall(phone, "notice/?notice_type=" + types + "&direction=0&create_time=0&page_num=30&is_read=0", null)
                .getAsJsonArray("notice_list");
    }

    /** Goes back (the title's left button) until the given screen is on top. */
    private void back(Activity to) {
        while (host.current() != to) {
            Activity top = host.current();
            top.findViewById(R.id.btn_left).performClick();
            host.until(() -> host.current() != top, 3000);
        }
    }

    private static ListView refreshable(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The row of a card's user list that shows name. */
    private View userRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
            View row = host.row(list, i);
            if (name.equals(text(row, R.id.user_name))) {
                return row;
            }
        }
        throw new AssertionError("no row of " + name);
    }

    /** An open card's row opens its feed. */
    private Activity openFeed(CardInfoListActivity list, int position, Class<? extends Activity> feed) {
        host.row(list.cardListView, position).findViewById(R.id.card_view_root).performClick();
        host.until(() -> feed.isInstance(host.current()), 3000);
        return host.current();
    }

    private static int from(List<Dynamic> dynamics, String name) {
        int n = 0;
        for (Dynamic d : dynamics) {
            n += name.equals(d.from_user.getName()) ? 1 : 0;
        }
        return n;
    }

    /** Each card row as "name friends-who-use-it open|locked". */
    private List<String> cards(CardInfoListActivity list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = host.row(list.cardListView, i);
            rows.add(text(row, R.id.card_name) + " " + text(row, R.id.card_use_num) + " "
                    + (row.findViewById(R.id.car_item_image_lock).getVisibility() == View.VISIBLE ? "locked" : "open"));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // ---- the host: this phone's address book, other users' phones --------------------------

    /** A check-in through a location SDK user's session, secondsAgo. */
    private static void checkIn(String[] sdk, String name, double lat, double lng, long secondsAgo) throws Exception {
        AppTestSupport.checkIn(sdk[0], sdk[1], null, name, "北京", "050500", "t-" + name, lat, lng, secondsAgo);
    }

    // ---- driving the app -------------------------------------------------------------------

    /** Logs phone in as the login screen does, starts the app and waits for the main screen. */
    private MainActivity start(String phone) {
        GuidePrefs.setGuideShown(app);
        AppTestSupport.login(phone);
        host.launch();
        host.until(() -> host.current() instanceof MainActivity && ContactSync.getInstance().getFriends() != null, 3000);
        return (MainActivity) host.current();
    }

    /**
     * As start, after the first run (the guide) has registered this phone's location SDK (a user of its own
     * for each test), so that the account's stays are this SDK user's.
     */
    private MainActivity startWithStays(String phone) {
        String before = EngineFacade.getExistingInstance().getEngineInfo();
        AppTestSupport.firstRun();
        assertTrue(!EngineFacade.getExistingInstance().getEngineInfo().equals(before));
        return start(phone);
    }
}
