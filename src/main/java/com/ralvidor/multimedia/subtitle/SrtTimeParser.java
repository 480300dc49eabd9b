package com.ralvidor.multimedia.subtitle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class for parsing stringified time segments of the form
 * {@code HH:MM:SS,mmm}.
 */
public class SrtTimeParser {
	
	/**
	 * A parsed value is that time of day on the epoch day in the default time zone. One formatter
	 * is shared by all callers.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss,SSS");

	/**
	 * Parses a stringified date/time point of the form {@code HH:MM:SS,mmm}.
	 * 
	 * @param time a stringified time
	 * @return A {@link Date} representing {@code time}.
	 * @throws ParseException if {@code time} does not have that form
	 */
	public static Date parse(String time) throws ParseException {
		return timeFormat.parse(time);
	}
}
