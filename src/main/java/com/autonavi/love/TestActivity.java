/*
 * Fills a horizontal HListView with ten copies of the test layout, spaced 20 pixels apart. The
 * list is rotated by 21 degrees and scrolled 100 pixels over 100 milliseconds.
 */
package com.autonavi.love;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.sephiroth.android.library.widget.HListView;

public class TestActivity extends BaseActivity {

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_test);
		HListView listView = (HListView) findViewById(R.id.listview);
		listView.setAdapter(new TestAdapter());
		listView.setDividerWidth(20);
		listView.setRotation(21.f);
		listView.smoothScrollBy(100, 100);
	}
	
	class TestAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count is fixed and rows carry no data, so getItem returns null and every id
			// is 0.
			return 10;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(TestActivity.this.getApplicationContext(), R.layout.test, null);
			view.getLayoutParams();
			return view;
		}
		
	}

}
