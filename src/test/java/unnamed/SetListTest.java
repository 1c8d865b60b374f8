package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import app.AppPlatform;
import app.FormField;
import app.Interango;

/**
 * The set list behind the licence gate: built as the worker builds it, shown as the main screen,
 * its commands given to getItemText on another thread as the worker gives them. The licence
 * worker stays idle, since startLicence alone does not mark it ready.
 */
public class SetListTest {

	private static final String DEFAULTS = "Paired Boxing, Tabata 15s, Tabata Optimum, Warm up, Yoga Breathing]";
	private MIDlet midlet;
	private IntervalsScreen app;
	private List sets;
	private Throwable failure;

	@Before
	public void start() {
		Emu.boot();
		MIDletBridge.getRecordStoreManager().deleteStores();
		restart();
	}

	@After
	public void stop() {
		app.stopWorker(true);
	}

	/// Starts the app anew on the same record stores, as the MIDlet does after destroyApp.
	private void restart() {
		if (app != null) {
			app.stopWorker(true);
		}
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Interango();
		app = new IntervalsScreen(new AppPlatform(midlet));
		app.startLicence(false);
	}

	/// Shows the main screen again, as the worker does after requestRefresh.
	private List refresh() {
		FormField f = new FormField(app.getAppId());
		app.onItemSelected(f);
		f.mode = 0x10;
		app.display.show(f);
		return (List)f.value;
	}

