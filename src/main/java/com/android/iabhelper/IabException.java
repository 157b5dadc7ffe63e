package com.android.iabhelper;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an
 * associated
 * IabResult (an error). To get the IAB result that caused this exception to be
 * thrown, call {@link #getResult}.
 */
public class IabException extends Exception {
	/**
	 * The exception message comes from the result, so it already includes the response
	 * description.
	 */
	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * All other constructors end here; the cause may be null.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB Result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}

	IabResult mResult;
}
