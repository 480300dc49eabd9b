/*
 * Holds one subtitle cue: its sequence number, start and end times, and text lines. Ordering and
 * equality use the number alone, so a sorted set treats two cues with the same number as one,
 * whatever their times or text.
 */
package com.ralvidor.multimedia.subtitle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SrtCue implements Comparable<SrtCue> {
	
	public final int number;
	public final Date startTime, endTime;
	
	/**
	 * The text lines of the current cue.
	 */
	public final List<String> text;

	public SrtCue(int number, Date start, Date end, List<String> text) {
		this.number = number;
		this.startTime = start;
		this.endTime = end;
		// The lines are copied into a new list, so later changes to the caller's list do not reach
		// the cue.
		this.text = new ArrayList<String>(text);
	}

	@Override
	public int compareTo(SrtCue other) {
		return Integer.compare(number, other.number);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (SrtCue.class != obj.getClass())
			return false;
		SrtCue other = (SrtCue) obj;
		return number == other.number;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (number ^ (number >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "SRT [number=" + number + ", startTime=" + startTime
				+ ", endTime=" + endTime + ", text=" + text + "]";
	}

}
