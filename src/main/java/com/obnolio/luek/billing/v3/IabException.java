/*
 * Checked exception that carries an IabResult. The constructors that take a code and message wrap
 * them in a new IabResult, and that result's message becomes the exception message.
 */
package com.obnolio.luek.billing.v3;

public class IabException extends Exception {

	IabResult mResult;
	public IabException(IabResult r) { 
		this(r, null); 
	}
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	public IabException(IabResult r, Exception cause) { 
		super(r.getMessage(), cause); 
		mResult = r; 
	}
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}
	public IabResult getResult()  { 
		return mResult; 
	}
}
