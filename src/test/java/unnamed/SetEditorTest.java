/*
 * Tests the set editor on a freshly booted app. Each test shows the set list, then starts a
 * session thread whose getItemText call opens the chosen set and stays inside it while the editor
 * is up; the test thread meanwhile presses the editor's commands. leave ends the session with
 * (Main Menu) and checks that the thread finished, and settle waits for commands that show no
 * screen. Record stores are wiped before each test, so every test starts from the default sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import app.AppPlatform;
import app.FormField;
import app.Interango;

/**
 * The set editor as Open on the set list shows it: SettingsScreen over RecordListScreen, run by
 * Labels on the thread that opened it while the test presses the commands.
 */
public class SetEditorTest {

	private MIDlet midlet;
	private IntervalsScreen app;
	/**
	 * The thread inside getItemText for the open set; leave joins it.
	 */
	private Thread session;

	/// The app behind the licence gate: started, with the default sets, but no worker.
	@Before
	public void start() {
		Emu.boot();
		// Deleting every store makes startLicence create the default sets again, so one test's
		// edits are not seen by the next.
		MIDletBridge.getRecordStoreManager().deleteStores();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Interango();
		app = new IntervalsScreen(new AppPlatform(midlet));
		app.startLicence(false);
		// Stopped so that only the test's own threads show screens.
		app.stopWorker(true);
	}

	private List open(String set) throws Exception {
		final FormField sets = new FormField(app.getAppId());
		app.onItemSelected(sets);
		List names = (List)sets.value;
		// Selects each row whose name equals set; with no match, the List keeps its own selection.
		for (int i = 0; i < names.size(); i++) {
			if (names.getString(i).equals(set)) {
				names.setSelectedIndex(i, true);
			}
		}
		// The set list as the worker shows it: the main screen.
		sets.mode = 0x10;
		app.display.show(sets);
		Emu.waitFor(midlet, app.getAppId());
		sets.hint = "Open";
		// getItemText with hint Open runs the editor until it is left, so it needs its own thread
		// while this one presses commands. The method returns the editor List, titled with the
		// set's name.
		session = new Thread() {
			public void run() {
				app.getItemText(sets);
			}
		};
		session.start();
		return (List)Emu.waitFor(midlet, set);
	}

	private void leave(List list) throws Exception {
		Emu.press(midlet, list, "(Main Menu)");
		// Waits up to 5 seconds; a thread still alive means the editor never returned.
		session.join(5000);
		assertFalse(session.isAlive());
	}

