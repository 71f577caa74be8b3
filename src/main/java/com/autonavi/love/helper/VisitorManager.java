/*
 * Serves visitor records for a time range from an in-memory list, falling back to StayDao and
 * keeping what it loads. fetchVisitors asks the server for visitors of the current user's feeds,
 * sending one start time per day. It saves the response to the database through saveVisitors but
 * does not fill the in-memory list.
 */
package com.autonavi.love.helper;

import android.text.TextUtils;

import com.autonavi.love.MainActivity;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.StayVisitsRequest;
import com.autonavi.server.aos.responsor.StayVisitorsResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

/**
 * 访问者缓存
 *
 */
public class VisitorManager {
	private ArrayList<Visitor> visitors;
	MainActivity activity;

	public VisitorManager(MainActivity aty) {
		activity = aty;
	}

	/**
	 * @param beginTime
	 * @param endTime
	 * @param phone 当前用户
	 * @return 时间段内的访问列表
	 */
	public ArrayList<Visitor> getVisitors(long beginTime, long endTime, String phone) {
		// Both bounds are rounded down to day starts. Example: 10:00 to 18:00 on one day becomes
		// that midnight to the next midnight. Across different days, the end day itself is
		// excluded.
		long beginDay = TimeFormatter.getDayStart(beginTime).getTime();
		long endDay = TimeFormatter.getDayStart(endTime).getTime();
		if(beginDay == endDay){
			endDay += 24 * 60 * 60 * 1000;
		}
		ArrayList<Visitor> result = null;
		if(visitors != null){
			result = new ArrayList<Visitor>();
			for(Visitor v : visitors){
				// visit_time is in seconds, hence the multiplication by 1000 before comparing with
				// millisecond bounds.
				if((v.visit_time * 1000L) < beginDay || (v.visit_time * 1000L) >= endDay) continue;
				result.add(v);
			}
		}
		// The database is opened, queried and closed only when memory yields nothing. Its rows are
		// appended to the in-memory list.
		if(result == null || result.size() <= 0){
			StayDao.getInstance().openDatabase();
			result = StayDao.getInstance().loadVisitors(beginDay, endDay, phone);
			StayDao.getInstance().closeDatabase();
			if(result.size() > 0){
				if(visitors == null){
					visitors = new ArrayList<Visitor>();
				}
				visitors.addAll(result);
			}
		}
		return result;
	}

	/***
	 * 将visitors存入数据库。
	 * @param vs
	 */
	public void saveVisitors(ArrayList<Visitor> vs, String phone){
		// Empty or null input never opens the database.
		if(vs == null || vs.size() == 0)return;
		StayDao.getInstance().openDatabase();
		StayDao.getInstance().saveVisitors(vs, phone);
		StayDao.getInstance().closeDatabase();
	}

	/***
	 * 根据逛逛列表来获取逛逛的浏览信息。
	 * @param feeds
	 * @param uid 当前用户user_id
	 */
	public void fetchVisitors(ArrayList<Feed> feeds, final String uid){
		if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(activity.currentUid)){
			return;
		}
		
		// Works only for the id the activity currently holds.
		if(!uid.equals(activity.currentUid)) return;
		/**
		 * 放起始时间！
		 */
		StringBuilder sb = new StringBuilder();
		long lastDate = -1;
		for(Feed feed : feeds){
			// A start time is added only when its day differs from the previous feed's day.
			// Consecutive feeds on the same day send one value.
			if(lastDate == -1 || (TimeFormatter.getDayStart(lastDate).getTime() != TimeFormatter.getDayStart(feed.startTime * 1000L).getTime())){
				sb.append(feed.startTime + ",");
			}
			lastDate = feed.startTime * 1000L;
		}
		if(sb.length() == 0) return;
		sb.subSequence(0, sb.length() - 1);
		
		final StayVisitsRequest request = new StayVisitsRequest(activity.getApplicationContext(),
				sb.toString());

		HttpHelper.get(activity.getApplicationContext(), request.buildUrl(), new TypeToken<StayVisitorsResponsor>(){},
				new FutureCallback() {

			@Override
			public void onCompleted(Exception e, Object t) {
				handleResponse(e, (StayVisitorsResponsor)t);
			}

			public void handleResponse(Exception e, StayVisitorsResponsor response){
				// Only successful, non-empty responses are written, under uid.
				if(response != null && response.result
						&& response.visits != null && response.visits.size() > 0){
					saveVisitors(response.visits, uid);
				}
			}
		});
	}
}
