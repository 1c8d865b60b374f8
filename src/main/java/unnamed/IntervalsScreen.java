/*
 * Supplies the application-specific parts of the record-set MIDlet: identifying strings, a
 * one-time introduction, the menu items for the Set list and for an open Set, and the names and
 * contents of the built-in Sets and the sounds they use. addSounds sets the inherited fields
 * lastSetName and defaultSetName, and createSetRecord reads lastSetName. The Yoga Breathing
 * entries therefore depend on addSounds having run first. The finished-Set sound is built lazily
 * and reused.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

/**
 * Intervals application: default Sets of Intervals, sounds and menus.
 */
public final class IntervalsScreen extends RecordSetMidlet {

	/**
	 * @param platform passed on to the base class
	 */
	public IntervalsScreen(Platform platform) {
		super(platform);
	}

	protected final String getClassName() {
		return "uk.co.infologic.midp.et.Intervals";
	}

	protected final String getStoreId() {
		return "155080";
	}

	protected final String getTrialNotice() {
		return "During the trial period you will be allowed a reduced number of Sets and entries.";
	}

	private       boolean      introShown         = false;

	/**
	 * Runs the base licence start, then queues the introduction; introShown makes sure a later
	 * call on the same instance does not queue it again.
	 */
	public final void startLicence(boolean doInstall) {
		super.startLicence(doInstall);

		if (!introShown) {
			// Plain text alternates with centred images, each image followed by a line break.
			Object[] texts = {
					"",
					new ImageItem(null, LicensedMidlet.getImage("/images/intervalsLogo.gif"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null),
					"Manage your timed intervals or sets of exercises, such as those used for a work out.\n",
					new ImageItem(null, LicensedMidlet.getImage("/images/intervalsGymnast.gif"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null),
					"Common uses include -\n" +
							"* Yoga - sets of meditation, posture and breathing exercises\n" +
							"* Martial Arts - time periods for basics, forms\n" +
							"* Boxing - working bags in pairs, skipping, sparing\n" +
							"* Jogging, running, walking\n" +
							"* Circuit training reps and rest/transition\n" +
							"* Pre exercise warming up and final cooling down periods\n" +
							"* Meeting times, speech training\n",
					new ImageItem(null, LicensedMidlet.getImage("/images/intervalsBench.gif"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null),
					"Use the included Sets of Intervals or define your own.\n" +
							"Use start/stop/pause to control each session. \n" +
							"Create and define new Sets of Intervals each with its own audio sounds, volume level, countdown settings.\n",
					new ImageItem(null, LicensedMidlet.getImage("/images/warning.gif"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null),
					"WARNING ... Exercise is generally beneficial but you should ensure that any exercises performed are suitable for you and if in doubt, check first with a suitably qualified person"
			};
			// Queued under this application's id, not shown directly here.
			addPending(getAppId(), texts);

			introShown = true;
		}
	}

	/**
	 * Builds the menu for the current screen. On the Set list, Start becomes the select action.
	 * When a Set is open, the items depend on whether it has a current Interval and whether it is
	 * paused, and the method returns without adding the base-class items. The first and last cases
	 * go on to add the base-class items.
	 */
	protected final void addMenuCommands(Vector items) {
		if (currentDisplay instanceof List) {
			items.addElement(startCommand);
			items.addElement(openCommand);
			items.addElement("New");
			((List) currentDisplay).setSelectCommand(startCommand);
			items.addElement("Delete");
			items.addElement("Duplicate");
		} else if (currentSet != null) {
			// A position at or past the size means there is no current Interval (the Set is
			// finished or empty), so only Back is offered.
			if (currentSet.getIndex() >= currentSet.size()) {
				items.addElement(Labels.returnCommand);
			} else {
				items.addElement(stopCommand);
				items.addElement(openCommand);
				if (currentSet.isPaused()) {
					items.addElement("Resume");
					items.addElement("Restart");
				} else {
					items.addElement("Pause");
					items.addElement("Skip");
					items.addElement("Restart");
					items.addElement("Volume +");
					items.addElement("Volume -");
				}
			}
			// Exactly one of Lock and Unlock is added, the opposite of the current lock state.
			if (!isLocked()) {
				items.addElement(LicensedMidlet.lockCommand);
			} else {
				items.addElement(LicensedMidlet.unlockCommand);
			}
			return;
		} else {
			items.addElement("New");
		}
		super.addMenuCommands(items);
	}

	/**
	 * Shared by all instances. getStoredSetNames returns this same Vector, so a caller that
	 * changes it changes the list for every instance.
	 */
	private static Vector defaultSetNames = new Vector();

	static {
		defaultSetNames.addElement("Warm up");
		defaultSetNames.addElement("Tabata Optimum");
		defaultSetNames.addElement("Tabata 15s");
		defaultSetNames.addElement("Yoga Breathing");
		defaultSetNames.addElement("Paired Boxing");
		defaultSetNames.addElement("Jogging");
		defaultSetNames.addElement("Exercise");
	}

	protected final Vector getStoredSetNames() {
		return defaultSetNames;
	}

	/**
	 * Create a default Set.
	 *
	 * @param name - the name to use and which determines which Set is created. May be null, in which case all default Sets are created.
	 */
	protected final void createSetRecord(String name) {
		// 1 when name is null, meaning every default Set, and 2 for just the named one. createMode
		// == 1 short-circuits each test below, so a null name never reaches equals.
		final int createMode = name == null ? 1 : 2;

		// Each entry is tab-separated and starts with an empty field, then the duration, m or s as
		// its unit, a description and a final field.
		String warmup = "\t5\tm\tWarmup\t0";
		if (createMode == 1 || name.equals("Warm up")) {
			openOrCreateSet("Warm up", 1, 2, 80, 1,
					new String[] {warmup}, createMode);
		}
		String cooldown = "\t5\tm\tCool down\t" + null;
		String work = "\t20\ts\tWork\t0";
		String rest = "\t10\ts\tRest\t0";
		if (createMode == 1 || name.equals("Tabata Optimum")) {
			openOrCreateSet("Tabata Optimum", 1, 2, 80, 1,
					new String[] {warmup,
							work, rest,
							work, rest,
							work, rest,
							work, rest,
							work, rest,
							work, rest,
							work, rest,
							work, rest,
							cooldown}, createMode);
		}
		String work15 = "\t15\ts\tWork\t0";
		String rest15 = "\t15\ts\tRest\t0";
		if (createMode == 1 || name.equals("Tabata 15s")) {
			openOrCreateSet("Tabata 15s", 1, 2, 80, 1,
					new String[] {warmup,
							work15, rest15,
							work15, rest15,
							work15, rest15,
							work15, rest15,
							work15, rest15,
							work15, rest15,
							work15, rest15,
							work15, rest15,
							cooldown}, createMode);
		}
		// The final field here is lastSetName, which addSounds sets to Taikos, so these entries
		// hold that name only if addSounds ran first.
		String in = "\t4\ts\tBreathe in\t" + lastSetName;
		String out = "\t5\ts\tBreathe out\t" + lastSetName;
		if (createMode == 1 || name.equals("Yoga Breathing")) {
			// Yoga Breathing passes different numbers from the other Sets, and like Paired Boxing
			// passes 0 as the fifth argument.
			openOrCreateSet("Yoga Breathing", 1, 1, 50, 0, new String[] {in, out}, createMode);
		}
		String person1 = "\t30\ts\tFirst person\t0";
		String person2 = "\t30\ts\tSecond person\t0";
		if (createMode == 1 || name.equals("Paired Boxing")) {
			openOrCreateSet("Paired Boxing", 1, 2, 80, 0,
					new String[] {person1, person2}, createMode);
		}
		String jog = "\t160\ts\tJog 2 minutes 40s\t0";
		String run60 = "\t60\ts\tRun 60s\t0";
		if (createMode == 1 || name.equals("Jogging")) {
			openOrCreateSet("Jogging", 1, 2, 80, 1,
					new String[] {warmup, jog, run60, jog, run60, jog, cooldown}, createMode);
		}
		String exercise1 = "\t30\ts\tExercise 1\t0";
		String exercise2 = "\t30\ts\tExercise 2\t0";
		String exercise3 = "\t30\ts\tExercise 3\t0";
		String rest10 = "\t10\ts\tRest\t0";
		if (createMode == 1 || name.equals("Exercise")) {
			openOrCreateSet("Exercise", 1, 2, 80, 1,
					new String[] {exercise1,
							rest10,
							exercise2,
							rest10,
							exercise3}, createMode);
		}
	}

	/**
	 * Adds the sounds available to the Sets.
	 */
	protected final void addSounds(SetList availableSounds) {
		String taiko;
		// Sounds are added in this order; the int tables are handed to IntervalSet as they stand.
		availableSounds.addElement(new IntervalSet("Glocks", new int[][] {{0, 196608, 9, 60}, {432, 7, 0, 0}}));
		availableSounds.addElement(new IntervalSet(taiko = "Taikos", new int[][] {{0, 196608, 116, 65}, {432, 7, 0, 0}}));
		// Keeps this sound's name for the Yoga Breathing entries built in createSetRecord.
		lastSetName = taiko;
		availableSounds.addElement(new IntervalSet("Bells", new int[][] {{0, 196608, 14, 55}, {432, 7, 0, 0}}));
		availableSounds.addElement(new IntervalSet("Tom", new int[][] {{0, 9, 0, 47}, {432, 9, 0, 0}}));
		// The assignment inside the call also makes Wood Blocks the inherited defaultSetName.
		availableSounds.addElement(new IntervalSet(defaultSetName = "Wood Blocks", new int[][] {{0, 196608, 115, 65}, {432, 7, 0, 0}}));
		// Beep and Tone use ToneSound with two numbers instead of an int table.
		availableSounds.addElement(new ToneSound("Beep", 88, 200));
		availableSounds.addElement(new ToneSound("Tone", 80, 400));
		availableSounds.addElement(new IntervalSet("Cool down", new int[][] {{0, 196608, 116, 65}, {120, 196608, 116, 63}, {160, 196608, 116, 63}, {240, 196608, 116, 63}, {480, 196608, 116, 63}, {960, 7, 0, 0}}));
	}

	/**
	 * Method to return the sound which is played when a Set is finished.
	 */
	protected final SetBase createPlayer() {
		// Built on the first call and kept in defaultPlayer, so later calls return the same
		// object.
		if (defaultPlayer == null) {
			defaultPlayer = new IntervalSet("Completed", new int[][] {{0, 196608, 115, 55}, {120, 196608, 115, 55}, {120, 196608, 115, 55}, {960, 7, 0, 0}});
		}
		return defaultPlayer;
	}

	/**
	 * Method to return the name of the icon in the resources.
	 *
	 * @param small not used; the same icon is always returned
	 * @return the name of the icon which represents this application
	 */
	protected final String getIconPath(boolean small) {
		return "/images/intervalsIcon.png";
	}

}
