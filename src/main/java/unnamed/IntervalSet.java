package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A sound played from a Standard MIDI File built from rows of {ticks, channel, program, note}.
 * The ticks of a row count from the row before it; each row changes the channel's General MIDI
 * program and holds its note until the next row. Only the low 4 bits of the second value are
 * the channel. The first row with note 0 ends the sound. A tick is a millisecond: 500 ticks a
 * quarter note at the file's default tempo of 120.
 */
final class IntervalSet extends SetBase {

	private final int[][] rows;

	/** The MIDI file, built by load. */
	byte[] data;

	IntervalSet(String name, int[][] rows) {
		super(name);
		this.rows = rows;
	}

	void load() {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int delta = 0;
		int last = -1;
		int lastChannel = 0;
		for (int i = 0; i < rows.length; i++) {
			int[] row = rows[i];
			delta += row[0];
			if (last >= 0) {
				writeDelta(track, delta);
				writeEvent(track, 0x80 | lastChannel, last, 0);
				delta = 0;
				last = -1;
			}
			if (row[3] == 0) {
				break;
			}
			int channel = row[1] & 0x0F;
			writeDelta(track, delta);
			track.write(0xC0 | channel);
			track.write(row[2]);
			writeDelta(track, 0);
			writeEvent(track, 0x90 | channel, row[3], 127);
			delta = 0;
			last = row[3];
			lastChannel = channel;
		}
		writeDelta(track, delta);
		// End of track.
		writeEvent(track, 0xFF, 0x2F, 0);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Header: format 0, one track, 500 ticks a quarter note.
		file.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 500 >> 8, (byte) 500}, 0, 14);
		file.write(new byte[] {'M', 'T', 'r', 'k'}, 0, 4);
		int length = track.size();
		for (int shift = 24; shift >= 0; shift -= 8) {
			file.write(length >>> shift);
		}
		file.write(track.toByteArray(), 0, length);
		data = file.toByteArray();
	}

	private static void writeEvent(ByteArrayOutputStream out, int status, int data1, int data2) {
		out.write(status);
		out.write(data1);
		out.write(data2);
	}

	/** A MIDI variable-length number: 7 bits a byte, high bit set on all but the last. */
	private static void writeDelta(ByteArrayOutputStream out, int ticks) {
		for (int shift = 21; shift > 0; shift -= 7) {
			if (ticks >>> shift != 0) {
				out.write(0x80 | ((ticks >>> shift) & 0x7F));
			}
		}
		out.write(ticks & 0x7F);
	}

	void prepare() throws IOException, MediaException {
		if (player == null || player.getState() == Player.CLOSED) {
			if (data == null) {
				load();
			}
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
		}
		setVolume((byte) volume);
		player.prefetch();
	}

	/** Plays from the start; a player closed since prepare (as at its end) is made again. */
	void start() throws IOException, MediaException {
		if (player == null || player.getState() == Player.CLOSED) {
			prepare();
		} else if (player.getState() == Player.STARTED) {
			player.stop();
			player.setMediaTime(0);
		}
		player.start();
	}
}
