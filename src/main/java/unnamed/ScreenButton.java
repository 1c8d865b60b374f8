package unnamed;

/**
 * An on-screen button of the timer canvas: a label and the key it stands for, with its place.
 */
final class ScreenButton {

	private static Messages messages;

	private final String label;
	private final int key;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	static void setMessages(Messages messages) {
		ScreenButton.messages = messages;
	}

	ScreenButton(String label, int key, int x, int y, int width, int height) {
		this.label = label;
		this.key = key;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	String getLabel() {
		return label;
	}

	int getKey() {
		return key;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}
}
