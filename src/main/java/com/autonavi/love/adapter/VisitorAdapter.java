/*
 * Binds a list of Visitor records to rows that show an avatar, a nickname and the visit time as
 * HH:mm. Rows are recycled through a ViewHolder kept in each view's tag. The list turns off row
 * selection, so each row instead gets its own click listener. That listener moves the horizontal
 * list between its start and a scrolled position, then calls MapFeedAdapter.animateRefreshList
 * with the list's parent and the pinned section list.
 */
package com.autonavi.love.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.love.MapFeedAdapter;
import com.autonavi.love.R;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.util.DebugLog;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VisitorAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied. getCount treats null as an empty list.
	 */
	private ArrayList<Visitor> visitors;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	private PinnedSectionListView pinnedList;
	private HListView hList;

	public VisitorAdapter(LayoutInflater inflater, ArrayList<Visitor> visitors, PinnedSectionListView pinnedList, HListView hList) {
		this.visitors = visitors;
		this.inflater = inflater;
		// Images are cached in memory and on disk, so a recycled row that shows the same avatar
		// URI again can reuse the image.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		this.pinnedList = pinnedList;
		this.hList = hList;
	}

	@Override
	public int getCount() {
		return visitors == null ? 0 : visitors.size();
	}

	@Override
	public Object getItem(int position) {
		return visitors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returning false for every position makes rows unselectable in the list, so clicks reach only
	 * the listener set on each row in getView.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.visitor_item, parent, false);
			// The horizontal list's parent is looked up once, when the row is inflated, and that
			// row's listener reuses it.
			final View parentView = (View)hList.getParent();
	    	convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hList != null) {
						DebugLog.debug("hlist get top=" + parentView.getTop());
						// A first visible child at left edge 0 means the list is at its start, so
						// it scrolls forward by its max scroll amount. Otherwise it scrolls back
						// to position 0, so repeated clicks switch between the two.
						if (hList.getChildAt(0).getLeft() == 0 ) {
							hList.smoothScrollByOffset(hList.getMaxScrollAmount());
						} else {
							hList.smoothScrollToPosition(0);
						}
						
						MapFeedAdapter.animateRefreshList(parentView, pinnedList);
					}
				}
			});
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Visitor visitor = (Visitor) getItem(position);
		
		// Null or empty URIs get the default drawable. Setting it also replaces whatever image a
		// recycled row last showed.
		if (TextUtils.isEmpty(visitor.profile.getAvatarUri())) {
			holder.avatar.setImageResource(R.drawable.photo_default_list);
		} else {
			ImageLoader.getInstance().displayImage(visitor.profile.getAvatarUri(), holder.avatar, imageOptions);
		}
		
		holder.name.setText(visitor.profile.nickname);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
		// visit_time is in seconds and the L suffix makes the product long. For example, 3600
		// becomes 3600000 ms, one hour after the epoch, shown as HH:mm in the device's default
		// time zone.
		holder.time.setText(sdf.format(new Date(visitor.visit_time * 1000L)));
		return convertView;
	}
	
	/**
	 * Caches a row's three child views so that findViewById runs only when the row is inflated.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView time;
	}
}
