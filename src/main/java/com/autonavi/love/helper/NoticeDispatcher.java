/*
 * Turns the notice block of each server response into per-type unread counts and pushes summed
 * counts to registered listeners. It also reacts to error responses with toasts or a forced
 * logout. handleNotice first checks the response for errors on the caller's thread, then parses
 * counts on a new thread, stores them on the NoticeType constants and calls notifyCounts. Through
 * the Handler, each listener receives the sum over only the types it registered.
 */
package com.autonavi.love.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.R;
import com.autonavi.love.listener.IndexFilter;
import com.autonavi.love.data.Notice;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.dialog.LoginExceptionToast;
import com.autonavi.server.aos.responsor.AosResponsor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知消息的记录与通知
 * 
 */
public class NoticeDispatcher {
	/**
	 * Maps each listener to the types it watches; registering the same listener again replaces its
	 * types.
	 */
	private Map<NoticeCountListener, NoticeType[]> callbacks;
	private static volatile NoticeDispatcher instance = null;
	/**
	 * Handler() binds to the Looper of the thread that first calls getInstance, so that thread
	 * must have one. Counts are delivered on that thread.
	 */
	private Handler handler = new Handler();
	private SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences("notice_cache", Context.MODE_PRIVATE);
	private IndexFilter errorHandler;

	private NoticeDispatcher() {
		callbacks = new HashMap<NoticeCountListener, NoticeType[]>();
	}

	public static NoticeDispatcher getInstance() {
		if (instance == null) {
			synchronized (NoticeDispatcher.class) {
				if (instance == null) {
					instance = new NoticeDispatcher();
				}
			}
		}
		return instance;
	}

	public synchronized void registerCallback(NoticeCountListener listener, NoticeType... types){
		callbacks.put(listener, types);
	}

	public synchronized void unregisterCallback(NoticeCountListener callback){
		callbacks.remove(callback);
	}

	/**
	 * Synchronized with register and unregister, so the map cannot change during the loop.
	 */
	private synchronized void notifyCounts(List<NoticeType> noticeTypes){
		for (Map.Entry<NoticeCountListener, NoticeType[]> entry :callbacks.entrySet()) {
			if(entry.getKey() == null)continue;
			dispatchCount(entry, noticeTypes);
		}
	}

	private void dispatchCount(Map.Entry<NoticeCountListener, NoticeType[]> entry, List<NoticeType> noticeTypes){
		// Example: a listener watching Letter and Reply receives 5 when letter is 2, reply is 3
		// and comment is 5. A type listed twice at registration is counted twice.
		int total = 0;
		for(NoticeType noticeType : noticeTypes){
			for(NoticeType el : entry.getValue()){//只统计当前listener关注的noticeType
				if(el == noticeType){
					total += noticeType.getCount();
				}
			}
		}
		// No callback is posted for a zero sum, so listeners never get a count of 0 from here.
		if(total <= 0) return;
		//通知当前需要计数的页面。
		final Map.Entry<NoticeCountListener, NoticeType[]> callbackEntry = entry;
		final int tempTotal = total;
		handler.post(new Runnable() {

			@Override
			public void run() {
				callbackEntry.getKey().onCountChanged(tempTotal);
			}
		});
	}