	/// The screen shown next over that one
	private Displayable over(Displayable d) throws Exception {
		// Polls every 50 ms for up to 200 rounds, about 10 seconds; if the screen never changes, d
		// itself is returned.
		for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == d; i++) {
			Thread.sleep(50);
		}
		return Display.getDisplay(midlet).getCurrent();
	}

	/// Returns once the commands pressed before are handled: Help is answered after them.
	private void settle(List list) throws Exception {
		Emu.press(midlet, list, "Help");
		Emu.press(midlet, Emu.waitFor(midlet, "Help"), "Back");
		Emu.waitFor(midlet, list.getTitle());
	}

	private static String[] rows(List list) {
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getString(i);
		}
		return rows;
	}

	private static Item item(Form form, String label) {
		for (int i = 0; i < form.size(); i++) {
			// Returns the first item whose label matches, or null if there is none, which then
			// fails at the caller's cast or call.
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		return null;
	}

	@Test
	public void newIntervalIsCheckedThenStoredInOrder() throws Exception {
		List list = open("Warm up");
		assertEquals("1:    5m Warmup", list.getString(0));
		Emu.press(midlet, list, "New");
		Form form = (Form)Emu.waitFor(midlet, "New");
		// Warm up holds one interval, so New suggests number 2.
		assertEquals("2", ((TextField)item(form, "Interval No.")).getString());
		// The decimal field takes no letters such as "abc": a negative duration is refused instead.
		((TextField)item(form, "Duration")).setString("-5");
		Emu.press(midlet, form, "OK");
		Form message = (Form)over(form);
		assertTrue(((StringItem)message.get(0)).getText().startsWith("Invalid Duration"));
		Emu.press(midlet, message, "Dismiss");
		((TextField)item(form, "Interval No.")).setString("0");
		((TextField)item(form, "Duration")).setString("2");
		((ChoiceGroup)item(form, "Mins or Secs")).setSelectedIndex(1, true);
		((TextField)item(form, "Description")).setString("Stretch");
		Emu.press(midlet, form, "OK");
		Emu.waitFor(midlet, "Warm up");
		// Rows are ordered by interval number: the new row, numbered 0, comes before the existing
		// 1, and Mins or Secs index 1 gives the s unit.
		assertEquals("0:    2s Stretch|1:    5m Warmup", String.join("|", rows(list)));
		leave(list);
	}

	@Test
	public void editChangesTheSelectedRow() throws Exception {
		List list = open("Yoga Breathing");
		list.setSelectedIndex(1, true);
		Emu.press(midlet, list, "Edit");
		Form form = (Form)Emu.waitFor(midlet, "Edit");
		assertEquals("Breathe out", ((TextField)item(form, "Description")).getString());
		((TextField)item(form, "Duration")).setString("7");
		Emu.press(midlet, form, "OK");
		Emu.waitFor(midlet, "Yoga Breathing");
		assertEquals("1:    4s Breathe in|2:    7s Breathe out", String.join("|", rows(list)));
		leave(list);
	}

	@Test
	public void pasteAddsTheCopyAfterTheSelectedRow() throws Exception {
		List list = open("Jogging");
		// Row 6 is the last of Jogging's 7 rows; it is copied, then pasted after row 0.
		list.setSelectedIndex(6, true);
		Emu.press(midlet, list, "Copy");
		// Copy and Paste show no screen, so settle is what makes the list safe to read afterwards.
		settle(list);
		list.setSelectedIndex(0, true);
		Emu.press(midlet, list, "Paste");
		settle(list);
		assertEquals(8, list.size());
		// The copy lands at index 1 with number 1 and becomes the selected row.
		assertEquals("1:    5m Cool down", list.getString(1));
		assertEquals(1, list.getSelectedIndex());
		leave(list);
	}

	@Test
	public void deleteAllEmptiesTheSetOnceConfirmed() throws Exception {
		List list = open("Jogging");
		Emu.press(midlet, list, "Delete ALL");
		// No leaves all 7 rows; only OK empties the set.
		Emu.press(midlet, Emu.waitFor(midlet, "Delete ALL"), "No");
		settle(list);
		assertEquals(7, list.size());
		Emu.press(midlet, list, "Delete ALL");
		Emu.press(midlet, Emu.waitFor(midlet, "Delete ALL"), "OK");
		settle(list);
		assertEquals(0, list.size());
		leave(list);
	}

	@Test
	public void otherSettingsAreSavedAndReadBack() throws Exception {
		List list = open("Warm up");
		Emu.press(midlet, list, "Other Settings");
		Form form = (Form)Emu.waitFor(midlet, "Setup");
		// Warm up is made with countdown "All" and one repeat.
		assertEquals(2, ((ChoiceGroup)item(form, "Countdown")).getSelectedIndex());
		((ChoiceGroup)item(form, "Countdown")).setSelectedIndex(0, true);
		((TextField)item(form, "Repeats")).setString("3");
		Emu.press(midlet, form, "OK");
		Emu.waitFor(midlet, "Warm up");
		leave(list);
		// The set is reopened after leaving, so the check sees values that outlived the editor.
		list = open("Warm up");
		Emu.press(midlet, list, "Other Settings");
		form = (Form)Emu.waitFor(midlet, "Setup");
		assertEquals(0, ((ChoiceGroup)item(form, "Countdown")).getSelectedIndex());
		assertEquals("3", ((TextField)item(form, "Repeats")).getString());
		Emu.press(midlet, form, "OK");
		leave((List)Emu.waitFor(midlet, "Warm up"));
	}
}
