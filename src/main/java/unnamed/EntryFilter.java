package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 * Orders records by one field of a template: numerically when both values are whole numbers,
 * otherwise by their text.
 */
public final class EntryFilter implements RecordComparator {

	private RecordTemplate template;
	private int sortField;
	private int sortMode;

	public EntryFilter(RecordTemplate template) {
		this.template = template;
	}

	public void setSortField(int field) {
		sortField = field;
	}

	/// 0 sorts ascending, any other mode descending
	public void setSortMode(int mode) {
		sortMode = mode;
	}

	public int compare(byte[] rec1, byte[] rec2) {
		String a = RecordTemplate.asString(template.decodeItem(rec1, sortField)).trim();
		String b = RecordTemplate.asString(template.decodeItem(rec2, sortField)).trim();
		int order;
		try {
			order = Integer.parseInt(a) - Integer.parseInt(b);
		} catch (NumberFormatException e) {
			order = a.compareTo(b);
		}
		if (sortMode != 0) {
			order = -order;
		}
		return order < 0 ? PRECEDES : order > 0 ? FOLLOWS : EQUIVALENT;
	}
}
