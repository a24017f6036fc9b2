/*
 * Checked exception holding a message and an optional cause; the broker client wraps its failures
 * in it.
 */
package com.zenratec.utv.settop.client;

public class UTVCommunicationException extends Exception {

	public UTVCommunicationException(String message) {
		super(message);
	}

	public UTVCommunicationException(String message, Throwable ex) {
		super(message, ex);
	}

}
