/*
 * Runs API requests one at a time on a single background Looper thread, shared through a
 * singleton. enqueue packs the URL, bundle, method and callback into a HashMap message. The
 * thread's handler unpacks it, calls apiClient.request synchronously and passes the outcome to the
 * ResultCallback. enqueue may be called from any thread, because it blocks until the worker has
 * created its handler.
 */
package com.ixnoria.sdk.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.sdk.logging.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class AsyncApiRunner {

	private static final String TAG = AsyncApiRunner.class.getSimpleName();
	/**
	 * The first getInstance call creates this, and its ApiClient is kept for every later request.
	 */
	private static AsyncApiRunner instance = null;

	protected ApiClient apiClient;
	/**
	 * Keys of the HashMap that carries one request from enqueue to handleMessage; both sides must
	 * use the same keys.
	 */
	private static String KEY_URL = "INPUT_URL";
	private static String KEY_PARAMS = "INPUT_PARAM";
	private static String KEY_METHOD = "INPUT_METHOD";
	private static String KEY_CALLBACK = "INPUT_CALLBACK";
	
	private RequestThread requestThread = null;
	
	private AsyncApiRunner( ApiClient apiClient ){
		this.apiClient = apiClient;
		requestThread = new RequestThread();
		requestThread.start();
	}
		
	/**
	 * Later calls return the existing runner and ignore their apiClient argument.
	 */
	public static AsyncApiRunner getInstance( ApiClient apiClient ){
		if(instance == null ){
			instance = new AsyncApiRunner(apiClient);
		}
		return instance;
	}
	
	public void enqueue(String url , Bundle parameters , String method , ResultCallback callback){
		HashMap<String, Object> parametersMsg = new HashMap<String, Object>();
		parametersMsg.put(KEY_URL, url);
		parametersMsg.put(KEY_PARAMS, parameters);
		parametersMsg.put(KEY_METHOD, method);
		parametersMsg.put(KEY_CALLBACK, callback);
		Message msg = new Message();
		msg.obj = parametersMsg;
		// handler is assigned on the worker thread; wait until that thread has set it.
		requestThread.awaitHandler().sendMessage(msg);
		
	}
	
	/*
	 * Reuse the same thread. Making requests run in sequential order in the background.
	 */
	private static class RequestThread extends Thread{
		
		public	RequestHandler handler;
		private final CountDownLatch ready = new CountDownLatch(1);
		
		public RequestThread(){
			this.setName("ALNetworkThread");
		}
		
		/**
		 * An interrupt is swallowed and the wait is retried until the latch opens. The interrupt
		 * flag is then set again, so the caller still sees it.
		 */
		private RequestHandler awaitHandler(){
			boolean interrupted = false;
			while(true){
				try {
					ready.await();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if(interrupted){
				Thread.currentThread().interrupt();
			}
			return handler;
		}
		
		@Override
		public void run(){
			Looper.prepare();
			
			// create a handler to handle network event
			handler = new RequestHandler();
			// The count drops only after the handler is assigned, and CountDownLatch makes that
			// assignment visible to any thread returning from await.
			ready.countDown();
			
			// start message loop
			Looper.loop();
		}
		
	}
	
	 private static class RequestHandler extends Handler {
	
		@Override
		public void handleMessage(Message msg) {
			
			if(instance == null){
				Logger.logError(TAG, "error ALNetworkThreadHandler received msg while AsyncALNetworkRunner not initialzed");
			}else{
				HashMap<String, Object> parametersMsg = (HashMap<String, Object>) msg.obj;
				String url = (String) parametersMsg.get(KEY_URL);
				Bundle bundle = (Bundle) parametersMsg.get(KEY_PARAMS);
				String method = (String) parametersMsg.get(KEY_METHOD);
				
				ResultCallback callback = (ResultCallback) parametersMsg.get(KEY_CALLBACK);

                Logger.logInfo(TAG, "url+" + url);
                Logger.logInfo(TAG, bundle.toString());

				// MalformedURLException is caught before IOException because it is a subclass of
				// it. Any other exception, such as a NullPointerException from a null URL, is
				// passed to logInfo, which does nothing, so the callback is not called.
				try {
					String result = instance.apiClient.request(url, bundle, method);
					callback.onResponse(result);
				} catch (MalformedURLException e){
					callback.onError(e);					
				} catch (IOException e) {
					callback.onIoError(e);
				} catch (Exception e){// for invalid data of bundle's params 
					Logger.logInfo(TAG, "Exception in AsyncALNetworkRunner.request: "+e.getMessage());
				}	
			}
		}
	 }		
}
