/*
 * Shows five level pages in a ViewPager, with five level buttons that mark the current page and a
 * back button that closes the screen. The pages are inflated and then added to the list the
 * adapter already holds. onPageSelected marks the button whose index equals the new page.
 */
package com.autonavi.love;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.autonavi.love.widget.ViewListPagerAdapter;

import java.util.ArrayList;

public class LevelInfoActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager viewPager;
	private ViewListPagerAdapter pagerAdapter;
	private ArrayList<View> pageViews;
	private View pageView1, pageView2,  pageView3,  pageView4,  pageView5 ;
	private Button levelButton1,levelButton2, levelButton3,levelButton4, levelButton5;
	public static String pageIndexKey="page_index";
	
    public ArrayList<Button> buttons = new ArrayList<Button>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.level_info);
		
		initPages();
		setupPager();
		initLevelButtons();
	}

	private void initPages() {
		LayoutInflater inflater = LayoutInflater.from(this);
		pageView1 = inflater.inflate(R.layout.level_pager_1, null);
		pageView2 = inflater.inflate(R.layout.level_pager_2, null);
		pageView3 = inflater.inflate(R.layout.level_pager_3, null);
		pageView4 = inflater.inflate(R.layout.level_pager_4, null);
		pageView5 = inflater.inflate(R.layout.level_pager_5, null);
		
		viewPager = (ViewPager)this.findViewById(R.id.viewpager);
		findViewById(R.id.btn_left).setOnClickListener(this);
		pageViews = new ArrayList<View>();
		// The adapter is built around the still-empty pageViews list, which setupPager fills.
		pagerAdapter = new ViewListPagerAdapter(pageViews);
	}

	private void setupPager() {
		viewPager.setOnPageChangeListener(this);
		// Pages are added after setAdapter, so the notifyDataSetChanged call below is needed for
		// the pager to see all five.
		viewPager.setAdapter(pagerAdapter);
		pageViews.add(pageView1);
		pageViews.add(pageView2);
		pageViews.add(pageView3);
		pageViews.add(pageView4);
		pageViews.add(pageView5);
		
		pagerAdapter.notifyDataSetChanged();
	}
	
	private void initLevelButtons() {
		levelButton1 = (Button) this.findViewById(R.id.level_1);
		levelButton2 = (Button) this.findViewById(R.id.level_2);
		levelButton3 = (Button) this.findViewById(R.id.level_3);
		levelButton4 = (Button) this.findViewById(R.id.level_4);
		levelButton5 = (Button) this.findViewById(R.id.level_5);
		// Page 0 shows first, so button 1 starts selected. buttons is filled in page order, which
		// onPageSelected relies on.
		levelButton1.setSelected(true);
		buttons.add(levelButton1);
		buttons.add(levelButton2);
		buttons.add(levelButton3);
		buttons.add(levelButton4);
		buttons.add(levelButton5);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Selects the button at the page's index. Every other button is deselected and its text
		// set back to the title colour. Example: swiping to page 2 selects levelButton3.
		for(int i=0;i<buttons.size();i++){
			if(i ==position){
				buttons.get(i).setSelected(true);
			}else{
				buttons.get(i).setSelected(false);
				buttons.get(i).setTextColor(getResources().getColor(R.color.title));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;

		default:
			break;
		}
	}
}
