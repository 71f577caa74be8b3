/*
 * Receives one request's outcome: a body, an I/O error or another exception.
 */
package com.ixnoria.sdk.network;

import java.io.IOException;

public interface ResultCallback {
	
	public void onResponse(String response);
	public void onIoError(IOException e);
	public void onError(Exception e);	
}
