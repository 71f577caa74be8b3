/*
 * Drives phone-number sign-in: the user enters an 11-character number, requests a verification
 * code, then submits a 4-character code. requestVerifyCode stores the server's type, and
 * submitCode uses it to choose between two paths. Type 1 confirms a registration and opens
 * NameSettingActivity; type 2 logs in and opens MainActivity with the merged friend list. Text
 * watchers gate the buttons by length, and a 60-second timer locks the verify button after each
 * answered request. restoreLastUser prefills the last saved number and avatar. The activity
 * registers itself in the MyApplication statics, which both login paths clear or finish.
 */
package com.autonavi.love.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.sdk.core.EngineFacade;
import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.StatusListenerHub;
import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.love.util.PhoneValidator;
import com.autonavi.love.webpage.WebActivity;
import com.autonavi.server.aos.account.LoginCode;
import com.autonavi.server.aos.account.Logout;
import com.autonavi.server.aos.account.Register;
import com.autonavi.server.aos.account.RegisterCode;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.LoginResponsor;
import com.autonavi.server.aos.responsor.RegisterResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only after the number passes validation in onClick, and both requestVerifyCode and
     * submitCode read it. Editing the field after requesting a code therefore does not change the
     * number the code is submitted for.
     */
    public String phone = "";// 用户输入的手机号

    private EditText phoneEdit;
    private EditText codeEdit;
    private ImageButton phoneClear;
    private ImageButton codeClear;

    public ImageView avatarView;
    public TextView serviceLink, aboutLink;
    public Button verifyButton, continueButton;

    /**
     * Copied from the verify-code response. submitCode acts only on 1 or 2, so while this holds
     * any other value, including the initial 0, submitting a code does nothing beyond the empty
     * check.
     */
    public int type;

    private boolean finishAfterLogin;
    private List<Friendship> friendships;

    private DisplayImageOptions displayOptions;

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanveState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This static reference lets the login success path, here or in VerifyActivity, finish
        // this screen; onDestroy clears it.
        MyApplication.phoneActivity = this;
        super.onCreate(savedInstanveState);
        setContentView(R.layout.login_phone);

        MyApplication.activity = this;

        finishAfterLogin = getIntent().getBooleanExtra("finish", false);

        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        codeEdit = (EditText) findViewById(R.id.verify_txt);

        phoneClear = (ImageButton) findViewById(R.id.phone_clear);
        phoneClear.setOnClickListener(this);

        codeClear = (ImageButton) findViewById(R.id.verify_clear);
        codeClear.setOnClickListener(this);

        avatarView = (ImageView) findViewById(R.id.user_avatar);

        verifyButton = (Button) findViewById(R.id.btn_verify);
        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The verify button enables only at exactly 11 characters. With 10 characters it
                // stays grey, the 11th turns it green and hides the keyboard, and a 12th disables
                // it again. An empty field also hides the clear button.
                if (s.length() > 0) {
                    phoneClear.setVisibility(View.VISIBLE);
                    if (s.length() == 11) {
                        verifyButton.setEnabled(true);
                        verifyButton.setBackgroundColor(getResources()
                                .getColor(R.color.dynamic_green));
                        KeyboardUtil.hideKeyboard(PhoneActivity.this,
                                phoneEdit);
                    } else {
                        verifyButton.setEnabled(false);
                        verifyButton.setBackgroundColor(getResources()
                                .getColor(R.color.btn_uncheck));
                    }
                } else {
                    phoneClear.setVisibility(View.GONE);
                    verifyButton.setEnabled(false);
                    verifyButton.setBackgroundColor(getResources().getColor(
                            R.color.btn_uncheck));
                }

            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same gate applies to the code: exactly 4 characters enables continue and
                // hides the keyboard, any other non-zero length disables it, and emptying the
                // field also hides the clear button.
                if (s.length() > 0) {
                    codeClear.setVisibility(View.VISIBLE);
                    if (s.length() == 4) {
                        continueButton.setEnabled(true);
                        continueButton.setBackgroundColor(getResources()
                                .getColor(R.color.dynamic_green));
                        KeyboardUtil.hideKeyboard(PhoneActivity.this,
                                codeEdit);
                    } else {
                        continueButton.setEnabled(false);
                        continueButton.setBackgroundColor(getResources()
                                .getColor(R.color.btn_uncheck));
                    }
                } else {
                    codeClear.setVisibility(View.GONE);
                    continueButton.setEnabled(false);
                    continueButton.setBackgroundColor(getResources().getColor(
                            R.color.btn_uncheck));
                }

            }
        });

        serviceLink = (TextView) findViewById(R.id.service);
        serviceLink.setOnClickListener(this);

        aboutLink = (TextView) findViewById(R.id.about_changzai);
        aboutLink.setOnClickListener(this);

        // Only continue is forced off here; the verify button is left to the phone watcher, which
        // restoreLastUser may trigger next.
        continueButton.setEnabled(false);

        // Must run after the watchers are attached, because setting a restored 11-character number
        // fires afterTextChanged, which enables the verify button straight away.
        restoreLastUser();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The loading dialog is dismissed once the activity leaves the foreground, and the
        // friendships held by FriendshipManager are persisted at the same point.
        mLoadingDialog.dismiss();
        FriendshipManager.getInstance().saveFriendships();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels Ion requests whose group is this activity once it is no longer visible.
        Ion.getDefault(PhoneActivity.this).cancelAll(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.btn_left:// back btn
            KeyboardUtil.hideKeyboard(this, phoneEdit);
            finish();
            break;
        case R.id.service:
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("page", 0);
            startActivity(intent);
            break;
        case R.id.phone_clear:
            phoneEdit.setText("");
            // Clearing the number also resets a restored avatar to the default head image.
            avatarView.setImageResource(R.drawable.longin_head);
            break;
        case R.id.verify_clear:
            codeEdit.setText("");
            break;
        case R.id.btn_verify:
        	Editable et = phoneEdit.getText();
            // The checks run in order, empty field first and then PhoneValidator. Only a number
            // that passes both is stored in phone and sent.
            if (et == null || et.length() == 0) {
				 Toast.makeText(getApplicationContext(),
						 R.string.phone_empty, Toast.LENGTH_SHORT).show(); 
			} else if (!PhoneValidator.isValidPhone(et.toString())) {
				Toast.makeText(getApplicationContext(), R.string.phone_error,
						Toast.LENGTH_SHORT).show();
			} else {
				phone = et.toString();
				requestVerifyCode();
			}
            break;
        case R.id.btn_continue:
            submitCode();
            break;
        case R.id.about_changzai:
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("page", 1);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Ticks every second for 60 seconds. With 59400 ms left, integer division shows 59 before the
     * send_delay text. onFinish restores the label, colour and enabled state.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            verifyButton.setText(millisUntilFinished / 1000
                    + getString(R.string.send_delay));
        }

        @Override
        public void onFinish() {
            verifyButton.setText(getString(R.string.get_validation));
            verifyButton.setEnabled(true);
            verifyButton.setBackgroundColor(getResources().getColor(
                    R.color.dynamic_green));
        }
    };

    private void requestVerifyCode() {
        Register register = new Register(this, phone);
        HttpHelper.getWithDialog(this, register.buildUrl(),
                new TypeToken<RegisterResponsor>() {
                }, new com.koushikdutta.async.future.FutureCallback() {

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleRegisterResult(e, (RegisterResponsor) result);
                    }

                    void handleRegisterResult(Exception e,
                            RegisterResponsor responsor) {
                        mLoadingDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.connect_exception),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Saved before responsor.result is checked, so even a rejected request
                        // updates the type that submitCode branches on.
                        type = responsor.type;

                        // The timer starts and the button locks on every response that arrived,
                        // including one with result false. Only a connection error (e != null)
                        // returns early and leaves the button usable.
                        countDownTimer.start(); // 开始倒计时
                        // 点击后，重新点击无效,需要倒计时更新后才可点击
                        verifyButton.setEnabled(false);
                        verifyButton.setBackgroundColor(getResources()
                                .getColor(R.color.btn_uncheck));

                        // 处理正常请求后的响应
                        if (!responsor.result) {
                            // On code 10 a logout request is sent, and its callback re-runs
                            // requestVerifyCode whatever the logout returned, since e and result
                            // are ignored there. The toast tells the user the code was sent again.
                            // Each re-run repeats this step as long as the server keeps answering
                            // code 10.
                            if (responsor.code == 10) {
                                Logout logout = new Logout(PhoneActivity.this);
                                HttpHelper.get(PhoneActivity.this,
                                        logout.buildUrl(),
                                        new TypeToken<AosResponsor>() {
                                        },
                                        new com.koushikdutta.async.future.FutureCallback() {
                                            @Override
                                            public void onCompleted(
                                                    Exception e,
                                                    Object result) {
                                                handleResendResult(e, (AosResponsor) result);
                                            }

                                            public void handleResendResult(
                                                    Exception e,
                                                    AosResponsor result) {
                                                requestVerifyCode();
                                                Toast.makeText(
                                                        getApplicationContext(),
                                                        "已重新发送验证码",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            } else {
                            	// Any other refusal shows the server's own message.
                            	Toast.makeText(getApplicationContext(), responsor.message, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }, mLoadingDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.phoneActivity = null;
    }

    public void submitCode() {
    	Editable et = codeEdit.getText();
        if (et == null || et.length() == 0) {
        	Toast.makeText(this.getApplicationContext(), R.string.verify_empty,
                    Toast.LENGTH_SHORT).show();
        	return;
        }
    	
        // Type 1 sends the code as a registration confirmation and moves on to
        // NameSettingActivity; type 2 sends it as a login.
        int kind = type;
        if (kind == 1) {
            RegisterCode register = new RegisterCode(getApplicationContext(),
                    phone, codeEdit.getText().toString());
            HttpHelper.getWithDialog(this, register.buildUrl(),
                    new TypeToken<AosResponsor>() {
                    }, new com.koushikdutta.async.future.FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object result) {
                            handleCodeResult(e, (AosResponsor) result);
                        }

                        public void handleCodeResult(Exception e,
                                AosResponsor result) {
                            // On a network error only the stack trace is printed, and the user
                            // sees no toast on this path.
                            mLoadingDialog.dismiss();
                            if (e != null) {
                                e.printStackTrace();
                                return;
                            }
                            if (result.result) {
                                Intent intent = new Intent(PhoneActivity.this,
                                        NameSettingActivity.class);
                                startActivity(intent);

                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        result.message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }, mLoadingDialog);
        } else if (type == 2) {
            // The engine info string and a device id are sent together with the phone number and
            // code in the login request.
            String engineInfo = EngineFacade.getExistingInstance().getEngineInfo();
            LoginCode login = new LoginCode(getApplicationContext(), phone,
                    codeEdit.getText().toString(),
                    DeviceIdHelper.getDeviceId2(getApplicationContext()),
                    engineInfo);
            // This local variable shadows the int field type, which is why the intent below must
            // read PhoneActivity.this.type to pass the numeric value.
            TypeToken<LoginResponsor> type = new TypeToken<LoginResponsor>() {
            };
            com.koushikdutta.async.future.FutureCallback loginRequest = new com.koushikdutta.async.future.FutureCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    // getWithResponse delivers an Ion Response wrapper, so the parsed body is
                    // reached through getResult().
                    handleLoginResult(e, (Response<LoginResponsor>) result);
                }

                public void handleLoginResult(Exception e,
                        Response<LoginResponsor> result) {
                    mLoadingDialog.dismiss();
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }

                    if (result.getResult().result) {
                        final Friendship myself = new Friendship(result.getResult().profile);
                        // The service flag is on only when profile.is_open equals 1, and it is
                        // broadcast to status listeners before the friend list is built.
                        MainActivity.serviceEnabled = result.getResult().profile.is_open == 1;
                        StatusListenerHub.getInstance().dispatchStatus(MainActivity.serviceEnabled);
                        
                        ContactSync.getInstance().upload();
                        
                        // The list passed on holds the locally stored friendships for this number,
                        // then the user's own entry, then each server friendship after reset().
                        // For example, 3 stored and 2 returned gives 6 entries; a null or empty
                        // server list adds nothing.
                        friendships = FriendshipManager.getInstance().loadFriendships(myself.phone_number);
                        friendships.add(myself);
                        
                        if (result.getResult().friendships != null && result.getResult().friendships.size() > 0) {
                            for (Friendship f : result.getResult().friendships) {
                            	f.reset();
                            	friendships.add(f);
                            }
                        }
                        
                        KeyboardUtil.hideKeyboard(getApplicationContext(), codeEdit);
                        MyApplication.activity = null;
                        Intent intent = new Intent(PhoneActivity.this,
                                MainActivity.class);
                        // The cast requires loadFriendships to return an ArrayList; any other List
                        // type throws ClassCastException here.
                        intent.putExtra("data", (ArrayList<Friendship>) friendships);
                        intent.putExtra("type", PhoneActivity.this.type);
                        startActivity(intent);
                        // When login succeeds on this screen, phoneActivity is this same instance,
                        // so finish is reached twice. The same code in VerifyActivity closes the
                        // phone screen as well.
                        if (MyApplication.phoneActivity != null) {
                            MyApplication.phoneActivity.finish();
                        }
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                result.getResult().message, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            HttpHelper.getWithResponse(this, login.buildUrl(), type,
                    loginRequest, mLoadingDialog);
        }
    }
    
    public void restoreLastUser() {
        // Images are cached in memory and on disc for the avatar shown below.
        displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();
        
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both saved values must be non-empty for the avatar and number to be restored; if either
        // is missing, the screen starts blank.
        String lastHead = preferences.getString("last_user_head", "");
        String lastMobile = preferences.getString("last_user_mobile", "");
        if (!TextUtils.isEmpty(lastHead) && !TextUtils.isEmpty(lastMobile)) {
            ImageLoader.getInstance().displayImage(lastHead, avatarView,
                    displayOptions);
            phoneEdit.setText(lastMobile);
        }
    }
}
