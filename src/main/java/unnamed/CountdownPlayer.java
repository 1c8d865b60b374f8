package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;

/**
 * Steps through the loaded interval entries one wall-clock second at a time. Timestamps are whole
 * seconds, and update() drives all progress.
 */
public final class CountdownPlayer {

	private RecordSetMidlet owner;
	private Settings store;
	private RecordComparatorHandle settings;
	private RecordTemplate template;
	private Vector entries;
	private int pauseTicks = 0;
	private int index;

	/// Start time of current session, in seconds since the epoch
	private int startTime = Integer.MIN_VALUE;
	
	/// End time of current session
	private int endTime = Integer.MIN_VALUE;
	
	/// Start time of the current interval, in seconds
	private int startedAt;
	
	/// Time of the last pause in seconds, 0 if not paused
	private int pausedAt = 0;
	
	private long resumeAt;
	private boolean paused;
	private String name;
	private int lastSecond = -1, state;
	
	private int mode;// 0 none, 1 first interval only, 2 every interval
	private int maxRepeats;// 0 repeats forever
	private boolean wrapPending;
	private int repeatCount;
	private int background;

	private IntervalEntry current;
	private int pendingIndex;
	private IntervalEntry pendingEntry;
	private int offset;
	private int[] levels;
	private int count;

	private int reserved;// not used

	public CountdownPlayer(RecordSetMidlet midlet, String setName, Settings settings) {
		this.owner = midlet;
		this.name = setName;
		this.store = settings;
		
		// Load settings
		settings.initRecords();
		template = settings.getTemplate();
		this.settings = settings.getRecordComparator();
		// The value indices follow the Settings label order: 0 vibrate, 1 countdown, 2 volume, 3
		// repeats, 4 backlight, 5 background, 6 end sound.
		int[] values = settings.loadValues();
		mode = values[1];
		background = values[5];
		owner.setSetting(0, values[0]);// vibrateChoice
		owner.setSetting(1, mode);// countdownChoice
		owner.setSetting(2, values[2]);// volumeGauge
		owner.setSetting(3, values[3]);// repeatsField
		owner.setSetting(80, values[4]);// backlightChoice
		owner.setSetting(81, background);// backgroundChoice
		owner.setSetting(82, values[6]);// endSoundGroup
		
		// Store max repeats
		maxRepeats = values[3];
		
		// Extract the entries
		int entryFilterNumberIndex = template.getNumberIndex();
		EntryFilter entriesFilter = null;
		// Entries are sorted by the template's number field only when it has one; -1 means there is
		// none.
		if (entryFilterNumberIndex != -1) {
			entriesFilter = new EntryFilter(template);
			entriesFilter.setSortField(entryFilterNumberIndex);
		}
		entries = new Vector();
		Enumeration entriesEnum = store.enumerate(null, entriesFilter);

		// Map to RecordItem array
		Item[] entryItems = template.getItems();
		while (entriesEnum.hasMoreElements()) {
			Object entryRecord = entriesEnum.nextElement();
			// A record that fails to map is skipped, so count can be lower than the number of
			// stored records.
			try {
				store.writeItems(entryRecord, template, entryItems);
				IntervalEntry intervalEntry = new IntervalEntry(entryItems);
				if (current == null) {
					current = intervalEntry;
				}
				entries.addElement(intervalEntry);
			} catch (Exception ex) {
				// Ignore, entry will not be added
			}
		}
		count = entries.size();
		// Pre calculate level (sound code) for each entry
		levels = new int[count];
		for (int l = 0; l < count; l++) {
			IntervalEntry entry = (IntervalEntry)entries.elementAt(l);
			// level 0 is silent, 3 counts down the last seconds
			int level = 0;
			// Only entries of at least 5 seconds get a countdown. In mode 1 only entry 0
			// qualifies, and in mode 2 every entry does.
			if (mode != 0 && (l == 0 || mode == 2) && (entry.duration >= 5)) {
				level = 3;
			}
			levels[l] = level;
		}
		// Initialise current record
		setIndex(-10);
		repeatCount = 1;
		jumpTo(0);
		// While the index is still -10, getLevel() falls back to 3, so with a non-zero mode the
		// session opens with a 3-second countdown.
		state = getDelay(true);
	}

