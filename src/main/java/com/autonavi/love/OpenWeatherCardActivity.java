/*
 * Shows the weather-card opening screen, with the same flow as the route card screen but its own
 * layout, a fixed title and its own count view. On success it always opens
 * CardWeatherDynamicActivity with card id "2". The card id and user count come from the launching
 * Intent. Tapping the open button requests the card-open URL, and a successful reply starts the
 * feed and finishes this activity.
 */
package com.autonavi.love;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.CardOpenRequest;
import com.autonavi.server.aos.responsor.CardInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

public class OpenWeatherCardActivity extends BaseActivity implements
		View.OnClickListener {

	public ImageView backgroundImage;
	public View nearCardView;
	public TextView titleView;
	public TextView userNumView;

	public String cardId = "";
	public int userNum = 0;
	public int openType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Falls back to an empty string so the id passed to openCard is never null.
		cardId = (null != intent
				.getStringExtra("bundle_key_card_id")) ? intent
				.getStringExtra("bundle_key_card_id") : "";

		setContentView(R.layout.open_weather_card);
		backgroundImage = (ImageView) findViewById(R.id.bg_image);

		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("晴雨卡");
		titleView.setTextColor(getResources().getColor(R.color.delet));

		openType = intent.getIntExtra("openType", 0);
		nearCardView = findViewById(R.id.open_near_card);
		nearCardView.setOnClickListener(this);
		// With openType 1 the open button is removed from view, and no open request can be
		// triggered from this screen.
		if (openType == 1) {
			nearCardView.setVisibility(View.GONE);
		}

		View backView = findViewById(R.id.btn_left);
		backView.setOnClickListener(this);
		
		userNumView = (TextView)findViewById(R.id.weather_open_num_txt);
		userNum = intent.getIntExtra("bundle_key_user_num", 0);
		// The count is converted to a String first, because setText(int) would look it up as a
		// resource id.
		userNumView.setText(userNum+"");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_left:
			OpenWeatherCardActivity.this.finish();
			break;
		case R.id.open_near_card:
			openCard(cardId);
			break;
		}

	}

	/**
	 * Only a non-null reply whose result flag is true leads to the feed screen. The exception
	 * argument is not inspected, so errors fall through to the dialog dismissal.
	 */
	public void openCard(String cardId) {
		mLoadingDialog.dismiss();
		CardOpenRequest request = new CardOpenRequest(this);
		request.setCardId(cardId);
		String url = request.buildUrl();
		HttpHelper.getWithDialog(this, url, new TypeToken<CardInfoResponsor>() {
		}, new FutureCallback<CardInfoResponsor>() {

			@Override
			public void onCompleted(Exception ex, CardInfoResponsor responsor) {
				if (responsor != null && responsor.result) {
					Toast.makeText(getApplicationContext(), "开启成功", 1).show();
					Intent intent = new Intent(OpenWeatherCardActivity.this,
							CardWeatherDynamicActivity.class);
					// The weather feed always receives this fixed card id, independent of the id
					// that was opened.
					intent.putExtra("bundle_key_card_id", "2");
					startActivity(intent);
					OpenWeatherCardActivity.this.finish();

				}
				mLoadingDialog.dismiss();

			}
		}, mLoadingDialog);
	}

	@Override
	protected void onDestroy() {
		BitmapDrawable drawable = (BitmapDrawable) backgroundImage
				.getDrawable();
		if (drawable.getBitmap().isRecycled()) {
			drawable.getBitmap().recycle();
		}
		super.onDestroy();
	}

}
