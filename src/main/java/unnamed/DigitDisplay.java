/*
 * Draws numeric strings such as countdown times as segmented digits built from triangles and
 * rectangles, or as plain text in a large bold font when the digits would be too short. Layout
 * works in tenths of a pixel: computeLayout derives the digit size, segment size, gaps and the x
 * of the first digit from the centre, the area and the character count, and keeps them in fields.
 * getOffsetX and drawLines decide when that layout is stale; drawLabel and drawLines then call
 * drawDigits, which reads those fields. A single shared bounds array carries the left and top
 * offsets back to callers.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws large segmented digits for countdown figures, falling back to a font when the digits would be too small.
 */
public final class DigitDisplay {

	/**
	 * Fixed-point multiplier used for the layout coordinates.
	 */
	private static final int regularDigitWidthFactor = 10;

	/**
	 * Digit height and width are in tenths of a pixel; segment length and thickness are whole
	 * pixels, all set by computeLayout.
	 */
	private int  digitHeight;
	private int  digitWidth;
	private int  segmentThickness;
	private int  segmentLength;
	/**
	 * The x coordinate, in tenths of a pixel, of the first digit to draw.
	 */
	private int         cursorX;
	/**
	 * drawLines sets this after laying out several rows, so the next getOffsetX call rebuilds a
	 * single-line layout; drawLines itself recomputes whenever this is false.
	 */
	private       boolean      dirty               = false;
	/**
	 * Digits are 1.5 times as tall as wide: with the factor of 10, height = width * 15 / 10.
	 */
	private final int          digitScale          = 15;
	private       int          height;
	private       int          lastCount;
	private       int          lastSize;
	private       int          digitCount;
	/**
	 * Index 0 is the left offset of the drawn region from cx and index 1 the top offset from the
	 * centre y. drawLabel and drawLines return this same array each time, so a later call
	 * overwrites values an earlier caller still holds.
	 */
	private       int[]        bounds              = new int[2];

	public final int getOffsetX(final int cx, final int areaWidth, final int areaHeight, final int length) {
		// The layout is recomputed only when the centre, area or digit count changes, or when
		// drawLines has marked it dirty.
		if (dirty || cx != centreX || areaWidth != width || areaHeight != height || length != digitCount) {
			computeLayout(cx, areaWidth, areaHeight, length);
			dirty = false;
		}
		// Only the x offset is returned; bounds[1] keeps whatever the last drawLabel or drawLines
		// call stored.
		return bounds[0];
	}

	/**
	 * Worked example: areaWidth 100, areaHeight 40, length 4 gives digitHeight 400 and digitWidth
	 * 1000/4 - 60 = 190. The 60 is the spacing, in tenths, left between neighbouring digits.
	 */
	private void computeLayout(final int cx, final int areaWidth, final int areaHeight, final int length) {
		digitHeight = (areaHeight * regularDigitWidthFactor);
		digitWidth = ((areaWidth * regularDigitWidthFactor) / length) - 60;

		// Keeps the 15:10 ratio by shrinking whichever dimension is too large. In the example,
		// 190*15/10 = 285 is below 400, so digitHeight becomes 285.
		if (((digitWidth * digitScale) / regularDigitWidthFactor) > digitHeight) {
			digitWidth = (digitHeight / digitScale) * regularDigitWidthFactor;
		} else if (((digitWidth * digitScale) / regularDigitWidthFactor) < digitHeight) {
			digitHeight = (digitWidth * digitScale) / regularDigitWidthFactor;
		}
		// Segment length is a sixth of the digit height in pixels, forced odd. With digitHeight
		// 285: 28/6 = 4, bumped to 5; thickness 5/2+1 = 3; gapVertical (28-9)/2-1 = 8;
		// gapHorizontal 19-10 = 9.
		segmentLength = (digitHeight / regularDigitWidthFactor) / (2 * 3);
		if ((segmentLength % 2) != 1) segmentLength++;
		segmentThickness = (segmentLength / 2) + 1;
		gapVertical = (((digitHeight / regularDigitWidthFactor) - (3 * segmentThickness)) / 2) - 1;
		gapHorizontal = ((digitWidth / regularDigitWidthFactor) - (2 * segmentLength));
		centreX = cx;
		width = areaWidth;
		height = areaHeight;
		digitCount = length;
		colonSpacing = segmentThickness * regularDigitWidthFactor;
		// cursorX starts at the centre and moves left to the first digit's centre. With cx 50: 500
		// - (250*3)/2 = 125. With four or more characters the third position from the end is
		// narrowed to colonSpacing, so (190-30)/2 = 80 is added back, giving 205.
		cursorX = cx * regularDigitWidthFactor;
		if ((length % 2) == 0)
			cursorX -= (((digitWidth + 60) * (length - 1)) / 2);
		else
			cursorX -= (((digitWidth + 60) * ((length - 1) / 2)));
		if (length >= 4) {
			cursorX += (digitWidth - colonSpacing) / 2;
		}
		// tX is the left pixel of the first digit: 205/10 - 19/2 = 11 in the example, so bounds[0]
		// becomes 11 - 50 - 2 = -41.
		int tX = (cursorX / regularDigitWidthFactor) - (digitWidth / regularDigitWidthFactor) / 2;
		// Segments are drawn only when a digit is at least five pixels taller than the fallback
		// font. Otherwise text is drawn, and the left edge comes from the width of a sample string
		// of nines, with a colon before the last two when longer than two; length 5 gives 99:99.
		if ((digitHeight / regularDigitWidthFactor) >= fallbackFont.getHeight() + 5) {
			currentFont = null;
		} else {
			currentFont = fallbackFont;
			String test = "99";
			if (length > 2) {
				test = ":" + test;
			}
			for (int i = 3; i < length; i++) {
				test = "9" + test;
			}
			tX = (areaWidth - currentFont.stringWidth(test)) / 2;
		}
		bounds[0] = tX - cx - 2;
	}

