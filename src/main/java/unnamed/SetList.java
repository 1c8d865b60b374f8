package unnamed;

import java.util.Vector;

/**
 * The sounds, in the order they were added: a set's sound is its index here.
 */
final class SetList extends Vector {

	private String[] names = new String[0];

	/** Builds each sound's data. */
	void load() {
		for (int i = 0; i < size(); i++) {
			((SetBase) elementAt(i)).load();
		}
	}

	/** Takes the names of the sounds, in list order, for getNames and indexOf. */
	void open() {
		names = new String[size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((SetBase) elementAt(i)).name;
		}
	}

	String[] getNames() {
		return names;
	}

	/** The index of the sound with the given name, or -1. */
	int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
