/*
 * Shows a static page. The page extra, default 0, indexes both the web_page_titles and
 * web_page_bodies arrays, so the two arrays must stay in the same order, and the body HTML is
 * loaded into the WebView straight from resources. The left button closes the activity.
 */
package com.autonavi.love.webpage;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;

/**
 * Shows one of the app's pages, chosen by the int extra "page": 0 the service terms and privacy,
 * 1 about us and jobs.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_web);
		int page = getIntent().getIntExtra("page", 0);
		findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(getResources().getStringArray(R.array.web_page_titles)[page]);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadDataWithBaseURL(null, getResources().getStringArray(R.array.web_page_bodies)[page],
				"text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}
}