	private int width;
	private int centreX;

	/**
	 * Draws each string as one row, centred on centreY. All rows share one layout sized by the
	 * longest string.
	 */
	public final int[] drawLines(final Graphics g, String[] lines, final int cx, final int centreY, final int areaWidth, final int areaHeight) {
		int longestLine = 0;
		final int linesLength = lines.length;
		for (int line = 0; line < linesLength; line++) {
			String lineText = lines[line];
			if (lineText.length() > longestLine) {
				longestLine = lineText.length();
			}
		}

		final int length = longestLine;
		if (!dirty || cx != centreX || areaWidth != lastSize || linesLength != lastCount || length != digitCount) {
			// Picks a digit width so the block of rows fits: areaWidth squared is scaled down by
			// the row count, then replaced by twice its integer square root. Example: width 100,
			// two rows, longest 4: 2*225*2/4/4 = 56, 1000000/156 = 6410, root 80, size 160, and
			// the height passed is 15*160*2/10/4 = 120.
			int size = areaWidth * areaWidth * 100 / (100 + linesLength * 225 * linesLength / length / length);
			int root;
			// Counts down from size/2 to the largest root whose square does not exceed size; the
			// long cast keeps the square from overflowing int.
			for (root = size / 2; (long) root * root > size; root--) ;
			size = root * 2;
			computeLayout(cx, size, digitScale * size * linesLength / regularDigitWidthFactor / length, length);
			lastSize = areaWidth;
			lastCount = linesLength;
			digitCount = length;
			dirty = true;
		}
		// Each row is the digit height in pixels plus one pixel of spacing; that pixel is taken
		// off again in the area height handed to drawDigits.
		int rHeight = (((digitHeight / regularDigitWidthFactor) + 1));
		int drawY = centreY - ((linesLength * rHeight) / 2);
		for (int line = 0; line < linesLength; line++) {
			drawDigits(g, lines[line], cx, drawY, rHeight - 1, -1);
			drawY += rHeight;
		}
		bounds[1] = -((linesLength * rHeight) / 2) - 2;
		return bounds;
	}

	/**
	 * Identifier for the currently drawn highlight
	 */
	private int highlightMode = -1;

	/**
	 * Turns the inverted highlight off, so drawDigits draws every character in the normal colours.
	 */
	public final void clearHighlight(final int mode) {
		highlightMode = -1;
	}

	/**
	 * Draw the digits centred on cx.
	 *
	 * @param g          the graphics to draw on
	 * @param s          the string to draw.
	 * @param cx         the center x of the display
	 * @param centreY    the center y of the display
	 * @param areaHeight the maximum height of the area allocated
	 * @return the left and top offsets of the drawn region relative to cx and centreY
	 */
	public final int[] drawLabel(final Graphics g, final String s, final int cx, final int centreY, final int areaWidth, final int areaHeight, final int backgroundColour) {
		// Called for its side effect: it refreshes the cached layout for this string's length
		// before drawing.
		getOffsetX(cx, areaWidth, areaHeight, s.length());
		drawDigits(g, s, cx, centreY, areaHeight, backgroundColour);
		bounds[1] = -((digitHeight / regularDigitWidthFactor) / 2) - 2;
		return bounds;
	}

