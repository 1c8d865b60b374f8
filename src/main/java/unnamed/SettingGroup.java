package unnamed;

import javax.microedition.lcdui.Item;

/**
 * A setting kept in the state block: its offset, its length in bytes and its default value,
 * with the item that edits it.
 */
final class SettingGroup {

	public final int offset;
	public final int length;
	public final int value;
	final Item item;

	SettingGroup(int offset, int length, int value, Item item) {
		this.offset = offset;
		this.length = length;
		this.value = value;
		this.item = item;
	}
}
