/*
 * Checked exception for failures while finding the network interface or registering its addresses.
 * Every constructor only passes its arguments to the matching Exception constructor.
 */
package com.jaldalor.consulrestclient;

public class NetworkInitializationException extends Exception {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -5326366201401629502L;
	
	public NetworkInitializationException() {
		super();
	}

	public NetworkInitializationException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	public NetworkInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkInitializationException(String message) {
		super(message);
	}

	public NetworkInitializationException(Throwable cause) {
		super(cause);
	}

}
