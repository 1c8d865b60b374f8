package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Maps the items of a form to a record and back. A record holds getIndexSize() leading bytes,
 * then each item's text (asString) in item order. A choice is kept as the text of its selected
 * element and found again by that text.
 */
public abstract class RecordTemplate {

	private Item[] items;

	public void setItems(Item[] items) {
		this.items = items;
	}

	public Item[] getItems() {
		return items;
	}

	/// The number of bytes a record holds before its fields
	protected abstract int getIndexSize();

	public byte[] encode(Item[] fields) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(new byte[getIndexSize()]);
			for (int i = 0; i < fields.length; i++) {
				out.writeUTF(asString(fields[i]));
			}
			out.close();
			return bytes.toByteArray();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Decodes into copies of the template's items, which a form may own.
	 */
	public Item[] decode(byte[] data) {
		Item[] fields = new Item[items.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = copyItem(items[i]);
		}
		fillItems(data, fields);
		return fields;
	}

	public Item decodeItem(byte[] data, int index) {
		return decode(data)[index];
	}

	public void fillItems(byte[] data, Item[] fields) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, getIndexSize(), data.length - getIndexSize()));
			for (int i = 0; i < fields.length; i++) {
				setField(fields[i], in.readUTF());
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Fills copies of the template's items from text whose fields are split by the separator:
	 * "1\t5\tm\tWarmup\t0". A missing field counts as empty.
	 */
	public Item[] parseItems(String text, char separator) {
		Item[] fields = new Item[items.length];
		int start = 0;
		for (int i = 0; i < fields.length; i++) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			fields[i] = copyItem(items[i]);
			setField(fields[i], start < end ? text.substring(start, end) : "");
			start = end + 1;
		}
		return fields;
	}

	/// The position of the item that numbers the records in order, -1 for none
	public int getNumberIndex() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof IntegerTextField) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets a text field's text, or selects the choice element with that text, else the element
	 * at that number, else the first element.
	 */
	private static void setField(Item item, String value) {
		if (item instanceof TextField) {
			((TextField)item).setString(value);
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup choice = (ChoiceGroup)item;
			int index = choice.size() - 1;
			while (index >= 0 && !choice.getString(index).equals(value)) {
				index--;
			}
			if (index < 0) {
				try {
					index = Integer.parseInt(value);
				} catch (NumberFormatException e) {
				}
			}
			if (index < 0 || index >= choice.size()) {
				index = 0;
			}
			if (choice.size() > 0) {
				choice.setSelectedIndex(index, true);
			}
		}
	}

	public static String asString(Item item) {
		if (item instanceof TextField) {
			return ((TextField)item).getString();
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup choice = (ChoiceGroup)item;
			int selected = choice.getSelectedIndex();
			return selected < 0 ? "" : choice.getString(selected);
		}
		return "";
	}

	public static Item copyItem(Item item) {
		if (item instanceof IntegerTextField) {
			return new IntegerTextField(item.getLabel(), ((TextField)item).getString());
		} else if (item instanceof TextField) {
			TextField field = (TextField)item;
			return new TextField(field.getLabel(), field.getString(), field.getMaxSize(), field.getConstraints());
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup choice = (ChoiceGroup)item;
			// MIDP gives no way to read a choice type: the copy takes the type every group here uses.
			ChoiceGroup copy = new ChoiceGroup(choice.getLabel(), LicensedMidlet.choiceType);
			for (int i = 0; i < choice.size(); i++) {
				copy.append(choice.getString(i), choice.getImage(i));
			}
			if (choice.getSelectedIndex() >= 0) {
				copy.setSelectedIndex(choice.getSelectedIndex(), true);
			}
			return copy;
		}
		return item;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
