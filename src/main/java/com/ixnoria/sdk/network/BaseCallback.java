/*
 * Turns the raw response text into calls on a CallbackListener. A JSON body whose "status" is
 * "ok", in any case, goes to the subclass's onJsonResponse. Any other status is reported as
 * SERVER_ERROR with the server's message. Parse failures, I/O errors and exceptions thrown by
 * onJsonResponse are all reported as GENERAL_ERROR.
 */
package com.ixnoria.sdk.network;

import java.io.IOException;

import org.json.JSONObject;

import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.model.ServerCallbackType;

public abstract class BaseCallback implements ResultCallback {
	
	protected CallbackListener callback=null;
	
	public BaseCallback(CallbackListener callback){
		this.callback=callback;
	}
	
	@Override
	public void onError(Exception e) {	
		notifyCallback(ServerCallbackType.GENERAL_ERROR_CALLBACK, e.getMessage());
		
	}

	@Override
	public void onIoError(IOException e) {
		notifyCallback(ServerCallbackType.GENERAL_ERROR_CALLBACK, e.getMessage());
	}
	
	public void notifyCallback(ServerCallbackType type, Object status){
		if(callback!=null){
			callback.onCallback(type, status);
		}
	}

	@Override
	public void onResponse(String response) {
		try {
			//need for processing & validating the raw response
			JSONObject resp = new JSONObject(response);
			// A missing status counts as "error". For example, {"status":"OK"} passes, while
			// {"message":"x"} becomes a server error with message "x".
			if(resp!= null && resp.optString("status", "error").equalsIgnoreCase("ok")){
				onJsonResponse(resp);
			}else{
				// return the server error message
				String message=resp.optString("message", "General Server Error!");
				notifyCallback(ServerCallbackType.SERVER_ERROR_CALLBACK, message);
			} 
		}catch (Exception exception) {
			exception.printStackTrace();
			notifyCallback(ServerCallbackType.GENERAL_ERROR_CALLBACK, exception.getMessage());
		}
	}
	
	abstract public void onJsonResponse(JSONObject response) throws Exception;

}