	/**
	 * Indexed by segment number, which is also the bit number in a glyph mask; the three tables
	 * give each segment's row, column and orientation within a digit cell.
	 */
	private static final int segmentRow[] = {
			0, 1,
			2, 0, 0, 1, 1};

	private static final boolean segmentIsVertical[] = {
			false, false,
			false, true, true, true, true};

	private static final int segmentColumn[] = {
			0, 0,
			0, 0, 1, 0, 1};

	private int gapVertical;

	private int gapHorizontal;

	/**
	 * Width, in tenths of a pixel, of the position holding the ':' character.
	 */
	private int colonSpacing;

	/**
	 * Maps a digit character to the bitmask of its lit segments.
	 */
	private static Hashtable glyphSegments;

	static {

		// Keys are characters boxed as Integer, so a lookup must box a char the same way. Only the
		// ten digits have entries; ':' and any other character are handled separately.
		glyphSegments = new Hashtable();
		glyphSegments.put(new Integer('0'), new Integer(0x7D));
		glyphSegments.put(new Integer('1'), new Integer(0x050));
		glyphSegments.put(new Integer('2'), new Integer(0x037));
		glyphSegments.put(new Integer('3'), new Integer(0x057));
		glyphSegments.put(new Integer('4'), new Integer(0x05A));
		glyphSegments.put(new Integer('5'), new Integer(0x04F));
		glyphSegments.put(new Integer('6'), new Integer(0x06F));
		glyphSegments.put(new Integer('7'), new Integer(0x051));
		glyphSegments.put(new Integer('8'), new Integer(0x07F));
		glyphSegments.put(new Integer('9'), new Integer(0x05B));
	}

	private static Font fallbackFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Font currentFont;

