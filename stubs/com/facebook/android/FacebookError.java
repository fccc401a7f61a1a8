/*
 * Stand-in for the Facebook SDK's error, part of the sign-in and posting stand-in.
 */
package com.facebook.android;

public class FacebookError extends Exception {

	/**
	 * Only the message is kept; the SDK's class also carries an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
