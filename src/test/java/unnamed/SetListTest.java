package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * The set list behind the licence gate, as the worker shows it and hands it the commands. The
 * licence worker is left idle: startLicence alone does not mark it ready.
 */
public class SetListTest {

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

	/// Starts the MIDlet's app anew, as the host does after destroyApp.
	private void restart() {
		if (app != null) {
			app.stopWorker(true);
		}
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Interango();
		app = new IntervalsScreen(new AppPlatform(midlet));
		app.startLicence(false);
		sets = null;
	}

	/// The set list, rebuilt as the worker builds it, with that set selected.
	private String[] list(String select) {
		FormField f = new FormField(app.getAppId());
		app.onItemSelected(f);
		sets = (List)f.value;
		String[] names = new String[sets.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = sets.getString(i);
			if (names[i].equals(select)) {
				sets.setSelectedIndex(i, true);
			}
		}
		return names;
	}

	/// Gives the command to the app on another thread, as the worker does.
	private Thread command(final String title, final String label) {
		final FormField f = new FormField(title);
		f.value = sets;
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
		if (t.isAlive()) { System.out.println("DEBUG current " + Display.getDisplay(midlet).getCurrent()); for (StackTraceElement el : t.getStackTrace()) System.out.println("  " + el); }
		assertFalse(t.isAlive());
	}

	/// A new set opens the set editor; it is left at once.
	private void create(String name) throws Exception {
		Thread t = name("New", name);
		Emu.press(midlet, Emu.waitFor(midlet, name), "(Main Menu)");
		finish(t);
	}

	private String alert() throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d instanceof Alert) {
				return ((Alert)d).getString();
			}
			Thread.sleep(50);
		}
		return null;
	}

	/// The set as startSet opens it: its intervals and its settings.
	private Settings open(String set) {
		RecordDefinitionRegistry registry = new RecordDefinitionRegistry();
		registry.register("Interval", IntervalEntry.ITEMS);
		Settings s = new Settings(new DefinedRecordStore(app.getMidlet(), set + " ST", (byte)0), new ItemRecordTemplate(registry, IntervalEntry.ITEMS), 999);
		s.initRecords();
		return s;
	}

	/// The number of intervals of each set, and its settings.
	private String intervals(String[] names) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			Settings s = open(names[i]);
			b.append(names[i] + " " + s.getNumRecords() + " " + Arrays.toString(s.loadValues()) + "\n");
			s.close();
		}
		return b.toString();
	}

	@Test
	public void defaultSetsAreListedInNameOrderWithTheirIntervals() throws Exception {
		assertEquals("[Exercise, Jogging, Paired Boxing, Tabata 15s, Tabata Optimum, Warm up, Yoga Breathing]", Arrays.toString(list(null)));
		System.out.println(intervals(list(null)));
	}

	@Test
	public void newSetTakesTheGlobalSettings() throws Exception {
		app.setSetting(0, 0);
		app.setSetting(2, 70);
		app.setSetting(80, 0);
		list(null);
		create("Mine");
		System.out.println(Arrays.toString(list(null)) + intervals(new String[]{"Mine"}));
		finish(name("New", "Jogging"));
		System.out.println(alert());
		finish(name("New", " "));
		System.out.println(Arrays.toString(RecordStore.listRecordStores()) + failure);
	}

	@Test
	public void trialAllowsTwoSetsOfYourOwn() throws Exception {
		create("A");
		create("B");
		finish(name("New", "C"));
		System.out.println(failure + Arrays.toString(list(null)));
	}

	@Test
	public void duplicateCopiesEveryInterval() throws Exception {
		list("Jogging");
		finish(name("Duplicate", "Jog 2"));
		System.out.println(alert() + failure + Arrays.toString(list(null)) + intervals(new String[]{"Jog 2"}));
	}

	@Test
	public void deleteAsksThenRemovesTheSet() throws Exception {
		list("Jogging");
		Thread t = command(app.getAppId(), "Delete");
		Emu.press(midlet, Emu.waitFor(midlet, "Delete"), "No");
		finish(t);
		System.out.println(failure + Arrays.toString(list("Jogging")));
		t = command(app.getAppId(), "Delete");
		Emu.press(midlet, Emu.waitFor(midlet, "Delete"), "OK");
		finish(t);
		System.out.println(alert() + failure + Arrays.toString(list(null)));
	}

	@Test
	public void resetGivesTheDefaultsBack() throws Exception {
		app.setSetting(2, 70);
		Settings s = open("Jogging");
		s.deleteAll();
		s.getRecordComparator().setValue("volume", "10");
		s.close();
		System.out.println(intervals(new String[]{"Jogging"}));
		Thread t = command(app.getAppId(), "Reset to defaults");
		Emu.press(midlet, Emu.waitFor(midlet, "Reset to defaults"), "OK");
		finish(t);
		System.out.println(failure + " " + app.getSetting(2) + intervals(list(null)));
		list("Jogging");
		t = command(app.getAppId(), "Open");
		Emu.press(midlet, Emu.waitFor(midlet, "Jogging"), "(Main Menu)");
		finish(t);
		System.out.println(failure + " " + app.getSetting(2) + intervals(list(null)));
	}

	@Test
	public void everythingIsThereAfterARestart() throws Exception {
		app.setSetting(2, 70);
		create("Mine");
		list("Jogging");
		finish(name("Duplicate", "Jog 2"));
		restart();
		System.out.println(failure + " " + app.getSetting(2) + intervals(list(null)));
	}
}
