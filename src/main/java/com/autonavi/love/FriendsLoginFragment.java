package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.autonavi.love.login.PhoneActivity;

/**
 * Screen with only a login button, used for the friends tab. Both title-bar buttons are hidden.
 */
public class FriendsLoginFragment extends Fragment implements View.OnClickListener {

    private MainActivity activity;

    public static FriendsLoginFragment newInstance() {
        return new FriendsLoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity other than MainActivity throws ClassCastException.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friends_login, null);
        View leftBtn = view.findViewById(R.id.btn_left);
        leftBtn.setVisibility(View.GONE);
        TextView rightBtn = (TextView) view.findViewById(R.id.btn_right);
        rightBtn.setVisibility(View.GONE);
        TextView txt = (TextView) view.findViewById(R.id.txt_title);
        txt.setText(activity.getString(R.string.family));
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Login starts at the phone number screen.
                startActivity(new Intent(activity, PhoneActivity.class));
                break;

            default:
                break;
        }
    }
}
