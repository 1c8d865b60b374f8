/*
 * Runs interval sets through IntervalsScreen and IntervalTimerCanvas on a clock the test moves.
 * Before each test the emulator is up, the stores are empty and the app is launched and parked on
 * its Licence Menu. screen and command drive the app through FormFields named by its app id. tick
 * moves the clock one second at a time into currentSet.update; when update asks for a sound, tick
 * wakes the tick thread the way runState does and waits until the player reaches the state asked,
 * logging the sound into sounds. shown paints the canvas into a Graphics that keeps only text, so
 * the checks match strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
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

/** Running a set behind the licence gate, its seconds ticked through CountdownPlayer.update. */
public class RunSetTest {

	private MIDlet midlet;
	private IntervalsScreen app;
	private IntervalTimerCanvas canvas;
	/**
	 * The set's clock in ms, always on a whole second; it starts ten minutes before the wall
	 * clock.
	 */
	private long clock;
	/**
	 * The sounds played in order: a name for a prepared sound and the name with ! for a started
	 * one, each followed by a comma.
	 */
	private StringBuffer sounds = new StringBuffer();
	/**
	 * The last sound logged; tick waits for a different one before it logs again.
	 */
	private String last;

	@Before
	public void start() throws Exception {
		Emu.boot();
		MIDletBridge.getRecordStoreManager().deleteStores();
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Interango();
		app = launch();
		// Dividing and multiplying by 1000 drops the milliseconds, and 600000 ms puts the clock
		// ten minutes back.
		clock = System.currentTimeMillis() / 1000 * 1000 - 600000;
	}

	@After
	public void stop() {
		// Stops the worker and renews the display, so the next test starts on a fresh screen.
		app.stopWorker(true);
		app.display.renew();
	}

	private IntervalsScreen launch() throws Exception {
		app = new IntervalsScreen(new AppPlatform(midlet));
		return park();
	}

