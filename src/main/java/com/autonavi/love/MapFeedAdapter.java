/*
 * Turns a time-ordered list of feeds into day-grouped list rows for a pinned-section list, and
 * keeps an AMap map in step with the group in focus. loadFeeds and appendFeeds build the items
 * list: a pinned HEADER for each day group, FEED rows under it, and ENTER, TIP and ROAD guide rows
 * after the first header when the feeds are the current user's. getCount adds a trailing row past
 * the items, which getItem reports as null and getView draws as PLAYER. setFocusIndex debounces
 * updateMarkers, which redraws markers for the rows after the focused position. loadFeeds must run
 * before getCount or appendFeeds, since feeds and items start out null.
 */
package com.autonavi.love;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.autonavi.love.adapter.VisitorAdapter;
import com.autonavi.love.anim.AnimationHelper;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.handmark.pulltorefresh.library.PinnedSectionListView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Also listens for map load so markers can be drawn once the map is ready, and marks HEADER rows
 * as pinned section headers.
 */
public class MapFeedAdapter extends BaseAdapter implements AMap.OnMapLoadedListener, PinnedSectionListView.PinnedSectionListAdapter {
	/**
	 * Holds the child views looked up once per inflated row and kept in the row's tag; each row
	 * type fills only the fields its layout has.
	 */
	static class ViewHolder {
		public TextView titleText;
		public TextView subtitleText;
		public TextView visitorHeader;
		public HListView visitorList;
		public View clearButton;
		public View modifyButton;
		public ImageButton playButton;
		public ImageView icon;
		public ImageView bubble;
		public View feedLayout;
		
	}
	
	private LayoutInflater inflater;
	private MainActivity mainActivity;
	private FootListActivity footListActivity;
	private MapView mapView;
	private AMap map;
	private int screenWidth;

	MediaPlayer mediaPlayer;
	