	/**
	 * Draws s starting from cursorX, so computeLayout must have run for the same length first.
	 * centreY is used as the top of the area, and the digits are moved down by half the spare
	 * height. A backgroundColour other than -1 clears each cell first; drawLines passes -1 to skip
	 * that.
	 */
	private void drawDigits(final Graphics g, final String s, final int cx, final int centreY, final int areaHeight, final int backgroundColour) {
		final int length = s.length();
		if (length == 0) return;
		if (s != null) {
			if (currentFont != null) {
				g.setFont(currentFont);
				g.setColor(0xFF000066 /* dark blue */);
				g.drawString(s, cx, centreY, Graphics.HCENTER | Graphics.TOP);
			} else {
				int actualX = cursorX;
				final int actualY = centreY + (areaHeight - (digitHeight + 5) / regularDigitWidthFactor) / 2;

				for (int j = 0; j < length; j++) {
					final char c = s.charAt(j);

					// index counts from the right, so index 2 is the third character from the end,
					// the colon position in a time such as 12:34, which gets the narrower
					// colonSpacing width.
					final int index = length - (j + 1);
					final int size = index == 2
							? (colonSpacing / regularDigitWidthFactor)
							: (digitWidth / regularDigitWidthFactor);
					final int cellLeft = (actualX / regularDigitWidthFactor) - (size / 2);
					if (backgroundColour != -1) {
						g.setColor(backgroundColour);
						g.fillRect(
								cellLeft - 1,
								actualY - 1,
								1 + size + 1,
								1 + (digitHeight / regularDigitWidthFactor) + 1);
					}
					final Integer glyph = (Integer) glyphSegments.get(new Integer(c));
					boolean fallback = false;

					try {
						if (glyph != null) {

							int litColor = 0xFF000066 /* dark blue */;

							int dimColor = 0xEEEEEE;

							// Mode 2 inverts the last two characters and mode 1 those before the
							// colon position, filling a dark box and swapping the lit and
							// background colours.
							if (highlightMode != -1) {
								if ((index <= 1 && highlightMode == 2) || (index > 2 && highlightMode == 1)) {
									g.setColor(0xFF000066 /* dark blue */);
									g.fillRect(
											cellLeft - 2,
											actualY - 2,
											(size + 4) + 1,
											(digitHeight / regularDigitWidthFactor) + 4);
									// Reverse color
									litColor = backgroundColour;
									dimColor = 0xFF000066 /* dark blue */;
								}
							}

							// Sizes for the pointed segment ends: horizontal segments get caps
							// slopeLength wide, vertical ones caps slopeHeight deep, and tipInset
							// places the point of the vertical caps.
							final int halfThickness = segmentThickness / 2;
							final int tipInset = segmentLength / 2 + 1;
							final int slopeLength = segmentLength - tipInset + 1;
							final int slopeHeight = segmentThickness - halfThickness;

							for (int segment = 0; segment < segmentColumn.length; segment++) {
								// Bit n of the glyph's mask picks the lit or dim colour for
								// segment n, so unlit segments are still drawn, faintly.
								final int color = ((glyph.intValue() & (1 << segment)) > 0) ? litColor : dimColor;

								// Column 1 shifts right by one segment length plus the horizontal
								// gap; each row moves down by one thickness plus the vertical gap.
								final int segmentX = cellLeft + segmentColumn[segment] * (segmentLength + gapHorizontal);
								final int segmentY = actualY + segmentRow[segment] * (segmentThickness + gapVertical);
								g.setColor(color);
								if (!segmentIsVertical[segment]) {
									// Horizontal segment: pointed ends joined by a bar
									g.fillTriangle(
											segmentX + slopeLength + 1,
											segmentY + halfThickness,
											segmentX + segmentLength + 1,
											segmentY,
											segmentX + segmentLength + 1,
											segmentY + segmentThickness);
									final int opposite = segmentX + (digitWidth / regularDigitWidthFactor);
									g.fillTriangle(
											opposite - slopeLength - 1,
											segmentY + halfThickness,
											opposite - segmentLength - 1,
											segmentY,
											opposite - segmentLength - 1,
											segmentY + segmentThickness);
									g.fillRect(
											segmentX + segmentLength + 1,
											segmentY,
											gapHorizontal - 2,
											segmentThickness + 1);
								} else {
									// Vertical segment: pointed ends joined by a bar
									g.fillTriangle(
											segmentX + tipInset,
											segmentY + slopeHeight + 1,
											segmentX,
											segmentY + segmentThickness + 1,
											segmentX + segmentLength,
											segmentY + segmentThickness + 1);
									final int opposite = segmentY + gapVertical + (segmentThickness * 2);
									g.fillTriangle(
											segmentX + tipInset,
											opposite - slopeHeight - 1,
											segmentX,
											opposite - segmentThickness - 1,
											segmentX + segmentLength,
											opposite - segmentThickness - 1);
									g.fillRect(
											segmentX,
											segmentY + segmentThickness + 1,
											1 + segmentLength,
											gapVertical - 2);
								}
							}
						} else if (c == ':') {
							// The colon is two round dots one segment thickness across, placed
							// just above and below the vertical middle of the area.
							final int separatorRadius = segmentThickness;
							final int separatorY = centreY + (areaHeight / 2) - (separatorRadius / 2);
							final int radius = separatorRadius / 2;
							g.setColor(0xFF000066 /* dark blue */);
							g.fillRoundRect(
									actualX / regularDigitWidthFactor - radius,
									separatorY - separatorRadius,
									separatorRadius,
									separatorRadius,
									separatorRadius,
									separatorRadius);
							g.fillRoundRect(
									actualX / regularDigitWidthFactor - radius,
									separatorY + separatorRadius,
									separatorRadius,
									separatorRadius,
									separatorRadius,
									separatorRadius);
						} else {
							// A character with no glyph that is not ':' is drawn as text with the
							// bold canvas font at the cell centre.
							fallback = true;
						}
					} catch (Exception e) {
						// If segment drawing throws, the cell is blanked and the character is
						// drawn as text instead.
						g.setColor(backgroundColour);
						g.fillRect(cellLeft, actualY, digitWidth / regularDigitWidthFactor, (digitHeight / regularDigitWidthFactor));
						fallback = true;
					}

					if (fallback) {
						g.setColor(0xFF000066 /* dark blue */);
						g.setFont(IntervalTimerCanvas.boldFont);
						g.drawChar(
								c,
								actualX / regularDigitWidthFactor,
								actualY, Graphics.HCENTER | Graphics.TOP);
					}

					// Moves to the next centre: a full digit plus 60 tenths, except around the
					// colon position, where the steps into and out of it each cover half a digit
					// plus half the colon width plus 60.
					final int remaining = length - (j + 1);
					if (remaining == 3 || remaining == 2) {
						actualX += ((digitWidth + colonSpacing) / 2) + 60;
					} else {
						actualX += (digitWidth) + 60;
					}

				}
			}
		}
	}

}
