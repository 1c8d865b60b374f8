package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * A single tone played by the device's tone generator: no player to prepare.
 */
final class ToneSound extends SetBase {

	private final int note;
	private final int ms;

	ToneSound(String name, int note, int ms) {
		super(name);
		this.note = note;
		this.ms = ms;
	}

	void prepare() {
	}

	void start() throws MediaException {
		Manager.playTone(note, ms, volume);
	}
}
