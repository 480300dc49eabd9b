/*
 * An unchecked SRTException subtype built from either a message or an underlying cause, so callers
 * can catch it by type.
 */
package com.ralvidor.multimedia.subtitle;

public class SRTReaderException extends SRTException {
	
	private static final long serialVersionUID = 1L;

	public SRTReaderException(String message) {
		super(message);
	}
	
	public SRTReaderException(Throwable cause) {
		super(cause);
	}
	
}
