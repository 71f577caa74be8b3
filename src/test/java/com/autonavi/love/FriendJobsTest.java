package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.addressBook;
import static com.autonavi.love.AppTestSupport.other;
import static com.autonavi.love.AppTestSupport.otherCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipListenerHub;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.holder.AddFriendsListAdapterHolder;
import com.autonavi.love.holder.NewFriendsNoticeHolder;
import com.autonavi.love.profile.DeleteFriendDialog;
import com.autonavi.love.profile.EditRemarkActivity;
import com.autonavi.love.util.ContactSync.ContactEntry;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.widget.ContactListView;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The friends jobs, each from the app's start against the local server: address-book sync, the
 * friends list, adding and inviting friends, new friend requests, removing a friend and setting a
 * remark, and other users' profiles. Other users act from their own phones (plain requests with
 * their own device id); this phone's address book is a contacts provider with the given entries.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FriendJobsTest {

    private Application app;
    private AppTestSupport host;

    @Before
    public void newProcess() throws Exception {
        AppTestSupport.newProcess();
        forgetListeners();
        app = AppTestSupport.startServer();
        GuidePrefs.setGuideShown(app);
        host = new AppTestSupport(false);
    }

    /** The screens of a test stay registered with the process-wide hubs; the next test (or class) must not call them. */
    @After
    public void forgetListeners() throws Exception {
        if (host != null) {
            host.close();
        }
        NoticeManager.instance = null;
        setStatic(NoticeDispatcher.class, "instance", null);
        setStatic(FriendshipListenerHub.class, "instance", null);
        for (NoticeDispatcher.NoticeType type : NoticeDispatcher.NoticeType.values()) {
            type.setCount(0);
        }
    }

    @Test
    public void addressBookSyncUploadsTheContactsAndMatchesFriendsToContactNames() {
        String zhou = other("13800001102", "周建国", "13800001101");
        addressBook("老周", "+86 138-0000-1102", "阿明", "138 0000 1103", "办公室", "010-12345678");

        MainActivity main = host.loginAndOpen("13800001101");
        host.until(() -> ContactSync.getInstance().getFriends() != null, 3000);

        List<String> numbers = new ArrayList<>();
        for (ContactEntry c : ContactSync.getInstance().getContacts()) {
            numbers.add(c.getName() + " " + c.getNumber());
        }
        assertEquals(Arrays.asList("老周 13800001102", "阿明 13800001103"), numbers);
        List<Friendship> friends = ContactSync.getInstance().getFriends();
        assertEquals(1, friends.size());
        assertEquals(zhou, friends.get(0).uid);
        assertEquals("周建国", friends.get(0).nickname);
        assertEquals("老周", friends.get(0).getName());
        assertEquals(friends, ContactSync.getInstance().getFriendList(false));
        assertTrue(main.dynamicFragment.isVisible());
    }

    @Test
    public void friendsListIsSortedByPinyinTheLetterBarJumpsAndPullRefreshes() {
        String me = "13800002101";
        other("13800002102", "张伟", me);
        other("13800002103", "Bob", me);
        other("13800002104", "阿青", me);
        other("13800002105", "李娜", me);
        addressBook("张伟", "13800002102", "Bob", "13800002103", "阿青", "13800002104", "李娜", "13800002105");

        MainActivity main = host.loginAndOpen(me);
        main.findViewById(R.id.btn_my_friend).performClick();
        host.until(() -> host.current() instanceof FriendsActivity
                && ((FriendsActivity) host.current()).adapter.getCount() == 4, 3000);
        FriendsActivity list = (FriendsActivity) host.current();
        assertEquals(Arrays.asList("阿青", "Bob", "李娜", "张伟"), names(list.adapter));

        ContactListView letters = (ContactListView) list.findViewById(R.id.MyLetterListView01);
        TextView hint = (TextView) list.findViewById(R.id.text);
        touch(letters, "L");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("L", hint.getText().toString());
        host.run(1200);
        assertEquals(View.GONE, hint.getVisibility());

        // 张伟 ends the friendship on his phone; pulling the list down asks the server again.
        otherCall("13800002102", "contact/del/?uid=" + uidOf(me), null);
        pull(list.findViewById(R.id.family_listview));
        host.until(() -> list.adapter.getCount() == 3, 3000);
        assertEquals(Arrays.asList("阿青", "Bob", "李娜"), names(list.adapter));

        // The filter matches names, and phone numbers when only digits are typed.
        EditText filter = (EditText) list.findViewById(R.id.edit_filter);
        filter.setText("李");
        host.run(300);
        assertEquals(Arrays.asList("李娜"), names(list.adapter));
        filter.setText("2103");
        host.run(300);
        assertEquals(Arrays.asList("Bob"), names(list.adapter));
    }

    @Test
    public void addFriendsRecommendsRegisteredContactsInvitesThemAndTextsTheOthers() {
        String me = "13800003101";
        other("13800003102", "老周", me);
        String hong = other("13800003103", "小红");
        addressBook("老周", "13800003102", "红红", "13800003103", "阿明", "13800003104", "大刘", "13800003105");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);

        MainActivity main = host.loginAndOpen(me);
        main.findViewById(R.id.btn_my_friend).performClick();
        host.until(() -> host.current() instanceof FriendsActivity
                && ((FriendsActivity) host.current()).adapter.getCount() == 1, 3000);
        host.current().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof AddFriendsActivity
                && ((PullToRefreshListView) host.current().findViewById(R.id.listview)).getAdapter() != null, 3000);
        AddFriendsActivity add = (AddFriendsActivity) host.current();
        ListView list = ((PullToRefreshListView) add.findViewById(R.id.listview)).getRefreshableView();
        host.run(300);

        // A pinned header, the registered contact who is no friend yet, then the other phone contacts.
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("小红", holder(list, 1).name.getText().toString());
        assertEquals("(红红)", holder(list, 1).contactName.getText().toString());
        assertEquals("+ 添加", holder(list, 1).btnAdd.getText().toString());
        assertEquals(Arrays.asList("阿明 + 邀请", "大刘 + 邀请"),
                Arrays.asList(holder(list, 2).name.getText() + " " + holder(list, 2).btnAdd.getText(),
                        holder(list, 3).name.getText() + " " + holder(list, 3).btnAdd.getText()));

        holder(list, 1).btnAdd.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> "申请已发出".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals(hong, NoticeManager.getInstance().getNotices(me).get(0).getProfile().uid);

        // 大刘 signs up after the list was made. Searching his number finds his contact row, and
        // looking the number up on the server finds him, so he gets a request.
        String liu = other("13800003105", "大刘");
        add.findViewById(R.id.edit_layout).performClick();
        ((EditText) add.findViewById(R.id.serach_edit_filter)).setText("003105");
        host.run(300);
        ListView search = (ListView) add.findViewById(R.id.listview_search);
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("大刘", holder(search, 0).name.getText().toString());
        holder(search, 0).btnAdd.performClick();
        host.until(() -> DialogHelper.dialog != null, 3000);
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> NoticeManager.getInstance().getNotices(me).size() == 2, 3000);
        assertEquals(liu, NoticeManager.getInstance().getNotices(me).get(0).getProfile().uid);
        assertEquals(10, NoticeManager.getInstance().getNotices(me).get(0).notice_type);

        // 阿明 has no account: the messaging app opens with the invitation.
        add.findViewById(R.id.tv_cancel).performClick();
        holder(list, 2).btnAdd.performClick();
        host.until(() -> !host.outside.isEmpty(), 3000);
        Intent sms = host.outside.get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800003104", sms.getDataString());
        assertEquals(app.getString(R.string.invitation_msg), sms.getStringExtra("sms_body"));
    }

    @Test
    public void searchingAFullNumberNoContactHasOffersItAndFindsTheUserBehindIt() {
        String me = "13800008101";
        String stranger = other("13800008102", "路人甲");
        addressBook();
        MainActivity main = host.loginAndOpen(me);
        main.findViewById(R.id.btn_my_friend).performClick();
        host.until(() -> host.current() instanceof FriendsActivity, 3000);
        host.current().findViewById(R.id.iv_right).performClick();
        host.until(() -> host.current() instanceof AddFriendsActivity
                && ((PullToRefreshListView) host.current().findViewById(R.id.listview)).getAdapter() != null, 3000);
        AddFriendsActivity add = (AddFriendsActivity) host.current();
        add.findViewById(R.id.edit_layout).performClick();
        EditText query = (EditText) add.findViewById(R.id.serach_edit_filter);
        ListView search = (ListView) add.findViewById(R.id.listview_search);

        query.setText("1380000810");
        host.run(300);
        assertEquals(0, search.getAdapter().getCount());
        query.setText("13800008102");
        host.run(300);
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("13800008102", holder(search, 0).name.getText().toString());
        holder(search, 0).btnAdd.performClick();
        host.until(() -> DialogHelper.dialog != null, 3000);
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> "申请已发出".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals(stranger, NoticeManager.getInstance().getNotices(me).get(0).getProfile().uid);
    }

    @Test
    public void aNewFriendRequestIsAcceptedMakingBothFriendsAndTheNoticesAreCleared() {
        String me = "13800004101";
        Friendship mine = AppTestSupport.login(me);
        String hong = other("13800004102", "小红");
        otherCall("13800004102", "contact/invite/?uid=" + mine.uid, null);
        addressBook();

        MainActivity main = host.openMain();
        host.until(() -> main.menuFragment.contactNoticeCount == 1, 3000);
        main.findViewById(R.id.btn_my_friend).performClick();
        host.until(() -> host.current() instanceof FriendsActivity, 3000);
        View badge = host.current().findViewById(R.id.family_message);
        assertEquals("1", ((TextView) badge).getText().toString());
        clickable(badge).performClick();
        host.until(() -> host.current() instanceof NewFriendsNoticeActivity
                && ((NewFriendsNoticeActivity) host.current()).notices.size() == 1, 3000);
        NewFriendsNoticeActivity notices = (NewFriendsNoticeActivity) host.current();
        ListView list = (ListView) notices.findViewById(R.id.listview);
        host.run(300);
        NewFriendsNoticeHolder request = (NewFriendsNoticeHolder) host.row(list, 0).getTag();
        assertEquals("小红", request.name.getText().toString());
        assertEquals(View.VISIBLE, request.btnAccept.getVisibility());

        request.btnAccept.performClick();
        host.until(() -> "已添加".contentEquals(request.status.getText()), 3000);
        assertEquals(View.GONE, request.btnAccept.getVisibility());
        assertEquals(hong, FriendshipManager.getInstance().friendships.get(1).uid);
        assertEquals(mine.uid, otherCall("13800004102", "contact/", null).getAsJsonArray("contactList")
                .get(0).getAsJsonObject().get("uid").getAsString());

        notices.findViewById(R.id.btn_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(0, list.getAdapter().getCount());
        NoticeManager.getInstance().clearCache();
        assertTrue(NoticeManager.getInstance().getNotices(me).isEmpty());
    }

    @Test
    public void aRemarkRenamesAndResortsTheFriendAndRemovingDropsHim() {
        String me = "13800005101";
        String zhou = other("13800005102", "周建国", me);
        other("13800005103", "阿青", me);
        addressBook("老周", "13800005102", "阿青", "13800005103");

        MainActivity main = host.loginAndOpen(me);
        FriendsFragment fragment = FriendsFragment.newInstance();
        main.showFragment(fragment, "FriendsFragment");
        host.until(() -> fragment.adapter != null && fragment.adapter.getCount() == 2, 3000);
        assertEquals(Arrays.asList("阿青", "老周"), names(fragment.adapter));
        ListView list = (ListView) fragment.getView().findViewById(R.id.family_listview);
        host.run(300);
        host.row(list, 1).findViewById(R.id.btn_item).performClick();
        host.until(() -> host.current() instanceof UserInfoActivity
                && "周建国".contentEquals(((TextView) host.current().findViewById(R.id.txt_title)).getText()), 3000);
        UserInfoActivity info = (UserInfoActivity) host.current();
        assertEquals("老周", info.remarkView.getText().toString());

        info.findViewById(R.id.edit_name).performClick();
        host.run(300);
        EditRemarkActivity edit = (EditRemarkActivity) host.current();
        EditText remark = (EditText) edit.findViewById(R.id.edit_name);
        remark.setText("这个备注有五十一个字这个备注有五十一个字这个备注有五十一个字这个备注有五十一个字这个备注有五十一个字！");
        edit.findViewById(R.id.btn_right).performClick();
        assertEquals("备注过长", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        remark.setText("Adam");
        edit.findViewById(R.id.btn_right).performClick();
        host.until(() -> host.current() == info, 3000);
        host.until(() -> "Adam".equals(names(fragment.adapter).get(0)), 3000);
        assertEquals(Arrays.asList("Adam", "阿青"), names(fragment.adapter));
        assertEquals("Adam", info.remarkView.getText().toString());

        Friendship shown = (Friendship) info.getIntent().getParcelableExtra("friendship");
        assertEquals(zhou, shown.uid);
        DeleteFriendDialog remove = new DeleteFriendDialog(info, shown);
        remove.show();
        remove.findViewById(R.id.choice_one).performClick();
        host.until(() -> info.isFinishing(), 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("阿青"), names(fragment.adapter));
        assertFalse(otherCall("13800005102", "contact/", null).toString().contains(uidOf(me)));
    }

    @Test
    public void anotherUsersProfileShowsTheirFavouritesDiaryAndCards() {
        String me = "13800006101";
        // 阿青 (a seeded user with a diary entry and an anonymous post) has this phone's number in her book.
        String qing = other("13900000003", "阿青", me);
        JsonObject place = otherCall("13900000003", "bbs/user_bbs/?uid=" + qing, null).getAsJsonArray("bbs_list")
                .get(0).getAsJsonObject().getAsJsonObject("poi");
        otherCall("13900000003", "favorite/add/?place_id=" + place.get("place_id").getAsString(), null);
        addressBook("阿青", "13900000003");

        MainActivity main = host.loginAndOpen(me);
        main.findViewById(R.id.btn_my_friend).performClick();
        host.until(() -> host.current() instanceof FriendsActivity
                && ((FriendsActivity) host.current()).adapter.getCount() == 1, 3000);
        ListView friends = (ListView) host.current().findViewById(R.id.family_listview);
        host.run(300);
        host.row(friends, 0).findViewById(R.id.btn_item).performClick();
        host.until(() -> host.current() instanceof ProfileActivity, 3000);
        ProfileActivity profile = (ProfileActivity) host.current();
        assertEquals(qing, profile.profile.uid);
        assertEquals("阿青", ((TextView) profile.findViewById(R.id.txt_title)).getText().toString());
        ProfileFavoriteFragment favourites = (ProfileFavoriteFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("CollectFragment");
        host.until(() -> favourites.favorites != null && favourites.favorites.size() == 1, 3000);
        assertEquals(place.get("name").getAsString(), favourites.favorites.get(0).poi.name);
        profile.findViewById(R.id.btn_bbs).performClick();
        host.run(300);
        DiaryFragment diary = (DiaryFragment) profile.getSupportFragmentManager().findFragmentByTag("DiaryFragment");
        host.until(() -> diary.bbsList != null && diary.bbsList.size() == 1, 3000);
        assertEquals("窗边的位置适合看书。", diary.bbsList.get(0).content);
        assertTrue(diary.isVisible());
        assertFalse(favourites.isVisible());
        profile.findViewById(R.id.btn_route).performClick();
        host.run(1000);
        assertTrue(profile.getSupportFragmentManager().findFragmentByTag("CardProfileFragment").isVisible());
        assertFalse(diary.isVisible());
    }

    @Test
    public void theInfoPageOfSomeoneNotYetAFriendSendsAFriendRequest() {
        String me = "13800007101";
        String lin = otherCall("13900000001", "account/login_code/?phone_number=13900000001&code=1234", null)
                .getAsJsonObject("profile").get("uid").getAsString();
        addressBook();
        MainActivity main = host.loginAndOpen(me);

        Friendship someone = new Friendship(lin);
        someone.nickname = "小林";
        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("friendship", someone));
        host.until(() -> host.current() instanceof UserInfoActivity
                && "2条".contentEquals(((TextView) host.current().findViewById(R.id.bbs_count)).getText()), 3000);
        UserInfoActivity info = (UserInfoActivity) host.current();
        assertEquals("0个", ((TextView) info.findViewById(R.id.tv_collect_count)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_add_friend).getVisibility());

        info.findViewById(R.id.iv_add_friend).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        ((EditText) request.findViewById(R.id.edit_body)).setText("我是小明");
        request.findViewById(R.id.confirm).performClick();
        host.until(() -> "申请已发出".equals(ShadowToast.getTextOfLatestToast()), 3000);
        NoticeItem sent = NoticeManager.getInstance().getNotices(me).get(0);
        assertEquals(10, sent.notice_type);
        assertEquals("我是小明", sent.body);
        assertEquals(lin, sent.getProfile().uid);
        JsonObject received = otherCall("13900000001", "notice/?notice_type=9&is_read=0", null)
                .getAsJsonArray("notice_list").get(0).getAsJsonObject();
        assertEquals(uidOf(me), received.getAsJsonObject("profile").get("uid").getAsString());
    }

    // ---- the host: this phone's address book, other users' phones --------------------------

    private static String uidOf(String phone) {
        for (Friendship f : FriendshipManager.getInstance().friendships) {
            if (phone.equals(f.phone_number)) {
                return f.uid;
            }
        }
        throw new AssertionError("no user " + phone);
    }

    // ---- driving the app -------------------------------------------------------------------

    private AddFriendsListAdapterHolder holder(ListView list, int position) {
        return (AddFriendsListAdapterHolder) host.row(list, position).getTag();
    }

    /** The view itself or the nearest enclosing one that takes clicks. */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Friendship) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** A finger pulling the list down from its top by 400 px and letting go. */
    private static void pull(View list) {
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 410; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, 410, 0));
    }

    /** A finger down on the letter bar at the row of letter. */
    private static void touch(ContactListView bar, String letter) {
        int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
        float y = (index + 0.5f) * bar.getHeight() / 27f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0);
        bar.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0);
        bar.dispatchTouchEvent(up);
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
