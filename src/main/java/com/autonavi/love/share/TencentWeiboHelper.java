/*
 * Signs the user in to Tencent Weibo through the SDK's single sign-on helper, then posts an image
 * using the saved token. authorize registers a listener and only then starts auth. On success the
 * listener writes the token fields to the SDK's shared persistence, which is where shareImage
 * later reads ACCESS_TOKEN. All four listener callbacks unregister the helper, and the
 * not-installed and version-mismatch cases fall back to the SDK's Authorize activity. shareImage
 * also records the share with Umeng analytics under a custom platform name.
 */
package com.autonavi.love.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.autonavi.love.R;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class TencentWeiboHelper {

    public static void authorize(final Activity activity, long appId, String appSecret, final Bitmap bitmap) {
        // The application context serves the toasts and stored values inside the callbacks; the
        // activity is used only to unregister and to start the fallback activity.
        final Context appContext = activity.getApplicationContext();
        // Registration must come before the auth call at the end of this method, otherwise no
        // callback would be in place to receive the result.
        AuthHelper.register(activity, appId, appSecret, new OnAuthListener() {

            @Override
            public void onWeiBoNotInstalled() {
                Toast.makeText(appContext, "没有安装微博客户端", 1000).show();
                AuthHelper.unregister(activity);
                Intent i = new Intent(activity, Authorize.class);
                activity.startActivity(i);
            }

            @Override
            public void onWeiboVersionMisMatch() {
                Toast.makeText(appContext, "微博客户端版本不正确", 1000).show();
                AuthHelper.unregister(activity);
                Intent i = new Intent(activity, Authorize.class);
                activity.startActivity(i);
            }

            @Override
            public void onAuthFail(int result, String err) {
                AuthHelper.unregister(activity);
            }

            @Override
            public void onAuthPassed(String name, WeiboToken token) {
                // Token fields are stored as strings. REFRESH_TOKEN is written empty, CLIENT_ID
                // comes from the SDK config's APP_KEY, and AUTHORIZETIME is the clock in whole
                // seconds (milliseconds divided by 1000, truncated).
                Util.saveSharePersistent(appContext, "ACCESS_TOKEN", token.accessToken);
                Util.saveSharePersistent(appContext, "EXPIRES_IN", String.valueOf(token.expiresIn));
                Util.saveSharePersistent(appContext, "OPEN_ID", token.openID);
                Util.saveSharePersistent(appContext, "REFRESH_TOKEN", "");
                Util.saveSharePersistent(appContext, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
                Util.saveSharePersistent(appContext, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000l));
                AuthHelper.unregister(activity);
            }
        });
        AuthHelper.auth(activity, "");
    }

    public static void shareImage(Context context, Bitmap bitmap) {

        // Reads the token that a passed authorize saved, so authorization has to have succeeded
        // before sharing can carry a token.
        String accessToken = Util.getSharePersistent(context, "ACCESS_TOKEN");
        WeiboAPI weiboAPI = new WeiboAPI(new AccountModel(accessToken));
        // The text comes from share_weibo_txt and the response format is "json"; the result of
        // this call is not checked.
        weiboAPI.addPic(context, context.getString(R.string.share_weibo_txt), "json", 0, 0,
                bitmap, 0, 0, null, null, 4);
        UMShareMsg shareMsg = new UMShareMsg();
        // An empty message is posted to the analytics service only to count the share; both
        // listener callbacks do nothing.
        UMSocialService mController = UMServiceFactory.getUMSocialService("腾讯微博分享统计", RequestType.ANALYTICS);
        mController.postShareByCustomPlatform(context, null, "tencent_weibo", shareMsg, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
            }
        });
        // The toast is shown whatever the post's outcome.
        Toast.makeText(context, "已发送图片至腾讯微博", 1).show();
        return;
    }
}