	/**
	 * Takes the map from the activity's MapView and registers this adapter for map-load and
	 * marker-click events, so it must be built after that view exists.
	 */
	public MapFeedAdapter(FootListActivity fl, MainActivity activity) {
		footListActivity = fl;
		mainActivity = activity;
		refreshHelper = footListActivity.detailFragment;
		inflater = mainActivity.getLayoutInflater();
		mapView = footListActivity.mapView;
		map = mapView.getMap();
		map.setOnMapLoadedListener(this);
		map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

			// Returns true to consume the click, so the map's default marker handling does not
			// also run.
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Records an analytics event for each marker tap.
				com.umeng.analytics.MobclickAgent.onEvent(footListActivity, "100006");
				
				// Resets the icon of the previously selected marker and reshows its info window
				// before the new marker takes over the selection.
				if (selectedMarker != null
						&& !mainActivity.equals(marker)) {
					selectedMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.location_logo_map_a));
					selectedMarker.showInfoWindow();
				}
				marker.showInfoWindow();
				// selectedMarker is static, so the selection is shared by every adapter instance.
				selectedMarker = marker;
				map.animateCamera(CameraUpdateFactory.changeLatLng(marker
						.getPosition()));
				return true;
			}
		});
		screenWidth = ScreenUtils.getScreenWidth(footListActivity);
	}

	// ListItem types
	private static final int HEADER = 0;
	private static final int FEED = 1;
	private static final int ROAD = 2;
	private static final int PLAYER = 3;
	private static final int ENTER = 4;
	private static final int HELP = 5;
	private static final int TIP = 6;
	
	/**
	 * One row of the list; type picks the layout, and date, timeMillis and previousTimeMillis are
	 * used only by HEADER rows.
	 */
	static class ListItem {  
		public final int type;
		/**
		 * Set on the last row of a group when the next header is added.
		 */
		public boolean lastInGroup = false;
		public Date date;
		public long timeMillis;
		/**
		 * For a header, the time of the header above it, or the current time for the first header;
		 * with timeMillis it bounds the visitor query.
		 */
		public long previousTimeMillis;
		public int groupIndex;
		public Feed feed;
		
		public ListItem(int itemType) {
			this.type = itemType;
		}
    }

    /**
     * Key of the loaded feeds; it also decides whether guide rows and visitor views are shown.
     */
    String feedKey;
	public boolean showVisitors = true;
	/**
	 * Position after which updateMarkers starts collecting feed rows, normally the position of a
	 * group's header.
	 */
	public int focusIndex;
	/**
	 * Same list object the caller passed to loadFeeds, so appendFeeds and clearFeeds change the
	 * caller's list too.
	 */
	public ArrayList<Feed> feeds;
	public ArrayList<ListItem> items;
	/**
	 * Detail fragment of the activity, whose pinned list view is passed to each VisitorAdapter.
	 */
	private FootListFragment refreshHelper;
	public static Marker selectedMarker;
	/**
	 * Rebuilds items from scratch by walking the feeds in order. A feed whose time is after the
	 * start of the current group's day joins that group; otherwise it opens a new header. Example:
	 * feeds at 10:00 and 08:00 on one day, then 20:00 on the day before, give header, feed, feed,
	 * header, feed. The list is expected to run newest first.
	 */
	public void loadFeeds(ArrayList<Feed> values, String key) {
		feedKey = key;
		showVisitors = FriendshipManager.getInstance().isCurrentUser(key);
		if (items == null) {
			items = new ArrayList<ListItem>();
		} else {
			items.clear();
		}

		feeds = values;
		Date lastHeader = null;
		// Seeds the first header's previousTimeMillis with now, so its visitor window runs from
		// its first feed up to the present.
		long lastFeedTime = System.currentTimeMillis();
		int groupIndex = -1;
		for (int i = 0; i < feeds.size(); ++i) {
			Feed feed = feeds.get(i);
			Date feedTime = new Date(feed.startTime * 1000L);
			// lastHeader is null only for the first feed, so the first feed always opens a group.
			if (lastHeader != null && feedTime.after(lastHeader)) {
				ListItem listItem = new ListItem(FEED);
				listItem.feed = feed;
				listItem.groupIndex = groupIndex;
				items.add(listItem);
			} else {
				int itemCount = items.size();
				// Closes the previous group by flagging its last row before the new header is
				// added.
				if (itemCount != 0) {
					ListItem lastFeed = items.get(itemCount - 1);
					lastFeed.lastInGroup = true;
				}

				++groupIndex;
				ListItem header = new ListItem(HEADER);
				header.date = feedTime;
				header.timeMillis = header.date.getTime();
				header.previousTimeMillis = lastFeedTime;
				// Each later header gets the time of the header above it, chaining the visitor
				// windows from group to group.
				lastFeedTime = header.timeMillis;
				header.groupIndex = groupIndex;
				items.add(header);
				
				//
				// add guide rows below the first header
				//
				if (showVisitors && itemCount == 0) {
					ListItem enter = new ListItem(ENTER);
					items.add(enter);
					
					ListItem tip = new ListItem(TIP);
					items.add(tip);
					
					ListItem road = new ListItem(ROAD);
					items.add(road);
				}

				lastHeader = TimeFormatter.getDayStart(feed.startTime * 1000L);
				ListItem listItem = new ListItem(FEED);
				listItem.feed = feed;
				listItem.groupIndex = groupIndex;
				items.add(listItem);
			}
		}

		notifyDataSetChanged();

	}

	/**
	 * Continues the grouping of loadFeeds for more, older feeds. feeds and items must already be
	 * non-empty, since their last elements are read first. groupIndex carries on from the last
	 * row, and each appended feed is also added to feeds.
	 */
	public void appendFeeds(ArrayList<Feed> appendValues) {
		Date lastHeader = TimeFormatter.getDayStart(feeds.get(feeds.size() - 1).startTime * 1000L);
		int groupIndex = items.get(items.size() - 1).groupIndex;
		long lastFeedTime = 0;
		for (int i = 0; i < appendValues.size(); ++i) {
			Feed feed = appendValues.get(i);
			Date feedTime = new Date(feed.startTime * 1000L);
			if (!feedTime.after(lastHeader)) {
				int itemCount = items.size();

				// Walks back from the end to flag the last row as closing its group and to find
				// the nearest header, whose time becomes previousTimeMillis of the new header.
				for (int j = itemCount - 1; j >= 0; --j) {
					if (j == itemCount - 1) {
						ListItem lastFeed = items.get(j);
						lastFeed.lastInGroup = true;
					}
					ListItem item = items.get(j);
					if (item.type == HEADER) {
						lastFeedTime = item.timeMillis;
						break;
					}
				}

				++groupIndex;
				ListItem listItem = new ListItem(HEADER);
				listItem.date = feedTime;
				listItem.timeMillis = listItem.date.getTime();
				listItem.previousTimeMillis = lastFeedTime;
				lastFeedTime = listItem.previousTimeMillis;
				listItem.groupIndex = groupIndex;
				items.add(listItem);

				lastHeader = TimeFormatter.getDayStart(feed.startTime * 1000L);
				ListItem dayItem = new ListItem(FEED);
				dayItem.feed = feed;
				dayItem.groupIndex = groupIndex;
				items.add(dayItem);
			} else {
				ListItem listItem = new ListItem(FEED);
				listItem.feed = feed;
				listItem.groupIndex = groupIndex;
				items.add(listItem);
			}

			feeds.add(feed);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Debounces marker updates: each call cancels any pending update and schedules a new one 500
	 * ms later, so a run of scroll events yields one redraw with the latest focusIndex.
	 */
	public void setFocusIndex(int newFocusIndex) {
		focusIndex = newFocusIndex;	
		footListActivity.messageHandler.removeCallbacks(updateMarkersTask);
		footListActivity.messageHandler.postDelayed(updateMarkersTask, 500);
	}
	
	private Runnable updateMarkersTask = new Runnable() {
		
		@Override
		public void run() {
			updateMarkers();
		}
	};
	
	/**
	 * Redraws the markers for the group that follows focusIndex and moves the camera to fit them.
	 * It does nothing with fewer than two rows.
	 */
	public void updateMarkers() {
		
		if (items == null || items.size() < 2) {
			return;
		}
		
		// Removes everything drawn on the map before the new group's markers are added.
		map.clear();
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		int markerCount = 0;
		LatLng latLng = null;
		for (int i = focusIndex + 1; i < items.size(); ++i) {
			ListItem item = items.get(i);
			// The next HEADER or the trailing PLAYER row ends the current group.
			if (item.type == HEADER
					|| item.type == PLAYER) {
				break;
			} else if (item.type != ROAD
					&& item.type != ENTER
					&& item.type != TIP) {
				Feed feed = item.feed;
				latLng = new LatLng(feed.lat, feed.lng);
				// Only feeds with a category whose id is at most 26 get a marker, but every feed
				// row in the group still counts toward the camera bounds.
				if (feed.category != null
						&& feed.category.id <= 26) {
					map.addMarker(new MarkerOptions().position(latLng)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_logo_map_a)).anchor(0.5f, 0.5f).perspective(false));
				}
				builder.include(latLng);
				markerCount++;
			}
		}
		
		// update map view
		if (markerCount == 1) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
		} else if (markerCount > 1) {
			LatLngBounds bounds = builder.build();
			try {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						AppHelper.dpToPx(footListActivity, 35)));
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		// fake last item
		return  showVisitors && 
				GuidePrefs.shouldShowHelp(footListActivity.getApplicationContext()) &&
				feeds.size() == 1 ? items.size() : items.size() + 1;
	}
	
	@Override
	public Object getItem(int position) {
		// Positions past the end of items map to null, which getItemViewType reads as the PLAYER
		// row.
		return position > items.size() - 1 ? null : items
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Animation set as the play button's background while audio plays.
     */
    AnimationDrawable playAnimation;
    
    /**
     * Once playback ends, releases the shared player and clears the field so the next tap creates
     * a new one, then restores the button icon.
     */
    class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    	private ImageButton button;
    	
    	public PlaybackCompletionListener(ImageButton button) {
    		this.button = button;
    	}
    	@Override
		public void onCompletion(MediaPlayer mp) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if (button != null) {
				button.setBackgroundResource(R.drawable.hp_fresh_voice_2);
			}
		}
    }
    
    // first feed, or null when there is none
    private Feed getFakeFeed() {
    	if (feeds != null && feeds.size() > 0) {
    		return feeds.get(0);
    	}
    	return null;
    }

    @Override
	public int getItemViewType(int position) {
        // fake last item
    	return getItem(position) == null ? PLAYER : ((ListItem) getItem(position)).type;
    }
    
	@Override
	public int getViewTypeCount() {
		// Seven view types, covering values 0 through 6 from HEADER to TIP.
		return TIP + 1;
	}
	
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only HEADER rows (type 0) are pinned.
        return viewType == 0;
    }

    @Override
	public boolean isEnabled(int position) {
        // No row is selectable by the list itself; clicks are handled by listeners on the inner
        // views.
        return false;
    }

    /**
     * Inflates or reuses a row by type, then rebinds every listener on each call, because recycled
     * rows would otherwise keep the previous position's feed.
     */
    @Override 
    public View getView(final int position, View convertView, ViewGroup parent) { 
    	final ListItem listItem = (ListItem) getItem(position);
    	View result = null;
       
    	Feed fakeFeed = getFakeFeed();
       	ViewHolder holder;
		
		switch (getItemViewType(position)) {
        case FEED: {
        	if (convertView == null) {
       			result = inflater.inflate(R.layout.feed_item, parent, false);
       			final SwipeItem swipeItem = (SwipeItem) result;
       			// Rows for another user's feeds cannot be swiped, so the modify and delete buttons
       			// stay hidden.
       			if (!showVisitors) {
       				swipeItem.touchLocked = true;
       			} else {
	       			swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {
	       				
	   					@Override
	   					public void onScrollFinished(int curPos) {
	   						// Keeps at most one row swiped open: when a row settles at position 1,
	   						// the row that was open before scrolls back to 0.
	   						if (curPos == 1) {
	   							if (swipeItem != openSwipeItem) {
	   								if (openSwipeItem != null) {
	   									openSwipeItem.scrollToPosition(0);
	   								}
	   								openSwipeItem = swipeItem;
	   							}
	   						}
	   					}
	   				});
       			}
       				
       			holder = new ViewHolder();
       			holder.titleText = (TextView) result.findViewById(R.id.feed_title);
    			holder.subtitleText = (TextView) result.findViewById(R.id.feed_subtitle);
    			holder.visitorHeader = (TextView) result.findViewById(R.id.people_count);
    			holder.feedLayout = result.findViewById(R.id.feed_layout);
    			holder.clearButton = result.findViewById(R.id.clear_btn);
    			holder.modifyButton = result.findViewById(R.id.modify_btn);
    			result.setTag(holder);
           	} else {
           		result = convertView;
           		holder = (ViewHolder) result.getTag();
           	}
       		
       		final Feed feed = listItem.feed;
    		
    		holder.titleText.setText(feed.getName());
    		
    		holder.feedLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ListItem clickedItem = (ListItem) getItem(position); 
					
					// The location correction dialog opens only for the current user's feeds, with
					// the feed and its row position as arguments.
					if (showVisitors) {
						PoiCorrectDialog correctDialog = new PoiCorrectDialog();
						Bundle args = new Bundle();
						args.putParcelable(PoiCorrectDialog.feedArgKey, feed);
						args.putInt("INDEX", position);
						correctDialog.setArguments(args);
						footListActivity.getSupportFragmentManager()
							.beginTransaction()
							.add(correctDialog, "CandinatesFragment")
							.commit();
					}
				}
			});
    		
    		Date time = new Date(feed.startTime * 1000L);
    		// Subtitle is the feed's arrival time formatted as HH:mm inside a fixed Chinese
    		// phrase.
    		SimpleDateFormat timeFormat = new SimpleDateFormat("约HH:mm到达", Locale.CHINA);  
    		holder.subtitleText.setText(timeFormat.format(time));
    		
    		holder.visitorHeader.setText(
    				new StringBuilder(String.valueOf(String.valueOf(feed.poi.total_visitor))).append("人").toString());

    		holder.modifyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
            		RemarkDialog fragment = new RemarkDialog();
            		Bundle args= new Bundle();
            		args.putParcelable("bundle_key_feet", feed);
            		fragment.setArguments(args);
            		footListActivity.getSupportFragmentManager()
            			.beginTransaction()
            			.add(fragment, "StayListEditRemarkFragment")
            			.commit();
				}
			});
    		holder.clearButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
            		FootDeleteDialog fragment = new FootDeleteDialog();
            		Bundle args= new Bundle();
            		args.putParcelable("bundle_key_feet", feed);
            		args.putInt("bundle_key_item_position", position);
            		fragment.setArguments(args);
            		footListActivity.getSupportFragmentManager()
            			.beginTransaction()
            			.add(fragment, "DeleteMapStayConfirmFragment")
            			.commit(); 
				}
			});
    		
           	break;
        }
        case HEADER: {
        	if (convertView == null) {
        		result = inflater.inflate(R.layout.feed_date, parent, false);
        		holder = new ViewHolder();
        		holder.titleText = (TextView) result.findViewById(R.id.date_day);
            	holder.subtitleText = (TextView) result.findViewById(R.id.date_week);
            	holder.visitorList = (HListView) result.findViewById(R.id.listview);
            	// The visitor caption is inflated on its own and added as the first cell of the
            	// horizontal list, sized to the screen width minus 31 dp by 45 dp.
            	holder.visitorHeader = (TextView) inflater.inflate(R.layout.visitors_header, null);
            	AbsHListView.LayoutParams layoutParams = new AbsHListView.LayoutParams(
            			screenWidth - AppHelper.dpToPx(footListActivity,31),
            			AppHelper.dpToPx(footListActivity,45));
            	holder.visitorHeader.setLayoutParams(layoutParams);
            	
            	holder.visitorList.addHeaderView(holder.visitorHeader);
            	
            	result.setTag(holder);
           	} else {
           		result = convertView;
           		holder = (ViewHolder) result.getTag();
           	}
            
           	Date time = listItem.date;
           	long currentTimeMillis = System.currentTimeMillis();
           	// Times after today's start get a fixed label, times inside the previous day get
           	// another, and older times show month and day.
           	SimpleDateFormat dateFormat = time.after(TimeFormatter.getDayStart(currentTimeMillis)) ? 
           			new SimpleDateFormat("今天", Locale.CHINA) :
           			(time.after(TimeFormatter.getPreviousDayStart(currentTimeMillis)) && time.before(TimeFormatter.getDayStart(currentTimeMillis)) ? 
           					new SimpleDateFormat("昨天", Locale.CHINA) : 
           					new SimpleDateFormat("MM月dd日", Locale.CHINA));
            String displayString = dateFormat.format(time);

          
            holder.titleText.setText(displayString);
            // Second line shows the weekday name.
            SimpleDateFormat simpleDateFormat  = new SimpleDateFormat("E",Locale.CHINA);
            holder.subtitleText.setText(simpleDateFormat.format(time));
            
            if (showVisitors) {
            	holder.visitorHeader.setVisibility(View.VISIBLE);
            	holder.visitorList.setVisibility(View.VISIBLE);
            	final View headerView = result;
            	holder.visitorHeader.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The caption is a header cell of the horizontal list, so its parent is
						// that list; the tap scrolls it forward when at the start and back to the
						// start otherwise.
						HListView hListView = (HListView) v.getParent();
						if (hListView.getChildAt(0).getLeft() == 0) {
							hListView.smoothScrollByOffset(hListView.getMaxScrollAmount());
						} else {
							hListView.smoothScrollToPosition(0);
						}
						animateRefreshList(headerView, (ListView) FootListFragment.listView.getRefreshableView());
					}
				});
            	
            	// Visitors are looked up for the window between this header's time and the header
            	// above it.
            	ArrayList<Visitor> visitors = mainActivity.locationHelper
    					.getVisitors(listItem.timeMillis,
    							listItem.previousTimeMillis,
    							mainActivity.currentUid);
    			// With no visitors the caption and list are hidden and their adapter and click
    			// listener dropped, so a recycled header shows none of the last day's visitors.
    			if (visitors == null || visitors.size() <= 0) {
    				holder.visitorHeader.setVisibility(View.GONE);
    				holder.visitorHeader.setOnClickListener(null);
    				
    				holder.visitorList.setVisibility(View.GONE);
    				
    				holder.visitorHeader.setText("");
            		holder.visitorList.setAdapter(null);
    			} else {
    				// The tag hands the day title to the scroll listener, which hides it once the
    				// first cell is scrolled more than 80 dp to the left and shows it again on the
    				// way back.
    				holder.visitorList.setTag(holder.titleText);
    				holder.visitorList.setOnScrollListener(new AbsHListView.OnScrollListener() {
    					
    					@Override
    					public void onScrollStateChanged(AbsHListView view, int scrollState) {
    					}
    					
    					@Override
    					public void onScroll(AbsHListView view, int firstVisibleItem,
    							int visibleItemCount, int totalItemCount) {
    						if (view.getAdapter() == null
    								|| totalItemCount == 1) {
    							return;
    						}
    						TextView tv = (TextView) view.getTag();
    						if (tv.getVisibility() == View.VISIBLE && firstVisibleItem == 0 && view.getChildAt(0).getLeft() < -AppHelper.dpToPx(footListActivity, 80)) {
    							tv.setVisibility(View.GONE);
    						} else if (tv.getVisibility() == View.GONE && firstVisibleItem == 0 && view.getChildAt(0).getLeft() >= -AppHelper.dpToPx(footListActivity, 80)) {
    							tv.setVisibility(View.VISIBLE);
    						}
    					}
    				});

            		// One visitor uses a plain label; more append the count to a sized label.
            		if (visitors.size() == 1) {
            			holder.visitorHeader.setText(footListActivity.getString(R.string.visitors));
            		} else {
            			holder.visitorHeader.setText(
            				new StringBuilder(footListActivity.getString(R.string.visitors_size)).append(visitors.size()).toString());
            		}
            		VisitorAdapter adapter = new VisitorAdapter(inflater, visitors, refreshHelper.pinnedListView, holder.visitorList);
            		holder.visitorList.setAdapter(adapter);
    			}
            }
    		break;
        }
        case ROAD:
        	if (convertView == null) {
        		result = inflater.inflate(R.layout.feed_road, parent, false);
       		} else {
       			result = convertView;
       		}
        	// The road row expands to 55 dp only when the first feed reports an exit and the
        	// service is on; otherwise it collapses.
        	if (fakeFeed.isExit()
        			&& MainActivity.serviceEnabled) {
        		
        		FeedAdapter.expandView((ViewGroup) result, AppHelper.dpToPx(footListActivity, 55));
        	} else {
        		FeedAdapter.collapseView((ViewGroup) result);
        	}
        	break;
        case PLAYER:
        	if (convertView == null) {
        		result = inflater.inflate(R.layout.feed_player, parent, false);
        		holder = new ViewHolder();
        		holder.playButton = (ImageButton) result.findViewById(R.id.btn_play);
        		result.setTag(holder);
       		} else {
       			result = convertView;
       			holder = (ViewHolder) result.getTag();
       		}
        	
	        holder.playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		       		// The player is created lazily on the first tap, and its completion listener
		       		// holds this button so the icon can be reset.
		       		if (mediaPlayer == null) {
						mediaPlayer = MediaPlayer.create(footListActivity, R.raw.lzl_48k);
						mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(
								(ImageButton) v));
		       		}
		       		
	       			// A tap while playing stops and releases the player and clears the field, so
	       			// the next tap starts from a fresh player.
	       			if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
	       				mediaPlayer.release();
	       				mediaPlayer = null;
	       				((ImageButton)v).setBackgroundResource(R.drawable.hp_fresh_voice_2);
	       			} else {
	       				mediaPlayer.start();
	       				v.setBackgroundResource(R.drawable.audio_bg);
	       				playAnimation = (AnimationDrawable) v.getBackground();
	       				// The animation is started in a post, after this click is handled and the
	       				// new background is in place.
	       				v.post(new Runnable() {
							
							@Override
							public void run() {
								playAnimation.start();
							}
						});
	       			}
				}
			});
	        
	        break;
        case ENTER: 
        	if (convertView == null) {
        		result = inflater.inflate(R.layout.click_to_open, parent, false);
       		} else {
       			result = convertView;
       		}
        	// With the service already on, the prompt row collapses; otherwise it is shown at
        	// title height and tapping it turns the service on.
        	if (MainActivity.serviceEnabled) {
        		FeedAdapter.collapseView((ViewGroup) result);
        	} else {
        		result.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				// A logged-in user's footprint switch is updated; a user who is not logged
        				// in gets the service flag set and saved under a key that ends in the
        				// current friend's phone number.
        				if (MainActivity.loggedIn) {
        					AppHelper.updateFootprintSwitch(true, mainActivity);
        				}
        				// Services are started only when the engine is not ready, and any failure
        				// to start them is logged.
        				if (!mainActivity.ixnoriaService.isEngineReady()) {
	        				try {
	        					mainActivity.startServices();
	        				} catch (Exception e) {
	        					e.printStackTrace();
	        				}
        				}
        				AnimationHelper.collapseAndRemove(v, footListActivity.getResources().getDimensionPixelSize(R.dimen.title_height));
        				if (!MainActivity.loggedIn) {
        					MainActivity.serviceEnabled = true;
        					if (null != FriendshipManager.getInstance().getCurrentFriend())
	        				MyApplication.sharedPreferences.edit()
	        				.putBoolean("key_service_switch" + FriendshipManager.getInstance().getCurrentFriend().phone_number, MainActivity.serviceEnabled)
	        				.commit();
        				}
        			}
        		});
    			FeedAdapter.expandView((ViewGroup) result, footListActivity.getResources().getDimensionPixelSize(R.dimen.title_height));
        	}
        	break;
        case TIP:
        	if (convertView == null) {
        		result = inflater.inflate(R.layout.feed_tip, parent, false);
       		} else {
       			result = convertView;
       		}
        	// The tip appears at 37 dp only when there is a single feed that reports no exit.
        	if (feeds.size() == 1 && !fakeFeed.isExit()) {
        		FeedAdapter.expandView((ViewGroup) result, AppHelper.dpToPx(footListActivity, 37));
        	} else {
        		FeedAdapter.collapseView((ViewGroup) result);
        	}
        	break;
        case HELP: {
			if (convertView == null) {
				result = inflater.inflate(R.layout.feed_item_help, parent, false);
				holder = new ViewHolder();
		        holder.icon = (ImageView) result.findViewById(R.id.feed_icon);
		        holder.titleText = (TextView) result.findViewById(R.id.feed_title);
		        holder.subtitleText = (TextView) result.findViewById(R.id.feed_subtitle);
		        holder.feedLayout = result.findViewById(R.id.feed_layout);
		        holder.bubble = (ImageView) result.findViewById(R.id.img_bubble);
	            result.setTag(holder);
			} else {
				result = convertView;
				holder = (ViewHolder) result.getTag();
			}
			holder.titleText.setText(fakeFeed.getName());
			// An empty click listener takes the tap so it does nothing.
			holder.feedLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			Date time = new Date(fakeFeed.startTime * 1000L);
			SimpleDateFormat timeFormat = new SimpleDateFormat("约HH:mm到达", Locale.CHINA);  
    		holder.subtitleText.setText(timeFormat.format(time));
    		// Pulses the bubble image each time the help row is bound.
    		AnimationHelper.pulseView(holder.bubble);
			break;
        }
        default:
        	// Unknown types hand back the recycled view unchanged.
        	result = convertView;
        	break;
        }
        return result; 
    } 

	@Override
	public void onMapLoaded() {
		if (feeds == null || feeds.size() == 0) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, map.getMinZoomLevel()));
		} else if (map.getMapScreenMarkers().size() == 0) {
			setFocusIndex(focusIndex);
		}
	}

	/**
	 * The row currently swiped open, or null; the swipe listener in getView keeps it to one row.
	 */
	public SwipeItem openSwipeItem;
	/**
	 * Empties both lists in place without notifying the list, so the caller must refresh the list
	 * view itself.
	 */
	public void clearFeeds() {
		if (feeds != null) {
			feeds.clear();
		}
		if (items != null) {
			items.clear();
		}
	}
	
	public static void animateRefreshList(final View headerView, final ListView refreshableView) {
		// Runs only while the header sits at the top of the list; for one second each animation
		// frame invalidates the list's views, and the animated values themselves are not used.
		if (headerView.getTop() == 0) {
			com.nineoldandroids.animation.ValueAnimator animator = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[] {0, 20});
			animator.setDuration(1000L);
			animator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
					refreshableView.invalidateViews();
				}
			});
			animator.start();
		}
	}
}
