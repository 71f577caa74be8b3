/*
 * Handles Sina Weibo login and text-plus-image sharing through the Sina SDK, with a lazily created
 * shared instance. The constructor prepares the OAuth client with a redirect URL and a scope list,
 * and login runs single sign-on through it using the caller's listener. checkSession must run
 * before shareImage, because it creates the share API object that shareImage uses and loads the
 * saved token from WeiboTokenStore. shareImage checks the client environment, registers, and sends
 * a multi-message request. When the request is sent, it also records the share with Umeng
 * analytics.
 */
package com.autonavi.love.share;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.autonavi.love.R;
import com.autonavi.love.share.WeiboTokenStore;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 微博分享类
 */
public class WeiboShareHelper {

    private Context context;
    public SsoHandler ssoHandler;
    public WeiboAuth weiboAuth;
    /**
     * Null until checkSession runs; shareImage dereferences it.
     */
    public IWeiboShareAPI weiboShareApi = null;
    public Oauth2AccessToken accessToken;


    /**
     * Public shared instance. The static token accessors below read through it, so getInstance
     * must have been called first or they throw NullPointerException.
     */
    public static WeiboShareHelper instance = null;

    public WeiboShareHelper(Context context) {
        this.context = context;
        weiboAuth = new WeiboAuth(context, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance unchanged.
     */
    public static WeiboShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeiboShareHelper(context);
        }
        return instance;
    }

    public static Oauth2AccessToken getAccessToken() {
        return instance.accessToken;
    }

    public static void setAccessToken(Oauth2AccessToken token) {
        instance.accessToken = token;
    }

    /**
     * Rebuilds the share API and replaces accessToken with the value loaded from WeiboTokenStore,
     * which overwrites any token set through setAccessToken. The result is that loaded token's
     * session validity.
     */
    public boolean checkSession() {

        weiboShareApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");

        accessToken = WeiboTokenStore.load(context);

        return accessToken.isSessionValid();
    }

    public void login(Activity activity, WeiboAuthListener listener) {
        // A new handler is created for each login and kept in a public field so it stays reachable
        // after authorize returns.
        ssoHandler = new SsoHandler(activity, weiboAuth);
        ssoHandler.authorize(listener);
    }

    public void shareImage(String imagePath) {
        try {
            // Checks the Weibo client through the SDK's environment check. A WeiboShareException
            // thrown here or later in the block is caught below and its message is shown.
            Boolean installed = weiboShareApi.checkEnvironment(true);
            if (installed) {
                // The app is registered before the request is built and sent.
                weiboShareApi.registerApp();

                // 初始化微博的分享消息
                       // 用于传递分享的图片,使用SendMultiMessageToWeiboRequest,分享文字+图片
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                weiboMessage.textObject = new TextObject();
                weiboMessage.textObject.text = context.getString(R.string.share_weibo_txt);

                ImageObject imageObject = new ImageObject();
                imageObject.imagePath = imagePath;
                weiboMessage.imageObject = imageObject;
                // 初始化发送消息请求
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // The millisecond clock serves as the transaction id.
                request.transaction = String.valueOf(System.currentTimeMillis());
                // 用transaction唯一标识一个请求
                request.multiMessage = weiboMessage;
                // 发送请求消息到微博，唤起微博分享界面

                if (weiboShareApi.sendRequest(request)) {
                    // Analytics is recorded only when sendRequest returns true; a false result
                    // shows nothing to the user.
                    UMShareMsg shareMsg = new UMShareMsg();
                    UMSocialService mController = UMServiceFactory.getUMSocialService("新浪微博分享统计", RequestType.ANALYTICS);
                    mController.postShareByCustomPlatform(context, null, "sina_weibo", shareMsg, new SocializeListeners.SnsPostListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
                        }
                    });
                }
            } else {
                Toast.makeText(context, "未安装微博客户端或版本不正确", Toast.LENGTH_LONG).show();
            }
        } catch (WeiboShareException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