	/** Starts the app as the MIDlet does; its worker ends up waiting on the Licence Menu. */
	private IntervalsScreen park() throws Exception {
		// Dismisses each message shown until the Licence Menu is up, polling 200 times 50 ms.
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

	/** Start on the set in the set list, then the main screen as the worker shows it. */
	private void startSet(String name) {
		List sets = (List)screen();
		for (int i = 0; i < sets.size(); i++) {
			if (sets.getString(i).equals(name)) {
				// Selects each entry with that name; with none, the list keeps its own selection.
				sets.setSelectedIndex(i, true);
			}
		}
		command("Start");
		canvas = (IntervalTimerCanvas)screen();
		shown();
	}

	private Object screen() {
		// A FormField named by the app id stands for the main screen; onItemSelected puts the
		// screen shown in its value.
		FormField main = new FormField(app.getAppId());
		app.onItemSelected(main);
		return main.value;
	}

	private void command(String label) {
		FormField field = new FormField(app.getAppId());
		// The hint is the command's label, and getItemText carries out that command.
		field.hint = label;
		app.getItemText(field);
	}

	/** Seconds on the set's clock; a sound asked for goes to the tick thread as runState hands it on. */
	private int tick(int seconds) throws Exception {
		int action = 0;
		for (int i = 0; i < seconds; i++) {
			clock += 1000;
			// update returns 0 for no sound, 1 for a sound to prepare and 2 for one to prepare and
			// start, as the requests below follow it.
			if ((action = app.currentSet.update(clock)) > 0) {
				BackgroundWorker worker = RecordSetMidlet.getTickThread(app);
				// The requests are set and notify is sent under the worker's lock, which notify
				// requires.
				synchronized (worker) {
					worker.requestPrepare(true);
					if (action == 2) {
						worker.requestStart(true);
					}
					worker.notify();
				}
				String played = null;
				// Polls every 2 ms, up to 1000 times, until the player is at least PREFETCHED for
				// 1 or STARTED for 2 and the result differs from last; for example Glocks
				// prepared, then started, logs Glocks then Glocks!. If nothing comes, null is
				// logged.
				for (int w = 0; w < 1000 && (played == null || played.equals(last)); w++) {
					Thread.sleep(2);
					SetBase sound = RecordSetMidlet.getPlayerField(app);
					Player player = sound == null ? null : sound.getPlayer();
					if (player != null && player.getState() >= (action == 2 ? Player.STARTED : Player.PREFETCHED)) {
						played = sound.name + (action == 2 ? "!" : "");
					}
				}
				sounds.append(last = played).append(',');
			}
		}
		return action;
	}

	/** Waits for the tick thread to stop the player after Stop and Back. */
	private void stopped() throws Exception {
		// Up to 200 polls of 10 ms for the player field to go null; clearing last lets the same
		// sound be logged again.
		for (int i = 0; i < 200 && RecordSetMidlet.getPlayerField(app) != null; i++) {
			Thread.sleep(10);
		}
		last = null;
	}

	/** Ticks up to the wall clock, which the pause calls read, early in a second. */
	private void toWallClock(int seconds) throws Exception {
		// Waits until the wall clock is at most 300 ms into a second, so the calls that read it
		// see the same second as clock.
		while (System.currentTimeMillis() % 1000 > 300) {
			Thread.sleep(20);
		}
		// Puts clock that many seconds behind the wall clock, so ticking them ends on the current
		// wall second.
		clock = System.currentTimeMillis() / 1000 * 1000 - seconds * 1000;
		tick(seconds);
	}

	/** The texts the canvas paints; outlined text and segment digits fall back to plain text. */
	private String shown() {
		final StringBuffer text = new StringBuffer();
		canvas.paint(new Graphics() {
			Font font = Font.getDefaultFont();
			String last = "";
			public void setColor(int c) {}
			public void setFont(Font f) { font = f; }
			public Font getFont() { return font; }
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void drawLine(int x, int y, int x2, int y2) {}
			public void fillArc(int x, int y, int w, int h, int a, int b) {}
			public void fillRoundRect(int x, int y, int w, int h, int a, int b) {}
			// Characters go in with no separator, so segment digits read as a run such as 0525;
			// last is cleared so a string that follows is kept.
			public void drawChar(char c, int x, int y, int a) { text.append(c); last = ""; }
			public void drawString(String s, int x, int y, int a) {
				// A string drawn twice in a row, as outlined text is, is kept once and followed by
				// a bar.
				text.append(s.equals(last) ? "" : s + "|");
				last = s;
			}
			// Drawing an image or a triangle throws, so any such drawing fails the test.
			public void drawImage(Image i, int x, int y, int a) { throw new RuntimeException(); }
			public void fillTriangle(int a, int b, int c, int d, int e, int f) { throw new RuntimeException(); }
		});
		return text.toString();
	}

	private void assertShown(String part) {
		assertTrue(shown(), shown().indexOf(part) >= 0);
	}

	@Test
	public void tabataCountsEveryIntervalWithItsSoundsToTheEnd() throws Exception {
		startSet("Tabata 15s");
		// The first second asks to prepare the sound, the next to start it.
		assertEquals(1, tick(1));
		assertShown("Starting|Warmup|");
		assertEquals(2, tick(1));
		assertShown("Starting|Get Ready|3... Warmup|");
		tick(2);
		assertShown("Starting|Get Ready|1... Warmup|");
		assertEquals(2, tick(1));
		// After the 3, 2, 1 countdown the first of 18 intervals is shown with its time.
		assertShown("1 /18|0:00|000500Warmup|");
		assertEquals("Wood Blocks,Wood Blocks!,Glocks,Glocks!,", sounds.toString());
		tick(297);
		assertShown("1 /18|4:57|Get Ready|3... Work|");
		tick(3);
		assertShown("2 /18|5:00|0015Work|");
		tick(539);
		assertShown("18/18|13:59|Get Ready|1");
		assertEquals(2, tick(1));
		assertShown("Tabata 15s|Intervals 18|Time taken 14m 00s|");
		String all = sounds.toString();
		// split gives one more piece than there are matches, so Wood Blocks is started 19 times
		// and Glocks 18 times.
		assertEquals(19, all.split("Wood Blocks!").length - 1);
		assertEquals(18, all.split("Glocks!").length - 1);
		assertTrue(all, all.endsWith("Wood Blocks!,Completed,Completed!,"));
		command("Back");
		assertTrue(screen() instanceof List);
	}

	@Test
	public void pauseShowsPausedAndResumeGoesOnFromThere() throws Exception {
		startSet("Exercise");
		toWallClock(10);
		assertShown("1 / 5|0:05|0525Exercise 1|");
		command("Pause");
		// While paused, update asks for no sound.
		assertEquals(0, tick(3));
		assertShown("PAUSED|0:05|0525");
		command("Resume");
		// Resume reads the wall clock, so the set's clock moves to it.
		clock = System.currentTimeMillis() / 1000 * 1000;
		tick(1);
		assertShown("1 / 5|0:06|0624Exercise 1|");
	}

	@Test
	public void skipAndRestartMoveBetweenIntervals() throws Exception {
		startSet("Exercise");
		tick(10);
		command("Skip");
		tick(5);
		assertShown("2 / 5|0:10|0010Rest|");
		tick(3);
		command("Restart");
		tick(5);
		assertShown("2 / 5|0:18|0010Rest|");
		// Two further Restarts go back past the start of Rest, and five seconds later interval 1
		// shows its full 30 seconds again.
		command("Restart");
		command("Restart");
		tick(5);
		assertShown("1 / 5|0:23|0030Exercise 1|");
	}

	@Test
	public void volumeCommandsAndKeysStayWithin0To100() throws Exception {
		startSet("Exercise");
		tick(6);
		for (int i = 0; i < 3; i++) {
			// Three presses reach 100 and stop there; ten presses of Volume - stop at 0.
			command("Volume +");
		}
		assertEquals(100, app.getVolumeByte());
		// Key 8 gives level 90 and key 2 gives level 10; the level is also stored in the set's
		// volume property.
		canvas.keyPressed('8');
		assertShown("Audio Level 90|");
		for (int i = 0; i < 10; i++) {
			command("Volume -");
		}
		assertEquals(0, app.getVolumeByte());
		canvas.keyPressed('2');
		assertShown("Audio Level 10|");
		assertEquals("10", app.currentSet.getSettings().getProperty("volume"));
	}

	@Test
	public void keysPauseSkipRestartAndStop() throws Exception {
		startSet("Exercise");
		tick(10);
		canvas.keyPressed(' ');
		assertShown("PAUSED|");
		// Keys 1 then 0 leave the set paused, while 1 then 6 skips.
		canvas.keyPressed('1');
		canvas.keyPressed('0');
		assertShown("PAUSED|");
		canvas.keyPressed('1');
		canvas.keyPressed('6');
		assertShown("1 / 5|Skip|");
		tick(5);
		canvas.keyPressed('4');
		assertShown("2 / 5|Back|");
		tick(5);
		assertShown("0010Rest|");
		// The FIRE key stops the set and shows its summary.
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertShown("Exercise|Intervals 5|Time taken 15s|");
	}

	@Test
	public void repeatsTwoRunsTheSetTwice() throws Exception {
		// Two repeats of two intervals: A for 5 seconds and B for 6 seconds, B with the Bells
		// sound.
		app.openOrCreateSet("Twice", 1, 2, 80, 2, new String[] {"\t5\ts\tA\t0", "\t6\ts\tB\tBells"}, 2);
		startSet("Twice");
		tick(16);
		// The leading 2 is the repeat, then interval 1 of 2.
		assertShown("2  1 / 2|0:11|0005A|");
		tick(11);
		assertShown("Twice|Intervals 2|Time taken 22s|");
		// Three pieces mean Bells is started twice, once per repeat.
		assertEquals(3, sounds.toString().split("Bells!").length);
		// Set going again after its repeats: it runs them all once more.
		app.currentSet.reset();
		tick(27);
		assertShown("Twice|Intervals 2|Time taken 22s|");
	}

	/** The leftmost column that the digits paint on a fresh image. */
	private static int leftmost(Image image) {
		// Each row is scanned only left of the best column so far, so left ends as the smallest x
		// of any non-white pixel.
		int[] row = new int[image.getWidth()];
		int left = image.getWidth();
		for (int y = 0; y < image.getHeight(); y++) {
			image.getRGB(row, 0, row.length, 0, y, row.length, 1);
			for (int x = 0; x < left; x++) {
				if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
					left = x;
				}
			}
		}
		return left;
	}

