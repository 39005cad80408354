// Stand-in for the MDM client AIDL library's reply of a service call.
package com.garravel.android.aidl;

public class ServiceResponse {
	private int mCode;
	private String mMessage;

	public ServiceResponse(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public int getResponseCode() {
		return mCode;
	}

	public String getResponseMessage() {
		return mMessage;
	}
}
