/*
 * Checked exception pairing a message with the cause it wraps.
 */
package com.zenratec.utv.settop.relay;

public class UTVRelayServiceException extends Exception {

	public UTVRelayServiceException(String message, Throwable ex) {
		super(message, ex);
	}

}
