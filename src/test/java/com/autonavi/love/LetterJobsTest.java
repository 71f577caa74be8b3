package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.deviceCall;
import static com.autonavi.love.AppTestSupport.enc;
import static com.autonavi.love.AppTestSupport.otherCall;
import static com.autonavi.love.AppTestSupport.otherUid;
import static com.autonavi.love.AppTestSupport.sdkUser;
import static com.autonavi.love.AppTestSupport.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Letter;
import com.autonavi.love.data.LetterListitem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.holder.GetMyLetterListAdapterHolder;
import com.autonavi.love.holder.LetterContentListAdpterLeftHolder;
import com.autonavi.love.holder.LetterContentListAdpterRightHolder;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.ui.XListView;
import com.autonavi.love.util.TimeFormatter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/**
 * The letter jobs, each from the app's start against the local server, logged in as a user whose
 * friend writes from another phone: the conversation list, a conversation, emoticons, a letter
 * about a feed item and clearing a conversation.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LetterJobsTest {

    private AppTestSupport host;

    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
        GuidePrefs.setGuideShown(AppTestSupport.startServer());
        host = new AppTestSupport(false);
    }

    @Test
    public void listShowsOneRowPerPeerWithLastLetterTimeAndUnreadCountWhichDropsOnceRead() {
        String me = "13700001201", wang = "13700001202", mei = "13700001203";
        friends(me, wang, "老王");
        friends(me, mei, "小美");
        String meUid = otherUid(me);
        send(wang, meUid, "在吗");
        send(wang, meUid, "晚上一起吃饭？");
        send(mei, meUid, "你好");

        MainActivity main = host.loginAndOpen(me);
        int unreadBefore = main.unreadCard;
        MyLetterActivity list = openLetters(main);
        host.until(() -> list.adapter.getCount() == 2, 3000);

        // the latest conversation first
        GetMyLetterListAdapterHolder row = row(list, 0);
        assertEquals("小美", row.name.getText().toString());
        assertEquals("你好", row.content.getText().toString());
        assertEquals("1", row.message.getText().toString());
        row = row(list, 1);
        LetterListitem item = (LetterListitem) list.adapter.getItem(1);
        assertEquals("老王", row.name.getText().toString());
        assertEquals("晚上一起吃饭？", row.content.getText().toString());
        assertEquals("2", row.message.getText().toString());
        assertEquals(View.VISIBLE, row.message.getVisibility());
        assertEquals(TimeFormatter.formatTime(item.update_time * 1000), row.time.getText().toString());

        // opening it reads the two letters; back in the list the count is gone, here and on the server
        clickRow(list, 1);
        LetterContentListActivity conversation = current(LetterContentListActivity.class);
        host.until(() -> letters(conversation).getCount() == 2, 3000);
        back(conversation);
        assertTrue(host.current() == list);
        assertEquals(View.GONE, row(list, 1).message.getVisibility());
        assertEquals("晚上一起吃饭？", row(list, 1).content.getText().toString());
        assertEquals(unreadBefore - 2, main.unreadCard);
        JsonArray rows = deviceCall(DeviceIdHelper.getDeviceId2(RuntimeEnvironment.getApplication()), "letter/?update_time=0&direction=0&page_num=30", null).getAsJsonArray("dialog_list");
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getAsJsonObject().get("unread").getAsInt());
        assertEquals(0, rows.get(1).getAsJsonObject().get("unread").getAsInt());
    }

    @Test
    public void conversationPagesBySenderAndSendsALetterThePeerSeesUnread() throws Exception {
        String me = "13700001211", wang = "13700001212";
        friends(me, wang, "老王");
        String meUid = otherUid(me), wangUid = otherUid(wang);
        send(wang, meUid, "b0");
        Thread.sleep(1100); // the page cursor is in seconds: the oldest letter is a second older
        send(me, wangUid, "a0");
        for (int i = 1; i < 30; i++) {
            send(wang, meUid, "b" + i);
        }
        // 老王 reads the conversation on his phone
        otherCall(wang, "letter/dialog/?to_uid=" + meUid + "&create_time=0&direction=0&page_num=30");

        MyLetterActivity list = openLetters(host.loginAndOpen(me));
        host.until(() -> list.adapter.getCount() == 1, 3000);
        clickRow(list, 0);
        LetterContentListActivity conversation = current(LetterContentListActivity.class);
        ListAdapter letters = letters(conversation);

        // the newest 30 in order, mine on the right, his on the left; pulling loads the older one
        host.until(() -> letters.getCount() == 30, 3000);
        assertEquals("a0", ((Letter) letters.getItem(0)).body);
        assertEquals("b29", ((Letter) letters.getItem(29)).body);
        assertTrue(letters.getView(0, null, listOf(conversation)).getTag() instanceof LetterContentListAdpterRightHolder);
        assertTrue(letters.getView(29, null, listOf(conversation)).getTag() instanceof LetterContentListAdpterLeftHolder);
        conversation.onRefresh();
        host.until(() -> letters.getCount() == 31, 3000);
        assertEquals("b0", ((Letter) letters.getItem(0)).body);

        // Send is enabled only while there is text
        Button sendButton = (Button) conversation.findViewById(R.id.bt_input);
        EditText input = (EditText) conversation.findViewById(R.id.et_content);
        assertFalse(sendButton.isEnabled());
        input.setText("好");
        assertTrue(sendButton.isEnabled());
        input.setText("");
        assertFalse(sendButton.isEnabled());
        input.setText("今晚见");
        sendButton.performClick();
        assertEquals("", input.getText().toString());
        assertFalse(sendButton.isEnabled());
        Letter sent = (Letter) letters.getItem(31);
        assertEquals("今晚见", sent.body);
        host.until(() -> sent.type == 0, 3000);
        assertNotEquals(0, sent.letter_id);

        // 老王 sees one unread letter from me
        JsonObject row = otherCall(wang, "letter/?update_time=0&direction=0&page_num=30")
                .getAsJsonArray("dialog_list").get(0).getAsJsonObject();
        assertEquals(meUid, row.getAsJsonObject("profile").get("uid").getAsString());
        assertEquals(1, row.get("unread").getAsInt());
        assertEquals("今晚见", row.getAsJsonObject("letter").get("body").getAsString());
    }

    @Test
    public void aLetterStartingWithAMarkerShowsItsFaceBeforeTheText() {
        String me = "13700001221", wang = "13700001222";
        friends(me, wang, "老王");
        String meUid = otherUid(me);
        send(wang, meUid, "[赞]好样的");
        send(wang, meUid, "哈哈[坏笑]");

        MyLetterActivity list = openLetters(host.loginAndOpen(me));
        host.until(() -> list.adapter.getCount() == 1, 3000);
        clickRow(list, 0);
        LetterContentListActivity conversation = current(LetterContentListActivity.class);
        ListAdapter letters = letters(conversation);
        host.until(() -> letters.getCount() == 2, 3000);

        // a face chosen from the popup goes out as its marker
        conversation.findViewById(R.id.iv_send_face).performClick();
        View faces = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        faces.findViewById(R.id.face12).performClick();
        host.until(() -> letters.getCount() == 3 && ((Letter) letters.getItem(2)).type == 0, 3000);
        assertEquals("[开心]", ((Letter) letters.getItem(2)).body);

        assertFace(content(conversation, 0), "[赞]好样的", 3, AppResources.DrawableIds.face5);
        assertFace(content(conversation, 2), "[开心]", 4, AppResources.DrawableIds.face2);
        // a marker further on stays text
        CharSequence later = content(conversation, 1);
        assertEquals("哈哈[坏笑]", later.toString());
        assertFalse(later instanceof Spanned && ((Spanned) later).getSpans(0, later.length(), ImageSpan.class).length > 0);
    }

    @Test
    public void aLetterWrittenFromAFeedDetailCarriesTheFeedItem() throws Exception {
        String me = "13700001231", wang = "13700001232";
        friends(me, wang, "老王");
        String meUid = otherUid(me);
        long stay = checkIn(wang, "西山书店");

        // 老王's stay in the feed, opened; from its face popup "send a letter"
        MainActivity main = host.loginAndOpen(me);
        host.until(() -> main.dynamicFragment.dynamics != null && main.dynamicFragment.dynamics.size() == 1, 3000);
        assertEquals(stay, main.dynamicFragment.dynamics.get(0).feed_id);
        ListView feed = (ListView) main.dynamicFragment.getView().findViewById(android.R.id.list);
        int position = feed.getHeaderViewsCount();
        feed.performItemClick(feed.getAdapter().getView(position, null, feed), position, position);
        host.run(200);
        FeedDetailFragment detail = (FeedDetailFragment) main.getSupportFragmentManager()
                .findFragmentByTag("FootOneDetailDialogFragment");
        detail.getView().findViewById(R.id.reply_btn_content).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_send_letter).performClick();
        LetterContentListActivity conversation = current(LetterContentListActivity.class);
        assertEquals("老王", ((TextView) conversation.findViewById(R.id.txt_title)).getText().toString());

        // the first letter carries the stay, the next one does not
        EditText input = (EditText) conversation.findViewById(R.id.et_content);
        ListAdapter letters = letters(conversation);
        input.setText("这家书店怎么样？");
        conversation.findViewById(R.id.bt_input).performClick();
        host.until(() -> letters.getCount() == 1 && ((Letter) letters.getItem(0)).type == 0, 3000);
        input.setText("下次一起去");
        conversation.findViewById(R.id.bt_input).performClick();
        host.until(() -> letters.getCount() == 2 && ((Letter) letters.getItem(1)).type == 0, 3000);
        LetterContentListAdpterRightHolder row = (LetterContentListAdpterRightHolder)
                letters.getView(0, null, listOf(conversation)).getTag();
        assertEquals(View.VISIBLE, row.sourceFrame.getVisibility());
        assertEquals("老王到达了“西山书店”", row.sourceContent.getText().toString());
        row = (LetterContentListAdpterRightHolder) letters.getView(1, null, listOf(conversation)).getTag();
        assertEquals(View.GONE, row.sourceFrame.getVisibility());

        // 老王 gets the stay with the first letter
        JsonArray got = otherCall(wang, "letter/dialog/?to_uid=" + meUid + "&create_time=0&direction=0&page_num=30")
                .getAsJsonArray("letter_list");
        assertEquals(2, got.size());
        JsonObject first = got.get(1).getAsJsonObject(), second = got.get(0).getAsJsonObject();
        assertEquals("这家书店怎么样？", first.get("body").getAsString());
        assertEquals(stay, first.getAsJsonObject("feed").get("feed_id").getAsLong());
        assertFalse(second.has("feed"));
    }

    @Test
    public void unsentTextStaysAsADraftOfThatFriendAndOverlongTextIsRefused() {
        String me = "13700001251", wang = "13700001252";
        friends(me, wang, "老王");
        String meUid = otherUid(me), wangUid = otherUid(wang);
        send(wang, meUid, "在吗");

        MainActivity main = host.loginAndOpen(me);
        MyLetterActivity list = openLetters(main);
        host.until(() -> list.adapter.getCount() == 1, 3000);
        clickRow(list, 0);
        LetterContentListActivity conversation = current(LetterContentListActivity.class);
        host.until(() -> letters(conversation).getCount() == 1, 3000);
        EditText input = (EditText) conversation.findViewById(R.id.et_content);

        // more than 300 characters are not sent
        String tooLong = new String(new char[301]).replace('\0', '字');
        input.setText(tooLong);
        conversation.findViewById(R.id.bt_input).performClick();
        assertEquals("文字过长", ShadowToast.getTextOfLatestToast());
        assertEquals(1, letters(conversation).getCount());
        assertEquals(tooLong, input.getText().toString());

        // leaving with text keeps it for this friend; the list shows it and it comes back
        input.setText("待会儿回你");
        back(conversation);
        assertEquals("待会儿回你", row(list, 0).content.getText().toString());
        assertEquals("待会儿回你", main.prefs.getString("letter_unsend_cache" + wangUid, null));
        clickRow(list, 0);
        LetterContentListActivity again = current(LetterContentListActivity.class);
        EditText restored = (EditText) again.findViewById(R.id.et_content);
        assertEquals("待会儿回你", restored.getText().toString());
        assertTrue(again.findViewById(R.id.bt_input).isEnabled());

        // leaving empty drops the draft and the list shows the last letter again
        host.until(() -> letters(again).getCount() == 1, 3000);
        restored.setText("");
        back(again);
        assertFalse(main.prefs.contains("letter_unsend_cache" + wangUid));
        assertEquals("在吗", row(list, 0).content.getText().toString());
    }

    @Test
    public void deletingARowClearsTheConversation() {
        String me = "13700001241", wang = "13700001242", mei = "13700001243";
        friends(me, wang, "老王");
        friends(me, mei, "小美");
        String meUid = otherUid(me);
        send(wang, meUid, "在吗");
        send(mei, meUid, "你好");

        MyLetterActivity list = openLetters(host.loginAndOpen(me));
        host.until(() -> list.adapter.getCount() == 2, 3000);
        GetMyLetterListAdapterHolder row = row(list, 1);
        assertEquals("老王", row.name.getText().toString());

        // cancelling keeps it
        row.delete.performClick();
        DialogHelper.dialog.findViewById(R.id.cancel).performClick();
        assertEquals(2, list.adapter.getCount());

        row.delete.performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        host.until(() -> list.adapter.getCount() == 1, 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小美", row(list, 0).name.getText().toString());
        JsonArray rows = deviceCall(DeviceIdHelper.getDeviceId2(RuntimeEnvironment.getApplication()), "letter/?update_time=0&direction=0&page_num=30", null).getAsJsonArray("dialog_list");
        assertEquals(1, rows.size());
        assertEquals(otherUid(mei), rows.get(0).getAsJsonObject().getAsJsonObject("profile").get("uid").getAsString());
        // 老王 still has his side of it
        assertEquals(1, otherCall(wang, "letter/?update_time=0&direction=0&page_num=30").getAsJsonArray("dialog_list").size());
    }

    @Test
    public void theSecondConversationScreenShowsTheOldestLetterFirst() {
        String me = "13700001231", wang = "13700001232";
        friends(me, wang, "老王");
        String meUid = otherUid(me), wangUid = otherUid(wang);
        send(wang, meUid, "早");
        send(me, wangUid, "早上好");
        MainActivity main = host.loginAndOpen(me);
        // No screen of the app opens it; it takes the peer as LetterContentListActivity does.
        Friendship peer = new Friendship(wangUid);
        peer.nickname = "老王";
        main.startActivity(new Intent(main, LetterContentList2Activity.class).putExtra("profile", peer));
        host.run(300);
        ListView list = ((PullToRefreshListView) host.current().findViewById(R.id.listview)).getRefreshableView();
        host.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2, 3000);
        assertEquals("早", ((Letter) list.getAdapter().getItem(list.getHeaderViewsCount())).body);
    }

    // ---- checks -------------------------------------------------------------------------------

    private static void assertFace(CharSequence shownText, String body, int markerLength, int face) {
        assertEquals(body, shownText.toString());
        assertTrue(body, shownText instanceof Spanned);
        Spanned text = (Spanned) shownText;
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(markerLength, text.getSpanEnd(spans[0]));
        Bitmap shown = ((BitmapDrawable) spans[0].getDrawable()).getBitmap();
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), face);
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
                shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    // ---- driving the app ----------------------------------------------------------------------

    /** The side menu's letters entry. */
    private MyLetterActivity openLetters(MainActivity main) {
        main.menuFragment.getView().findViewById(R.id.btn_my_notice).performClick();
        return current(MyLetterActivity.class);
    }

    private <T extends Activity> T current(Class<T> type) {
        host.until(() -> type.isInstance(host.current()), 3000);
        return type.cast(host.current());
    }

    /** Taps row i of the letter list (below the list's pull header). */
    private void clickRow(MyLetterActivity list, int i) {
        ListView view = list.listView.getRefreshableView();
        view.performItemClick(view.getAdapter().getView(i + 1, null, view), i + 1, i + 1);
    }

    /** Row i of the letter list as the list shows it. */
    private static GetMyLetterListAdapterHolder row(MyLetterActivity list, int i) {
        ListView view = list.listView.getRefreshableView();
        return (GetMyLetterListAdapterHolder) list.adapter.getView(i, null, view).getTag();
    }

    /** The conversation's letters as its list holds them (inside the list's header and footer). */
    private static ListAdapter letters(LetterContentListActivity conversation) {
        return ((HeaderViewListAdapter) listOf(conversation).getAdapter()).getWrappedAdapter();
    }

    private static XListView listOf(LetterContentListActivity conversation) {
        return (XListView) conversation.findViewById(R.id.listview);
    }

    /** The text of letter i of the conversation as its row shows it. */
    private static CharSequence content(LetterContentListActivity conversation, int i) {
        Object holder = letters(conversation).getView(i, null, listOf(conversation)).getTag();
        CharSequence text = holder instanceof LetterContentListAdpterLeftHolder
                ? ((LetterContentListAdpterLeftHolder) holder).content.getText()
                : ((LetterContentListAdpterRightHolder) holder).content.getText();
        return text;
    }

    /** The back button of a conversation; the list below gets its result. */
    private void back(LetterContentListActivity conversation) {
        conversation.findViewById(R.id.btn_left).performClick();
        assertTrue(conversation.isFinishing());
        host.run(100);
    }

    // ---- the other phones ---------------------------------------------------------------------

    /** Two users who have each other's numbers, so the server makes them friends; other gets a nickname. */
    private static void friends(String me, String other, String nickname) {
        otherCall(me, "account/login_code/?phone_number=" + me + "&code=1234");
        otherCall(other, "account/login_code/?phone_number=" + other + "&code=1234");
        otherCall(other, "account/edit_profile/?nickname=" + enc(nickname));
        book(other, me);
        book(me, other);
    }

    /** Uploads phone's address book holding number (friendships made before stay). */
    private static void book(String phone, String number) {
        otherCall(phone, "contact/", "[{\"name\":\"\",\"number\":\"" + number + "\"}]");
    }

    /**
     * A check-in reported by an SDK account that phone's user binds on his own phone (as the app's
     * engine does); returns the stay's id.
     */
    private static long checkIn(String phone, String name) throws Exception {
        String[] sdk = sdkUser(phone);
        return AppTestSupport.checkIn(sdk[0], sdk[1], null, name, "海淀区", "060100", "l-" + phone, 39.99, 116.30, 600)
                .getJSONObject("userStay").getLong("id");
    }

    /** A letter written on phone's own device. */
    private static void send(String phone, String toUid, String body) {
        otherCall(phone, "letter/send/?to_uid=" + toUid + "&body=" + enc(body));
    }
}
