package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import app.AppPlatform;
import app.FormField;
import app.Interango;

/**
 * Running a set behind the licence gate: the app is started as the MIDlet starts it, its worker
 * parked on the Licence Menu, and the test drives the set's seconds through CountdownPlayer.update
 * with its own clock, handing the sounds to the tick thread as runState does.
 */
public class RunSetTest {

	private MIDlet midlet;
	private IntervalsScreen app;
	private long clock;

	@Before
	public void start() throws Exception {
		Emu.boot();
		MIDletBridge.getRecordStoreManager().deleteStores();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Interango();
		app = launch();
	}

	private IntervalsScreen launch() throws Exception {
		IntervalsScreen app = new IntervalsScreen(new AppPlatform(midlet));
		app.checkOnStart();
		for (int i = 0; i < 200; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d != null && "Licence Menu".equals(d.getTitle())) {
				return app;
			}
			if (d != null && Emu.labels(d).contains("Dismiss")) {
				Emu.press(midlet, d, "Dismiss");
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no Licence Menu");
	}

	@After
	public void stop() {
		app.stopWorker(true);
		app.display.renew();
	}

	/** Start on the named set in the set list, then the screen the worker shows next. */
	private IntervalTimerCanvas startSet(String name) {
		FormField list = new FormField(app.getAppId());
		app.onItemSelected(list);
		List sets = (List)list.value;
		for (int i = 0; i < sets.size(); i++) {
			if (sets.getString(i).equals(name)) {
				sets.setSelectedIndex(i, true);
			}
		}
		command(list, "Start");
		return (IntervalTimerCanvas)screen();
	}

	private Object screen() {
		FormField main = new FormField(app.getAppId());
		app.onItemSelected(main);
		return main.value;
	}

	private String command(FormField field, String label) {
		field.hint = label;
		return app.getItemText(field);
	}

	/** One second on the set's clock; the action's sound is prepared (1) or started (2). */
	private int tick() throws Exception {
		clock += 1000;
		int action = app.currentSet.update(clock);
		BackgroundWorker worker = RecordSetMidlet.getTickThread(app);
		if (action > 0) {
			synchronized (worker) {
				worker.requestSave(true);
				if (action == 2) {
					worker.requestLoad(true);
				}
				worker.notify();
			}
		}
		return action;
	}

	private static String text(IntervalTimerCanvas canvas) {
		final StringBuffer text = new StringBuffer();
		canvas.paint(new Graphics() {
			Font font = Font.getDefaultFont();
			public void setColor(int c) {}
			public void setFont(Font f) { font = f; }
			public Font getFont() { return font; }
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void drawLine(int x, int y, int x2, int y2) {}
			public void fillArc(int x, int y, int w, int h, int a, int b) {}
			public void fillRoundRect(int x, int y, int w, int h, int a, int b) {}
			public void drawString(String s, int x, int y, int a) { text.append(s).append('|'); }
			public void drawChar(char c, int x, int y, int a) { text.append(c); }
			// Outlined text and segment digits fall back to the plain text calls above.
			public void drawImage(Image i, int x, int y, int a) { throw new RuntimeException(); }
			public void fillTriangle(int a, int b, int c, int d, int e, int f) { throw new RuntimeException(); }
		});
		return text.toString();
	}

	private static String dedupe(String t) {
		StringBuffer b = new StringBuffer(); String last = null;
		String[] parts = t.split("\\|");
		for (int i = 0; i < parts.length; i++) { if (!parts[i].equals(last)) b.append(parts[i]).append('|'); last = parts[i]; }
		return b.toString();
	}

	void show(String what, IntervalTimerCanvas canvas) {
		SetBase p = RecordSetMidlet.getPlayerField(app);
		System.out.println(what + " idx=" + app.currentSet.getIndex() + " " + (p == null ? null : p.name + "/" + (p.getPlayer() == null ? -1 : p.getPlayer().getState())) + " vol=" + app.getSetting(2) + " " + dedupe(text(canvas)));
	}

	@Test
	public void explore() throws Exception {
		clock = (System.currentTimeMillis() / 1000 - 20) * 1000;
		app.openOrCreateSet("Twice", 1, 2, 80, 2, new String[] {"\t5\ts\tA\t0", "\t6\ts\tB\tBells"}, 2);
		IntervalTimerCanvas canvas = startSet("Twice");
		for (int i = 0; i < 35; i++) { System.out.print(tick()); show(" t" + i, canvas); }
		FormField f = new FormField(app.getAppId());
		command(f, "Back");
		canvas = startSet("Exercise");
		for (int i = 0; i < 8; i++) { tick(); }
		show("before pause", canvas);
		app.pauseApp();
		System.out.println("state " + new String(app.stateBytes, 8, 28).trim() + " " + app.readStateValue(40, 4) + " " + app.readStateValue(44, 4) + " " + app.readStateValue(48, 4) + " " + app.readStateValue(52, 4));
		app.checkOnStart();
		show("after start", canvas);
		tick(); show("after start+1", canvas);
		IntervalsScreen old = app;
		app = new IntervalsScreen(new AppPlatform(midlet));
		app.startLicence(false);
		System.out.println("restored " + app.currentSet + " " + (app.currentSet == null ? "" : app.currentSet.getName() + " idx " + app.currentSet.getIndex()));
		canvas = (IntervalTimerCanvas) screen();
		show("restored", canvas);
		tick(); show("restored+1", canvas);
		app.stopWorker(true);
		app = old;
	}
}
