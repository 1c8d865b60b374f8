package unnamed;

/**
 * Reads a decimal number of units, such as "1.5" minutes, as whole seconds.
 */
public final class NumberParser {

	private String text;

	public NumberParser(String text) {
		this.text = text.trim();
	}

	/**
	 * @param unit seconds in one unit: 60 for minutes, 1 for seconds
	 * @return the seconds, rounded to the nearest one; -1 when the text is not a number
	 */
	public int parse(int unit) {
		int whole = 0;
		int fraction = 0;
		int scale = 1;
		boolean point = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '.' && !point) {
				point = true;
			} else if (c < '0' || c > '9') {
				return -1;
			} else if (point) {
				fraction = fraction * 10 + (c - '0');
				scale *= 10;
			} else {
				whole = whole * 10 + (c - '0');
			}
		}
		return whole * unit + (fraction * unit + scale / 2) / scale;
	}
}
