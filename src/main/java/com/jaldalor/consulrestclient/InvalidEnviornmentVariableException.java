/*
 * Checked exception thrown when a required environment variable is unset. Every constructor only
 * passes its arguments to the matching Exception constructor.
 */
package com.jaldalor.consulrestclient;

public class InvalidEnviornmentVariableException extends Exception {

	/**
	 * Fixed serialization id, so serialized instances stay readable while it is unchanged.
	 */
	private static final long serialVersionUID = 5460606573159837554L;

	public InvalidEnviornmentVariableException() {
		super();
	} 


	public InvalidEnviornmentVariableException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
	public InvalidEnviornmentVariableException(String message, Throwable cause) {
		super(message, cause);
	}

	
	public InvalidEnviornmentVariableException(String message) {
		super(message);
	}

	
	public InvalidEnviornmentVariableException(Throwable cause) {
		super(cause);
	}
	
	

}
