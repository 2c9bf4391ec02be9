/*
 * Callback for an HTTP request: the reply text, or a failure.
 */
package com.elravik.Util;

public interface SdkHttpListener {
	void onResponse(String response);
	void onError();
}
