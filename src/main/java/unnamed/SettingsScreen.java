/*
 * Lists a set's intervals and hosts the timer's settings form. appendEntry formats each record as
 * one list line, IntervalEntry.validate checks edits, and New, Edit and Other Settings each get OK
 * as their follow-up command. handleSettingsCommand copies the shared setting items into a modal
 * form, fills them from Settings, then saves the chosen values and writes them back to the shared
 * items. itemStateChanged passes Sound choices to switchToSet and End Sound choices to restartAt.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import app.FormField;
import app.RecordManager;

public final class SettingsScreen extends RecordListScreen implements ItemStateListener {

	private Command editCommand = new Command("Edit", Command.SCREEN, 2);
	private Command newCommand = new Command("New", Command.SCREEN, 3);
	private Command otherSettingsCommand = new Command("Other Settings", Command.SCREEN, 4);
	private Command okCommand = new Command("OK", Command.BACK, 2);
	private RecordSetMidlet owner;
	private EntryFilter entries;

	// Settings items
	private ChoiceGroup vibrateGroup;
	private ChoiceGroup countdownGroup;
	private IntervalGauge volumeGauge;
	private TextField repeatsField;
	private ChoiceGroup backlightGroup;
	private ChoiceGroup backgroundGroup;
	private ChoiceGroup endSoundGroup;

	public SettingsScreen(RecordSetMidlet owner, String displayTitle) {
		super(owner, displayTitle);
		this.owner = owner;
		// View and Search are dropped from the inherited commands; Copy and Paste are registered
		// with no Command object.
		super.commands.remove("View");
		super.commands.remove("Search");
		this.registerCommand("Copy", null, null);
		this.registerCommand("Paste", null, null);

		this.registerCommand("New", newCommand, new Object[]{ this.okCommand });
		this.registerCommand("Other Settings", otherSettingsCommand, new Object[]{ this.okCommand });
		this.registerCommand("Edit", editCommand, new Object[]{ this.okCommand });
	}

	public final void close() {
		super.close();
	}

	public final void showSettings(Settings settings) {
		super.showSettings(settings);
	}

	/**
	 * Entries are sorted on field 0, the interval number, before the superclass uses them.
	 */
	public final void setEntries(EntryFilter entries) {
		this.entries = entries;
		entries.setSortField(0);
		entries.setSortMode(0);
		
		super.setEntries(entries);
	}
	
	/**
	 * Other Settings is added only once a list exists, after prepareMenu.
	 */
	protected final void addMenuItems(Vector v) {
		super.addMenuItems(v);
		if (this.getList() != null) {
			this.prepareMenu();
			this.addMenuItem(v, "Other Settings");
		}
	}

	/**
	 * Edit is the default when the list has at least one line, otherwise New.
	 */
	protected final Command getDefaultCommand() {
		List list = this.getList();
		if (list != null && list.size() > 0) {
			return this.editCommand;
		}
		return this.newCommand;
	}

	/**
	 * If the record count cannot be read, the list is treated as full.
	 */
	protected final boolean isFull() {
		// Limits the list to 40 records
		try {
			RecordManager data = super.getRecordSource();
			if (data.getNumRecords() >= 40) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * The line is the interval number plus ": ", padded or cut to four characters (12 gives "12:
	 * ", 123 gives "123:"). Then comes the duration and its unit text, left-padded to four
	 * characters, a space and the description. A blank duration shows as 0, and an all-blank line
	 * shows as Blank. recordIndex -1 appends a line and returns its position; otherwise that line
	 * is replaced.
	 */
	protected final int appendEntry(int recordIndex, List list, RecordManager recordManager, RecordTemplate template, Object entry) {
		final StringBuffer display = new StringBuffer();
		String intervalNumber = RecordTemplate.asString(recordManager.getItem(entry, 0));
		String duration = RecordTemplate.asString(recordManager.getItem(entry, 1));
		String mOrS = RecordTemplate.asString(recordManager.getItem(entry, 2));
		String description = RecordTemplate.asString(recordManager.getItem(entry, 3));
		if (duration.trim().length() == 0) {
			duration = "0";
		}
		padField(display, intervalNumber + ": ", -4);
		// Duration
		String s = duration + mOrS;
		while (s.length() < 4) {
			s = " " + s;
		}
		display.append(s + " ");
		display.append(description);

		String label = display.toString().trim();
		if (label.length() == 0) {
			label = "Blank";
		}
		if (recordIndex == -1) {
			recordIndex = list.append(label, null);
		} else {
			list.set(recordIndex, label, null);
		}

		return recordIndex;
	}

	protected final String getValidationError(Item[] items) {
		return IntervalEntry.validate(items);
	}

	/**
	 * Pads s with trailing spaces or cuts it to exactly four characters.
	 */
	private static void padField(StringBuffer display, String s, int width) {
		while (s.length() < 4) {
			s += " ";
		}
		if (s.length() > 4) {
			s = s.substring(0, 4);
		}

		display.append(s);
	}

	// "Other Settings" shows the settings form and saves the values entered
	public final String handleSettingsCommand(FormField field) {
		String error = null;
		String hint = field.hint;
	// Any other hint goes to the superclass.
	if (hint == "Other Settings") {
			// From Settings
			vibrateGroup = (ChoiceGroup)RecordTemplate.copyItem(RecordSetMidlet.vibrateChoice);
			countdownGroup = (ChoiceGroup)RecordTemplate.copyItem(RecordSetMidlet.countdownChoice);
			volumeGauge = RecordSetMidlet.volumeGauge.copy();
			repeatsField = (TextField)RecordTemplate.copyItem(RecordSetMidlet.repeatsField);
			backlightGroup = (ChoiceGroup)RecordTemplate.copyItem(RecordSetMidlet.backlightChoice);

			// From RecordSet
			backgroundGroup = (ChoiceGroup)RecordTemplate.copyItem(RecordSetMidlet.backgroundChoice);

			// End Sound is built fresh from the set names with a default entry, not copied, and
			// its value is saved but not written back to a shared item.
			endSoundGroup = new ChoiceGroup("End Sound",  LicensedMidlet.choiceType, RecordSetMidlet.setNamesWithDefault, null);

			Item[] items;
			// Backlight is shown only while the platform reports running, but its value is read
			// back and saved either way.
			if (super.platform.isRunning()) {
				items = new Item[]{ countdownGroup, repeatsField, vibrateGroup, volumeGauge, backgroundGroup, backlightGroup, endSoundGroup };
			} else {
				items = new Item[]{ countdownGroup, repeatsField, vibrateGroup, volumeGauge, backgroundGroup, endSoundGroup };
			}
			
			Settings settings = (Settings)super.getRecordSource();
			// values follows LABELS order: vibrate, countdown, volume, repeats, backlight,
			// background, end sound.
			int[] values = settings.loadValues();
			vibrateGroup.setSelectedIndex(values[0], true);
			countdownGroup.setSelectedIndex(values[1], true);
			volumeGauge.setRealValue(values[2]);
			repeatsField.setString("" + values[3]);
			backlightGroup.setSelectedIndex(values[4], true);
			backgroundGroup.setSelectedIndex(values[5], true);
			endSoundGroup.setSelectedIndex(values[6], true);

			// The form reports changes to itemStateChanged, so an End Sound change acts at once;
			// values are read only after runModal returns.
			Form form = new Form("Setup", items);
			form.setItemStateListener(this);
			FormField formField = new FormField("", form, Labels.okCommand);
			formField.mode = 6;
			this.menu.push(formField);
			this.menu.runModal();
			
			// Extract new values from UI
			values[0] = vibrateGroup.getSelectedIndex();//vibrateChoice
			values[1] = countdownGroup.getSelectedIndex();//countdownChoice
			values[2] = volumeGauge.getValue();//volumeGauge
			// Repeats above 250 become 250 and unparseable text becomes 1. 0 passes through, and
			// CountdownPlayer treats 0 as repeating forever.
			int repeats;
			try {
				repeats = Integer.parseInt(repeatsField.getString());
				if (repeats > 250) {
					repeats = 250;
				}
			} catch (Exception ex) {
				repeats = 1;
			}
			values[3] = repeats;
			values[4] = backlightGroup.getSelectedIndex();
			values[5] = backgroundGroup.getSelectedIndex();
			values[6] = endSoundGroup.getSelectedIndex();
			
			// Save to new RecordSet
			settings.saveValues(values);
			
			// Update UI
			RecordSetMidlet.vibrateChoice.setSelectedIndex(values[0], true);
			RecordSetMidlet.countdownChoice.setSelectedIndex(values[1], true);
			RecordSetMidlet.volumeGauge.setRealValue(values[2]);
			RecordSetMidlet.repeatsField.setString("" + values[3]);
			RecordSetMidlet.backlightChoice.setSelectedIndex(values[4], true);
			RecordSetMidlet.backgroundChoice.setSelectedIndex(values[5], true);
		} else {
			error = super.handleSettingsCommand(field);
		}
		return error;
	}
	
	public final void dismiss(FormField formContainer) {
		super.dismiss(formContainer);
	}

	protected final boolean allowsCommands() {
		return false;
	}

	protected final void onFormReady(Form form, Item item) {
		// Check instanceof ChoiceGroup and label because same form container is used for new records
		if (item instanceof ChoiceGroup && item.getLabel().equals("Sound")) {
			form.setItemStateListener(this);
		}
		
	}

	/**
	 * The End Sound branch reads volumeGauge, the copy made in handleSettingsCommand, so it
	 * depends on that form having been built first.
	 */
	public final void itemStateChanged(Item item) {
		if (item.getLabel().equals("Sound")) {
			ChoiceGroup g = (ChoiceGroup)item;
			int setIndex = g.getSelectedIndex();
			this.owner.switchToSet(setIndex);
		} else if (item.getLabel().equals("End Sound")) {
			ChoiceGroup g = (ChoiceGroup)item;
			int endSoundIndex = g.getSelectedIndex();
			
			int volume = volumeGauge.getValue();
			owner.restartAt(endSoundIndex, volume);
		}
	}

}
