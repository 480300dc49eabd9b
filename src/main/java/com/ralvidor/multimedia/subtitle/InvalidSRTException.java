/*
 * An unchecked SRTException subtype built only from a message.
 */
package com.ralvidor.multimedia.subtitle;

public class InvalidSRTException extends SRTException {
	
	private static final long serialVersionUID = 1L;

	public InvalidSRTException(String msg) {
		super(msg);
	}
}
