package com.autonavi.love;

import static com.autonavi.love.AppTestSupport.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Feedback;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.feedback.FeedbackActivity;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.notification.AlarmService_Service;
import com.autonavi.love.share.ShareHelper;
import com.autonavi.love.webpage.WebActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.leashin.imagecropper.ImageCropper;
import com.tencent.weibo.sdk.android.component.Authorize;

import it.sephiroth.android.library.widget.HListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * Sharing a stay, feedback and its replies, the about page and the update offer, photo clipping
 * and the test screen, each from the app's start, logged in through the local server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MiscJobsTest {

    private static final double LAT = 39.98330, LNG = 116.31610;

    private Application app;
    private AppTestSupport host;
    private MainActivity main;

    @Before
    public void newProcess() {
        AppTestSupport.newProcess();
        app = AppTestSupport.startServer();
        GuidePrefs.disableHelp(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new AppTestSupport(false);
    }

    @After
    public void leaveTheApp() {
        host.close();
    }

    // ---- share ----------------------------------------------------------------------------

    @Test
    public void myStayIsSavedAsAnImageForTencentWeiboWhileWeChatAndWeiboAreNotInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loginWithSdk("13700000001");
        pastStay("街角咖啡馆", 3600L);
        main = host.openMain();
        FeedDetailFragment detail = openOwnDetail();

        // WeChat: the installed check fails at once, and no image is made.
        View popup = sharePopup(detail);
        popup.findViewById(R.id.share_wx_session).performClick();
        host.run(300);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // Weibo: without a stored session the app signs in first, which reports the missing client.
        sharePopup(detail).findViewById(R.id.share_sina).performClick();
        host.run(300);
        assertEquals("Auth exception : 微博授权不可用：未安装微博客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(pictures().isEmpty());

        // Tencent Weibo: the share view is drawn 7 s later and saved as a PNG; the sign-in that
        // follows finds no client and opens the SDK's web sign-in, which is not available here.
        sharePopup(detail).findViewById(R.id.share_tencent).performClick();
        host.run(300);
        assertTrue(main.mLoadingDialog.isShowing());
        host.run(7500);
        List<File> images = pictures();
        assertEquals(1, images.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(images.get(0).getPath(), size);
        assertTrue(size.outWidth > 0 && size.outHeight > 0);
        assertTrue(ShadowToast.showedToast("没有安装微博客户端"));
        assertTrue(host.opened.contains(Authorize.class.getName()));
        assertFalse(main.mLoadingDialog.isShowing());
    }

    // ---- feedback -------------------------------------------------------------------------

    @Test
    public void feedbackIsSentFromTheSettingsAndItsReplyComesBackWithTheUnreadCount() throws Exception {
        login("13700000002");
        main = host.openMain();
        ProfileSettingActivity settings = openSettings();
        settings.findViewById(R.id.rl_feedback).performClick();
        host.run(500);
        FeedbackActivity feedback = (FeedbackActivity) host.current();
        TextView send = (TextView) feedback.findViewById(R.id.btn_right);
        TextView input = (TextView) feedback.findViewById(R.id.edit_feedback);
        assertFalse(send.isEnabled());
        input.setText("  ");
        assertFalse(send.isEnabled());
        input.setText("地图上咖啡馆的位置偏了");
        assertTrue(send.isEnabled());
        send.performClick();
        host.until(() -> "反馈发送成功".equals(ShadowToast.getTextOfLatestToast()), 3000);
        ListView list = (ListView) feedback.findViewById(R.id.feedback_listview);
        Feedback sent = (Feedback) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("地图上咖啡馆的位置偏了", sent.body);
        assertEquals("", input.getText().toString());
        feedback.findViewById(R.id.btn_left).performClick();
        host.run(300);
        settings.finish();
        host.run(300);

        // The operator answers; the next notice poll brings the count to MainActivity's profile
        // fragment, whose count the settings read.
        assertTrue(LocalServer.replyFeedback(sent.feedback_id, "已经修正，谢谢"));
        MyProfileFragment profile = main.profileFragment;
        assertEquals(0, profile.feedbackUnread);
        Robolectric.buildService(AlarmService_Service.class).create();
        host.until(() -> profile.feedbackUnread == 1, 3000);

        settings = openSettings();
        TextView badge = (TextView) settings.findViewById(R.id.feedback_message);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        settings.findViewById(R.id.rl_feedback).performClick();
        host.run(300);
        FeedbackActivity again = (FeedbackActivity) host.current();
        ListView replies = (ListView) again.findViewById(R.id.feedback_listview);
        host.until(() -> replies.getAdapter().getCount() - replies.getHeaderViewsCount() == 1
                && ((Feedback) replies.getAdapter().getItem(replies.getHeaderViewsCount())).reply_time != 0, 3000);
        Feedback replied = (Feedback) replies.getAdapter().getItem(replies.getHeaderViewsCount());
        assertEquals(sent.feedback_id, replied.feedback_id);
        assertEquals("地图上咖啡馆的位置偏了", replied.body);
        View row = replies.getAdapter().getView(replies.getHeaderViewsCount(), null, replies);
        assertEquals("回复：已经修正，谢谢", ((TextView) row.findViewById(R.id.reply)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.reply_layout).getVisibility());
        assertEquals(0, profile.feedbackUnread);
        again.findViewById(R.id.btn_left).performClick();
        host.run(300);
        settings.finish();
        host.run(300);
        assertEquals(View.GONE, openSettings().findViewById(R.id.feedback_message).getVisibility());
    }

    // ---- about and update -----------------------------------------------------------------

    @Test
    public void anOlderVersionIsOfferedTheUpdateWhoseButtonEnqueuesTheDownload() {
        // This install is older than the server's current release (1.0).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        login("13700000003");
        main = host.openMain();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(fragment(main, "UpdateDialog"));
        assertEquals("1.0 版：地点名称更准确，足迹更省电。", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);

        AboutActivity about = (AboutActivity) host.current();
        assertEquals("发现新版本 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        View update = about.findViewById(R.id.btn_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        assertFalse(update.isEnabled());
        assertEquals("已开始下载新版本", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager)
                .getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
        assertEquals(LocalServer.appUrl() + "download/ChangZai_1.0.apk", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/ChangZai_1.0.apk"));
        assertEquals("application/vnd.android.package-archive", request.getMimeType().toString());
    }

    @Test
    public void theCurrentVersionIsOfferedNothingAndTheAboutPageShowsItAndItsPages() {
        login("13700000004");
        main = host.openMain();
        assertNull(fragment(main, "UpdateDialog"));
        ProfileSettingActivity settings = openSettings();
        settings.findViewById(R.id.about_layout).performClick();
        host.run(300);
        AboutActivity about = (AboutActivity) host.current();
        assertEquals("当前版本 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.btn_update).getVisibility());

        about.findViewById(R.id.job_layout).performClick();
        host.run(300);
        assertEquals("关于我们", ((TextView) host.current().findViewById(R.id.txt_title)).getText().toString());
        host.current().findViewById(R.id.btn_left).performClick();
        host.run(300);
        assertEquals(about, host.current());
        about.findViewById(R.id.privacy_layout).performClick();
        host.run(300);
        assertTrue(host.current() instanceof WebActivity);
        assertEquals("服务条款", ((TextView) host.current().findViewById(R.id.txt_title)).getText().toString());
    }

    // ---- photo clipping -------------------------------------------------------------------

    @Test
    public void aPickedPhotoIsClippedUnderTheFrameAndTheCropGoesToTheProfile() throws Exception {
        login("13700000005");
        main = host.openMain();
        // No screen of the app shows MyProfileFragment, the clipping screen's only caller; MainActivity
        // holds it hidden, and it gets the gallery's answer as its host passes it on.
        MyProfileFragment profile = main.profileFragment;
        // Its settings button opens the settings screen.
        profile.getView().findViewById(R.id.iv_setting).performClick();
        host.run(300);
        assertTrue(host.current() instanceof ProfileSettingActivity);
        host.current().finish();
        host.run(300);
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.onActivityResult(12321, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.run(300);

        // The frame is a square as wide as the screen, over the picked photo.
        ClippingPhotoActivity clipping = (ClippingPhotoActivity) host.current();
        ImageCropper cropper = (ImageCropper) clipping.findViewById(R.id.ic_bg);
        int width = clipping.getWindowManager().getDefaultDisplay().getWidth();
        assertTrue(cropper.getHeight() >= width);
        Bitmap framed = cropper.getCropImage();
        assertEquals(width, framed.getWidth());
        assertEquals(width, framed.getHeight());

        clipping.findViewById(R.id.btn_choose).performClick();
        host.run(300);
        assertEquals(main, host.current());
        Bitmap avatar = ((BitmapDrawable) profile.backgroundImage.getDrawable()).getBitmap();
        assertEquals(width, avatar.getWidth());
        assertEquals(width, avatar.getHeight());
    }

    // ---- test screen ----------------------------------------------------------------------

    @Test
    public void theTestScreenShowsItsTenRowsSideBySide() {
        login("13700000006");
        main = host.openMain();
        // No screen of the app opens it.
        main.startActivity(new Intent(main, TestActivity.class));
        host.run(300);
        TestActivity test = (TestActivity) host.current();
        HListView list = (HListView) test.findViewById(R.id.listview);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(10, list.getChildCount());
        assertEquals(21f, list.getRotation(), 0f);
        for (int i = 1; i < 10; i++) {
            assertEquals(list.getChildAt(i - 1).getRight() + 20, list.getChildAt(i).getLeft());
            assertEquals(list.getChildAt(0).getTop(), list.getChildAt(i).getTop());
        }
        assertEquals("test", ((TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private Friendship login(String phone) {
        GuidePrefs.setGuideShown(app);
        return AppTestSupport.login(phone);
    }

    /** Registers with the SDK as the first run does (so stays are the user's own), then logs phone in. */
    private Friendship loginWithSdk(String phone) {
        AppTestSupport.firstRun().close();
        Friendship me = login(phone);
        // Read once when the class loads, which in a new process is after the login.
        ShareHelper.myProfile = FriendshipManager.getInstance().getCurrentFriend();
        return me;
    }

    /** The side menu's settings. */
    private ProfileSettingActivity openSettings() {
        main.menuFragment.getView().findViewById(R.id.rl_setting).performClick();
        host.run(300);
        return (ProfileSettingActivity) host.current();
    }

    /** An earlier stay as the SDK reports a check-in, made secondsAgo. */
    private void pastStay(String name, long secondsAgo) throws Exception {
        assertTrue(AppTestSupport.ownCheckIn(name, secondsAgo, LAT, LNG).has("place"));
    }

    /** The user's stay in the feed opens its detail. */
    private FeedDetailFragment openOwnDetail() {
        String uid = FriendshipManager.getInstance().getCurrentFriend().uid;
        host.until(() -> ownDynamic(uid) >= 0, 3000);
        ListView feed = ((PullToRefreshListView) main.dynamicFragment.getView().findViewById(R.id.listview)).getRefreshableView();
        int pos = ownDynamic(uid) + feed.getHeaderViewsCount();
        feed.performItemClick(null, pos, pos);
        host.run(300);
        FeedDetailFragment detail = (FeedDetailFragment) fragment(main, "FootOneDetailDialogFragment");
        assertNotNull(detail);
        return detail;
    }

    private int ownDynamic(String uid) {
        List<Dynamic> dynamics = main.dynamicFragment.dynamics;
        for (int i = 0; dynamics != null && i < dynamics.size(); i++) {
            Dynamic d = dynamics.get(i);
            if (d.source == 3 && d.from_user != null && uid.equals(d.from_user.uid)) {
                return i;
            }
        }
        return -1;
    }

    /** The detail's share button opens the popup of share targets. */
    private View sharePopup(FeedDetailFragment detail) {
        detail.getView().findViewById(R.id.favorite_btn_content).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** The images in the shared pictures folder. */
    private static List<File> pictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        List<File> list = new ArrayList<File>();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith(".png")) {
                list.add(f);
            }
        }
        return list;
    }
}
