/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), a share/sign-in SDK.
 * Own code, written from the app's calls: the SDK's web sign-in screen. Sign-in is not available
 * here: the screen says so and closes.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class Authorize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "腾讯微博授权不可用", Toast.LENGTH_LONG).show();
        finish();
    }
}