	public final boolean reset() {
		// The session counts its repeats from the first one again.
		wrapPending = false;
		repeatCount = 1;
		jumpTo(0);
		state = getDelay(true);
		// The next tick only spends this pause and does no counting.
		pauseTicks = 1;
		startTime = Integer.MIN_VALUE;
		endTime = Integer.MIN_VALUE;
		return true;
	}

	public final void stop() {
		if (current != null) {
			pausedAt = 0;
			paused = false;
			current = null;
			// Setting the index to the size makes it refer to no entry. Setting endTime makes
			// hasEnded() true.
			setIndex(this.entries.size());
			pendingIndex = -1;
			endTime = lastSecond;
		}
	}

	private void setIndex(int newIndex) {
		index = newIndex;
		if (wrapPending) {
			repeatCount++;
			wrapPending = false;
		}
	}

	public final boolean hasEnded() {
		if (endTime != Integer.MIN_VALUE) {
			return true;
		}
		return false;
	}

	public final int[] getSavedState() {
		return new int[]{ startTime, this.index, this.startedAt, this.pausedAt };
	}

	public final void restoreState(int[] savedState) {
		long now = System.currentTimeMillis() / 1000L;
		int savedStart = savedState[0]; 
		// A saved state more than 86400 seconds (one day) old is ignored. The array order matches
		// getSavedState().
		if (now - savedStart <= 86400L) {
			startTime = savedStart;
			this.setIndex(savedState[1]);
			startedAt = savedState[2];
			pausedAt = savedState[3];
			// The saved interval goes on from where it was, paused if it was, instead of the
			// constructor's countdown to the first one.
			if (index >= 0 && index < count) {
				current = (IntervalEntry)entries.elementAt(index);
				pendingIndex = -1;
				state = -1;
			}
			paused = pausedAt != 0;
			if (paused) {
				lastSecond = pausedAt;
			}
		}
	}

	/**
	 * Returns the countdown length for the current interval, depending on the countdown mode.
	 */
	public final int getDelay(boolean plusNormalTransition) {
		// Wait for end
		int delay = 0;
		// The session start counts down whenever the mode is non-zero. Between intervals there is
		// a countdown only in mode 2.
		if (plusNormalTransition) {
			if (mode != 0) {
				delay = this.getLevel();
			}
		} else {
			if (mode == 2) {
				delay = this.getLevel();
			}
		}
		return delay;
	}

	public final boolean isSilent() {
		if (background == 0) {
			return true;
		}
		return false;
	}

	public final int getLevel() {
		int level;
		// Indices before the first entry or past the last one always use a 3-second countdown.
		if (index < 0 || index >= count) {
			level = 3;
		} else {
			level = levels[index];
		}
		return level;
	}

