package com.obnolio.luek.billing.v3;

/**
 * Outcome of a billing operation: the store's response code and a message for the log.
 */
public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}
	public int getResponse() {
		return mResponse;
	}
	public String getMessage() {
		return mMessage;
	}
	public boolean isSuccess() {
		// Only the OK code counts as success; every other response, known or not, is a failure.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
