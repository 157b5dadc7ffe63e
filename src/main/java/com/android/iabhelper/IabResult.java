/*
 * Pairs an in-app billing response code with a message: a null or blank message becomes the code's
 * description, otherwise the description is appended in parentheses.
 */
package com.android.iabhelper;

public class IabResult {
	int response;

	public IabResult(int response, String message) {

		this.response = response;
		if (null == message || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: "
					+ IabHelper.getResponseDesc(response) + ")";
		}
	}

	public String getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}

	String message;
}
