/*
 * Keeps cues sorted by number in a TreeSet, with at most one cue per number; iteration yields them
 * in ascending order.
 */
package com.ralvidor.multimedia.subtitle;

import java.util.Iterator;
import java.util.TreeSet;

public class SrtCueSet implements Iterable<SrtCue>, Cloneable {

	private final TreeSet<SrtCue> cues;

	public SrtCueSet() {
		this.cues = new TreeSet<SrtCue>();
	}

	public SrtCueSet(SrtCueSet other) {
		cues = new TreeSet<SrtCue>(other.cues);
	}

	public void add(SrtCue cue) {
		// TreeSet.add keeps an existing equal element, so the old cue with the same number is
		// removed first to let the new one replace it.
		remove(cue);
		cues.add(cue);
	}

	public void remove(SrtCue cue) {
		cues.remove(cue);
	}

	@Override
	public Object clone() {
		return new SrtCueSet(this);
	}

	@Override
	public Iterator<SrtCue> iterator() {
		return cues.iterator();
	}

}