	public void handleNotice(final AosResponsor res) {
		// Errors are handled on the calling thread, which can show toasts and so needs a Looper.
		handleError(res);
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NoticeType> noticeTypes = new ArrayList<NoticeType>();
				// Returns early when the notice is missing or its total is not positive. The
				// previous counts on the enum stay untouched and nobody is notified.
				if(res == null || res.notice == null) return;
				Notice notice = res.notice;
				if (notice.total <= 0)
					return;
				// Each type with a positive count is set and queued, and every other type is reset
				// to 0, so the enum reflects only the latest notice.
				if(notice.feedback > 0){
					NoticeType.Feedback.setCount(notice.feedback);
					noticeTypes.add(NoticeType.Feedback);
				}else{
					NoticeType.Feedback.setCount(0);
				}
				if(notice.invite_result > 0){
					NoticeType.InviteResult.setCount(notice.invite_result);
					noticeTypes.add(NoticeType.InviteResult);
				}else{
					NoticeType.InviteResult.setCount(0);
				}
				if(notice.accept_invite > 0){
					NoticeType.AcceptInvite.setCount(notice.accept_invite);
					noticeTypes.add(NoticeType.AcceptInvite);
				}else{
					NoticeType.AcceptInvite.setCount(0);
				}
				if(notice.cancel_follow > 0){
					NoticeType.CancelFollow.setCount(notice.cancel_follow);
					noticeTypes.add(NoticeType.CancelFollow);
				}else{
					NoticeType.CancelFollow.setCount(0);
				}
				if(notice.poi_upgrade > 0){
					NoticeType.PoiUpgrade.setCount(notice.poi_upgrade);
					noticeTypes.add(NoticeType.PoiUpgrade);
				}else{
					NoticeType.PoiUpgrade.setCount(0);
				}
				if(notice.pickhorn > 0){
					NoticeType.Pickhorn.setCount(notice.pickhorn);
					noticeTypes.add(NoticeType.Pickhorn);
				}else{
					NoticeType.Pickhorn.setCount(0);
				}
				if(notice.visited > 0){
					NoticeType.Visited.setCount(notice.visited);
					noticeTypes.add(NoticeType.Visited);
				}else{
					NoticeType.Visited.setCount(0);
				}
				if(notice.reply > 0){
					NoticeType.Reply.setCount(notice.reply);
					noticeTypes.add(NoticeType.Reply);
				}else{
					NoticeType.Reply.setCount(0);
				}
				if(notice.contact_invite > 0){
					NoticeType.ContactInvite.setCount(notice.contact_invite);
					noticeTypes.add(NoticeType.ContactInvite);
				}else{
					NoticeType.ContactInvite.setCount(0);
				}
				if(notice.contact_result > 0){
					NoticeType.ContactResult.setCount(notice.contact_result);
					noticeTypes.add(NoticeType.ContactResult);
				}else{
					NoticeType.ContactResult.setCount(0);
				}
				if(notice.user_card > 0){
					NoticeType.UserCard.setCount(notice.user_card);
					noticeTypes.add(NoticeType.UserCard);
				}else{
					NoticeType.UserCard.setCount(0);
				}
				if(notice.badweather > 0){
					NoticeType.BadWeather.setCount(notice.badweather);
					noticeTypes.add(NoticeType.BadWeather);
				}else{
					NoticeType.BadWeather.setCount(0);
				}
				if(notice.alertweather > 0){
					NoticeType.AlertWeather.setCount(notice.alertweather);
					noticeTypes.add(NoticeType.AlertWeather);
				}else{
					NoticeType.AlertWeather.setCount(0);
				}
				if(notice.kaojin > 0){
					NoticeType.Kaojin.setCount(notice.kaojin);
					noticeTypes.add(NoticeType.Kaojin);
				}else{
					NoticeType.Kaojin.setCount(0);
				}
				if(notice.letter > 0){
					NoticeType.Letter.setCount(notice.letter);
					noticeTypes.add(NoticeType.Letter);
				}else{
					NoticeType.Letter.setCount(0);
				}
				if(notice.new_contact > 0){
					NoticeType.NewContact.setCount(notice.new_contact);
					noticeTypes.add(NoticeType.NewContact);
				}else{
					NoticeType.NewContact.setCount(0);
				}
				if(notice.card_invite > 0){
					NoticeType.CardInvite.setCount(notice.card_invite);
					noticeTypes.add(NoticeType.CardInvite);
				}else{
					NoticeType.CardInvite.setCount(0);
				}
				if(notice.card_contact > 0){
					NoticeType.CardContact.setCount(notice.card_contact);
					noticeTypes.add(NoticeType.CardContact);
				}else{
					NoticeType.CardContact.setCount(0);
				}
				if(notice.comment > 0){
					NoticeType.Comment.setCount(notice.comment);
					noticeTypes.add(NoticeType.Comment);
				}else{
					NoticeType.Comment.setCount(0);
				}
				if(notice.favour > 0){
					NoticeType.Favour.setCount(notice.favour);
					noticeTypes.add(NoticeType.Favour);
				}else{
					NoticeType.Favour.setCount(0);
				}
				if(notice.concern > 0){
					NoticeType.Concern.setCount(notice.concern);
					noticeTypes.add(NoticeType.Concern);
				}else{
					NoticeType.Concern.setCount(0);
				}
				if(notice.special_poi > 0){
					NoticeType.SpecialPoi.setCount(notice.special_poi);
					noticeTypes.add(NoticeType.SpecialPoi);
				}else{
					NoticeType.SpecialPoi.setCount(0);
				}
				
				notifyCounts(noticeTypes);
			}
		}).start();
	}

	/**
	 * 处理响应中的错误：未登录时退出登录，code为-2时提示并退出登录，其余错误toast提示。
	 * @param responsor
	 */
	private void handleError(AosResponsor responsor) {
		if(responsor == null){
			return;
		}
		// An installed filter that accepts the code consumes the error completely.
		if(errorHandler != null){
			if(errorHandler.accept(responsor.code)){
				return;
			}
		}
		// A logged-out response forces a logout whatever its code.
		if (!responsor.is_login) {
			logoutToPhone();
		}else if (!responsor.result && responsor.code != -1) { // 出现非网络异常的情况，
			boolean toastShown = false;
			// For code -2 while logged in, the special toast is shown and the logout is posted to
			// the handler instead of running here.
			if(responsor.code == -2 && MainActivity.loggedIn) {
				LoginExceptionToast.create(MyApplication.getInstance()).show();
				handler.post(new Runnable() {
					@Override
					public void run() {
						logoutToPhone();
					}

				});
				toastShown = true;
			}
			//没被踢掉,需toast出来。//-1已处理
			if(responsor.code != 25 && !toastShown){
				if(TextUtils.isEmpty(responsor.message)){
					responsor.message = MyApplication.getInstance().getString(R.string.unknown_error);
				}
				Toast.makeText(MyApplication.getInstance(), responsor.message, Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * 退出登录并跳转到PhoneActivity
	 */
	public void logoutToPhone() {
		// When the top activity is not MainActivity, it is finished only if a MainActivity exists;
		// without one the method does nothing.
		if(MyApplication.baseActivity != null 
				&& MyApplication.baseActivity.getClass() != MainActivity.class) {
			if(MyApplication.fragmentActivity == null) {
				return;
			}
			MyApplication.baseActivity.finish();
		}
		if(MyApplication.fragmentActivity != null) {
			final MainActivity activity = (MainActivity)MyApplication.fragmentActivity;
			// Logs out, opens PhoneActivity, then finishes MainActivity and every stacked activity
			// that is not a PhoneActivity.
			activity.logout();
			activity.startActivity(new Intent(activity, PhoneActivity.class));
			MyApplication.fragmentActivity.finish();
			for (Activity a : MyApplication.activityStack) {
				if(a.getClass() != PhoneActivity.class)
					a.finish();
			}
		}

	}

	public interface NoticeCountListener{
		public void onCountChanged(int count);
	}

	/**
	 * Counts live on the enum constants and are shared process-wide. Every notice with a positive
	 * total overwrites all of them.
	 */
	public enum NoticeType{
		Feedback,AcceptInvite,InviteResult,
		CancelFollow,Comment,Favour,PoiUpgrade,
		Pickhorn,Visited,Reply,UserCard,
		Letter,Kaojin,AlertWeather,BadWeather
		,ContactInvite,ContactResult,Concern,
		NewContact,CardInvite,CardContact,
		SpecialPoi;
		
		private int count;
		public void setCount(int count){
			this.count = count;
		}
		
		public int getCount(){
			return count;
		}

	}

	/**
	 * handleError consults this filter before anything else.
	 */
	public void setErrorHandler(IndexFilter errorHandler) {
		this.errorHandler = errorHandler;
	}
}
