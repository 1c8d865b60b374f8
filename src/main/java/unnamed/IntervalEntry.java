/*
 * Turns one record's form items into a timed interval: a duration in seconds, a description and a
 * sound index. ITEMS is the form layout that the fixed indexes rely on: interval number, duration
 * text, minutes-or-seconds choice, description and sound choice.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class IntervalEntry {
	
	public static Item[] ITEMS;
	private static ChoiceGroup minsSecsGroup;
	private static ChoiceGroup soundGroup;

	static {
		minsSecsGroup = new ChoiceGroup("Mins or Secs", LicensedMidlet.choiceType, new String[]{ "m", "s" }, null);
		minsSecsGroup.setSelectedIndex(0, true);
		soundGroup = new ChoiceGroup("Sound", LicensedMidlet.choiceType, RecordSetMidlet.setNames, null);
		
		IntegerTextField intervalNumberField = new IntegerTextField("Interval No.", "");
		ITEMS = new Item[] {
				intervalNumberField, 
				new TextField("Duration", "", 4, TextField.DECIMAL),
				minsSecsGroup,
				new TextField("Description", "", 50, TextField.ANY),
				soundGroup,
				};
	}
	int duration;
	String description;
	int sound;

	/**
	 * If the duration fails to parse, duration stays 0; description and sound are still read.
	 */
	public IntervalEntry(Item[] record) {
		try {
			duration = parseDuration(record);
		} catch (Exception ex) {
		}
		this.description = ((TextField)record[3]).getString();
		this.sound = ((ChoiceGroup)record[4]).getSelectedIndex();
	}	

	/**
	 * Choice index 0 means minutes, so the parser gets a multiplier of 60, otherwise 1. A result
	 * of 0 rewrites the field to "1" for minutes or "60" for seconds but still returns 0. A
	 * negative result throws.
	 */
	private static int parseDuration(Item[] entries) {
		String durationString = ((TextField)entries[1]).getString();
		boolean mins = (((ChoiceGroup)entries[2]).getSelectedIndex() == 0);
		int secs = mins ? 60 : 1;
		NumberParser parser = new NumberParser(durationString);
		int result = parser.parse(secs);
		if (result == 0) {
			((TextField)entries[1]).setString(mins ? "1" : "60");
		} else if (result < 0) {
			throw new NumberFormatException();
		}
		return result;
	}

	/**
	 * Returns null when the duration parses, otherwise the message shown to the user.
	 */
	public static String validate(Item[] items) {
		String error = null;
		try {
			parseDuration(items);
		} catch (Exception ex) {
			error = "Invalid Duration " + "\nPlease enter number of minutes or seconds, minimum";
		}
		return error;
	}

}
