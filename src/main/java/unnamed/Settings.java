/*
 * Reads and writes the timer's seven settings as properties of the record comparator. Each setting
 * is keyed by its lowercased label, and LABELS and DEFAULTS are matched by index.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

import app.RecordManager;

/// Timer settings, stored as named properties
public final class Settings extends RecordManager {
	
	private static final String[] LABELS = new String[]{
		"Vibrate",
		"Countdown",
		"Volume",
		"Repeats",
		"Backlight",
		"Background",
		"End Sound",
	};
	
	public static int LABEL_COUNT = LABELS.length;
	
	private static int[] DEFAULTS = {
		1,
		1,
		50,
		1,
		1,
		1,
		0,
	};


	public Settings(RecordStoreHandle store, RecordTemplate template, int maxRecords) {
		super(store, template, maxRecords);
	}


	public static String getLabel(int i) {
		return LABELS[i].toLowerCase();
	}

	/**
	 * A missing or non-numeric property falls back to the default at the same index; for example,
	 * a missing "volume" gives 50.
	 */
	public final int[] loadValues() {
		final int[] values = new int[LABELS.length];
		RecordComparatorHandle settings = getRecordComparator(); 
		for (int i = 0; i < values.length; i++) {
			try {
				values[i] = Integer.parseInt(settings.getProperty(getLabel(i)));
			} catch (Exception ex) {
				values[i] = DEFAULTS[i];
			}
		}
		return values;
	}

	/**
	 * values must hold at least LABELS.length numbers; each one is saved as its decimal string.
	 */
	public final void saveValues(int[] values) {
		RecordComparatorHandle settings = getRecordComparator(); 
		for (int i = 0; i < LABELS.length; i++) {
			settings.setProperty(getLabel(i), "" + values[i]);
		}
	}

	public final void close() {
		super.close();
	}

	/**
	 * The condition and order arguments are not passed on, so every record is copied, in no set
	 * order, through the underlying record store.
	 */
	public final int copyRecords(RecordStoreHandle store, RecordFilter condition, RecordComparator order) {
		return super.getRecordStore().copyRecords(store, null, null);
	}

}
