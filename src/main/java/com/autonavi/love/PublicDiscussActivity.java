/*
 * Edits and saves a text memo for one place, prefilled from the intent extras, then tells
 * whichever feed fragments are open to refresh before closing. onCreate reads the place,
 * entry-type and prefill extras and wires the buttons. The save button and the exit dialog both go
 * through submitPost, which sends the text for placeId and, on a successful response, hands off to
 * refreshAndFinish. confirmExit handles both the left button and the back key, comparing the input
 * with content to decide whether to ask before leaving. The hide button only toggles hidden,
 * anonymousFlag and the button's look.
 */
package com.autonavi.love;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.server.aos.request.FavoriteMemoRequest;
import com.autonavi.server.aos.responsor.PublishMemoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

public class PublicDiscussActivity extends BaseActivity implements View.OnClickListener {
    private Button leftButton;
    private TextView rightButton;
    private EditText contentInput;
    private TextView inputCountView;
    /**
     * Overwritten in onCreate with the intent extra, which defaults to -1 when absent; submitPost
     * refuses to send while it is negative.
     */
    private long placeId = 0l;// 接收点ID
    /**
     * Toggled together with anonymousFlag in onClick, so hidden true always pairs with "1" and
     * false with "0".
     */
    public Boolean hidden = false;// 匿名与否 匿名：true 不匿名：false
    public String anonymousFlag = "0";// 匿名标记(0为不匿在，1为匿名)
    public String placeName, placeAddress;// 点名；地址
    private TextView placeNameView, placeAddressView;
    public Button hideButton;
    public String fromType = "-1";// 发表内容类型
    /**
     * Defaults to 0 when the extra is missing; refreshAndFinish passes it to the fragment update
     * calls as the item position to change.
     */
    public int modifyPosition = 0;// 修改时记录位置
    public String publicFromType = "-1";// 发表入口类型
    /**
     * Static, so all instances of this activity share one slot; each onCreate replaces them with a
     * freshly started thread, and onDestroy quits its looper and clears them.
     */
    public static HandlerThread sendThread;
    public static Handler sendHandler;
    /**
     * Starts as the prefill extra (null when that extra is absent) and is replaced by the input
     * text in submitPost; confirmExit compares the input against it to detect unsaved edits.
     */
    public String content = "";// 备注内容
    /**
     * Set only by the save button after its empty check passes; once true, confirmExit finishes
     * without prompting.
     */
    public boolean saved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_discuss);
        sendThread = new HandlerThread("sendPost");
        sendThread.start();
        // A HandlerThread has a looper only after start(), so the thread must be started before
        // the handler is bound to it.
        sendHandler = new Handler(sendThread.getLooper());
        placeId = getIntent().getLongExtra("bundle_key_placeId", -1);
        placeName = getIntent().getStringExtra("bundle_key_place_name");
        placeAddress = getIntent().getStringExtra("bundle_key_placeId_address");
        modifyPosition = getIntent().getIntExtra("TAG_MODIFY_POSITION", 0);
        // getStringExtra returns null for a missing key, so the "-1" defaults are replaced by null
        // here; refreshAndFinish compares with "x".equals, so null simply matches no branch.
        fromType = getIntent().getStringExtra("from_type");
        publicFromType = getIntent().getStringExtra("public_discuss_from_type");
        content = getIntent().getStringExtra("bundle_key_beizhu");
        placeNameView = (TextView) findViewById(R.id.tv_address_name);
        placeAddressView = (TextView) findViewById(R.id.tv_address);
        // -----------隐藏-----------//
        hideButton = (Button) findViewById(R.id.hiden_btn);
        hideButton.setOnClickListener(this);
        // Names longer than 12 characters show their first 12 plus "...", e.g. a 15-character name
        // becomes 12 characters and an ellipsis; null shows as empty.
        if (placeName != null && placeName.length() > 12) {
            String place_name = placeName.substring(0, 12) + "...";
            placeNameView.setText(place_name);
        } else {
            placeNameView.setText(placeName == null ? "" : placeName);
        }

        // Same 12-character cut and null handling for the address.
        if (placeAddress != null && placeAddress.length() > 12) {
            String place_address = placeAddress.substring(0, 12) + "...";
            placeAddressView.setText(place_address);
        } else {
            placeAddressView.setText(placeAddress == null ? "" : placeAddress);
        }

        leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmExit();
            }

        });

        rightButton = (TextView) findViewById(R.id.btn_right);
        rightButton.setText("保存");
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, so "   " shows the toast and nothing is
                // saved or sent.
                if (contentInput.getText() == null
                        || contentInput.getText().toString().trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // saved is set before the request goes out, so even if the send fails, confirmExit
                // will later finish without asking.
                saved = true;
                submitPost();
            }

        });

        inputCountView = (TextView) findViewById(R.id.input_count);
        contentInput = (EditText) findViewById(R.id.post_content);
        contentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // count is only the number of characters just inserted; afterTextChanged runs next
                // for the same edit and overwrites the label with 1000 minus the whole text
                // length.
                inputCountView
                        .setText("还可输入" + (1000 - count) + "字");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // E.g. 40 characters of text shows 960 remaining.
                inputCountView
                        .setText("还可输入" + (1000 - s.length()) + "字");
            }
        });
        // Setting the prefill fires the watcher, so the remaining count is right from the first
        // frame.
        if (!TextUtils.isEmpty(content))
            contentInput.setText(content);
        // Moves the cursor to the end of the prefilled text so typing appends to it.
        Editable etext = contentInput.getText();
        if (etext instanceof Spannable) {
            Spannable spannableText = (Spannable) etext;
            Selection.setSelection(spannableText, etext.length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the worker thread's loop; the fields are static, so they are
        // cleared to drop this instance's thread.
        if (sendHandler != null) {
            sendHandler.getLooper().quit();
            sendHandler = null;
        }
        if (sendThread != null && sendThread.getLooper() != null) {
            sendThread.getLooper().quit();
            sendThread = null;
        }
    }

    private void submitPost() {
        // The loading dialog is shown before the checks, so each early return below must dismiss
        // it.
        mLoadingDialog.show();
        content = contentInput.getText().toString();
        // A negative placeId means no place extra arrived (the default is -1), so nothing is sent.
        if (placeId < 0 || !HttpHelper.isNetworkAvailable(this, false)) {
            mLoadingDialog.dismiss();
            return;
        }
        FavoriteMemoRequest request = new FavoriteMemoRequest(this);
        request.setPlaceId("" + placeId);
        mLoadingDialog.setMessage("正在发送...");
        // The text goes as the "content" parameter on the memo URL built for placeId;
        // mLoadingDialog is handed to the helper along with the callback.
        HttpHelper.getWithParam(this, request.buildUrl(), "content", content,
                new TypeToken<PublishMemoResponsor>() {
                }, new FutureCallback<PublishMemoResponsor>() {
                    @Override
                    public void onCompleted(Exception ex,
                                            PublishMemoResponsor response) {
                        mLoadingDialog.dismiss();
                        // On an error the stack trace is printed and the screen stays open with
                        // the text intact.
                        if (ex != null) {
                            ex.printStackTrace();
                            return;
                        }
                        // response.result chooses between success (toast, pending text, refresh
                        // and close) and showing the server's message while staying on the screen.
                        if (response.result) {
                            Toast.makeText(getApplicationContext(), "提交成功",
                                    Toast.LENGTH_SHORT).show();

                            // 修改新增发表或编辑完成后的日记列表刷新
                            if ("9".equals(publicFromType)) {
                                AppHelper.pendingText = content;
                            } else {
                                AppHelper.pendingText = "";
                            }

                            refreshAndFinish();
                        } else {
                            Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, mLoadingDialog);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hiden_btn:
                // 点击匿名按钮进行操作
                hidden = !hidden;
                // Each tap flips hidden; the branch below then sets the icon, label, colour and
                // anonymousFlag to match the new state.
                Drawable drawableLeft;
                if (hidden) {
                    drawableLeft = this.getResources().getDrawable(
                            R.drawable.hide_myself_a);
                    hideButton.setText("已匿名");
                    anonymousFlag = "1";
                    hideButton.setTextColor(this.getResources().getColor(R.color.dynamic_green));
                } else {
                    drawableLeft = this.getResources().getDrawable(
                            R.drawable.hide_myself_b);
                    hideButton.setText("点此匿名");
                    hideButton.setTextColor(this.getResources().getColor(R.color.cusid));
                    anonymousFlag = "0";
                }
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its minimum size first; otherwise the bounds would be empty.
                drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
                        drawableLeft.getMinimumHeight());
                hideButton.setCompoundDrawables(drawableLeft, null, null,
                        null);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so all key events are consumed here; back is routed to
        // confirmExit instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
        }
        return true;

    }

    public void refreshAndFinish() {
        // Empty content skips every fragment update and just closes, e.g. leaving a blank screen
        // goes straight to finish.
        if (!TextUtils.isEmpty(content)) {
            // && binds tighter than ||, so this branch runs when fromType is "2" or publicFromType
            // is "1"; e.g. fromType "0" with publicFromType "1" still lands here.
            if (fromType != null && "2".equals(fromType) || "1".equals(publicFromType)) {
                // 美丽日记-main刷新 ， 美丽日记, 动态feed刷新
                MyDynamicFragment myDynamicFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
                // Fragments are looked up by tag in MyApplication.fragmentActivity; a tag with no
                // attached fragment yields null, and that update is skipped.
                DynamicFeedFragment dynamicFeedFragment = (DynamicFeedFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
                // In this branch, MyApplication.active is raised only when the feed fragment was
                // found.
                if (dynamicFeedFragment != null) {
                    dynamicFeedFragment.needsRefresh = true;
                    MyApplication.active = true;//主页刷新
                }
                if (myDynamicFragment != null)
                    myDynamicFragment.setFavoriteMemo(modifyPosition, content);
            } else if (fromType != null && "0".equals(fromType) || "0".equals(publicFromType)) {
                // 美丽日记-main刷新 ，动态feed刷新
                MyDynamicFragment myDynamicFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
                DynamicFeedFragment dynamicFeedFragment = (DynamicFeedFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
                // Here active is raised unconditionally, and the roles swap: the diary fragment is
                // flagged for a full refresh while the feed fragment patches the memo at
                // modifyPosition.
                MyApplication.active = true;//主页刷新
                if (myDynamicFragment != null)
                    myDynamicFragment.needsRefresh = true;
                if (dynamicFeedFragment != null)
                    dynamicFeedFragment.updateFavoriteMemo(modifyPosition, content);
            }
        }
        finish();
    }

    public void confirmExit() {
        // Prompts only when nothing was saved, a baseline exists and the input differs from it;
        // e.g. prefill "abc" edited to "abcd" prompts, while a missing prefill (content null)
        // exits directly even if text was typed.
        if (!saved && content != null && !content.equals(contentInput.getText().toString())) {
            // The first listener (cancel) just closes the dialog and stays; the second (save)
            // closes it and calls submitPost, which sends without the empty-text check that the
            // save button does.
            DialogHelper.showDialog(PublicDiscussActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.dismissDialog();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.dismissDialog();
                            submitPost();
                        }
                    }, "", "您还没有保存,确定保存？", "取消", "保存");
            // Touches outside the dialog don't dismiss it, so one of its two buttons has to be
            // chosen.
            DialogHelper.dialog.setCanceledOnTouchOutside(false);
        } else
            refreshAndFinish();

    }
}