	/**
	 * Returns 0 for nothing, 1 for a transition or end sound, and 2 for a pulse or start sound. It
	 * acts at most once per distinct second and never while paused.
	 */
	public final synchronized int update(long systemTime) {
		int action = 0;
		int seconds = (int)(systemTime / 1000);
		if (!this.paused) {
			if (seconds != lastSecond) {
				lastSecond = seconds;
				// Are we waiting for last interval to finish? 
				if (this.pauseTicks > 0) {
					this.pauseTicks--;
					// If a countdown is waiting when the pause runs out, one pulse plays and the
					// index moves to -9.
					if (pauseTicks == 0 && state > 0) {
						owner.setPendingPosition(RecordSetMidlet.defaultSetIndex, 1000);
						action = 1;
						this.setIndex(-9);
					}
				} else {
					// Interval counter
					// Hit zero remaining seconds?
					if (state <= 0 && pendingIndex == -1 && current != null && seconds >= getEndSecond()) {
						// Interval finished
						// Go to next interval, and set a state that will result in a sound
						jumpTo(index + 1);
						action = 1;
					}

					if (action != 1) {//Prevents playing 2 sounds in one second
						if (state > 0) {// waiting
							// The pulse sounds on the first countdown second. With level 3, state
							// 3 pulses, state 2 is silent, and state 1 plays the next entry's
							// sound.
							boolean playPulse = (state == getLevel());
							if (playPulse) {
								owner.setPendingPosition(RecordSetMidlet.defaultSetIndex, 1000);
								action = 2;
							}
							if (state == 1) {
								// clampIndex may mark a wrap. The repeat count only rises when
								// setIndex() later commits the index.
								int newIndex = clampIndex(index + 1);
								int sound;
								if (newIndex < entries.size()) {
									IntervalEntry entry = ((IntervalEntry)entries.elementAt(newIndex));
									sound = entry.sound;
								} else {
									// Sound END
									sound = -2;
								}
owner.setPendingPosition(sound, 1000);
								action = 1;
							}
							state--;
						} else {
							// fixing to next index?
							if (pendingIndex != -1) {
								// A pending jump is committed only once the countdown reaches
								// zero. current is cleared so the block below starts the entry.
								setIndex(pendingIndex);
								current = null;
								state = -1;
								pendingEntry = null;
								pendingIndex = -1;
							}
							// counting
							if (index >= 0 && index <= entries.size()) {
								// Starting session
								if (startTime == Integer.MIN_VALUE) {
									// The accumulated pause offset is added, so time paused before
									// the first interval does not count as elapsed.
									startTime = seconds + offset;
								}
								// Starting an item
								if (current == null) {
									int sound;
									if (index < entries.size()) {
										current = ((IntervalEntry)entries.elementAt(index));
										sound = current.sound;
										// The pause offset applies per interval, so it restarts
										// with each entry.
										offset = 0;
										startedAt = seconds;
									} else {
										// Sound END
										sound = -2;
										endTime = seconds;
										// Moving the index past the size makes the end handling
										// run only once.
										index++;
										owner.setRunning(false);
owner.sessionEnded();
									}
									// Start sound has defined sound
									if (sound != -1) {
										owner.setPendingPosition(sound, 1000);
										action = 2;
									}
								}
							}
						}
					}
				}
			}
		}
		return action;
	}

	final int getRepeatCount() {
		return repeatCount;
	}

	final int getMaxRepeats() {
		return maxRepeats;
	}
	
	/**
	 * Wraps to 0 while repeats remain; maxRepeats 0 repeats forever. With maxRepeats 3, passes 1
	 * and 2 wrap and pass 3 stops at the size.
	 */
	private int clampIndex(int newIndex) {
		if (newIndex >= this.entries.size()) {
			// When checking maxRepeats==0 repeats, repeatCount starts with value 1
			if (maxRepeats == 0 || repeatCount < maxRepeats) {
				newIndex = 0;
				// Repeating
				wrapPending = true;
			} else {
				// Done
				newIndex = this.entries.size();
			}
		} else if (newIndex < 0) {
			newIndex = 0;
		}
		return newIndex;
	}

	private void jumpTo(int newIndex) {
		this.pendingIndex = clampIndex(newIndex);
		// The delay comes from the current index, not the pending one. A zero delay plays the next
		// entry's sound (or end sound -2) at once and sets state to -1.
		state = this.getDelay(false);
		pendingEntry = null;
		if (pendingIndex < entries.size()) {
			pendingEntry = ((IntervalEntry)entries.elementAt(pendingIndex));
		}
		int id = RecordSetMidlet.defaultSetIndex;
		if (state == 0) {
			state--;
			if (pendingEntry != null) {
				id = pendingEntry.sound;
			} else {
				// Sound END
				id = -2;
			}
		}
		owner.setPendingPosition(id, 1000);
	}

