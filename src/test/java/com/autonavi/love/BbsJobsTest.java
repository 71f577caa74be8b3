/*
 * Drives the place-discussion screens end to end under Robolectric, with the app talking to a
 * local server and a second client, reached through serverAs, used to seed data or check what
 * other accounts see. Each test starts a fresh process and server in newProcess, logs one phone in
 * through login or loginWithEngine, then opens MainActivity through openMain and walks from screen
 * to screen by clicking real views. Asynchronous loads are awaited with until, which keeps pumping
 * the host's looper, and back lets a finished screen hand its result to the one below. Accounts
 * are keyed by phone number, and uids are looked up from the server through uidOf.
 */
package com.autonavi.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.MyBbs;
import com.autonavi.love.data.Reply;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.holder.DiaryFragmentHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.network.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Place discussions (bbs): a place's page, a post with its comments and favours, and one's own
 * posts, each from the app's start, logged in through the local server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BbsJobsTest {

    /**
     * Phone numbers of the three accounts the tests log in as or act for; the server is expected
     * to already hold their posts, favourites and comments that the assertions name.
     */
    private static final String LIN = "13900000001", ZHOU = "13900000002", QING = "13900000003";

    /**
     * Application returned by the started server; passed to the prefs helpers and to the
     * permission shadow.
     */
    private Application app;
    /**
     * Host that launches and pumps the app; current() is the top activity, and every wait goes
     * through its run method.
     */
    private AppTestSupport host;
    /**
     * Set only by openMain, so tests must call openMain before starting activities from it.
     */
    private MainActivity main;
    /**
     * Profile returned by the last login; its uid and the profile itself are reused for server
     * queries and as an intent extra.
     */
    private Friendship me;

    /**
     * The steps run in this order: the process is reset, then the server is started, which yields
     * the app, then the help guide is disabled and location permissions are granted, and only then
     * is the host built against that app.
     */
    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
        app = AppTestSupport.startServer();
        GuidePrefs.disableHelp(app);
        // Location is granted up front so the screens that centre the map or use a stay do not
        // stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new AppTestSupport(false);
    }

    @Test
    public void aFriendsFavouritePlaceOpensItsPageWithMyStayItsPostsOnTheMapAndAMemoWrittenThere() throws Exception {
        // Registers through the SDK first, so the check-in below is filed under this device's own
        // session rather than someone else's.
        loginWithEngine("13700000001");
        // The poi object of the seeded post supplies the place id and the coordinates that the
        // page and its map are later checked against.
        JsonObject cafe = post(LIN, "这里的拿铁很好喝，下午人少。").getAsJsonObject("poi");
        long cafeId = cafe.get("place_id").getAsLong();
        // Gives the logged-in user a stay at the place, so the page shows stay info and the
        // address arrow.
        checkIn(cafeId, "街角咖啡馆", cafe.get("lat").getAsDouble(), cafe.get("lng").getAsDouble());
        // The place is favourited as the other account, so it appears in that account's favourite
        // list, which is the route into the page.
        serverAs(LIN, "favorite/add/?place_id=" + cafeId);
        openMain();

        // 小林's page lists her favourite place; its row opens the place's page.
        Friendship lin = new Friendship(uidOf(LIN));
        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("friendship", lin));
        // Waits until the profile screen is on top and its favourite list has an adapter, because
        // clicking before the adapter is set would find no row.
        until(() -> host.current() instanceof UserInfoActivity
                && ((ListView) host.current().findViewById(R.id.lv_favorite)).getAdapter() != null, 3000);
        ListView favourites = (ListView) host.current().findViewById(R.id.lv_favorite);
        // A null view with position 0 fires the list's item listener for the first favourite
        // without needing a laid-out row.
        favourites.performItemClick(null, 0, 0);
        host.run(300);
        BbsDynamicActivity page = (BbsDynamicActivity) host.current();
        // The page counts as loaded only when the stay, the discussion list and both posts are
        // present; checking fewer fields races the separate loads.
        until(() -> page.stayInfo != null && page.discussList != null && page.discussList.size() == 2, 3000);
        assertTrue(page.hasStayInfo);
        assertEquals(View.VISIBLE, page.addressDownIcon.getVisibility());
        assertEquals("街角咖啡馆", ((TextView) page.findViewById(R.id.tv_address_name)).getText().toString());
        assertNotNull(page.level);
        assertEquals("窗边的位置适合看书。", page.discussList.get(0).content);
        // Exactly one marker is expected for the place's posts, and the camera target matches the
        // place's latitude to within 1e-6 degrees.
        assertEquals(1, page.map.getMapScreenMarkers().size());
        assertEquals(cafe.get("lat").getAsDouble(), page.map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(page.memoList.isEmpty());

        // A post favoured on the page's list shows so in its own screen.
        ListView posts = page.listView.getRefreshableView();
        // The pull-to-refresh list can wrap its adapter with a header, so it is unwrapped first
        // and position 0 then means the first post.
        ListAdapter shown = unwrap(posts.getAdapter());
        // getView with no convertView builds a fresh detached row whose listeners still act on the
        // adapter's item, so clicking its favour button changes the shared Discuss.
        shown.getView(0, null, posts).findViewById(R.id.favorite_btn_content).performClick();
        // The wait checks the model item rather than the row, since the detached row is not
        // redrawn.
        until(() -> ((Discuss) shown.getItem(0)).is_favour == 1, 3000);
        assertEquals("点赞成功!", ShadowToast.getTextOfLatestToast());
        shown.getView(0, null, posts).performClick();
        host.run(300);
        ThreadsDetailActivity post = (ThreadsDetailActivity) host.current();
        until(() -> post.replyAdapter != null, 3000);
        // The detail screen reads the favour that was just made, so its count shows 1 rather than
        // 0.
        assertEquals("1", ((TextView) post.findViewById(R.id.favorite_btn)).getText().toString());
        post.findViewById(R.id.btn_left).performClick();
        back(post);
        // After returning, the list item's favour_count is 1, which shows the page kept the count
        // in step with the detail screen.
        assertEquals(1, ((Discuss) shown.getItem(0)).favour_count);

        // A memo written from the page is among the place's memos when the page shows again.
        page.findViewById(R.id.anchored_publish).performClick();
        host.run(300);
        PublicDiscussActivity write = (PublicDiscussActivity) host.current();
        ((EditText) write.findViewById(R.id.post_content)).setText("拿铁不错");
        write.findViewById(R.id.btn_right).performClick();
        // Publishing is asynchronous; the screen finishes only after the server has accepted the
        // memo.
        until(() -> write.isFinishing(), 3000);
        back(write);
        // The memo list fills again once the page resumes, so the wait starts only after back has
        // let it resume.
        until(() -> page.memoList.size() == 1, 3000);
        assertEquals("拿铁不错", page.memoList.get(0).content);
    }

    @Test
    public void myPostFromMyDiaryTakesAnEmptyThenAnAnonymousCommentWhichIDeleteThenIDeleteThePost() {
        login(QING);
        openMain();
        main.menuFragment.getView().findViewById(R.id.btn_my_diary).performClick();
        host.run(300);
        MyWordsPublishActivity diary = (MyWordsPublishActivity) host.current();
        // The diary holds two of her posts; rows are found by content, because the list order is
        // not fixed here.
        until(() -> diary.adapter.getCount() == 2, 3000);
        // Her anonymous post is marked so.
        View anonymous = diary.adapter.getView(indexOf(diary.adapter, "晚高峰A口排队很长，走C口快。"), null, null);
        // is_show is the anonymous marker: it is visible on the anonymous post and gone on the
        // named one.
        assertEquals(View.VISIBLE, anonymous.findViewById(R.id.is_show).getVisibility());
        // The named post's item is kept for its bbs_id, which the server checks further down need.
        MyBbs cafePost = (MyBbs) diary.adapter.getItem(indexOf(diary.adapter, "窗边的位置适合看书。"));
        View named = diary.adapter.getView(indexOf(diary.adapter, "窗边的位置适合看书。"), null, null);
        assertEquals(View.GONE, named.findViewById(R.id.is_show).getVisibility());
        named.performClick();
        host.run(300);
        ThreadsDetailActivity post = (ThreadsDetailActivity) host.current();
        until(() -> post.replyAdapter != null, 3000);
        // The delete button appears on the post because the viewer is its author.
        assertEquals(View.VISIBLE, post.findViewById(R.id.del_bbs).getVisibility());
        assertEquals("0", ((TextView) post.findViewById(R.id.comment_info)).getText().toString());

        post.replyLayout.performClick();
        host.run(300);
        DiscussReplyActivity reply = (DiscussReplyActivity) host.current();
        EditText input = (EditText) reply.findViewById(R.id.post_content);
        // Text made only of spaces counts as empty, so the screen refuses it with a toast and
        // stays open.
        input.setText("  ");
        reply.findViewById(R.id.btn_right).performClick();
        host.run(300);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(reply.isFinishing());
        // One tap turns on anonymity, and the button label changes to say so.
        reply.hideButton.performClick();
        assertEquals("已匿名", reply.hideButton.getText().toString());
        input.setText("欢迎来坐坐");
        reply.findViewById(R.id.btn_right).performClick();
        until(() -> reply.isFinishing(), 3000);
        assertEquals("评论提交成功", ShadowToast.getTextOfLatestToast());
        back(reply);
        // The new comment is the first and only reply, and the comment count goes from 0 to 1.
        assertEquals("欢迎来坐坐", post.replyAdapter.getReply(0).content);
        assertEquals("1", ((TextView) post.findViewById(R.id.comment_info)).getText().toString());
        // Others see the comment without its author.
        JsonObject seen = serverAs(LIN, "bbs/comments/?bbs_id=" + cafePost.bbs_id).getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals(1, seen.get("is_anonymity").getAsInt());
        assertTrue(!seen.has("profile") || seen.get("profile").isJsonNull());

        // My own comment has a delete button.
        ListView rows = ((PullToRefreshListView) post.findViewById(R.id.threads_list)).getRefreshableView();
        // A row built for the viewer's own comment shows its delete button.
        View row = post.replyAdapter.getView(0, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.del_bbs).getVisibility());
        row.findViewById(R.id.del_bbs).performClick();
        // DialogHelper.dialog holds the confirmation dialog that the delete click just opened, and
        // its confirm button performs the deletion.
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        until(() -> post.replyAdapter.getCount() == 0, 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) post.findViewById(R.id.comment_info)).getText().toString());
        // The server check confirms the comment is gone for everyone, not only on this screen.
        assertEquals(0, serverAs(LIN, "bbs/comments/?bbs_id=" + cafePost.bbs_id).getAsJsonArray("comments").size());

        // The post itself.
        post.findViewById(R.id.del_bbs).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        until(() -> post.isFinishing(), 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The result intent carries bundle_key_rdel_discuss set to true, which is how the screen
        // below learns that the post was deleted.
        assertTrue(shadowOf(post).getResultIntent().getBooleanExtra("bundle_key_rdel_discuss", false));
        back(post);
        // Only the anonymous post remains on the server, and the deleted text no longer appears
        // anywhere in the list.
        JsonArray left = serverAs(QING, "bbs/user_bbs/?uid=" + me.uid).getAsJsonArray("bbs_list");
        assertEquals(1, left.size());
        assertFalse(left.toString().contains("窗边的位置适合看书。"));
    }

    @Test
    public void aFriendsPostIsFavouredItsFavourUsersListMeAndTheFavourIsUndone() {
        login(LIN);
        openMain();
        Friendship qing = new Friendship(uidOf(QING));
        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("friendship", qing));
        // The bbs_count label reading two posts marks the profile as loaded; the button below
        // would otherwise open a list that is still empty.
        until(() -> host.current() instanceof UserInfoActivity
                && "2条".contentEquals(((TextView) host.current().findViewById(R.id.bbs_count)).getText()), 3000);
        host.current().findViewById(R.id.btn_bbs).performClick();
        host.run(300);
        MyWordsPublishActivity diary = (MyWordsPublishActivity) host.current();
        // Others do not see her anonymous post.
        until(() -> diary.adapter.getCount() == 1, 3000);
        View diaryRow = diary.adapter.getView(0, null, null);
        // The operation button is hidden on someone else's post, and so is the delete button on
        // its detail screen.
        assertEquals(View.GONE, diaryRow.findViewById(R.id.opration_btn).getVisibility());
        diaryRow.performClick();
        host.run(300);
        ThreadsDetailActivity post = (ThreadsDetailActivity) host.current();
        until(() -> post.replyAdapter != null, 3000);
        TextView count = (TextView) post.findViewById(R.id.favorite_btn);
        assertEquals("0", count.getText().toString());
        assertEquals(View.GONE, post.findViewById(R.id.del_bbs).getVisibility());

        post.findViewById(R.id.favorite_btn_content).performClick();
        // The favour count label is the signal that the favour round trip has finished.
        until(() -> "1".contentEquals(count.getText()), 3000);
        post.findViewById(R.id.ll_comment_praise).performClick();
        host.run(300);
        BbsVisitorsActivity visitors = (BbsVisitorsActivity) host.current();
        ListView list = (ListView) visitors.findViewById(R.id.list_view);
        until(() -> list.getAdapter().getCount() == 1, 3000);
        // The title counts the users who favoured the post; one favour gives a count of 1.
        assertEquals("1人赞过", ((TextView) visitors.findViewById(R.id.txt_title)).getText().toString());
        // The favour list wraps its adapter as well, so the row is built from the unwrapped one to
        // read the favourer's nickname.
        TextView name = (TextView) unwrap(list.getAdapter()).getView(0, null, list).findViewById(R.id.user_nick_name);
        assertEquals("小林", name.getText().toString());
        visitors.findViewById(R.id.btn_left).performClick();
        host.run(300);

        // A second tap undoes the favour.
        post.findViewById(R.id.favorite_btn_content).performClick();
        // Tapping the same button again removes the favour: the count drops back to 0 and a
        // different toast is shown.
        until(() -> "0".contentEquals(count.getText()), 3000);
        assertEquals("取消赞成功!", ShadowToast.getTextOfLatestToast());
        long postId = ((MyBbs) diary.adapter.getItem(0)).bbs_id;
        // The server's favour_users list for the post is empty afterwards.
        assertEquals(0, serverAs(QING, "bbs/favour_users/?bbs_id=" + postId).getAsJsonArray("favour_users").size());
    }

    @Test
    public void onSomeoneElsesPostOnlyMyCommentIsDeletableAnAnonymousOneIsNamelessAndACommentOnAGonePostIsRefused() {
        login(LIN);
        String zhou = uidOf(ZHOU);
        // The post id is read before opening the app, because the second client comments on it
        // next.
        long park = post(ZHOU, "早上六点绕湖跑两圈，空气很好。").get("bbs_id").getAsLong();
        // The comment is posted directly with is_anonymity=1, so the detail screen must show it
        // without a name or profile.
        serverAs(QING, "bbs/comment/?bbs_id=" + park + "&content=ok&is_anonymity=1");
        openMain();
        // His profile's diary tab opens the post with no delete for me.
        main.startActivity(new Intent(main, ProfileActivity.class).putExtra("friendship", new Friendship(zhou)));
        host.run(300);
        ProfileActivity profile = (ProfileActivity) host.current();
        profile.findViewById(R.id.btn_bbs).performClick();
        host.run(300);
        // The profile screen's diary tab is found by its fragment tag, and it is ready once both
        // of the author's posts are loaded.
        DiaryFragment tab = (DiaryFragment) profile.getSupportFragmentManager().findFragmentByTag("DiaryFragment");
        until(() -> tab.bbsList != null && tab.bbsList.size() == 2, 3000);
        ((DiaryFragmentHolder) tab.adapter.getView(0, null, tab.listView).getTag()).btnLetterDiaryComment.performClick();
        host.run(300);
        ThreadsDetailActivity fromTab = (ThreadsDetailActivity) host.current();
        until(() -> fromTab.replyAdapter != null, 3000);
        assertEquals(View.GONE, fromTab.findViewById(R.id.del_bbs).getVisibility());
        fromTab.findViewById(R.id.btn_left).performClick();
        // The profile screen is closed so that the next route starts from main again.
        profile.finish();
        host.run(300);

        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("friendship", new Friendship(zhou)));
        until(() -> host.current() instanceof UserInfoActivity, 3000);
        host.current().findViewById(R.id.btn_bbs).performClick();
        host.run(300);
        MyWordsPublishActivity diary = (MyWordsPublishActivity) host.current();
        until(() -> diary.adapter.getCount() == 2, 3000);
        diary.adapter.getView(indexOf(diary.adapter, "早上六点绕湖跑两圈，空气很好。"), null, null).performClick();
        host.run(300);
        ThreadsDetailActivity post = (ThreadsDetailActivity) host.current();
        until(() -> post.replyAdapter != null, 3000);
        assertEquals(View.GONE, post.findViewById(R.id.del_bbs).getVisibility());
        // Three replies are expected on this post: the anonymous one seeded above plus two that
        // are already on the server.
        assertEquals(3, post.replyAdapter.getCount());
        ListView rows = ((PullToRefreshListView) post.findViewById(R.id.threads_list)).getRefreshableView();
        // For each reply, an anonymous one must read as the anonymous name and have no profile; of
        // the others, only the one whose content the test names shows a delete button.
        for (int i = 0; i < 3; i++) {
            Reply reply = post.replyAdapter.getReply(i);
            View row = post.replyAdapter.getView(i, null, rows);
            String name = ((TextView) row.findViewById(R.id.discuss_name)).getText().toString();
            int delete = row.findViewById(R.id.del_bbs).getVisibility();
            if ("ok".equals(reply.content)) {
                assertEquals("匿名用户", name);
                assertNull(reply.profile);
            } else {
                assertEquals("一起跑吧！".equals(reply.content) ? View.VISIBLE : View.GONE, delete);
            }
        }

        // Deleted by its author meanwhile: the comment is refused and the screen stays open.
        serverAs(ZHOU, "bbs/bbs_del/?bbs_id=" + park);
        post.replyLayout.performClick();
        host.run(300);
        DiscussReplyActivity reply = (DiscussReplyActivity) host.current();
        ((EditText) reply.findViewById(R.id.post_content)).setText("还在吗");
        reply.findViewById(R.id.btn_right).performClick();
        // The screen shows both a general failure toast and the server's message, and it stays
        // open.
        until(() -> ShadowToast.showedToast("提交失败，请稍后重试"), 3000);
        assertTrue(ShadowToast.showedToast("no such post"));
        assertFalse(reply.isFinishing());
    }

    @Test
    public void someoneElsesAnonymousPostOpensNamelessFromItsPlacesPage() {
        login(ZHOU);
        // The station's place id comes from the other account's anonymous post, and a third
        // account favourites the place so its page can be reached.
        long station = post(QING, "晚高峰A口排队很长，走C口快。").getAsJsonObject("poi").get("place_id").getAsLong();
        serverAs(LIN, "favorite/add/?place_id=" + station);
        openMain();
        main.startActivity(new Intent(main, UserInfoActivity.class).putExtra("friendship", new Friendship(uidOf(LIN))));
        until(() -> host.current() instanceof UserInfoActivity
                && ((ListView) host.current().findViewById(R.id.lv_favorite)).getAdapter() != null, 3000);
        ((ListView) host.current().findViewById(R.id.lv_favorite)).performItemClick(null, 0, 0);
        host.run(300);
        BbsDynamicActivity page = (BbsDynamicActivity) host.current();
        until(() -> page.discussList != null && !page.discussList.isEmpty(), 3000);
        ListAdapter shown = unwrap(page.listView.getRefreshableView().getAdapter());
        // Every anonymous row is clicked; the test expects exactly one, so the detail screen on
        // top belongs to it.
        for (int i = 0; i < shown.getCount(); i++) {
            if (((Discuss) shown.getItem(i)).is_anonymity == 1) {
                shown.getView(i, null, page.listView.getRefreshableView()).performClick();
            }
        }
        host.run(300);
        ThreadsDetailActivity post = (ThreadsDetailActivity) host.current();
        until(() -> post.replyAdapter != null, 3000);
        // The detail screen's author line shows the anonymous name, while the content is shown
        // unchanged.
        assertEquals("匿名用户", ((TextView) post.findViewById(R.id.discuss_name)).getText().toString());
        assertEquals("晚高峰A口排队很长，走C口快。", ((TextView) post.findViewById(R.id.discuss_content)).getText().toString());
    }

    @Test
    public void myPostsAreListedAndDeletedFromMyDiaryAndFromTheWordsListAndMyWordsAreEdited() {
        login(ZHOU);
        openMain();
        main.menuFragment.getView().findViewById(R.id.btn_my_diary).performClick();
        host.run(300);
        MyWordsPublishActivity diary = (MyWordsPublishActivity) host.current();
        until(() -> diary.adapter.getCount() == 2, 3000);
        // The count label keeps the spacing of its format, so the comparison includes those
        // spaces.
        assertEquals("2  篇  ", diary.diaryNumText.getText().toString());
        assertEquals("我的日记", ((TextView) diary.findViewById(R.id.txt_title)).getText().toString());
        View row = diary.adapter.getView(0, null, null);
        long deleted = ((MyBbs) diary.adapter.getItem(0)).bbs_id;
        assertEquals(View.VISIBLE, row.findViewById(R.id.opration_btn).getVisibility());
        row.findViewById(R.id.opration_btn).performClick();
        host.run(300);
        // choice_one is the first option in the dialog that the operation button opens, and here
        // it deletes the post.
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_one).performClick();
        until(() -> diary.adapter.getCount() == 1, 3000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The remaining row is a different post from the one deleted, so the first row really went
        // away.
        assertFalse(deleted == ((MyBbs) diary.adapter.getItem(0)).bbs_id);
        diary.finish();
        host.run(300);

        // The words list (no screen of the app opens it) shows the one left and deletes it.
        Bundle extras = new Bundle();
        // The words list expects a profile parcel under bundle_key_profile; here it is the
        // logged-in user's own.
        extras.putParcelable("bundle_key_profile", me);
        main.startActivity(new Intent(main, MyWordsActivity.class).putExtras(extras));
        host.run(300);
        MyWordsActivity words = (MyWordsActivity) host.current();
        ListView list = (ListView) words.findViewById(R.id.list_view);
        until(() -> unwrap(list.getAdapter()).getCount() == 1, 3000);
        View word = unwrap(list.getAdapter()).getView(0, null, list);
        assertEquals("老周", ((TextView) word.findViewById(R.id.discuss_name)).getText().toString());
        word.findViewById(R.id.del_bbs).performClick();
        DialogHelper.dialog.findViewById(R.id.confirm).performClick();
        until(() -> unwrap(list.getAdapter()).getCount() == 0, 3000);
        // After this second deletion the author has no posts left on the server.
        assertEquals(0, serverAs(LIN, "bbs/user_bbs/?uid=" + me.uid).getAsJsonArray("bbs_list").size());
        words.finish();
        host.run(300);

        // My words (the profile's line about me): blank is refused, the text goes back to the caller.
        main.startActivity(new Intent(main, ProfileWordsActivity.class).putExtra("neixin", "跑步爱好者"));
        host.run(300);
        ProfileWordsActivity edit = (ProfileWordsActivity) host.current();
        EditText text = (EditText) edit.findViewById(R.id.post_content);
        assertEquals("跑步爱好者", text.getText().toString());
        // A single space is refused just as the blank comment was earlier.
        text.setText(" ");
        edit.findViewById(R.id.btn_right).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        text.setText("周末跑半马");
        // Five characters are typed and 45 remain, so the editor allows 50.
        assertEquals("还可输入45字", ((TextView) edit.findViewById(R.id.input_count)).getText().toString());
        edit.findViewById(R.id.btn_right).performClick();
        assertTrue(edit.isFinishing());
        // A valid save finishes at once with result code 1 and returns the text under
        // bundle_key_neixindubai.
        assertEquals(1, shadowOf(edit).getResultCode());
        assertEquals("周末跑半马", shadowOf(edit).getResultIntent().getStringExtra("bundle_key_neixindubai"));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private void login(String phone) {
        // Marks the guide as shown so that launching goes straight to the main screen instead of
        // the first-run guide.
        GuidePrefs.setGuideShown(app);
        // The returned profile is kept in me for later server queries and extras.
        me = AppTestSupport.login(phone);
    }

    /** Registers with the SDK as the first run does (so stays are the user's own), then logs phone in. */
    private void loginWithEngine(String phone) {
        // The engine info from before launch is saved so that the loop can tell when registration
        // has written a new value.
        String before = EngineFacade.getExistingInstance().getEngineInfo();
        AppTestSupport guide = new AppTestSupport(false);
        // A separate host runs the first launch, and the test's own host is left for openMain.
        guide.launch();
        // Polls at most 100 times, each running 100 ms on the looper plus a 20 ms sleep, until the
        // info is non-empty and differs from the saved value; if it never changes, the loop simply
        // ends without failing.
        for (int i = 0; i < 100 && (TextUtils.isEmpty(EngineFacade.getExistingInstance().getEngineInfo())
                || EngineFacade.getExistingInstance().getEngineInfo().equals(before)); i++) {
            guide.run(100);
            sleep(20);
        }
        login(phone);
    }

    private void openMain() {
        // The launch must follow login, otherwise the main screen would not be the one that comes
        // up.
        host.launch();
        until(() -> host.current() instanceof MainActivity, 3000);
        main = (MainActivity) host.current();
    }

    /** A check-in at the place, an hour ago, as the SDK reports it. */
    private void checkIn(long placeId, String name, double lat, double lng) throws Exception {
        // The check-in is signed with the current SDK session's user, token and device, so it
        // counts as that user's stay.
        SessionInfo session = SessionInfo.getInstance();
        Bundle p = new Bundle();
        p.putString("userId", String.valueOf(session.userId));
        p.putString("token", session.token);
        p.putString("deviceId", String.valueOf(session.getDeviceId()));
        // creationTime is in seconds: the current milliseconds divided by 1000, minus 3600, which
        // is one hour earlier.
        p.putString("creationTime", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        p.putString("latitude", String.valueOf(lat));
        p.putString("longitude", String.valueOf(lng));
        p.putString("source", "amap");
        p.putString("name", name);
        p.putString("poiId", String.valueOf(placeId));
        // Posted straight to the local server's SDK address, under the session user's path.
        HttpUtil.request(LocalServer.sdkUrl() + "/user/" + session.userId + "/checkin/", "POST", p);
    }

    /** The finished activity leaves; the one below gets its result as Android delivers it. */
    private void back(Activity finished) {
        // Fails early if the screen did not finish, so a missed click is not hidden by a later
        // wait.
        assertTrue(finished.isFinishing());
        // Running 400 ms lets the finish, the result delivery and the resume of the screen below
        // all take place.
        host.run(400);
    }

    /** The author's post with that content, as the server has it. */
    private static JsonObject post(String phone, String content) {
        // Finds the post with an exact content match in the author's list, as that author sees it.
        for (com.google.gson.JsonElement e : serverAs(phone, "bbs/user_bbs/?uid=" + uidOf(phone)).getAsJsonArray("bbs_list")) {
            if (content.equals(e.getAsJsonObject().get("content").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // A missing post fails the test here instead of returning null.
        throw new AssertionError("no post " + content);
    }

    private static String uidOf(String phone) {
        // Logs in through the login_code route with code 1234 and takes the uid from the profile
        // in the answer.
        return serverAs(phone, "account/login_code/?phone_number=" + phone + "&code=1234")
                .getAsJsonObject("profile").get("uid").getAsString();
    }

    /** What the server answers another client, logged in with phone. */
    private static JsonObject serverAs(String phone, String pathAndQuery) {
        // Account paths skip the lookup, because uidOf itself calls this method with an account
        // path and would otherwise recurse without end.
        if (!pathAndQuery.startsWith("account/")) {
            // Any other call first runs the login for that phone and discards its answer, so the
            // request that follows is made after a login.
            uidOf(phone);
        }
        return AppTestSupport.otherCall(phone, pathAndQuery);
    }

    /**
     * Matches on MyBbs content and returns -1 when no row matches, so it only suits adapters whose
     * items are MyBbs.
     */
    private static int indexOf(ListAdapter adapter, String content) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (content.equals(((MyBbs) adapter.getItem(i)).content)) {
                return i;
            }
        }
        return -1;
    }

    private static ListAdapter unwrap(ListAdapter adapter) {
        // A list with headers or footers hands out a HeaderViewListAdapter, where position 0 is
        // the header; the wrapped adapter gives the data rows.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    private void until(BooleanSupplier done, long ms) {
        // A 15-second wall-clock limit is set alongside the budget counted in ms.
        long end = System.currentTimeMillis() + 15000;
        // The loop keeps going while the condition is false and either the counted time is under
        // ms or the wall clock is before the limit; with 3000 that means at least 30 rounds of 100
        // ms each, and it can continue up to 15 seconds of real time.
        for (long t = 0; !done.getAsBoolean() && (t < ms || System.currentTimeMillis() < end); t += 100) {
            host.run(100);
            sleep(20);
        }
        // Checks once more after the loop and fails with a fixed message if the condition was
        // never met.
        assertTrue("not reached", done.getAsBoolean());
    }
}
