package unnamed;

import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound the sets can play, found in the sound list by its name. A sound that plays through a
 * Player keeps it here: stop, deallocate, close and the volume act on it.
 */
public abstract class SetBase {

	final String name;

	/** The player, or null until prepare makes one and after close. */
	Player player;

	/** Volume 0..100. */
	int volume;

	SetBase(String name) {
		this.name = name;
	}

	/** Builds the sound's data ahead of its first prepare (SetList.load). */
	void load() {
	}

	/** Makes the sound ready to start at the current volume. */
	abstract void prepare() throws IOException, MediaException;

	abstract void start() throws IOException, MediaException;

	final Player getPlayer() {
		return player;
	}

	void setVolume(byte volume) {
		this.volume = volume;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	void stop() throws MediaException {
		if (player != null) {
			player.stop();
		}
	}

	void deallocate() {
		if (player != null) {
			player.deallocate();
		}
	}

	void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
