/*
 * Pages a ViewPager through a fixed list of ready-made views, using each view itself as its page
 * key. A view is added to the pager when its page is instantiated and removed when the page is
 * destroyed. The list keeps every view for reuse.
 */
package com.autonavi.love.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class ViewListPagerAdapter extends PagerAdapter {

	private ArrayList<View> views;

	public ViewListPagerAdapter(ArrayList<View> views){
		this.views=views;
	}
	
	@Override
	public int getCount() {
		return (views!=null)?views.size():0;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		if(collection ==null){
			return null;
		}
		((ViewPager) collection).addView(views.get(position), 0);
		// The returned view is the page key, which isViewFromObject compares by identity.
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Any exception during removal is printed rather than thrown.
		try{
			if(views.size()>0){
				((ViewPager) container).removeView(views.get(position));		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
