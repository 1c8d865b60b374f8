package unnamed;

import java.util.Vector;

/**
 * The canvas's on-screen buttons.
 */
final class ButtonGroup extends Vector {

	void add(ScreenButton button) {
		addElement(button);
	}

	ScreenButton getButton(int i) {
		return (ScreenButton) elementAt(i);
	}

	/** The key of the button at x, y, or null where there is none. */
	Integer buttonKeyAt(int x, int y) {
		for (int i = 0; i < size(); i++) {
			ScreenButton b = getButton(i);
			if (x >= b.getX() && x < b.getX() + b.getWidth() && y >= b.getY() && y < b.getY() + b.getHeight()) {
				return new Integer(b.getKey());
			}
		}
		return null;
	}
}
