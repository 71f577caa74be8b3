/*
 * Shares a local image file to WeChat, either to a chat or to the timeline, through a lazily
 * created shared instance that holds the SDK API handle. Each getInstance call replaces the stored
 * context and recreates and re-registers the API object, so the static checks and sendImage all
 * use the most recent context. sendImage builds an image message with a scaled PNG thumbnail and
 * sends it. When the SDK accepts the request, it also records the share with Umeng analytics.
 */
package com.autonavi.love.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.autonavi.love.util.BitmapUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class WeChatShareHelper {

    /**
     * Created on the first getInstance call and reused afterwards; its fields are refreshed on
     * every getInstance call.
     */
    private static WeChatShareHelper instance = null;
    private Context context;
    private IWXAPI wxApi;

    private WeChatShareHelper() {
    }

    public static WeChatShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatShareHelper();
        }
        // Every call overwrites the context and re-registers, so the API handle is rebuilt from
        // the latest context each time.
        instance.context = context;
        instance.registerApp();
        return instance;
    }

    private void registerApp() {
        this.wxApi = WXAPIFactory.createWXAPI(this.context, "YOUR_WECHAT_APP_ID");
        this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Returns whether WeChat is installed and shows a short toast when it is not.
     */
    public static boolean isWXAppInstalled(Context context) {
        boolean installed = WeChatShareHelper.getInstance(context).wxApi.isWXAppInstalled();
        if (!installed) {
            Toast.makeText(context, "未安装微信", 0).show();
        }
        return installed;
    }

    public static boolean isTimelineSupported(Context context) {
        // Timeline sharing counts as supported only when the reported API level is at least this
        // fixed threshold.
        boolean support = WeChatShareHelper.getInstance(context).wxApi.getWXAppSupportAPI() >= 553779201;
        if (!support) {
            Toast.makeText(context, "微信版本不支持", 0).show();
        }
        return support;
    }

    /**
     * Scene 1 posts to the timeline; any other value sends to a chat session. The method returns 0
     * in every case.
     */
    public int sendImage(String imagePath, int scene) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = imageObject;
        // The full image is decoded, scaled to a 100 by 150 thumbnail without keeping its aspect
        // ratio, and the source is recycled once the scaled copy exists.
        Bitmap bitmapSource = BitmapFactory.decodeFile(imagePath);
        Bitmap bitmapTemp = Bitmap.createScaledBitmap(bitmapSource, 100, 150, true);
        bitmapSource.recycle();
        wxMediaMessage.thumbData = BitmapUtil.toPngBytes(bitmapTemp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "img" followed by the millisecond clock, so two sends in the same
        // millisecond get the same id.
        req.transaction = buildTransaction("img");
        req.message = wxMediaMessage;
        String umengSharePlatName = null;
        if (scene == 1) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            umengSharePlatName = "WXSceneTimeline";
        } else {
            req.scene = SendMessageToWX.Req.WXSceneSession;
            umengSharePlatName = "WXSceneSession";
        }
        // Analytics is recorded only when the SDK accepts the request; otherwise a long toast
        // reports the failure.
        if (this.wxApi.sendReq(req)) {
            UMShareMsg shareMsg = new UMShareMsg();
            UMSocialService mController = UMServiceFactory.getUMSocialService("微信分享统计", RequestType.ANALYTICS);
            mController.postShareByCustomPlatform(context, null, umengSharePlatName, shareMsg, new SocializeListeners.SnsPostListener() {
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
                }
            });
        } else {
            Toast.makeText(context, "未安装微信或版本不对", 1).show();
        }
        return 0;
    }

    private String buildTransaction(String type) {
        // A null type yields the bare millisecond clock as the id.
        return type == null ? String.valueOf(System.currentTimeMillis()) : new StringBuilder(String.valueOf(type)).append(System.currentTimeMillis()).toString();
    }
}
