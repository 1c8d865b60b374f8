package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import app.FormField;
import app.RecordManager;

/**
 * Lists the records of a RecordManager, one row each in the order of its EntryFilter, with a
 * form per record for "New" and "Edit". A registered command's sub-commands leave that form,
 * storing it once it is valid; the other commands go through handleSettingsCommand.
 */
public abstract class RecordListScreen extends TitledPage {

	/// The list commands by name
	protected Hashtable commands = new Hashtable();
	/// The commands of the form each command opens
	private Hashtable subCommands = new Hashtable();
	private LicensedMidlet midlet;
	private RecordManager manager;
	private EntryFilter entries;
	private List list;
	/// The record id of each list row
	private Vector ids = new Vector();
	/// The items of the record Copy took
	private Item[] copied;

	protected RecordListScreen(LicensedMidlet midlet, String title) {
		super(midlet, title);
		this.midlet = midlet;
		registerCommand("Delete ALL", null, null);
	}

	/**
	 * A null command becomes a screen command with that name as its label.
	 */
	protected final void registerCommand(String name, Command command, Object[] subCommands) {
		commands.put(name, command != null ? command : new Command(name, Command.SCREEN, 5));
		if (subCommands != null) {
			this.subCommands.put(name, subCommands);
		}
	}

	public void showSettings(RecordManager manager) {
		this.manager = manager;
		manager.initRecords();
	}

	public void setEntries(EntryFilter entries) {
		this.entries = entries;
	}

	protected final RecordManager getRecordSource() {
		return manager;
	}

	protected final List getList() {
		return list;
	}

	public void close() {
		if (manager != null) {
			manager.close();
		}
	}

	/// The list's select command
	protected abstract Command getDefaultCommand();

	protected abstract boolean isFull();

	/// Sets the row at that index, or appends one for -1, and returns its index
	protected abstract int appendEntry(int index, List list, RecordManager manager, RecordTemplate template, Object record);

	/// The error text for items that cannot be stored, else null
	protected abstract String getValidationError(Item[] items);

	/// Whether a record form also offers the list commands
	protected abstract boolean allowsCommands();

	protected abstract void onFormReady(Form form, Item item);

	protected void addMenuItems(Vector v) {
		addMenuItem(v, "New");
		addMenuItem(v, "Edit");
		addMenuItem(v, "Copy");
		addMenuItem(v, "Paste");
		addMenuItem(v, "Delete ALL");
	}

	protected final void addMenuItem(Vector v, String name) {
		Object command = commands.get(name);
		if (command != null) {
			v.addElement(command);
		}
	}

	protected final void prepareMenu() {
		list.setSelectCommand(getDefaultCommand());
	}

	/**
	 * Builds the list the first time, then the "New" form, or the "Edit" form of the selected
	 * row (FormField.index holds the row, -1 for a new record).
	 */
	public void onItemSelected(FormField field) {
		String label = field.label;
		RecordTemplate template = manager.getTemplate();
		Item[] items;
		if (list == null) {
			list = new List(getTitle(), List.IMPLICIT);
			fill(null);
			Vector v = new Vector();
			addMenuItems(v);
			field.value = list;
			field.data = v;
			return;
		} else if (label.equals("New")) {
			items = new Item[template.getItems().length];
			for (int i = 0; i < items.length; i++) {
				items[i] = RecordTemplate.copyItem(template.getItems()[i]);
			}
			int numberIndex = template.getNumberIndex();
			if (numberIndex >= 0) {
				((IntegerTextField)items[numberIndex]).setPosition(ids.size() + 1);
			}
			field.index = -1;
		} else if (label.equals("Edit") && list.getSelectedIndex() >= 0) {
			field.index = list.getSelectedIndex();
			items = manager.decodeItems(ids.elementAt(field.index), template);
		} else {
			return;
		}
		Form form = new Form(label);
		for (int i = 0; i < items.length; i++) {
			form.append(items[i]);
			onFormReady(form, items[i]);
		}
		Vector v = new Vector();
		v.addElement(subCommands.get(label));
		if (allowsCommands()) {
			addMenuItems(v);
		}
		field.value = form;
		field.data = v;
	}

	/**
	 * A form's own command stores it and goes back, unless it is invalid; "New" and "Edit" open
	 * their form; the rest go to handleSettingsCommand. An error text is shown and answered, so
	 * that the screen stays.
	 */
	public String getItemText(FormField field) {
		String hint = field.hint;
		String error;
		if (field.value != list && !commands.contains(field.command)) {
			error = getValidationError(itemsOf(field));
			if (error == null) {
				dismiss(field);
				return "Back";
			}
		} else if (hint.equals("New") && isFull()) {
			error = "No more records are allowed.";
		} else if (hint.equals("New") || hint.equals("Edit")) {
			return null;
		} else {
			error = handleSettingsCommand(field);
		}
		if (error != null) {
			menu.showMessage(field.label, error, Labels.dismissCommand);
		}
		return error;
	}

	/**
	 * Copy, Paste (after the selected row, with its number) and Delete ALL.
	 *
	 * @return an error text, or null
	 */
	public String handleSettingsCommand(FormField field) {
		String hint = field.hint;
		RecordTemplate template = manager.getTemplate();
		int row = list.getSelectedIndex();
		if (hint.equals("Copy") && row >= 0) {
			copied = manager.decodeItems(ids.elementAt(row), template);
		} else if (hint.equals("Paste") && copied != null) {
			if (isFull()) {
				return "No more records are allowed.";
			}
			int numberIndex = template.getNumberIndex();
			if (numberIndex >= 0 && row >= 0) {
				((IntegerTextField)copied[numberIndex]).setPosition(((IntegerTextField)manager.getItem(ids.elementAt(row), numberIndex)).getIntValue());
			}
			fill(manager.addRecord(template, copied));
		} else if (hint.equals("Delete ALL") && midlet.confirm(hint, "Do you want to delete all records of " + getTitle() + "?")) {
			manager.deleteAll();
			fill(null);
		}
		return null;
	}

	/**
	 * Stores a valid record form, a new record for index -1, and shows it in the list.
	 */
	public void dismiss(FormField form) {
		RecordTemplate template = manager.getTemplate();
		Object id;
		if (form.index < 0) {
			id = manager.addRecord(template, itemsOf(form));
		} else {
			manager.updateRecord(id = ids.elementAt(form.index), template, itemsOf(form));
		}
		fill(id);
	}

	private static Item[] itemsOf(FormField field) {
		Form form = (Form)field.value;
		Item[] items = new Item[form.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = form.get(i);
		}
		return items;
	}

	/// Lists the records again and selects the row of that record
	private void fill(Object selected) {
		list.deleteAll();
		ids.removeAllElements();
		for (Enumeration e = manager.enumerate(null, entries); e.hasMoreElements();) {
			Object id = e.nextElement();
			int row = appendEntry(-1, list, manager, manager.getTemplate(), id);
			if (id.equals(selected)) {
				list.setSelectedIndex(row, true);
			}
			ids.addElement(id);
		}
		prepareMenu();
	}
}