	public final synchronized void setPaused(boolean paused) {
		long systemTime = System.currentTimeMillis();
		int now = (int)(systemTime / 1000);
		// Only a pause is marked; setPaused(false) leaves the set running, so pausedAt stays 0.
		pausedAt = paused ? now : 0;
		resumeAt = 0;
		this.paused = paused;
		if (!paused && current != null) {
			// resumeAt is in milliseconds, four seconds before the interval's end second. Example:
			// end second 1000, now 990, 10 - 4 = 6, so resumeAt is now plus 6000. It stays 0
			// if that point has passed.
			int countdownTicks = (getEndSecond() - now);
				countdownTicks -= 4;
				if (countdownTicks > 0) {
					resumeAt = systemTime + countdownTicks*1000;
				}
		}
	}
	
	private int getEndSecond() {
		int delay = getDelay(false);
		// This is an absolute second, not a count. Example: startedAt 100, duration 30, offset 5,
		// delay 3 gives 100 + 30 + 5 - 3 - 1 = 131.
		return startedAt + current.duration + offset - delay - 1;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final long getResumeTime() {
		return resumeAt;
	}

	public final synchronized void resume() {
		if (pausedAt != 0) {
			int now = (int)(System.currentTimeMillis() / 1000);
			// Shifts the interval by the paused seconds. Setting lastSecond keeps update() from
			// acting again in this same second.
			offset += now - pausedAt;
			lastSecond = now;
			pausedAt = 0;
		}
		paused = false;
	}

	public final synchronized void skipForward() {
		advance(true);
	}

	public final synchronized void toggleSkip() {
		// Check if currently paused
		if (pausedAt != 0) {
			this.resume();
		} else {
			advance(false);
		}
	}

	private void advance(boolean forward) {
		// Cancel any resume
		pausedAt = 0;
		paused = false;
		current = null;
		int newIndex;
		// Stepping from a pending jump lets repeated skips add up before the jump is committed.
		if (pendingIndex != -1) {
			newIndex = forward ? pendingIndex + 1 : pendingIndex - 1;
		} else {
			newIndex = forward ? index + 1 : index;
		}
		jumpTo(newIndex);
		pauseTicks = 1;
	}

	public final void close() {
		this.store.close();
	}

	public final String getName() {
		return this.name;
	}

	public final int getIndex() {
		return index;
	}

	public final int getStartTime() {
		return startTime;
	}

	public final int getEndTime() {
		return endTime;
	}

	public final int getElapsed() {
		// Returns -1 when no interval is running or the session has not started.
		if (current == null || startTime == Integer.MIN_VALUE) {
			return -1;
		} else {
			return lastSecond - startTime;
		}
	}

	public final String getCurrentDescription() {
		if (current == null) {
			return "";
		} else {
			return current.description;
		}
	}

	public final String getPendingDescription() {
		if (pendingEntry == null) {
			return "";
		} else {
			return " ... " + pendingEntry.description;
		}
	}

	public final int getState() {
		if (index == -10) {
			return -1;
		} else {
			return state;
		}
	}

	/**
	 * @return Number of seconds elapsed so far since start of this interval, excluding paused time
	 */
	public final int getProgress() {
		// A startedAt of 0 means no interval has started yet.
		if (startedAt == 0) {
			return -1;
		} else if (current == null) {
			return -1;
		} else {
			return lastSecond - startedAt - offset;
		}
	}

	public final int getRemainingSeconds() {
		if (current == null) {
			return -1;
		} else {
			int remaining = current.duration - getProgress();
			// An interval that overruns reports 0, never a negative value.
			if (remaining < 0) {
				remaining = 0;
			}
			return remaining;
		}
	}

	public final int size() {
		return entries.size();
	}

	public final RecordComparatorHandle getSettings() {
		return this.settings;
	}
}