	/// Shows the set list with that set selected; returns the names listed.
	private String list(String select) throws Exception {
		sets = refresh();
		String[] names = new String[sets.size()];
		for (int i = 0; i < names.length; i++) {
			if ((names[i] = sets.getString(i)).equals(select)) {
				sets.setSelectedIndex(i, true);
			}
		}
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != sets; i++) {
			Thread.sleep(20);
		}
		return Arrays.toString(names);
	}

	private Thread command(String title, String label) {
		final FormField f = new FormField(title, sets);
		f.hint = label;
		Thread t = new Thread() {
			public void run() {
				try {
					app.getItemText(f);
				} catch (Throwable e) {
					failure = e;
				}
			}
		};
		t.start();
		return t;
	}

	/// "New" or "Duplicate" with that name, answered with OK.
	private Thread name(String command, String name) {
		FormField f = new FormField(command);
		app.onItemSelected(f);
		((TextField)((Object[])f.value)[0]).setString(name);
		return command(command, "OK");
	}

	private void finish(Thread t) throws Exception {
		t.join(10000);
		assertFalse(t.isAlive());
	}

	/// A command that asks first, answered.
	private void confirm(String command, String answer) throws Exception {
		Thread t = command(app.getAppId(), command);
		Emu.press(midlet, Emu.waitFor(midlet, command), answer);
		finish(t);
	}

	/// Opens the set in the set editor and leaves it; returns the rows shown.
	private int edit(String set) throws Exception {
		list(set);
		Thread t = command(app.getAppId(), "Open");
		List rows = (List)Emu.waitFor(midlet, set);
		Emu.press(midlet, rows, "(Main Menu)");
		finish(t);
		return rows.size();
	}

	/// A new set opens the set editor, which is left at once.
	private void create(String name) throws Exception {
		list(null);
		Thread t = name("New", name);
		Emu.press(midlet, Emu.waitFor(midlet, name), "(Main Menu)");
		finish(t);
	}

	private void assertAlert(String text) throws Exception {
		String shown = null;
		for (int i = 0; i < 100 && !text.equals(shown); i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			shown = d instanceof Alert ? ((Alert)d).getString() : null;
			Thread.sleep(20);
		}
		assertEquals(text, shown);
	}

	/// The set's store, read as startSet reads it.
	private Settings open(String set) {
		RecordDefinitionRegistry registry = new RecordDefinitionRegistry();
		registry.register("Interval", IntervalEntry.ITEMS);
		Settings s = new Settings(new DefinedRecordStore(app.getMidlet(), set + " ST", (byte)0), new ItemRecordTemplate(registry, IntervalEntry.ITEMS), 999);
		s.initRecords();
		return s;
	}

	/// The set's settings, then its number of intervals.
	private String stored(String set) {
		Settings s = open(set);
		String values = Arrays.toString(s.loadValues()) + " " + s.getNumRecords();
		s.close();
		return values;
	}

	@Test
	public void defaultSetsAreListedInNameOrderWithTheirIntervals() throws Exception {
		assertEquals("[Exercise, Jogging, " + DEFAULTS, list(null));
		assertEquals(18, edit("Tabata Optimum"));
		assertEquals(1, edit("Warm up"));
		assertEquals(7, edit("Jogging"));
		assertEquals("[1, 2, 80, 1, 1, 1, 0] 7", stored("Jogging"));
	}

	@Test
	public void newSetTakesTheGlobalSettingsUnderAFreeName() throws Exception {
		app.setSetting(0, 0);
		app.setSetting(1, 2);
		app.setSetting(2, 70);
		app.setSetting(80, 0);
		create("Mine");
		assertEquals("[Exercise, Jogging, Mine, " + DEFAULTS, list(null));
		assertEquals("[0, 2, 70, 1, 0, 1, 0] 0", stored("Mine"));
		finish(name("New", "Jogging"));
		assertAlert("Jogging already exists");
		int stores = RecordStore.listRecordStores().length;
		finish(name("New", " "));
		assertEquals(stores, RecordStore.listRecordStores().length);
		assertNull(failure);
	}

	@Test
	public void trialRefusesAThirdSetOfYourOwn() throws Exception {
		create("A");
		create("B");
		finish(name("New", "C"));
		assertEquals("No more Sets are allowed in this version.", failure.getMessage());
		assertEquals("[A, B, Exercise, Jogging, " + DEFAULTS, list(null));
	}

	@Test
	public void duplicateCopiesEveryInterval() throws Exception {
		list("Jogging");
		finish(name("Duplicate", "Jog 2"));
		assertAlert("7 records copied");
		assertEquals("[1, 2, 80, 1, 1, 1, 0] 7", stored("Jog 2"));
	}

	@Test
	public void deleteAsksThenRemovesTheSet() throws Exception {
		list("Jogging");
		confirm("Delete", "No");
		assertEquals("[Exercise, Jogging, " + DEFAULTS, list("Jogging"));
		confirm("Delete", "OK");
		refresh();
		assertAlert("Jogging deleted");
		assertEquals("[Exercise, " + DEFAULTS, list(null));
	}

	@Test
	public void resetGivesTheDefaultsBack() throws Exception {
		edit("Jogging");
		Settings s = open("Jogging");
		s.deleteRecord(s.enumerate(null, null).nextElement());
		s.getRecordComparator().setValue("volume", "10");
		s.close();
		app.setSetting(2, 70);
		app.setSetting(4, 24);
		list(null);
		confirm("Reset to defaults", "OK");
		assertEquals(50, app.getSetting(2));
		assertEquals("a trial day of use survives the reset", 24, app.getSetting(4));
		assertEquals(7, edit("Jogging"));
		assertEquals("[1, 2, 80, 1, 1, 1, 0] 7", stored("Jogging"));
	}

	@Test
	public void everythingIsThereAfterARestart() throws Exception {
		app.setSetting(2, 70);
		create("Mine");
		list("Jogging");
		finish(name("Duplicate", "Jog 2"));
		list("Exercise");
		confirm("Delete", "OK");
		restart();
		assertEquals("[Jog 2, Jogging, Mine, " + DEFAULTS, list(null));
		assertEquals(70, app.getSetting(2));
		assertEquals("[1, 1, 70, 1, 1, 1, 0] 0", stored("Mine"));
		assertEquals("[1, 2, 80, 1, 1, 1, 0] 7", stored("Jog 2"));
		assertEquals(7, edit("Jogging"));
	}
}
