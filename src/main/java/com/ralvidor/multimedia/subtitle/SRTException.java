/*
 * Unchecked base exception for the subtitle code, built from either a message or a wrapped cause.
 */
package com.ralvidor.multimedia.subtitle;

public class SRTException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public SRTException(String message) {
		super(message);
	}
	
	public SRTException(Throwable cause) {
		super(cause);
	}

}
