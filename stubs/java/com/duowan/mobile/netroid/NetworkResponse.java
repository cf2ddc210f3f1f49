// Replaces the modified Netroid library's NetworkResponse (com.duowan.mobile.netroid): own code written from the app's callers.
package com.duowan.mobile.netroid;

public class NetworkResponse {

	public final int statusCode;

	public NetworkResponse(int statusCode) {
		this.statusCode = statusCode;
	}
}
