/*
 * Second step of phone sign-in, started with the phone number, a type (default 1) and a finish
 * flag as intent extras. A 60-second timer started in onCreate keeps the resend button locked, and
 * each resend re-requests a code for the same number and restarts the timer. Submitting a code
 * with type 1 confirms a registration and opens AvatarSettingActivity. Any other type logs in,
 * merges the friend list and opens MainActivity, finishing this screen and the one held in
 * MyApplication.phoneActivity.
 */
package com.autonavi.love.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.autonavi.server.aos.account.LoginCode;
import com.autonavi.server.aos.account.Register;
import com.autonavi.server.aos.account.RegisterCode;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.LoginResponsor;
import com.autonavi.server.aos.responsor.RegisterResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {
    private EditText codeEdit;
    private ImageButton clearButton;
    private TextView resendView;
    private View continueView;
    /**
     * Read once from the intent. Every resend and submit uses this value, and nothing in this
     * class changes it.
     */
    private String phone = null;
    /**
     * Only 1 selects the registration path; any other value, not just 2, makes submit log in.
     */
    private int type = 1;

    private boolean finishAfterLogin;
    
    private List<Friendship> friendships;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify);

        ((TextView) (findViewById(R.id.txt_title)))
                .setText(getString(R.string.login));
        findViewById(R.id.btn_left).setOnClickListener(this);

        resendView = (TextView) findViewById(R.id.btn_right);
        resendView.setOnClickListener(this);

        codeEdit = (EditText) findViewById(R.id.edit_verify);
        codeEdit.setOnClickListener(this);
        clearButton = (ImageButton) findViewById(R.id.verify_clear);
        clearButton.setOnClickListener(this);
        continueView = findViewById(R.id.btn_continue);
        continueView.setOnClickListener(this);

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
                // Continue turns on when the code reaches exactly 4 characters and turns off only
                // when the field is emptied. Once enabled, typing a fifth character leaves it on.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    if (s.length() == 4) {
                        continueView.setEnabled(true);
                    }
                } else {
                    clearButton.setVisibility(View.GONE);
                    continueView.setEnabled(false);
                }

            }
        });

        phone = getIntent().getStringExtra("phone");
        type = getIntent().getIntExtra("type", 1);
        ((TextView) findViewById(R.id.verify_hint)).setText(getString(R.string.verify_hint) + phone);
        // Both buttons start disabled: resend is released by the timer's onFinish, and continue by
        // the watcher.
        resendView.setEnabled(false);
        continueView.setEnabled(false);
        
        finishAfterLogin = getIntent().getBooleanExtra("finish", false);

        // Started on entry, so resend stays locked for the first 60 seconds after this screen
        // opens.
        countDownTimer.start();// 开始倒计时
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // With 45000 ms left the label reads 45 followed by send_delay. Integer division drops
            // the fraction, so 44999 ms shows 44.
            resendView.setText(String.valueOf(millisUntilFinished / 1000)
                    + getString(R.string.send_delay));
        }

        @Override
        public void onFinish() {
            resendView.setText(getString(R.string.get_validation));
            resendView.setEnabled(true);

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_left:// back btn
            finish();
            break;
        case R.id.btn_right:// resend btn
            // The restart and the lock happen before the request is sent, so the button stays
            // locked for 60 seconds even if the request then fails.
            countDownTimer.start(); // 启动定时器
            resendView.setEnabled(false);

            Register register = new Register(this, phone);
            HttpHelper.getWithDialog(this, register.buildUrl(),
                    new TypeToken<RegisterResponsor>() {
                    }, new com.koushikdutta.async.future.FutureCallback() {

                        @Override
                        public void onCompleted(Exception e, Object result) {
                            handleResendResult(e, (RegisterResponsor) result);
                        }

                        public void handleResendResult(Exception e,
                                RegisterResponsor result) {
                            // A connection error shows connect_exception, a server refusal shows
                            // the server's message, and success shows verify_suc.
                            mLoadingDialog.dismiss();
                            if (e != null) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (result.result) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.verify_suc),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        result.message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }, mLoadingDialog);
            break;
        case R.id.verify_clear:// cancel btn
            codeEdit.setText("");
            break;
        case R.id.btn_continue:// submit btn
        	Editable et = codeEdit.getText();
            // An empty code returns from onClick before any request is made; whether a non-empty
            // code is correct is left to the server.
            if (et == null || et.length() == 0) {
            	Toast.makeText(getApplicationContext(), R.string.verify_empty, Toast.LENGTH_SHORT).show();
            	return;
            }
            
            int kind = type;
            if (kind == 1) {
                RegisterCode registerCode = new RegisterCode(
                        getApplicationContext(), phone, codeEdit.getText()
                                .toString());
                HttpHelper.getWithDialog(this, registerCode.buildUrl(),
                        new TypeToken<AosResponsor>() {
                        }, new com.koushikdutta.async.future.FutureCallback() {
                            @Override
                            public void onCompleted(Exception e, Object result) {
                                handleCodeResult(e, (AosResponsor) result);
                            }

                            public void handleCodeResult(Exception e,
                                    AosResponsor result) {
                                mLoadingDialog.dismiss();
                                if (e != null) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (result.result) {
                                    Intent intent = new Intent(
                                            VerifyActivity.this,
                                            AvatarSettingActivity.class);
                                    // On success the avatar step opens, but this screen is not
                                    // finished, so back returns here.
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            result.message, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }, mLoadingDialog);
            } else {
                String engineInfo = EngineFacade.getExistingInstance().getEngineInfo();
                LoginCode login = new LoginCode(getApplicationContext(), phone,
                        codeEdit.getText().toString(),
                        DeviceIdHelper.getDeviceId2(getApplicationContext()),
                        engineInfo);
                // This local variable shadows the int field type, hence VerifyActivity.this.type
                // on the intent below.
                TypeToken<LoginResponsor> type = new TypeToken<LoginResponsor>() {
                };
                com.koushikdutta.async.future.FutureCallback loginRequest = new com.koushikdutta.async.future.FutureCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleLoginResult(e, (Response<LoginResponsor>) result);
                    }

                    public void handleLoginResult(Exception e,
                            Response<LoginResponsor> result) {
                        // Unlike the other callbacks in this class, a network error on login only
                        // prints the stack trace, with no toast.
                        mLoadingDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }

                        if (result.getResult().result) {
                        	final Friendship myself = new Friendship(result.getResult().profile);
                        	// The service flag is on only when is_open equals 1, and it is
                        	// dispatched to status listeners before MainActivity starts.
                        	MainActivity.serviceEnabled = result.getResult().profile.is_open == 1;
                        	StatusListenerHub.getInstance().dispatchStatus(MainActivity.serviceEnabled);
                        	
                        	ContactSync.getInstance().upload();
                        	
                        	// Same merge as on the phone screen: stored friendships for this
                        	// number, then the user, then each server friendship after reset(). A
                        	// null or empty server list adds nothing.
                        	friendships = FriendshipManager.getInstance().loadFriendships(myself.phone_number);
                            friendships.add(myself);
                            
                            if (result.getResult().friendships != null && result.getResult().friendships.size() > 0) {
                            	for (Friendship f : result.getResult().friendships) {
                            		f.reset();
                                	friendships.add(f);
                                }
                            }
                            
                            KeyboardUtil
                                    .hideKeyboard(getApplicationContext(), codeEdit);
                            // MyApplication.activity is cleared, and the phone screen, if still
                            // registered, is finished along with this one, so neither sign-in step
                            // stays open behind MainActivity.
                            MyApplication.activity = null;
                            Intent intent = new Intent(VerifyActivity.this,
                                    MainActivity.class);
                            intent.putExtra("data", (ArrayList<Friendship>) friendships);
                            // Passes the int field as received from the intent, since the login
                            // path runs for any type other than 1.
                            intent.putExtra("type", VerifyActivity.this.type);
                            startActivity(intent);
                            if (MyApplication.phoneActivity != null) {
                                MyApplication.phoneActivity.finish();
                            }
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    result.getResult().message, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };
                HttpHelper.getWithResponse(this, login.buildUrl(), type,
                        loginRequest, mLoadingDialog);
            }
            break;
        default:
            break;
        }
    }
}
