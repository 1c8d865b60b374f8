/*
 * Tests interval records and set stores on the emulator's record stores, with no MIDlet running.
 * Once per class it boots the emulator, fixes the sound names that interval records refer to,
 * registers the Interval items and builds a Platform whose calls open record stores. create builds
 * and fills a set the way the app makes a new one; reopen opens an existing set through
 * Settings.initRecords. Closing a set and reopening it checks what its store keeps.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Interval records and set stores as RecordSetMidlet keeps them: DefinedRecordStore, Settings
 * and ItemRecordTemplate over IntervalEntry's items, on MicroEmulator's memory RMS.
 */
public class RecordsTest {

	private static Platform platform;
	private static RecordDefinitionRegistry registry;

	@BeforeClass
	public static void boot() {
		org.microemu.app.Headless.main(new String[]{ "--rms", "memory" });
		// The first sounds of IntervalsScreen.addSounds, unless a set list was built already.
		if (RecordSetMidlet.setNames == null) {
			// Index 1 is Taikos, which the round trip below expects as the sound of an interval
			// that names it.
			RecordSetMidlet.setNames = new String[]{ "Glocks", "Taikos", "Bells" };
		}
		registry = new RecordDefinitionRegistry();
		registry.register("Interval", IntervalEntry.ITEMS);
		// Only openRecordStore is asked of the platform by the stores.
		platform = (Platform)Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class[]{ Platform.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
				return RecordStore.openRecordStore((String)a[0], ((Boolean)a[1]).booleanValue());
			}
		});
	}

	@Before
	public void clean() {
		// Each test starts with no stores, so every set is made anew.
		MIDletBridge.getRecordStoreManager().deleteStores();
	}

	private static ItemRecordTemplate template() {
		return new ItemRecordTemplate(registry, IntervalEntry.ITEMS);
	}

	/// A set as openOrCreateSet and the New flow make it: created, attached, then filled.
	private static Settings create(String name, int maxRecords, String[] intervals) {
		DefinedRecordStore store = new DefinedRecordStore(platform, name, (byte)0);
		store.open(2);
		ItemRecordTemplate template = template();
		store.attach(template);
		Settings settings = new Settings(store, template, maxRecords);
		for (int i = 0; i < intervals.length; i++) {
			// Each interval is a tab-separated line: number, duration, unit, description and
			// sound, parsed into items by the template.
			settings.addRecord(template, template.parseItems(intervals[i], '\t'));
		}
		return settings;
	}

	/// A set as startSet and openSetSettings open it again.
	private static Settings reopen(String name) {
		ItemRecordTemplate template = template();
		// With a limit of 999, no reopened set here runs into its record maximum.
		Settings settings = new Settings(new DefinedRecordStore(platform, name, (byte)0), template, 999);
		settings.initRecords();
		return settings;
	}

	@Test
	public void intervalRecordRoundTrip() {
		ItemRecordTemplate template = template();
		// Parsed, encoded and decoded again, so the entry sees the items as a stored record gives
		// them back.
		Item[] items = template.decode(template.encode(template.parseItems("4\t1.5\tm\tWarmup\tTaikos", '\t')));
		IntervalEntry entry = new IntervalEntry(items);
		// 1.5 in unit m gives 90 seconds; Taikos, named in the line, becomes sound 1.
		assertEquals(90, entry.duration);
		assertEquals("Warmup", entry.description);
		assertEquals(1, entry.sound);
		assertEquals("4", RecordTemplate.asString(items[0]));
		assertEquals("m", RecordTemplate.asString(items[2]));
		// A sound given by number, and seconds.
		entry = new IntervalEntry(template.decode(template.encode(template.parseItems("5\t20\ts\tWork\t2", '\t'))));
		assertEquals(20, entry.duration);
		assertEquals(2, entry.sound);
		// A negative duration is refused.
		assertEquals(true, IntervalEntry.validate(template.parseItems("6\t-5\ts\tRest\t0", '\t')) != null);
	}

	@Test
	public void intervalsOrderByNumber() {
		// Added out of order: numbers 10, 1 and 9 with descriptions C, A and B.
		Settings settings = create("Order ST", 3, new String[]{ "10\t1\tm\tC\t0", "1\t1\tm\tA\t0", "9\t1\tm\tB\t0" });
		// Only the intervals count, not the definition records, so the limit of 3 is reached.
		assertEquals(3, settings.getNumRecords());
		try {
			settings.addRecord(settings.getTemplate(), settings.getTemplate().parseItems("2\t1\tm\tD\t0", '\t'));
			fail();
		} catch (Exception expected) {
			assertEquals("A maximum of 3 records is allowed.", expected.getMessage());
		}
		// Sorted on the number field the order is 1, 9, 10, so item 3, the description, reads ABC;
		// sorted as text, 10 would come before 9 and give ACB.
		EntryFilter order = new EntryFilter(settings.getTemplate());
		order.setSortField(settings.getTemplate().getNumberIndex());
		StringBuffer seen = new StringBuffer();
		for (Enumeration e = settings.enumerate(null, order); e.hasMoreElements();) {
			seen.append(RecordTemplate.asString(settings.getItem(e.nextElement(), 3)));
		}
		assertEquals("ABC", seen.toString());
		settings.close();
	}

	@Test
	public void settingsSurviveReopen() {
		Settings settings = create("Saved ST", 999, new String[]{ "1\t5\tm\tWarmup\t0" });
		// A new set starts with the default values 1, 1, 50, 1, 1, 1, 0.
		assertArrayEquals(new int[]{ 1, 1, 50, 1, 1, 1, 0 }, settings.loadValues());
		int[] values = { 0, 2, 70, 3, 1, 0, 4 };
		settings.saveValues(values);
		settings.close();
		settings = reopen("Saved ST");
		// The saved values come back unchanged after close and reopen, and the set still counts
		// its one interval.
		assertArrayEquals(values, settings.loadValues());
		assertEquals(1, settings.getNumRecords());
		settings.close();
	}

	@Test
	public void duplicateCopiesIntervalsAndSettings() {
		Settings source = create("From ST", 999, new String[]{ "1\t5\tm\tWarmup\t0", "2\t20\ts\tWork\t0", "3\t10\ts\tRest\t1" });
		source.saveValues(new int[]{ 0, 2, 30, 4, 0, 1, 2 });
		source.close();
		Settings copy = create("Copy ST", 999, new String[0]);
		source = reopen("From ST");
		// copyRecords returns 3, one per interval; the source's saved values reach the copy as
		// well, as its loadValues shows.
		assertEquals(3, source.copyRecords(copy.getRecordStore(), null, null));
		source.close();
		copy.close();
		copy = reopen("Copy ST");
		assertEquals(3, copy.getNumRecords());
		assertArrayEquals(new int[]{ 0, 2, 30, 4, 0, 1, 2 }, copy.loadValues());
		StringBuffer seen = new StringBuffer();
		// With no filter and no order, the copy's intervals come back in the order they were
		// added.
		for (Enumeration e = copy.enumerate(null, null); e.hasMoreElements();) {
			seen.append(new IntervalEntry(copy.decodeItems(e.nextElement(), copy.getTemplate())).description);
		}
		assertEquals("WarmupWorkRest", seen.toString());
		copy.close();
	}
}
