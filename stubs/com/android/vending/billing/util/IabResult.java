// Stand-in for Google Play's in-app billing result: a response code and its message.
package com.android.vending.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	/**
	 * Keeps the message as given; the sample's IabResult adds the response's description.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
