/*
 * Shows a card-opening screen: it reads the card id and user count from the launching Intent,
 * fills the title and count views, and sends a card-open request when the open button is tapped. A
 * successful reply launches a feed screen and closes this one. The protected fields are read in
 * onCreate and in the reply callback. A subclass that assigns them in its own field initializers
 * therefore changes the layout, title, count view and target feed before onCreate uses them.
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

public class OpenRouteCardActivity extends BaseActivity implements
		View.OnClickListener {

	public ImageView backgroundImage;
	public View nearCardView;
	public TextView titleView;
	public TextView userNumView;

	public String cardId = "";
	public int userNum = 0;
	public int openType = 0;

	/**
	 * What the other card screens built on this one (OpenNearCardActivity, OpenQingYuanActivity)
	 * set differently: layout, title, count view, and the feed opened with its card id.
	 */
	protected int layoutId = R.layout.open_route_card;
	protected String cardTitle = "出没卡";
	protected int userNumViewId = R.id.route_open_txt;
	protected Class<? extends BaseActivity> feedActivity = CardRouteDynamicActivity.class;
	protected String feedCardId = "3";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra leaves cardId as the empty string rather than null, so openCard always
		// receives a non-null id.
		cardId = (null != intent
				.getStringExtra("bundle_key_card_id")) ? intent
				.getStringExtra("bundle_key_card_id") : "";

		// The layout must be set before the findViewById calls below, and every id looked up here
		// must exist in the layout chosen by layoutId.
		setContentView(layoutId);
		backgroundImage = (ImageView) findViewById(R.id.bg_image);

		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(cardTitle);
		titleView.setTextColor(getResources().getColor(R.color.delet));

		openType = intent.getIntExtra("openType", 0);
		nearCardView = findViewById(R.id.open_near_card);
		nearCardView.setOnClickListener(this);
		// openType 1 hides the open button, so the screen becomes view-only and openCard cannot be
		// reached by tapping.
		if (openType == 1) {
			nearCardView.setVisibility(View.GONE);
		}

		View backView = findViewById(R.id.btn_left);
		backView.setOnClickListener(this);
		
		userNumView = (TextView) findViewById(userNumViewId);
		userNum = intent.getIntExtra("bundle_key_user_num", 0);
		// The int is turned into text first, because passing it directly to setText(int) would
		// treat it as a string resource id.
		userNumView.setText(userNum+"");
		

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_left:
			OpenRouteCardActivity.this.finish();
			break;
		case R.id.open_near_card:
			openCard(cardId);
			break;
		}

	}
	
	/**
	 * Builds the open URL for the given id and fetches it through HttpHelper.getWithDialog, which
	 * is handed mLoadingDialog. Only a reply with result true opens feedActivity with feedCardId,
	 * so a failed or empty reply leaves the user on this screen.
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
					// The literal 1 is Toast.LENGTH_LONG.
					Toast.makeText(getApplicationContext(), "开启成功", 1).show();
					Intent intent = new Intent(OpenRouteCardActivity.this,
							feedActivity);
					intent.putExtra("bundle_key_card_id", feedCardId);
					startActivity(intent);
					OpenRouteCardActivity.this.finish();

				}
				// Runs on success and failure alike, so the loading dialog is dismissed after
				// every reply.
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
