/*
 * An ArrayList of Track with a public loaded flag, lookup of an entry by its file, and an in-place
 * sort that puts the newest startTime first.
 */
package com.sylatra;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class FileEntryList extends java.util.ArrayList<Track> {
	public boolean loaded;

	FileEntryList() {
	}

	/**
	 * Negative when track1 started later, so later tracks sort first; for example, start times 200
	 * and 100 give -1.
	 */
	private static int compareByTimeDesc(Track track1, Track track2) {
		if (track1.startTime == track2.startTime) return 0;
		return track1.startTime > track2.startTime ? -1 : 1;
	}

	/**
	 * Returns the first entry whose file equals item, or null when none does.
	 */
	public Track findByFile(File item) {
		for (Track entry : this) {
			if (entry.getFile().equals(item)) {
				return entry;
			}
		}
		return null;
	}

	public void sortByTime() {
		Collections.sort(this, (track1, track2) -> compareByTimeDesc(track1, track2));
	}

	FileEntryList(Collection collection) {
		super(collection);
	}
}