	@Test
	public void digitsFitWideAreasAndFollowTheirCentre() throws Exception {
		DigitDisplay digits = new DigitDisplay();
		Image image = Image.createImage(800, 600);
		// One line in a 400 px area: digits 272 px high.
		assertEquals(-138, digits.drawLines(image.getGraphics(), new String[] {"0:05"}, 400, 300, 400, -1)[1]);
		image = Image.createImage(400, 200);
		digits.drawLabel(image.getGraphics(), "0:05", 100, 0, 200, 200, -1);
		int left = leftmost(image);
		image = Image.createImage(400, 200);
		// The same label drawn in areas whose centres lie 200 px apart must start 200 px apart.
		digits.drawLabel(image.getGraphics(), "0:05", 300, 0, 200, 200, -1);
		assertEquals(left + 200, leftmost(image));
	}

	@Test
	public void stopShowsTheNameAndTimeTaken() throws Exception {
		startSet("Exercise");
		tick(70);
		command("Stop");
		assertShown("Exercise|Intervals 5|Time taken 1m 05s|");
		stopped();
		// After Stop, the next second starts the last sound, Completed.
		assertEquals(2, tick(1));
		assertTrue(sounds.toString().endsWith("Completed!,"));
		command("Back");
		stopped();
	}

	@Test
	public void midletPausedAndStartedAgainGoesOnWithTheSet() throws Exception {
		startSet("Exercise");
		toWallClock(51);
		assertShown("3 / 5|0:46|0624Exercise 2|");
		app.pauseApp();
		// The state block holds the set name in bytes 8 to 35 and, in 4 bytes at 44, the interval
		// index 2, shown as 3 / 5.
		assertEquals("Exercise", new String(app.stateBytes, 8, 28).trim());
		assertEquals(2, app.readStateValue(44, 4));
		// park runs checkOnStart again, as a MIDlet started after a pause.
		park();
		toWallClock(1);
		assertShown("3 / 5|0:4");
		assertShown("Exercise 2|");
		command("Restart");
		toWallClock(5);
		assertShown("0030Exercise 2|");
		app.pauseApp();
		// Record 1 of the app's store holds the state block written by the pause; it is saved here
		// and written back once the worker has stopped.
		byte[] saved = RecordStore.openRecordStore(app.getAppId() + " RS", false).getRecord(1);
		// A MIDlet that ends while paused takes the set up again from the state block.
		app.stopWorker(true);
		RecordStore.openRecordStore(app.getAppId() + " RS", false).setRecord(1, saved, 0, saved.length);
		// A new IntervalsScreen takes up the set from that state block.
		launch();
		canvas = (IntervalTimerCanvas)screen();
		toWallClock(5);
		assertShown("3 / 5|");
		assertShown("Exercise 2|");
	}

}
