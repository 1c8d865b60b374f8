/*
 * Checks the sound classes. IntervalSet turns rows into a standard MIDI file that Java Sound
 * parses back, and it plays that file through an MMAPI player in the headless emulator. SetList
 * finds sounds by name, and Pacer bounds its delays. Only the player test needs the emulator,
 * which boot starts once for the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class SoundsTest {

	/**
	 * Set by boot so the emulator is started at most once for the class.
	 */
	private static boolean booted;

	/** Each row's program and note on its channel, the note held until the next row's ticks. */
	@Test
	public void intervalSetBuildsMidiFileFromRows() throws Exception {
		// The first field of each row is its delta in ticks. The first note ends at 200 when the
		// second starts, and the second ends at 200 + 150 = 350, the track length. The last row,
		// with note 0, only closes the note before it.
		IntervalSet set = new IntervalSet("Mixed", new int[][] {{0, 9, 0, 47}, {200, 0x30002, 14, 55}, {150, 7, 0, 0}});
		set.load();
		Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(set.data));
		assertEquals(Sequence.PPQ, sequence.getDivisionType(), 0);
		assertEquals(500, sequence.getResolution());
		Track[] tracks = sequence.getTracks();
		assertEquals(1, tracks.length);
		StringBuffer events = new StringBuffer();
		for (int i = 0; i < tracks[0].size(); i++) {
			MidiEvent e = tracks[0].get(i);
			if (e.getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) e.getMessage();
				events.append(e.getTick()).append(':').append(m.getCommand()).append('/').append(m.getChannel())
						.append('/').append(m.getData1()).append(' ');
			}
		}
		// Commands are MIDI's 192 program change, 144 note on and 128 note off, each followed by
		// channel and first data byte.
		assertEquals("0:192/9/0 0:144/9/47 200:128/9/47 200:192/2/14 200:144/2/55 350:128/2/55 ", events.toString());
		assertEquals(350, tracks[0].ticks());
	}

	/** A row longer than 127 ticks takes a multi-byte delta. */
	@Test
	public void longRowsKeepTheirTicks() throws Exception {
		IntervalSet set = new IntervalSet("Long", new int[][] {{0, 0, 115, 55}, {20000, 0, 115, 55}, {960, 7, 0, 0}});
		set.load();
		Track track = MidiSystem.getSequence(new ByteArrayInputStream(set.data)).getTracks()[0];
		// A delta of 20000 needs three bytes of 7-bit variable-length encoding; the track then
		// ends at 20000 + 960 = 20960.
		assertEquals(20960, track.ticks());
	}

	/** The sound plays through an MMAPI player, made again once closed. */
	@Test
	public void intervalSetPlaysThroughMidiPlayer() throws Exception {
		boot();
		IntervalSet set = new IntervalSet("Wood Blocks", new int[][] {{0, 196608, 115, 65}, {432, 7, 0, 0}});
		set.setVolume((byte) 50);
		set.prepare();
		assertEquals(Player.PREFETCHED, set.getPlayer().getState());
		set.start();
		assertEquals(Player.STARTED, set.getPlayer().getState());
		// close drops the player; start after it builds a new one.
		set.close();
		assertNull(set.getPlayer());
		set.start();
		assertEquals(Player.STARTED, set.getPlayer().getState());
		set.stop();
		set.close();
	}

	@Test
	public void soundListFindsSoundsByName() {
		SetList list = new SetList();
		list.addElement(new IntervalSet("Glocks", new int[][] {{0, 196608, 9, 60}, {432, 7, 0, 0}}));
		list.addElement(new ToneSound("Beep", 88, 200));
		list.load();
		list.open();
		assertArrayEquals(new String[] {"Glocks", "Beep"}, list.getNames());
		// new String makes a distinct object, so indexOf must match by equals, not by identity.
		assertEquals(1, list.indexOf(new String("Beep")));
		assertEquals(-1, list.indexOf("Tone"));
		assertTrue(((IntervalSet) list.elementAt(0)).data != null);
	}

	/** The pause runs to the time asked for, but at most 250 ms after the tick and at least 20 ms. */
	@Test
	public void pacerDelayRule() {
		Pacer pacer = new Pacer(20, 250);
		pacer.tick();
		long now = System.currentTimeMillis();
		long delay = pacer.delayUntil(now + 100);
		// The tick and now fall at almost the same instant, so about 100 ms remains; the lower
		// bound of 60 leaves slack for time spent between calls.
		assertTrue("" + delay, delay > 60 && delay <= 100);
		delay = pacer.delayUntil(now + 900);
		assertTrue("" + delay, delay > 210 && delay <= 250);
		// A time already past gives the 20 ms floor.
		assertEquals(20, pacer.delayUntil(now - 500));
	}

	private static synchronized void boot() {
		if (!booted) {
			// Starts MicroEmulator headless, with record stores kept in memory.
			org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
			booted = true;
		}
	}
}
