// Replaces the modified Netroid library's NetroidError (com.duowan.mobile.netroid): own code written from the app's callers.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {

	/** The server's answer, or null when none came (connection or file error). */
	public final NetworkResponse networkResponse;

	public NetroidError(NetworkResponse response) {
		super("HTTP " + response.statusCode);
		networkResponse = response;
	}

	public NetroidError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
