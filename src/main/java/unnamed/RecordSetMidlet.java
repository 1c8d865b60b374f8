/*
 * Base MIDlet for an interval timer that keeps each named set of intervals in its own record
 * store, whose name ends in " ST", and runs one set at a time as a CountdownPlayer. Menu actions
 * arrive at getItemText, which creates, duplicates, deletes, opens, starts and controls sets;
 * onItemSelected builds the set list or the progress canvas. While a set runs, runState wakes
 * about once per second and asks the set for an update. It then has the sound prepared and
 * started, through the BackgroundWorker (notified under its monitor) or directly when tickThread
 * is null. saveState writes the running set's name and saved values into stateBytes, and
 * startLicence reads them back to resume it. Subclasses supply the sounds, the built-in set names
 * and their contents, and the player for the default sound.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class RecordSetMidlet extends AppBase implements IntervalStrings {
	protected Command startCommand;
	protected Command stopCommand;
	Command openCommand = new Command("Open", Command.SCREEN, 2);
	private IntervalTimerCanvas progressCanvas;
	protected Displayable currentDisplay;
	/**
	 * Static items shared by every instance; the static block creates them and the constructor
	 * hands them to the setting groups.
	 */
	static ChoiceGroup vibrateChoice;
	static ChoiceGroup backlightChoice;
	static ChoiceGroup backgroundChoice;
	static ChoiceGroup countdownChoice;
	static IntervalGauge volumeGauge;
	static TextField repeatsField;
	private SettingGroup vibrateSetting;
	private SettingGroup repeatsSetting;
	private SettingGroup countdownSetting;
	private SettingGroup volumeSetting;
	private SettingGroup backlightSetting;
	private SettingGroup[] settingGroups;
	public static String[] setNames;
	public static String[] setNamesWithDefault;
	private static SetList soundList;
	protected static String defaultSetName;
	static int defaultSetIndex;
	protected static SetBase defaultPlayer;
	/**
	 * Loop count applied only to the player made by createPlayer; 1 leaves its loop count
	 * untouched.
	 */
	protected int loopCount;
	protected static String lastSetName;
	private String selectedSetName;
	private static boolean supportsMixing;
	private SetBase currentPlayer;
	private BackgroundWorker tickThread;
	/**
	 * Whole-second count of the last runState pass that called update, so update runs at most once
	 * per distinct second.
	 */
	private int lastSecond;
	private TextField nameField;
	/**
	 * Set in startLicence from the licence state; maxSets is enforced by checkSetLimit.
	 */
	private int maxRecords;
	private int maxSets;
	private static RecordDefinitionRegistry registry;
	private static Item[] itemsArray;
	private static byte recordType;
	private String currentSetName;
	protected CountdownPlayer currentSet;
	/**
	 * Index into soundList of the sound to play next, or -2 for the player from createPlayer.
	 */
	private int pendingSetIndex;
	private int pendingValue;
	private Pacer sleepTimer;
	/**
	 * Volume and index the current player was last prepared with; getCurrentPlayer rebuilds the
	 * player only when one of them changes.
	 */
	private int lastVolume;
	private int lastSetIndex;

	public RecordSetMidlet(Platform platform) {
		super(platform);
		this.startCommand = new Command("Start", LicensedMidlet.platformType, 1);
		this.stopCommand = new Command("Stop", LicensedMidlet.platformType, 1);
		this.vibrateSetting = new SettingGroup(0, 1, 1, this.vibrateChoice);
		this.repeatsSetting = new SettingGroup(3, 1, 1, this.repeatsField);
		this.countdownSetting = new SettingGroup(1, 1, 1, this.countdownChoice);
		this.volumeSetting = new SettingGroup(2, 1, 50, this.volumeGauge);
		this.backlightSetting = new SettingGroup(80, 1, 1, this.backlightChoice);
		new SettingGroup(81, 1, 1, this.backgroundChoice);
		// Only the groups in this array are registered by initSettingsStores.
		this.settingGroups = new SettingGroup[]{ this.volumeSetting, this.vibrateSetting, this.countdownSetting, this.repeatsSetting, this.backlightSetting };
		this.loopCount = 1;
		this.currentSetName = null;
		this.currentSet = null;
		final String property;
		// Mixing counts as supported only when the property reads "true" in any letter case;
		// getCurrentPlayer then leaves the outgoing player allocated when it switches.
		if ((property = System.getProperty("supports.mixing")) != null && property.toLowerCase().equals("true")) {
			this.supportsMixing = true;
		}
		this.soundList = new SetList();
		// addSounds must fill the list before load, open and getNames run.
		this.addSounds(this.soundList);
		this.soundList.load();
		this.soundList.open();
		this.setNames = this.soundList.getNames();
		// Falls back to the first sound when indexOf finds no sound named defaultSetName.
		if ((this.defaultSetIndex = this.soundList.indexOf(this.defaultSetName)) == -1) {
			this.defaultSetIndex = 0;
		}
		// Copies the names one slot to the right, leaving index 0 free: ["A","B"] becomes
		// [null,"A","B"], then ["Default","A","B"].
		System.arraycopy(this.setNames, 0, this.setNamesWithDefault = new String[1 + this.setNames.length], 1, this.setNames.length);
		this.setNamesWithDefault[0] = "Default";
		this.itemsArray = IntervalEntry.ITEMS;
		this.registry = new RecordDefinitionRegistry();
		this.recordType = (byte)this.registry.register("Interval", this.itemsArray);
		// helpTexts is read in pairs: each even entry is registered together with the entry after
		// it.
		for (int i = 0, n = IntervalStrings.helpTexts.length; i < n; i += 2) {
			this.display.register(IntervalStrings.helpTexts[i], IntervalStrings.helpTexts[i + 1]);
		}
		this.handangoSource = true;
		this.sleepTimer = new Pacer(20, 250);
	}

	protected abstract void addSounds(final SetList setList);

	/**
	 * Closes every sound in soundList; a RuntimeException from one is ignored so the rest still
	 * get closed.
	 */
	private static void closePlayers() {
		for (final Enumeration elements = RecordSetMidlet.soundList.elements(); elements.hasMoreElements();) {
			try {
				((SetBase)elements.nextElement()).close();
			}
			catch (RuntimeException ex) {}
		}
	}

	/**
	 * Clearing currentPlayer in the finally block makes the next getCurrentPlayer call build a
	 * fresh player, even when stop or close failed.
	 */
	private void stopPlayer() {
		if (this.currentPlayer != null) {
			try {
				this.currentPlayer.stop();
				this.currentPlayer.close();
			}
			catch (Exception ex) {}
			finally {
				this.currentPlayer = null;
			}
		}
	}

	/**
	 * Also stops the tick worker; startSet starts it again for the next set.
	 */
	private void closeCurrentSet() {
		if (this.currentSet != null) {
			this.currentSet.close();
			this.tickThread.stop();
			this.currentSet = null;
		}
	}

	/**
	 * With b false, sets the trial or licensed limits, creates a set record if no set store exists
	 * and makes the tick worker. In either case it then tries to resume the set named in the saved
	 * state.
	 */
	public void startLicence(final boolean b) {
		try {
			super.startLicence(b);
			if (!b) {
				if (!this.isLicensed()) {
					// Trial limits are 999 records per set and 2 user sets; a licence lifts both
					// to Integer.MAX_VALUE.
					this.maxRecords = 999;
					this.maxSets = 2;
				}
				else {
					this.maxRecords = Integer.MAX_VALUE;
					this.maxSets = Integer.MAX_VALUE;
				}
				// A device with no set stores gets a first set from createSetRecord, which is
				// called with a null name.
				if (this.listSetNames().size() == 0) {
					this.createSetRecord(null);
				}
				this.tickThread = new BackgroundWorker(this, this);
			}
			try {
				// The name of the running set is kept in bytes 8..35 of the state.
				final String substring = new String(this.stateBytes, 8, 28).trim();
				// A zero-filled slot trims to an empty string, because trim drops NUL characters,
				// so no set is resumed.
				if (substring.length() == 0) {
					this.currentSetName = null;
				}
				else {
					this.currentSetName = substring;
				}
				// The currentSet check keeps a repeated startLicence call from rebuilding a set
				// that is already running.
				if (this.currentSetName != null && this.currentSet == null) {
					this.startSet(this.currentSetName);
					if (this.currentSet != null) {
						// Reads four 4-byte values at offsets 40, 44, 48 and 52, the slots
						// saveState writes from.
						final int[] array = new int[4];
						for (int j = 0; j < array.length; ++j) {
							array[j] = (int)super.readStateValue(40 + j * 4, 4);
						}
						this.currentSet.restoreState(array);
					}
				}
			}
			catch (Exception ex) {
				// Any failure while resuming only forgets the set name; the app still starts.
				this.currentSetName = null;
			}
		}
		catch (Throwable t) {
			this.reportError("startApp", t);
		}
	}

	public final void pauseApp() {
		if (this.currentSet != null) {
			this.currentSet.setPaused(false);
		}
		// Releases every sound while paused; getCurrentPlayer prepares them again on demand.
		closePlayers();
		super.pauseApp();
	}

	protected final void close() {
		// Closes the running set and its worker before the sounds, then the base class.
		this.closeCurrentSet();
		closePlayers();
		super.close();
	}

	/**
	 * Checks only built-in set names. A built-in store with no records has its handle closed first
	 * and is then rebuilt through createSetRecord.
	 */
	private void ensureSetExists(final String setName, final RecordStoreHandle recordStoreHandle, final RecordTemplate recordTemplate) {
		if (this.getStoredSetNames().contains(setName)) {
			Thread.yield();
			boolean rebuild = false;
			recordStoreHandle.attach(recordTemplate);
			if (recordStoreHandle.getNumRecords() <= 0) {
				rebuild = true;
			}
			recordStoreHandle.close();
			if (rebuild) {
				this.display.showNotice("Initialising " + setName);
				this.createSetRecord(setName);
			}
		}
	}

	protected final int getStateVersion() {
		return 31;
	}

	protected final boolean supportsRecordStore() {
		return true;
	}

	protected abstract Vector getStoredSetNames();

	protected abstract void createSetRecord(final String p0);

	protected final void initSettingsStores() {
		super.initSettingsStores();
		// The 100-byte state buffer holds the set name at 8..35 and the set's saved values from
		// 40, next to the registered settings.
		this.stateBytes = new byte[100];
		for (int i = 0; i < this.settingGroups.length; ++i) {
			final SettingGroup g = this.settingGroups[i];
			addSettingsStore(g.offset, g.length, g.value);
		}
		// Each built-in set's store is deleted and reopened empty, with errors ignored.
		// ensureSetExists later finds it with no records and rebuilds it through createSetRecord.
		final Vector storedSetNames = this.getStoredSetNames();
		for (int i = 0; i < storedSetNames.size(); ++i) {
			final String recordStoreNameFor = recordStoreNameFor((String)storedSetNames.elementAt(i));
			try {
				this.displaySetup.deleteRecordStore(recordStoreNameFor);
			}
			catch (RecordStoreException ex) {}
			try {
				(this.displaySetup.openRecordStore(recordStoreNameFor, true)).closeRecordStore();
			}
			catch (Exception ex2) {}
		}
	}

	/**
	 * Builds the store for a built-in set. On any failure the partly built store is closed and
	 * deleted and the error is swallowed, so callers see no exception.
	 */
	protected final void openOrCreateSet(final String name, final int reserved, final int countdown, final int volume, final int repeats, final String[] intervals, final int createMode) {
		final byte recordType = this.recordType;
		RecordStoreHandle recordStoreHandle = null;
		final String recordStoreNameFor = recordStoreNameFor(name);
		try {
			try {
				// Bit 0x2 of createMode selects a full store with settings and numbered records.
				// Without it only an empty store is created.
				if ((createMode & 0x2) == 0x0) {
					this.displaySetup.openRecordStore(recordStoreNameFor, true).closeRecordStore();
				}
				else {
					final ItemRecordTemplate itemRecordTemplate;
					(recordStoreHandle = new DefinedRecordStore(this.displaySetup, recordStoreNameFor, recordType)).open(2);
					recordStoreHandle.attach(itemRecordTemplate = new ItemRecordTemplate(this.registry, this.itemsArray));
					final Settings settings = new Settings(recordStoreHandle, itemRecordTemplate, this.maxRecords);
					// Stored values are countdown, volume and repeats from the arguments, with the
					// other entries fixed.
					settings.saveValues(new int[] { 1, countdown, volume, repeats, 1, 1, 0 });
					if ((createMode & 0x2) > 0) {
						for (int i = 0; i < intervals.length; ++i) {
							// Each interval line gets its 1-based position prepended before it is
							// split on tabs, so intervals[0] is parsed as "1" followed by its
							// text.
							settings.addRecord(itemRecordTemplate, itemRecordTemplate.parseItems((i + 1) + intervals[i], '\t'));
						}
					}
				}
			}
			catch (Exception ex) {
				if (recordStoreHandle != null) {
					try {
						recordStoreHandle.close();
						// Nulling the handle keeps the finally block from closing it a second
						// time.
						recordStoreHandle = null;
						this.displaySetup.deleteRecordStore(recordStoreNameFor(name));
					}
					catch (Exception ex2) {}
				}
			}
		}
		finally {
			if (recordStoreHandle != null) {
				recordStoreHandle.close();
			}
		}
	}

	protected final void resetState() {
		super.resetState();
	}

	protected final void saveState() {
		// Fixed 28-byte name slot, zero-padded, holding the name's encoded bytes. The name field is
		// limited to 28 characters to fit it; a name whose bytes run past 28 is cut.
		final byte[] array = new byte[28];
		// With no running set the slot stays zero, which startLicence reads back as no set.
		if (this.currentSet != null) {
			if (this.currentSetName != null) {
				final byte[] name = this.currentSetName.getBytes();
				System.arraycopy(name, 0, array, 0, Math.min(name.length, 28));
			}
			// Value i goes to 4 bytes at offset 40 + 4*i, so the third value is written at 48.
			final int[] savedState = this.currentSet.getSavedState();
			for (int i = 0; i < savedState.length; ++i) {
				super.writeStateValue(40 + i * 4, 4, savedState[i]);
			}
		}
		System.arraycopy(array, 0, this.stateBytes, 8, 28);
		super.saveState();
	}

	/**
	 * While shut down, it only checks whether a resume is due. Otherwise, when not idle and no
	 * refresh is pending, it updates the running set once per second and sleeps until the next
	 * second boundary.
	 */
	protected final void runState(long delay) throws InterruptedException {
		if (this.isShutDown()) {
			if (this.currentSet != null) {
				final long currentTimeMillis = System.currentTimeMillis();
				final long resumeTime = this.currentSet.getResumeTime();
				// A resume time of 0 means none is set; otherwise resume is requested once the
				// clock reaches it.
				if (resumeTime != 0L && currentTimeMillis >= resumeTime) {
					this.displaySetup.resumeRequest();
				}
			}
			super.runState(delay);
			return;
		}
		if (!this.isIdle() && !this.refreshPending) {
			if (this.sleepTimer != null) {
				this.sleepTimer.tick();
			}
			final long currentTimeMillis2 = System.currentTimeMillis();
			// Rounds up to the next whole second: 12345 ms gives 13000, and 12000 also gives
			// 13000.
			long nextSecond = (currentTimeMillis2 + 1000L) / 1000L * 1000L;
			switch (this.state) {
				case 1: {
					if (!this.isLicensed()) {
						// Trial builds remember up to three distinct days of use.
						final byte b = (byte)(currentTimeMillis2 / 86400000L % 100L);
						final byte b2 = (byte)(b + 1);
						int n3 = -1;
						for (int i = 0; i < 3; ++i) {
							final byte b3;
							if ((b3 = (byte)this.getSetting(i + 4)) == 0) {
								this.setSetting(i + 4, b2);
								this.addPending("Information", "Use of " + this.getAppId() + " is restricted to " + 3 + " separate days during the trial period.");
								n3 = i;
								break;
							}
							if (b3 == b2) {
								n3 = i;
								break;
							}
						}
						if (n3 == -1) {
							this.setState(7);
						}
					}
					final int priority = Thread.currentThread().getPriority();
					if (this.currentSet != null) {
						// Raises the thread by 3 levels, capped at MAX_PRIORITY, while a set runs;
						// the else branch below restores NORM_PRIORITY once no set runs.
						if (priority == Thread.NORM_PRIORITY) {
							Thread.currentThread().setPriority(Math.min(priority + 3, Thread.MAX_PRIORITY));
						}
						final int second = (int)(currentTimeMillis2 / 1000);
						if (second != this.lastSecond) {
							this.lastSecond = second;
							// Result 2 means prepare the sound now and start it after the pause;
							// result 1 means prepare only.
							final int update = this.currentSet.update(currentTimeMillis2);
							long pause = 200L;
							if (update == 2) {
								if (this.tickThread != null) {
									synchronized (this.tickThread) {
										this.tickThread.requestPrepare(true);
										this.tickThread.notify();
									}
								}
								else {
									this.getCurrentPlayer();
									// Without a worker, the time spent preparing comes off the 200
									// ms pause: 150 ms of preparing leaves 50 ms, and a negative
									// result skips the sleep.
									pause = 200L - (System.currentTimeMillis() - currentTimeMillis2);
								}
							}
							if (pause > 0L) {
								try {
									Thread.sleep(pause);
								}
								catch (Exception ex) {}
							}
							// Repaints between preparing and starting, so the screen changes
							// before the sound begins.
							this.repaintProgress();
							if (update == 2) {
								if (this.tickThread != null) {
									synchronized (this.tickThread) {
										this.tickThread.requestStart(true);
										this.tickThread.notify();
									}
								}
								else {
									this.startPlayer(this.currentPlayer, false);
								}
							}
							else if (update == 1) {
								if (this.tickThread != null) {
									synchronized (this.tickThread) {
										this.tickThread.requestPrepare(true);
										this.tickThread.notify();
									}
								}
								else {
									this.getCurrentPlayer();
								}
							}
							int progress;
							// Goes to background sleep only when the set has not ended, is silent,
							// has progress 6 or 7 and more than 10 seconds remain. It shows the
							// message, waits 2 seconds, clears the display, pauses and tells the
							// platform.
							if (this.currentSet != null && !this.currentSet.hasEnded() && this.currentSet.isSilent() && (progress = this.currentSet.getProgress()) > 5 && progress <= 7 && this.currentSet.getRemainingSeconds() > 10) {
								this.progressCanvas.showMessage("Background sleep\nuntil next\nInterval", 5000);
								this.progressCanvas.repaint();
								try {
									Thread.sleep(2000L);
								}
								catch (InterruptedException ex) {
									throw rethrowUnchecked(ex);
								}
								this.displaySetup.setCurrent(null);
								this.pauseApp();
								this.displaySetup.notifyPaused();
							}
							// When setting 80 (the backlight group's offset) is 0 and the set has
							// not ended, an alert is played on every tenth second, for example at
							// second 120 but not 121. Alert failures are ignored.
							if (!this.currentSet.hasEnded() && this.getSetting(80) == 0) {
								if (((int)(currentTimeMillis2 / 1000L)) % 10 == 0) {
									try {
										this.displaySetup.playAlert(100);
									}
									catch (Throwable t) {}
								}
							}
						}
					}
					else if (priority != Thread.NORM_PRIORITY) {
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					}
					nextSecond = (currentTimeMillis2 + 1000L) / 1000L * 1000L;
					// Waits until the next second boundary, never a negative delay.
					if ((delay = nextSecond - System.currentTimeMillis()) < 0L) {
						delay = 0L;
					}
					break;
				}
			}
			if (this.sleepTimer != null) {
				// When a sleep timer exists, its delay replaces the one computed above.
				delay = this.sleepTimer.delayUntil(nextSecond);
			}
			super.runState(delay);
			return;
		}
		super.runState(delay);
	}

	/**
	 * Compares label and hint with ==, so they match only when callers pass these same string
	 * constants. Returns the chosen list entry, "Back" to leave a name dialog, null when the
	 * action is handled here, or the base class result.
	 */
	public final String getItemText(final app.FormField field) {
		try {
			String s = null;
			final String title = field.label;
			final String label = field.hint;
			if (field.command == List.SELECT_COMMAND && field.value instanceof List) {
				final List list = (List)field.value;
				return list.getString(list.getSelectedIndex());
			}
			if (title == "New" || (title == "Duplicate")) {
				if (label == "OK") {
					String sourceName = null;
					// Duplicate needs a set selected on currentDisplay; without one the dialog
					// returns "Back" at once.
					if (title == "Duplicate" && (sourceName = this.selectedSetFrom(this.currentDisplay)) == null) {
						return "Back";
					}
					final String name = this.nameField.getString();
					final byte recordType = RecordSetMidlet.recordType;
					if (name.trim().length() > 0) {
						boolean created = false;
						RecordStoreHandle store = null;
						RecordStore recordStore = null;
						final String recordStoreNameFor = recordStoreNameFor(name);
						Settings settings = null;
						try {
							// Opening without create is the existence test: success means the name
							// is taken, and RecordStoreNotFoundException leads to creating the
							// set.
							recordStore = this.openRecordStore(recordStoreNameFor, false);
							this.display.showMessage(name + " " + "already exists", 2000);
						}
						catch (RecordStoreNotFoundException ex) {
							// checkSetLimit throws when the limit is reached, and the exception
							// leaves this method through the rethrow at the end.
							this.checkSetLimit();
							store = new DefinedRecordStore(this.displaySetup, recordStoreNameFor, recordType);
							final RecordTemplate template;
							store.attach(template = new ItemRecordTemplate(RecordSetMidlet.registry, RecordSetMidlet.itemsArray));
							final Settings settings2 = new Settings(store, template, this.maxRecords);
							if (sourceName == null) {
								// A new set takes the global vibrate, countdown and volume
								// settings and setting 80, with the entries at 3 and 5 fixed at 1.
								final int[] array = new int[Settings.LABEL_COUNT];
								array[0] = this.getSetting(0);
								array[1] = this.getSetting(1);
								array[2] = this.getSetting(2);
								array[3] = 1;
								array[4] = this.getSetting(80);
								array[5] = 1;
								settings2.saveValues(array);
							}
							else {
								store.open(2);
								(settings = this.openSetSettings(sourceName)).initRecords();
								// Copies every source record with no filter or sort; 1 copied
								// shows "1 record copied", 3 shows "3 records copied".
								final int copied = settings.copyRecords(store, (RecordFilter)null, (RecordComparator)null);
								this.display.showMessage("" + copied + " record" + ((copied == 1) ? "" : "s") + " copied", 2000);
							}
							created = true;
							this.selectedSetName = name;
						}
						finally {
							// Closes the store opened by the existence test, the source settings
							// and the new store; a refresh is requested only when a new store was
							// made.
							if (recordStore != null) {
								try {
									this.closeStore(recordStoreNameFor);
								}
								catch (Exception ex2) {}
							}
							if (settings != null) {
								settings.close();
							}
							if (store != null) {
								store.close();
								this.requestRefresh();
							}
						}
						// Only New, not Duplicate, goes straight on to the new set's menu.
						if (sourceName == null && created) {
							this.showSetMenu(this.selectedSetName);
						}
					}
				}
				s = "Back";
			}
			else if (label == "Delete") {
				final String setName;
				// Deletion needs a selected set and a yes from confirm.
				if ((setName = this.selectedSetFrom(this.currentDisplay)) != null && this.confirm(label, "Do you want to delete the whole of " + setName + "?")) {
					this.displaySetup.deleteRecordStore(recordStoreNameFor(setName));
					this.display.showMessage(setName + " " + "deleted", 2000);
					this.requestRefresh();
				}
			}
			else if (label == "Start" || (label == List.SELECT_COMMAND.getLabel())) {
				final String setName;
				// Starts the selected set when it differs from currentSetName, then resets
				// whichever set is now current.
				if ((setName = this.selectedSetFrom(this.currentDisplay)) != null && setName != this.currentSetName) {
					this.startSet(setName);
				}
				if (this.currentSet != null) {
					this.currentSet.reset();
					this.requestRefresh();
				}
			}
			else if (this.currentSet != null && label == "Stop") {
				this.stopSet();
			}
			else if (this.currentSet != null && label == "Back") {
				this.closeCurrentSet();
				this.requestRefresh();
			}
			else if (this.currentSet != null && label == "Pause") {
				this.pauseSet();
			}
			else if (this.currentSet != null && label == "Resume") {
				this.resumeSet();
			}
			else if (this.currentSet != null && label == "Skip") {
				this.skipSet();
			}
			else if (this.currentSet != null && label == "Restart") {
				this.restartSet();
			}
			else if (this.currentSet != null && label == "Volume +") {
				// Volume moves in steps of 10 and adjustVolume clamps it to 0..100.
				this.adjustVolume(10);
			}
			else if (this.currentSet != null && label == "Volume -") {
				this.adjustVolume(-10);
			}
			else if (label == "Open") {
				String setName;
				// With a set running, Open closes it and shows that set's menu; otherwise it uses
				// the list selection.
				if (this.currentSet == null) {
					setName = this.selectedSetFrom(this.currentDisplay);
				}
				else {
					setName = this.currentSetName;
					this.closeCurrentSet();
				}
				if (setName != null) {
					this.showSetMenu(setName);
					this.requestRefresh();
				}
			}
			else {
				s = super.getItemText(field);
			}
			return s;
		} catch (Throwable t) {
			// Any throwable, checked ones included, leaves unchanged through rethrowUnchecked.
			throw rethrowUnchecked(t);
		}
	}

	public final void onItemSelected(final app.FormField field) {
		final String title = field.label;
		// The app's own title builds the main screen: a sorted list of sets, a form saying none
		// exist, or the progress canvas for a running set. The screen goes in field.value and its
		// menu in field.data.
		if (title.equals(this.getAppId())) {
			if (this.currentSet == null) {
				final Vector names = this.listSetNames();
				final Vector vector = LicensedMidlet.sortVector(names);
				final String[] elements = new String[names.size()];
				vector.copyInto(elements);
				final List list;
				if ((list = new List(title, List.IMPLICIT, elements, null)).size() == 0) {
					final Form form;
					(form = new Form(title)).append("No Sets found");
					this.currentDisplay = form;
				}
				else {
					this.currentDisplay = list;
					// Reselects the set last picked or created, so the list reopens on it.
					if (this.selectedSetName != null) {
						for (int i = 0; i < elements.length; ++i) {
							if (elements[i].equals(this.selectedSetName)) {
								list.setSelectedIndex(i, true);
								break;
							}
						}
					}
				}
			}
			else {
				if (this.progressCanvas == null) {
					this.progressCanvas = new IntervalTimerCanvas(this);
				}
				else {
					this.repaintProgress();
				}
				this.progressCanvas.setSession(this.currentSet);
				this.currentDisplay = this.progressCanvas;
			}
			field.value = this.currentDisplay;
			field.data = this.buildMenu();
			return;
		}
		if (title == "New" || (title == "Duplicate")) {
			// The 28-character limit matches the name slot saveState writes.
			field.value = new Item[] { this.nameField = new TextField("Set Name", "", 28, TextField.ANY) };
			field.data = new Object[] { LicensedMidlet.yesCommand, Labels.cancelBackCommand };
		}
		else {
			super.onItemSelected(field);
		}
	}

	/**
	 * Rebuilds an empty built-in set before wrapping its store in Settings with the current record
	 * limit.
	 */
	private Settings openSetSettings(final String s) {
		final ItemRecordTemplate itemRecordTemplate = new ItemRecordTemplate(RecordSetMidlet.registry, RecordSetMidlet.itemsArray);
		final DefinedRecordStore definedRecordStore = new DefinedRecordStore(this.displaySetup, recordStoreNameFor(s), RecordSetMidlet.recordType);
		this.ensureSetExists(s, definedRecordStore, itemRecordTemplate);
		return new Settings(definedRecordStore, itemRecordTemplate, this.maxRecords);
	}

	private void showSetMenu(final String s) {
		SettingsScreen settingsScreen = null;
		try {
			final Settings settings = this.openSetSettings(s);
			(settingsScreen = new SettingsScreen(this, s)).showSettings(settings);
			final EntryFilter entries;
			(entries = new EntryFilter(settings.getTemplate())).setSortField(0);
			settingsScreen.setEntries(entries);
			this.display.show(settingsScreen, "(Main Menu)");
		}
		finally {
			// The screen is closed in finally after display.show returns, and also when building
			// it fails.
			if (settingsScreen != null) {
				settingsScreen.close();
			}
		}
	}

	/**
	 * Collects every store name ending in " ST" and not in rsSuffix, with " ST" removed: "Run ST"
	 * gives "Run", and "Other" is skipped. A null store list gives an empty Vector.
	 */
	private Vector listSetNames() {
		final String[] listRecordStores = this.displaySetup.listRecordStores();
		final Vector<String> vector = new Vector<String>();
		if (listRecordStores != null) {
			for (int i = 0; i < listRecordStores.length; ++i) {
				final String s;
				if (!(s = listRecordStores[i]).endsWith(this.rsSuffix)) {
					final String setName = s.endsWith(" ST") ? s.substring(0, s.length() - " ST".length()) : null;
					if (setName != null) {
						vector.addElement(setName);
					}
				}
			}
		}
		return vector;
	}

	private void startSet(final String s) {
		RecordStoreHandle store = null;
		try {
			// Keeps the running CountdownPlayer when it already has this name; otherwise it opens
			// the set's store, rebuilding an empty built-in one, and wraps it in a new player.
			if (this.currentSet == null || !this.currentSet.getName().equals(s)) {
				final ItemRecordTemplate itemRecordTemplate;
				final byte recordType = RecordSetMidlet.recordType;
				store = new DefinedRecordStore(this.displaySetup, recordStoreNameFor(s), recordType);
				this.ensureSetExists(s, store, itemRecordTemplate = new ItemRecordTemplate(RecordSetMidlet.registry, RecordSetMidlet.itemsArray));
				final Settings settings = new Settings(store, itemRecordTemplate, this.maxRecords);
				this.currentSet = new CountdownPlayer(this, s, settings);
			}
			this.currentSetName = s;
			this.tickThread.start();
			// One past the current second, so the first runState pass sees a different second and
			// calls update: at 5400 ms lastSecond becomes 6, which differs from second 5.
			this.lastSecond = (int)((System.currentTimeMillis() + 1000L) / 1000L);
		}
		catch (Exception ex) {
			// On failure the newly opened store is closed before the exception goes on.
			if (store != null) {
				store.close();
			}
			throw ex;
		}
	}

	public final void setPendingPosition(final int pendingSetIndex, final int pendingValue) {
		this.pendingSetIndex = pendingSetIndex;
		this.pendingValue = pendingValue;
	}

	/**
	 * A zero change does nothing. Otherwise, for example, 95 + 10 gives 100 and 5 - 10 gives 0;
	 * the result is saved globally, played at once through switchToSet and written into the
	 * running set's settings as text.
	 */
	public final void adjustVolume(final int change) {
		final int setting = this.getSetting(2);
		if (change != 0) {
			final int volume = Math.max(0, Math.min(setting + change, 100));
			this.setSetting(2, volume);
			this.switchToSet(this.pendingSetIndex);
			if (this.currentSet != null) {
				this.currentSet.getSettings().setValue(Settings.getLabel(2), "" + volume);
			}
		}
	}

	public final byte getVolumeByte() {
		return (byte)this.getSetting(2);
	}

	private SetBase getCurrentPlayer() {
		final byte volume = (byte)this.getSetting(2);
		// At volume 0 nothing is built or prepared; the existing player, possibly null, is
		// returned.
		if (volume == 0) {
			return this.currentPlayer;
		}
		int index = this.pendingSetIndex;
		final int override;
		// Index -2 means the createPlayer sound, unless setting 82 holds a 1-based index into
		// soundList: 3 selects element 2.
		if (index == -2 && (override = this.getSetting(82)) != 0) {
			index = override - 1;
		}
		if (this.lastSetIndex != index || this.lastVolume != volume || this.currentPlayer == null) {
			SetBase currentPlayer;
			if (index == -2) {
				currentPlayer = this.createPlayer();
			}
			else {
				currentPlayer = (SetBase)this.soundList.elementAt(index);
			}
			// Without mixing, the outgoing player is deallocated, or closed if that fails, before
			// the new one takes over.
			if (currentPlayer != this.currentPlayer && this.currentPlayer != null && !this.supportsMixing) {
				try {
					this.currentPlayer.deallocate();
				}
				catch (Exception ex) {
					this.currentPlayer.close();
				}
			}
			this.currentPlayer = currentPlayer;
			if (currentPlayer instanceof ModalSet) {
				((ModalSet)currentPlayer).setMode(-2);
			}
			try {
				currentPlayer.setVolume(volume);
				currentPlayer.prepare();
				// The loop count is applied only to the player made by createPlayer.
				if (index == -2 && this.loopCount != 1) {
					currentPlayer.getPlayer().setLoopCount(this.loopCount);
				}
				// These are recorded only after prepare succeeds, so a failed prepare is retried
				// on the next call.
				this.lastVolume = volume;
				this.lastSetIndex = index;
			}
			catch (Exception ex2) {}
		}
		return this.currentPlayer;
	}

	private void startPlayer(final SetBase setBase, final boolean repaint) {
		if (setBase == null) {
			return;
		}
		// When setting 0 is 0 and pendingValue is positive, the display is flushed before playing.
		if (this.getSetting(0) == 0 && this.pendingValue > 0) {
			this.displaySetup.flush();
		}
		if (repaint) {
			this.repaintProgress();
		}
		final byte volume = (byte)this.getSetting(2);
		// Plays only at a positive volume; a failed start falls back to a 1.5-second alarm alert
		// at that volume.
		if (volume > 0) {
			try {
				setBase.start();
			}
			catch (Exception ex) {
				this.displaySetup.playAlert(AlertType.ALARM, volume, 1500);
			}
		}
	}

	final void switchToSet(final int index) {
		// Resets pendingValue to 0, then asks the worker to start the sound, or starts it here
		// when there is no worker.
		this.setPendingPosition(index, 0);
		if (this.tickThread != null) {
			synchronized (this.tickThread) {
				this.tickThread.requestStart(true);
				this.tickThread.notify();
			}
		}
		else {
			this.startPlayer(this.getCurrentPlayer(), false);
		}
	}

	/**
	 * Plays the createPlayer sound, or the one chosen by override, once at the given volume. The
	 * earlier volume and setting 82 are restored in finally, even when playing fails.
	 */
	final void restartAt(final int override, final int volume) {
		final int savedOverride = this.getSetting(82);
		final byte savedVolume = (byte)this.getSetting(2);
		try {
			this.setSetting(2, volume);
			this.setPendingPosition(-2, 0);
			this.setSetting(82, override);
			this.startPlayer(this.getCurrentPlayer(), false);
		}
		finally {
			this.setSetting(2, savedVolume);
			this.setSetting(82, savedOverride);
		}
	}

	protected abstract SetBase createPlayer();

	/**
	 * The reverse of the suffix strip in listSetNames.
	 */
	private static String recordStoreNameFor(final String s) {
		return s + " ST";
	}

	private String selectedSetFrom(final Displayable displayable) {
		// Cleared first, so the result is null for a non-List screen or for an empty selection; an
		// empty selection also shows "No selection".
		this.selectedSetName = null;
		if (displayable instanceof List) {
			final List list;
			final int selectedIndex;
			if ((selectedIndex = (list = (List)displayable).getSelectedIndex()) != -1) {
				this.selectedSetName = list.getString(selectedIndex);
			}
			else {
				this.display.showMessage("No selection", 2000);
			}
		}
		return this.selectedSetName;
	}

	/**
	 * Counts user sets and skips built-in names: with maxSets 2 and two user sets, a third is
	 * refused and the exception is rethrown unchecked.
	 */
	private void checkSetLimit() {
		try {
			final Vector listSetNames = this.listSetNames();
			int n = 0;
			for (int i = 0; i < listSetNames.size(); ++i) {
				if (!this.getStoredSetNames().contains(listSetNames.elementAt(i))) {
					++n;
				}
			}
			if (n >= this.maxSets) {
				throw new Exception("No more Sets are allowed in this version.");
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	final void pauseSet() {
		if (this.currentSet != null) {
			this.currentSet.setPaused(true);
			this.requestRefresh();
		}
	}

	final void resumeSet() {
		if (this.currentSet != null) {
			this.currentSet.resume();
			this.requestRefresh();
		}
	}

	final void skipSet() {
		if (this.currentSet != null) {
			this.currentSet.skipForward();
			this.repaintProgress();
		}
	}

	final void restartSet() {
		if (this.currentSet != null) {
			this.currentSet.toggleSkip();
			this.repaintProgress();
		}
	}

	final void stopSet() {
		if (this.currentSet != null) {
			// With a worker, stopping the sound is requested under its monitor; without one it
			// happens here, and then the set itself stops.
			if (this.tickThread != null) {
				synchronized (this.tickThread) {
					this.tickThread.requestStop(true);
					this.tickThread.notify();
				}
			}
			else {
				this.stopPlayer();
			}
			this.currentSet.stop();
			this.requestRefresh();
		}
	}

	/**
	 * Repaints only while the canvas is on screen.
	 */
	private void repaintProgress() {
		if (this.progressCanvas.isShown()) {
			this.progressCanvas.repaint();
		}
	}

	static {
		new Command("Select", Command.ITEM, 0);
		// Created once when the class loads and shared by all instances through the setting
		// groups.
		RecordSetMidlet.vibrateChoice = new ChoiceGroup("Vibrate", LicensedMidlet.choiceType, new String[] { "On", "Off" }, null);
		RecordSetMidlet.backlightChoice = new ChoiceGroup("Backlight", LicensedMidlet.choiceType, new String[] { "On", "Off" }, null);
		RecordSetMidlet.backgroundChoice = new ChoiceGroup("Background", LicensedMidlet.choiceType, new String[] { "On", "Off" }, null);
		RecordSetMidlet.countdownChoice = new ChoiceGroup("Countdown", LicensedMidlet.choiceType, new String[] { "None", "First Only", "All" }, null);
		RecordSetMidlet.volumeGauge = new IntervalGauge("Volume", 11, 50, 0, 100);
		// Numeric field of up to 3 digits, starting at "1".
		RecordSetMidlet.repeatsField = new TextField("Repeats", "1", 3, TextField.NUMERIC);
		RecordSetMidlet.defaultSetName = "";
		RecordSetMidlet.supportsMixing = false;
	}

	/**
	 * Package-level accessors that let other classes in this package reach an instance's worker,
	 * player and player start and stop.
	 */
	static BackgroundWorker getTickThread(final RecordSetMidlet recordSetMidlet) {
		return recordSetMidlet.tickThread;
	}

	static SetBase getOrCreatePlayer(final RecordSetMidlet recordSetMidlet) {
		return recordSetMidlet.getCurrentPlayer();
	}

	static SetBase getPlayerField(final RecordSetMidlet recordSetMidlet) {
		return recordSetMidlet.currentPlayer;
	}

	static void startPlayerOf(final RecordSetMidlet recordSetMidlet, final SetBase setBase, final boolean b) {
		recordSetMidlet.startPlayer(setBase, false);
	}

	static void stopPlayerOf(final RecordSetMidlet recordSetMidlet) {
		recordSetMidlet.stopPlayer();
	}

	// Lets a checked exception pass through a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
		// The cast is unchecked, so the original throwable propagates as it is; the declared
		// return type lets callers write throw before the call.
		throw (T) thrown;
	}
}
