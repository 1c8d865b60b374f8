/*
 * Draws a running interval session on a MIDP Canvas and turns key and pointer input into playback
 * commands on the host midlet. Whenever layoutInvalid is set (by the constructor, sizeChanged or
 * setSession), paint() first rebuilds its menu, message and button state. It then reads the
 * CountdownPlayer inside a lock on it and draws a header, followed by a centred message, the
 * on-screen button menu, or the countdown digits with a progress bar or ring and the interval
 * description. handleKey maps raw codes to number-pad codes, calls the host, and sets timed bits
 * in stateFlags that later paints show as header text or use to close the menu. Pointer presses
 * are mapped to button keys and fed through the same key path.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas which displays the state of a running interval session: a header
 * line, a progress indicator, the countdown digits and an on-screen button
 * menu for the playback controls.
 */
public final class IntervalTimerCanvas extends Canvas {

	// Overall layout data...
	private int screenWidth; // Last width seen in paint()...
	private int screenHeight; // Last height seen in paint()...
	/**
	 * All alpha bits are set, so drawText and drawLines treat this colour as an outline colour
	 * rather than a plain fill.
	 */
	private int backgroundColor = 0xffffffff;
	/**
	 * Keeps the background's colour bits with only the top alpha bit, giving 0x80ffffff; the alpha
	 * is still non-zero, so text drawn with it is outlined too.
	 */
	private int translucentColor = (backgroundColor & 0x80ffffff);
	/**
	 * Added on every side of a text block by fill() and subtracted twice from message wrap widths.
	 */
	private static int padding = 2;
	/**
	 * Smallest button height layoutButtons accepts before it drops rows; the constructor sets it
	 * to 54.
	 */
	private int minTextHeight;
	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font normalFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Overall state machine fields for the GUI..

	/** Any of the STATE_..., flags can be set in 'stateFlags'. */
	private int stateFlags;

	/** The text of the most recent requested MessageBox message. */
	private String messageText;

	/**
	 * If STATE_MESSAGE_BOX is set then this time stamp defines when the message
	 * should go away...
	 */
	private long messageExpiry = 0;

	/** Display flags for time left etc. */
	private int displayFlags = DISPLAY_INTERVAL_TOTAL
			| DISPLAY_INTERVAL_ELAPSED | DISPLAY_INTERVAL_ENABLE;

	// Links to static midlet data...
	private RecordSetMidlet host;
	/**
	 * Read inside synchronized(session) in paint; handleKey reads it without the lock.
	 */
	private CountdownPlayer session;

	/**
	 * Built when the session has ended and reused for the stopped message in the same paint.
	 */
	private String timeTakenText;

	// Singletons for custom components used to display our GUI...
	private DigitDisplay textRenderer;

	/**
	 * Cleared by every paint and set by handleKey after a play-state change; requestRedraw skips
	 * repaint() while it is true.
	 */
	private boolean redrawPending;

	// Outline settings...
	private static int outlineWidth = 1;
	/**
	 * Static, so once the image-based outline fails in one drawText call, every later call in any
	 * instance uses the offset-drawing fallback.
	 */
	private static boolean outlineUnsupported = false;
	/**
	 * Set to half the font height on the first fallback outline.
	 */
	private int outlineRadius = -1;
	/**
	 * -1 means not yet read from the Display; the constructor fills it.
	 */
	private int alphaLevels = -1;
	/**
	 * Scratch image, pixel buffer and graphics are reused across drawText calls and reallocated
	 * only when a text needs a wider or taller image; the image and pixels are dropped if image
	 * outlining fails.
	 */
	private Image scratchImage;
	private int[] scratchPixels;
	private Graphics scratchGraphics;

	private boolean placeholderFlag = false;

	// Button support fields

	/** On-screen buttons for the playback controls. */
	private ButtonGroup buttons;

	/** Set to true while the button menu is being displayed. */
	private boolean menuOpen;

	private boolean pendingReset;

	/**
	 * Starts at -1, which matches no MENU_STATE_ value, so the first setMenuState call always
	 * marks the buttons dirty.
	 */
	private int menuState = -1;

	/**
	 * When true, the next paint empties the button group, so the menu rebuilds its buttons from
	 * buttonPositions.
	 */
	private boolean buttonsDirty;

	/**
	 * Left, top, width and height of a single countdown label drawn without the ring, centred on
	 * the digit area.
	 */
	private int[] hitBox = new int[4];

	/**
	 * Maps an Integer key code to the Point of its button; refilled by layoutButtons and recreated
	 * on each layout pass.
	 */
	private Hashtable buttonPositions;

	/**
	 * Set by layoutButtons; every button shares this width and buttonHeight.
	 */
	private int buttonWidth;

	private int buttonHeight;

	private int buttonMargin;

	/**
	 * Key of the button being pressed, highlighted by drawButtons; 0 when none, and
	 * Integer.MIN_VALUE after a press that missed every button.
	 */
	private int selectedKey;

	/**
	 * Together with lastScreenHeight, holds the inputs of the last layoutButtons call, so layout
	 * reruns only when the menu top or the screen height changes; -1 forces the first layout.
	 */
	private int lastRowY;

	private int lastScreenHeight;

	/** Maps integer key codes to a keyboard label. */
	private Hashtable keyLabels;

	/**
	 * Widest registered label in normalFont plus 2 pixels; it caps buttonWidth and feeds
	 * getButtonFont.
	 */
	private int maxLabelWidth;

	/**
	 * Number-pad codes for the four controls; handleKey maps arrows and letter keys onto these
	 * same codes.
	 */
	private static int volumeUpKey = '2';

	private static int volumeDownKey = '8';

	private static int restartKey = '4';

	private static int skipKey = '6';

	/**
	 * Cached in paint before labels are registered, because registerKeyLabel adds key names only
	 * on devices without pointer events, and layoutButtons shows Stop only with them.
	 */
	private boolean hasPointerEvents;

	/**
	 * Set by the constructor, sizeChanged and setSession; the next paint then resets menu, message
	 * and button state.
	 */
	private boolean layoutInvalid;

	/**
	 * Key codes listed here are dropped by all three key handlers before any other processing.
	 */
	private Vector ignoredKeys = new Vector();

	/** If this flag is set the stateFlags.message contains an info message. */
	private static final int STATE_MESSAGE_BOX = 0x8000;

	/**
	 * Each STATE_ value carries the STATE_MESSAGE_BOX bit, so setStateTimed arms an expiry for it;
	 * paint tests them as (stateFlags & X) == X, which needs both bits.
	 */
	private static final int STATE_LEVEL_BACK = STATE_MESSAGE_BOX | 0x0001;

	private static final int STATE_LEVEL_SKIP = STATE_MESSAGE_BOX | 0x0002;

	private static final int STATE_VOLUME_UP = STATE_MESSAGE_BOX | 0x0004;

	private static final int STATE_VOLUME_DOWN = STATE_MESSAGE_BOX | 0x0008;

	private static final int STATE_MENU_TIMEOUT = STATE_MESSAGE_BOX | 0x0010;

	// These states are for message boxes - they don't change the behavior
	// of the keys.
	private static final int STATE_MESSAGE = STATE_MESSAGE_BOX | 0x80;

	/**
	 * DISPLAY_ bits are combined in displayFlags; the default enables total, elapsed and the
	 * restart/skip controls, but not REMAINING.
	 */
	private static final int DISPLAY_INTERVAL_TOTAL = 1 << 0;

	private static final int DISPLAY_INTERVAL_ELAPSED = 1 << 1;

	private static final int DISPLAY_INTERVAL_REMAINING = 1 << 2;

	private static final int DISPLAY_INTERVAL_ENABLE = 1 << 3;

	/**
	 * Only NONE and OPEN are used; any value other than NONE opens the menu in setMenuState.
	 */
	private static final int MENU_STATE_NONE = 0;

	private static final int MENU_STATE_OPEN = 1;

	static {
		// Runs once at class initialisation; the returned instance is discarded.
		Calendar.getInstance();
	}

	/**
	 * Construct the canvas.
	 * 
	 * @param host
	 *            The host midlet with which we communicate.
	 */
	public IntervalTimerCanvas(RecordSetMidlet host) {
		// The host must already return its midlet here, because the Display is looked up through
		// it below.
		super();

		// Cache...
		this.host = host;

		// Minimum button height...
		minTextHeight = 50 + 4;

		// Defers all layout work to the first paint, when the canvas size is known.
		this.layoutInvalid = true;

		// Always -1 on a new instance, so every construction reads the alpha level count and runs
		// DisplaySetup on the Display.
		if (alphaLevels == -1) {
			Display display = this.host.getMidlet().getDisplay();
			alphaLevels = display.numAlphaLevels();
			DisplaySetup.apply(display);
		}
	}

	/**
	 * Event handler which alters the layout details.
	 * 
	 * @param w
	 *            - new canvas width.
	 * @param h
	 *            - new canvas height.
	 */
	protected final void sizeChanged(int w, int h) {
		// Forcing a full rebuild also closes the menu and drops any pending message, because the
		// button layout depends on the size.
		layoutInvalid = true;
		repaint();
	}

	/** Setup a CountdownPlayer for display. */
	public final void setSession(CountdownPlayer session) {
		if (session != this.session) {
			this.session = session;
		}
		// Called even when the session is unchanged, so setting a session always closes the menu.
		setMenuState(MENU_STATE_NONE);

		layoutInvalid = true;
	}

	/**
	 * Paint methods are called to draw a display of the countdown state.
	 * 
	 * This method is NON-reentrant - paint - state data is all contained in
	 * member variables.
	 */
	protected final void paint(Graphics g) {
		// Resets every piece of menu, message and button state in one place; keyLabels is kept
		// once built.
		if (layoutInvalid) {

			layoutInvalid = false;

			menuOpen = false;

			pendingReset = false;

			buttonPositions = new Hashtable();

			redrawPending = false;

			buttonMargin = 3;

			selectedKey = 0;

			lastRowY = -1;
			lastScreenHeight = -1;

			// Must run before the label registration below, which reads it.
			hasPointerEvents = hasPointerEvents();

			buttons = new ButtonGroup();

			buttonsDirty = true;

			messageText = null;

			stateFlags = 0;

			// Labels are built only once per instance, so their key-name prefixes follow the
			// pointer support seen at the first layout.
			if (this.keyLabels == null) {
				this.keyLabels = new Hashtable();
				maxLabelWidth = 0;
				registerKeyLabel(volumeUpKey);
				registerKeyLabel(volumeDownKey);
				registerKeyLabel(restartKey);
				registerKeyLabel(skipKey);
				registerKeyLabel(' ');
				registerKeyLabel('S');
				registerKeyLabel('5');
				// Two pixels of slack on the widest label.
				maxLabelWidth += 2;
			}
		}

		final int width = getWidth();
		final int height = getHeight();

		this.screenWidth = width;
		this.screenHeight = height;

		// Clear the flag to enable, or disable, further redraws...
		redrawPending = false;

		int position = 0;

		// Padding grows with height up to 2 pixels: 320 pixels high gives 2, 150 gives 1, and
		// under 100 gives 0.
		int pad = Math.min(2, screenHeight / 100);

		position += pad;

		g.setColor(this.backgroundColor);

		// Cleared before the early returns below, so the canvas is blank while the worker is not
		// running, the host is finished, or no session is set.
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		if (!host.isWorkerRunning()) {
			return;
		}

		if (host.isFinished()) {
			return;
		}

		if (textRenderer == null) {
			textRenderer = new DigitDisplay();
		}

		int y = position;

		if (session != null) {
			// Every session read in this paint happens under the session's lock, so the values
			// form one snapshot.
			synchronized (session) {

				// Get the session paused state...
				boolean paused = session.isPaused();

				// While paused, the menu is closed on every paint.
				if (paused) {
					setMenuState(MENU_STATE_NONE);
				}

				int playSeconds = session.getElapsed();

				// Set rest of code to read the session data easily...
				String elapsed = "";

				// Negative elapsed time leaves the header clock empty; 125 seconds becomes "2:05".
				if (playSeconds >= 0) {
					int m, s;
					m = playSeconds / 60;
					s = playSeconds % 60;
					elapsed = new StringBuffer().append(m).append(":")
							.append(twoDigits(s)).toString();
				}

				boolean stopped = session.hasEnded();

				if (stopped) {
					int total = session.getEndTime() - session.getStartTime();

					// Negative spans, and spans over a day (86400 seconds), are treated as unknown
					// and give no time-taken text.
					if (total < 0 || total > 86400) {
						total = 0;
					}

					timeTakenText = "";

					// 95 seconds gives "Time taken 1m 35s"; 42 seconds gives "Time taken 42s".
					if (total > 0) {
						int m = total / 60;
						int s = total % 60;
						timeTakenText = new StringBuffer().append("Time taken ")
								.append(m == 0 ? "" : m + "m ").append(
										twoDigits(s)).append("s").toString();
					}

				}

				int index = session.getIndex();
				int sessionLength = session.size();
				int remaining = session.getRemainingSeconds();
				int prepTime = session.getDelay(false);

				int ready = 0;

				// Before the first interval (index below zero), the counter shows getState()+1;
				// inside an interval, it shows the remaining seconds once they fall to the
				// preparation delay.
				if (index < 0) {
					// Display ready counter...
					ready = session.getState() + 1;
				} else if (remaining <= prepTime) {
					// Get ready phase - when counting the interval down...
					ready = remaining;
				}

				String description = session.getCurrentDescription();

				// If the ready counter is set then the pending description
				// is shown...

				int pending = session.getLevel();

				// A counter above getLevel() is suppressed; otherwise a positive counter switches
				// to the description of the coming interval.
				if (ready > pending) {
					ready = 0;
				} else if (ready > 0) {
					description = session.getPendingDescription();
				}

				int intervalElapsed = session.getProgress();
				// Interval length is rebuilt from progress plus remaining, e.g. 20 + 40 = 60
				// seconds.
				int intervalTotal = intervalElapsed + remaining;

				// Display other fields?
				boolean displayStart = (displayFlags & DISPLAY_INTERVAL_TOTAL) != 0;
				boolean displayEnd = (displayFlags & DISPLAY_INTERVAL_ELAPSED) != 0;
				boolean displayRemaining = (displayFlags & DISPLAY_INTERVAL_REMAINING) != 0;

				// Switch to minute and second display format?
				boolean moreThan100Seconds = intervalTotal >= 100;
				// Minute:second format is used when REMAINING is enabled or the interval is 100
				// seconds or longer; the blank placeholders match that width, 5 or 2 characters.
				boolean lookLikeTimer = displayRemaining || moreThan100Seconds;

				String bottomText = lookLikeTimer ? "     " : "  ";

				// bottomText holds elapsed time and topText remaining time, each left as blanks
				// when disabled or negative; in timer mode, 75 seconds becomes "1:15".
				if (displayStart) {
					if (intervalElapsed >= 0) {
						bottomText = twoDigits(intervalElapsed);
						if (lookLikeTimer) {
							int m, s;
							m = intervalElapsed / 60;
							s = intervalElapsed % 60;
							bottomText = new StringBuffer().append(m).append(
									":").append(twoDigits(s)).toString();
						}
					}
				}

				String topText = lookLikeTimer ? "     " : "  ";

				if (displayEnd) {
					if (remaining >= 0) {
						topText = twoDigits(remaining);
						if (lookLikeTimer) {
							int m, s;
							m = remaining / 60;
							s = remaining % 60;
							topText = new StringBuffer().append(m).append(":")
									.append(twoDigits(s)).toString();
						}
					}
				}

				// The single label shows elapsed time when TOTAL is enabled, otherwise remaining
				// time.
				String textElement = displayStart ? bottomText : topText;

				// Left-pads the shorter text so stacked labels line up: "0:05" against "10:00"
				// becomes " 0:05".
				int lengthDiff = topText.length() - bottomText.length();

				if (lengthDiff != 0) {
					String spaces = "";
					for (int i = 0; i < Math.abs(lengthDiff); i++) {
						spaces = " " + spaces;
					}

					if (lengthDiff > 0) {
						bottomText = spaces + bottomText;
					}

					if (lengthDiff < 0) {
						topText = spaces + topText;
					}
				}

				String leftText = paused ? "PAUSED" : "";
				String rightText = "";

				// Transient header text chosen by the last timed key state; the first matching
				// branch wins.
				if ((stateFlags & STATE_LEVEL_BACK) == STATE_LEVEL_BACK) {
					rightText = ("Back");
				} else if ((stateFlags & STATE_LEVEL_SKIP) == STATE_LEVEL_SKIP) {
					rightText = ("Skip");

				} else if ((stateFlags & STATE_VOLUME_UP) == STATE_VOLUME_UP) {
					rightText = ("Audio Level " + host.getVolumeByte());
				} else if ((stateFlags & STATE_VOLUME_DOWN) == STATE_VOLUME_DOWN) {
					rightText = ("Audio Level " + host.getVolumeByte());
				}

				// Switch message box on and string to display at top?
				String message = null;

				if ((stateFlags & STATE_MESSAGE) == STATE_MESSAGE) {
					message = this.messageText;
				}

				// Do we need to expire a message?
				long now = System.currentTimeMillis();
				// Expiry is checked only here, so a timed state ends on the first paint after its
				// deadline; message and rightText were already captured, so that paint still shows
				// them.
				if (messageExpiry != 0) {
					long delta = messageExpiry - now;
					if (delta <= 0) {
						// Expire the message...
						setMenuState(MENU_STATE_NONE);
						this.stateFlags = 0;
						this.messageExpiry = 0;
					}
				}

				Font font = normalFont;
				g.setFont(font);

				// Determine header size and draw information header, exactly
				// the height of the text...
				int charHeight = font.getHeight();
				// The header band is one normalFont line high, below the top padding.
				int headerHeight = y + charHeight;
				g.setColor(0xffddddff);
				g.fillRect(0, 0, screenWidth, headerHeight);

				g.setColor(0xff000066);
				g.drawLine(0, headerHeight, screenWidth, headerHeight);

				// Draw the message box over the top of any other GUI
				// elements if there is a message...

				if (message == null) {
					// With no requested message, an ended session or a sleeping host replaces the
					// countdown with a summary, e.g. name, "Intervals 3" and "Time taken 1m 35s"
					// on separate lines; the Intervals line is omitted for single-interval
					// sessions.
					if (stopped) {
						int numberSessions = session.size();

						if (timeTakenText.length() == 0) {
							timeTakenText = "Stopped";
						}

						message = new StringBuffer()
								.append(session.getName())
								.append("\n")
								.append(
										numberSessions == 1 ? "" : new StringBuffer()
												.append("Intervals ").append(
														numberSessions).append("\n")
												.toString()).append(
										timeTakenText).toString();

					} else if (host.isSleeping()) {
						message = ("Background sleep\nuntil next\nInterval");
					}
				}

				if (message != null) {
					// Wrap width leaves the screen padding and the fill padding on both sides,
					// e.g. 240 - 4 - 4 = 232 pixels.
					Vector lines = wrapText(font, message, screenWidth
							- ((pad << 1) + (padding << 1)));
					drawLines(g, font, screenWidth / 2, screenHeight / 2,
							this.backgroundColor, 0xff000066, lines);
					// A message hides both the countdown and the button menu.
					return;
				}

				// Inner radius of the pie display, -1 when none is drawn...
				int pieRadius = -1;

				// Next display...
				StringBuffer extra = new StringBuffer(5);

				// Display the repeat display if seq contains loop...
				if (session.getMaxRepeats() != 1) {
					// The repeat count appears only for sessions whose maximum repeats is not 1.
					int repeats = session.getRepeatCount();
					extra.append(repeats + "");
				}

				// Position is padded to a fixed width: index 2 of 5 with 2 repeats gives "2  3 /
				// 5".
				if (sessionLength >= 2) {
					if (extra.length() > 0) {
						extra.append("  ");
					}

					extra.append(index + 1);
					if (index + 1 < 10) {
						extra.append(" ");
					}

					extra.append("/");
					if (sessionLength < 10) {
						extra.append(" ");
					}

					extra.append(sessionLength);
				}

				// Determine the top display elements...
				String status;
				// Header left priority: PAUSED, then Starting before the first interval, then
				// Completed, otherwise the repeat and position text.
				if (leftText.length() > 0) {
					status = leftText;
				} else if (index < 0) {
					status = "Starting";
				} else {
					status = stopped ? "Completed" : "";
				}

				String headerLeft = status.length() > 0 ? status
						: extra.toString();

				// A timed key message temporarily replaces the elapsed clock.
				String headerRight = rightText.length() > 0 ? rightText : elapsed;

				// Decide what type of progress indicator to use...
				if (intervalTotal > 0) {
					// Progress is drawn only for a positive interval length with non-negative
					// elapsed and remaining times; timer mode uses a bar in the header, otherwise
					// a ring centred on the screen.
					if (intervalElapsed >= 0) {
						if (remaining >= 0) {
							boolean bar = lookLikeTimer;
							if (bar) {
								// The bar is skipped while a key message occupies the right side
								// of the header.
								if (!(rightText.length() > 0)) {
									int digitsWidth = font.stringWidth("99999");
									// Each header text reserves at least the width of five digits
									// plus 5 pixels; the bar fills the gap between them.
									int w = Math.max(digitsWidth,
											font.stringWidth(headerLeft)) + 5;
									int rw = Math.max(digitsWidth,
											font.stringWidth(headerRight)) + 5;

									int sx = w;
									int sy = y + 2;
									int sw = screenWidth - w - rw;
									int sh = charHeight - 4;

									// Outline...
									g.setColor(this.backgroundColor);
									g.fillRect(sx, sy, sw, sh);
									g.setColor(0xff000066);
									g.drawRect(sx, sy, sw, sh);

									// Now display the progress...
									sx += 3;
									sy += 3;
									sw -= 5;
									sh -= 5;

									// Bar fill scales with elapsed time: 30 of 120 seconds in a
									// 100-pixel bar fills 25 pixels.
									int fillWidth = intervalElapsed * sw / intervalTotal;

									g.setColor(0x3333ff);

									g.fillRect(sx, sy, fillWidth, sh);
								}

							} else {
								int axleX = screenWidth / 2;
								int axleY = screenHeight / 2;

								// Diameter is 95% of the smaller screen side...
								final int diameter = (Math.min(screenWidth,
										screenHeight) * 95) / 100;

								// Angles are whole degrees clockwise from 12 o'clock. For 20 of 60
								// seconds, elapsedAngle is 120 and secondAngle is 6; with a
								// preparation delay and getLevel() of 10, readyAngle is
								// (60-10)*360/60 = 300.
								int elapsedAngle = intervalElapsed * 360
										/ intervalTotal;
								// Integer division gives 0 for intervals over 360 seconds, so the
								// current-second slice then disappears.
								int secondAngle = 360 / intervalTotal;

								// Start of the get ready section, beyond the
								// circle when there is none...
								int readyAngle = 361;
								if (prepTime > 0) {
									readyAngle = (intervalTotal - pending) * 360
											/ intervalTotal;
								}

								int radius = diameter / 2;
								int gap = 2;
								int tickEnd = elapsedAngle + secondAngle;
								// Narrow second slices use a 1-degree gap between slices instead
								// of 2.
								if (secondAngle < 3) {
									gap = 1;
								}

								// Continuing the example: done is 118, pending is 300-126-2 = 172,
								// ready is 360-300-2 = 58, and the tick is 4 degrees.
								int doneSweep = elapsedAngle - gap;
								int pendingSweep = readyAngle - tickEnd - gap;
								int readySweep = 360 - readyAngle - gap;
								int tickSweep = secondAngle - gap;
								int tickColour = 0x9999ff;
								int overrunSweep = 0;
								int readyStart = readyAngle;

								// Once the current second passes the get-ready start, the done
								// slice stops there and an overrun slice covers the rest. At 52 of
								// 60 seconds, done is 298, overrun is 312-300-2 = 10, ready starts
								// at 318 and sweeps 40, and the tick takes its second colour.
								if (tickEnd > readyAngle) {
									doneSweep = readyAngle - gap;
									overrunSweep = elapsedAngle - readyAngle - gap;
									readyStart = tickEnd;
									readySweep = 360 - tickEnd - gap;
									tickColour = 0xff9999;
								}

								int clearRadius = radius + 2;
								g.setColor(this.backgroundColor);
								g.fillArc(axleX - clearRadius, axleY - clearRadius,
										clearRadius << 1, clearRadius << 1, 0, 360);

								// Slices run clockwise from 12 o'clock...
								if (doneSweep > 0) {
									g.setColor(0x3333ff);
									// MIDP arcs measure 90 degrees at 12 o'clock, and negative
									// sweeps run clockwise, so each slice starts at 90 minus its
									// start angle.
									g.fillArc(axleX - radius, axleY - radius,
											diameter, diameter, 90, -doneSweep);
								}

								if (pendingSweep > 0) {
									g.setColor(0xddddff);
									g.fillArc(axleX - radius, axleY - radius,
											diameter, diameter, 90 - tickEnd,
											-pendingSweep);
								}

								if (overrunSweep > 0) {
									g.setColor(0xff3333);
									g.fillArc(axleX - radius, axleY - radius,
											diameter, diameter, 90 - readyAngle,
											-overrunSweep);
								}

								if (readySweep > 0) {
									g.setColor(0xffdddd);
									g.fillArc(axleX - radius, axleY - radius,
											diameter, diameter, 90 - readyStart,
											-readySweep);
								}

								if (tickSweep > 0) {
									g.setColor(tickColour);
									g.fillArc(axleX - radius, axleY - radius,
											diameter, diameter, 90 - elapsedAngle,
											-tickSweep);
								}

								// Over-draw inner area - leaving a ring...
								g.setColor(this.backgroundColor);
								// Leaves a 10-pixel ring; pieRadius tells the digit drawing below
								// to fit inside it.
								int innerRadius = radius - 10;
								g.fillArc(axleX - innerRadius, axleY - innerRadius,
										innerRadius << 1, innerRadius << 1, 0, 360);

								pieRadius = innerRadius;
							}
						}
					}
				}

				// Draw the header texts...

				g.setColor(0xff000066);

				// Header texts use a colour with alpha bits, so drawText outlines them.
				drawText(g, headerLeft, pad, y, 0x80ddddff, 0xff000066);

				int strlen = font.stringWidth(headerRight);

				drawText(g, headerRight, screenWidth - pad - strlen, y,
						0x80ddddff, 0xff000066);

				// Content starts below the header, 2 pixels lower in timer mode, where the bar
				// sits in the header.
				y += charHeight;

				if (lookLikeTimer) {
					y += 2;
				}

				y += pad;

				int spread = y;

				// Emptying the group here makes the menu branch below rebuild its buttons from the
				// current positions.
				if(buttonsDirty) {
					buttons.setSize(0);
					buttonsDirty= false;
				}
				
				if (menuOpen) {
					// Buttons are recreated only when the group is empty; layoutButtons reruns
					// only when the menu top or the screen height has changed.
					if (buttons.isEmpty()) {
						if(spread != lastRowY || screenHeight != lastScreenHeight) {
							lastRowY = spread;
							lastScreenHeight = screenHeight;
							layoutButtons(g, spread);
						}
						
						// Hashtable order decides the order in which buttons are added; their
						// stored positions, not this order, place them on screen.
						Enumeration e = buttonPositions.keys();
						while (e.hasMoreElements()) {
							Integer keyInt = (Integer) e.nextElement();
							int keyCode = keyInt.intValue();

							// While paused only pause and stop are offered
							if(session.isPaused()) {
								if(keyCode != ' ' && keyCode != 'S') {
									continue;
								}
							}
							
							Point loc = (Point) buttonPositions.get(keyInt);

							int kx = loc.x;
							int ky = loc.y;

							String label = (String) keyLabels.get(new Integer(
									keyCode));

							// Keys whose label was dropped by registerKeyLabel get no button.
							if (label != null) {
								ScreenButton button = new ScreenButton(label,
										keyCode, kx, ky,
										buttonWidth, buttonHeight);

								buttons.add(button);
							}
						}
					}

					drawButtons(g, getButtonFont());

				} else {
					// If the menu is not open show the countdown and the
					// description of the interval...
					Font descriptionFont = normalFont;

					// Long descriptions and the get-ready phase use the small font.
					if (description.length() > 40) {
						descriptionFont = smallFont;
					}

					if (ready > 0) {
						descriptionFont = smallFont;
					}

					Vector descriptionLines = null;

					int descriptionHalfHeight = 0;

					int descriptionHeight = 0;

					if (description.length() > 0) {
						descriptionLines = wrapText(descriptionFont, description, screenWidth
								- (pad << 1));
						// descriptionHalfHeight is half the block height, so drawLines can be centred at
						// y + descriptionHalfHeight. It uses the header font height even when
						// descriptionFont is smaller.
						descriptionHalfHeight = (descriptionLines.size() * charHeight) / 2;

						// A description that is present reserves at least one header line plus 2
						// pixels.
						descriptionHeight = Math.max(charHeight + 2, descriptionHalfHeight << 1);
					}

					textRenderer.clearHighlight(0xffffffff);
					g.setColor(0xff000066);

					// Height left for the countdown digits...
					int availableHeight = screenHeight - y - descriptionHeight
							- (pad << 1);

					// Get-ready layout: the wrapped "Get Ready" text first, then the counter
					// digits in the remaining height.
					if (ready > 0) {
						// "Get Ready..."
						String readyText = "Get Ready";
						Font readyFont;

						readyFont = normalFont;

						Vector readyLines = wrapText(readyFont, readyText, screenWidth
								- ((pad << 1) + (padding << 1)));

						// Half the height of the Get Ready block, measured in header line height.
						int readyHalfHeight = (readyLines.size() * charHeight) / 2;

						int y1 = y + readyHalfHeight;

						drawLines(g, readyFont, screenWidth / 2, y1, translucentColor,
								0xff000066, readyLines);
						y1 += readyHalfHeight;

						int countHeight = availableHeight - (readyHalfHeight << 1);

						String countText = new StringBuffer().append("")
								.append(ready).toString();

						// Computed before the digits are fitted to the ring, so later content
						// starts at the same place either way.
						int nextY = y1 + countHeight;

						// Keep the digits inside the pie...
						if (pieRadius != -1) {
							// Digits are limited to 1.5 times the inner radius and centred in the
							// freed space: a pieRadius of 104 gives 156, so a 200-pixel slot moves
							// down 22 pixels.
							int fitted = ((pieRadius * 3) / 4) << 1;
							if (fitted < countHeight) {
								y1 += (countHeight - fitted) / 2;
								countHeight = fitted;
							}
						}

						textRenderer.drawLabel(g, countText, screenWidth / 2,
								y1, screenWidth, countHeight, this.backgroundColor);

						y = nextY;

					} else if (index >= 0) {
						// Two stacked labels each get just under half the height, e.g. 252 gives
						// 125.
						int smallerHeight = availableHeight / 2 - 1;

						int len = bottomText.length();

						// Texts longer than 2 characters are in minute:second form; a rectangle
						// symmetric about the screen centre is cleared behind them first.
						if (len > 2) {

							y += 2;

							int offsetX = textRenderer.getOffsetX(
									screenWidth / 2, screenWidth,
									smallerHeight, len);

							int digitsX = (screenWidth / 2) + offsetX;
							int startPoint = digitsX - 3;
							// The width mirrors startPoint on the other side, so the cleared area
							// stays centred.
							int clearWidth = screenWidth - (startPoint << 1);
							int clearY = (y - 3);

							g.setColor(this.backgroundColor);

							g.fillRect(startPoint + 1, clearY + 1,
									clearWidth - 1, (availableHeight + 5) - 1);
						}

						if (pieRadius == -1) {
							// Both texts are stacked, elapsed above remaining, only when TOTAL and
							// ELAPSED are both enabled.
							if (displayStart && displayEnd) {
								textRenderer.drawLabel(g, bottomText,
										screenWidth / 2, y, screenWidth,
										smallerHeight, -1);

								y += smallerHeight + 1;
								textRenderer.drawLabel(g, topText,
										screenWidth / 2, y, screenWidth,
										smallerHeight, -1);
								y += smallerHeight + 1;
							} else {
								int labelY = y;
								int centreX = screenWidth / 2;
								int offset[] = textRenderer.drawLabel(g,
										textElement, centreX, labelY,
										screenWidth, availableHeight, -1);
								y += availableHeight;

								// hitBox is centred on the label: left and top come from the
								// returned offsets, and width and height are twice their negation.
								int centreY = availableHeight / 2 + labelY;
								hitBox[0] = centreX + offset[0];
								hitBox[1] = centreY + offset[1];
								hitBox[2] = -offset[0] << 1;
								hitBox[3] = -offset[1] << 1;
							}
						} else {
							String[] textContent;
							if (displayStart && displayEnd) {
								textContent = new String[] { bottomText,
										topText };
							} else {
								textContent = new String[] { textElement };
							}
							// With a ring, the digits are drawn centred on the screen within
							// pieRadius.
							textRenderer.drawLines(g, textContent,
									screenWidth / 2, screenHeight / 2, pieRadius, -1);
							y += availableHeight;
						}
					}

					y += pad;

					// The description is centred below the countdown, at y plus half its block
					// height.
					if (descriptionLines != null) {

						drawLines(g, descriptionFont, screenWidth / 2, y + descriptionHalfHeight,
								translucentColor, 0xff000066, descriptionLines);
					}
				}
			}

			return;
		}
	}

	/** Wrap and draw lines of text... */
	private void drawLines(Graphics g, Font font, int x, int y, int c1, int c2,
			Vector lines) {
		// Each line is centred on x and the whole block is centred on y: three 16-pixel lines at y
		// 100 start at 100 - (48+1)/2 = 76, then 92 and 108.
		int[][] location = new int[lines.size()][2];

		int maxWidth = 0;
		// ox ends as the leftmost line start, which anchors the background fill.
		int ox = Integer.MAX_VALUE;
		int height = font.getHeight();
		for (int i = 0; i < location.length; i++) {
			int width = font.stringWidth((String) lines.elementAt(i));
			if (width > maxWidth) {
				maxWidth = width;
			}

			int offsetX = x - ((width + 1) / 2);
			if (offsetX < ox) {
				ox = offsetX;
			}

			location[i][0] = offsetX;

			int oy = y - ((height * location.length + 1) / 2);
			location[i][1] = oy + height * i;
		}

		// Only a colour without alpha bits gets a background fill...
		boolean trans = (c1 & 0xff000000) != 0;

		// A fill needs a colour without alpha bits that differs from the text colour, and at least
		// one line.
		if (!trans && (0xff000066 != c1) && location.length > 0) {
			fill(g, c1,
					ox,
					location[0][1],
					maxWidth,
					height * lines.size());
		}

		g.setFont(font);

		for (int i = 0; i < location.length; i++) {
			int offsetX = location[i][0];
			int offsetY = location[i][1];

			// c1 is passed on, so colours with alpha bits are drawn as outlines.
			drawText(g, ((String) lines.elementAt(i)), offsetX, offsetY, c1, c2);
		}

	}

	/**
	 * Draws a string; when c1 has alpha bits set the text is drawn with an
	 * outline of colour c1.
	 */
	private void drawText(Graphics g, String text, int x, int y, int c1,
			int c2) {
		// Empty text draws nothing.
		if (text.length() == 0) {
			return;
		}

		boolean addedOutline = false;

		Font font = g.getFont();
		// One pixel is trimmed from the measured width before the image width is computed.
		int textWidth = font.stringWidth(text);
		if (textWidth > 0) {
			textWidth--;
		}

		// A colour with any alpha bit requests an outline in c1 around text drawn in c2.
		if (((c1) & 0xff000000) != 0) {
			if (outlineUnsupported) {
				// Image rendering failed before, so draw the outline by
				// offsetting the text...

				if (this.outlineRadius == -1) {
					this.outlineRadius = font.getHeight() / 2;
				}

				g.setColor(c1);

				// Fallback outline: the text is drawn in c1 at the four diagonal 1-pixel offsets,
				// and the plain text in c2 is drawn over it at the end.
				for (int ix = x - 1; ix <= x + 1; ix = ix + 2) {
					for (int iy = y - 1; iy <= y + 1; iy = iy + 2) {
						g.drawString(text, ix,
								iy,
								Graphics.LEFT | Graphics.TOP);
					}
				}

			} else {
				try {
					int height = font.getHeight();
					// space is the margin on each side for the outline; with outlineWidth 1, text
					// 41 pixels wide gives an image 40 + 4 = 44 wide.
					int space = 1 + outlineWidth;
					int imageWidth = textWidth + (space << 1);
					// The image only grows; a larger one is reused, and only its top-left
					// imageWidth-by-height region is read.
					if (scratchImage == null
							|| scratchImage.getWidth() < imageWidth
							|| scratchImage.getHeight() < height) {
						scratchImage = Image.createImage(imageWidth, height);
						scratchGraphics = scratchImage.getGraphics();
						scratchPixels = new int[imageWidth * height];
					}

					final int[] rgb = scratchPixels;

					// Forced opaque so these pixels can be told apart from the transparent 0
					// written later.
					scratchGraphics.setColor(0xff000000 | c1);
					scratchGraphics.fillRect(0, 0, imageWidth, height);

					scratchGraphics.setFont(font);
					scratchGraphics.setColor(c2);
					scratchGraphics.drawString(text, space, 0, Graphics.LEFT | Graphics.TOP);

					// Pixels are read row by row with stride imageWidth.
					scratchImage.getRGB(rgb, 0, imageWidth, 0, 0, imageWidth, height);
					
					int background = rgb[0]; // Background colour, from the top left pixel
					
					// The corner pixel is cleared after sampling; comparisons use the sampled
					// value, so they match the colour as the image stores it.
					rgb[0] = 0;

					// Clear the background above and below the text, leaving
					// an outline around the glyphs...

					int lowerBound = height / 3;
					// For a height of 16, the top scan covers rows 0 to 4 and the bottom scan
					// covers rows 15 down to 13.
					int upperBound = (height * 3) / 4;

					for (int xPlot = 0; xPlot < imageWidth; xPlot++) {
						// The first and last columns are cleared entirely, so the outline never
						// touches the image edge.
						if (xPlot > 0 && xPlot < imageWidth - 1) {
							int top = -1;

							// Horizontal reach of the outline, kept inside the
							// image...
							int outerLeft = -outlineWidth;
							int outerRight = outlineWidth;

							// Neighbour ranges are clamped so they never reach the first or last
							// column: at column 1, outerLeft becomes 0.
							while (xPlot + outerLeft < space - outlineWidth) {
								outerLeft = outerLeft + 1;
							}

							while (xPlot + outerRight >= imageWidth
									- (space - outlineWidth)) {
								outerRight = outerRight - 1;
							}

							// An index outside the buffer ends this column's scan and keeps its
							// remaining pixels.
							try {
								// Top scan: background pixels are made transparent until a text
								// pixel is found, or a text pixel lies outlineWidth rows below
								// within the neighbour columns; the rows left opaque form the
								// outline.
								for (int yPlot = 0; yPlot < lowerBound; yPlot++) {
									int pixel = xPlot + yPlot * imageWidth;

									int color = rgb[pixel];

									if (color != background) {
										top = yPlot;
										break;
									}

									if (yPlot + outlineWidth < height) {

										int across = pixel + outlineWidth
												* imageWidth;

										for (int cx = across + outerLeft; cx <= across
												+ outerRight; cx++) {

											color = rgb[cx];

											// Zero marks a pixel already cleared, so it does not
											// count as text.
											if (color != background && color != 0) {
												top = yPlot + 1;
												break;
											}
										}
									}

									if (top == -1) {
										rgb[pixel] = 0;
									}
								}

								// Whenever upperBound lies inside the image, it becomes the floor
								// for the bottom scan, even when the top scan found nothing.
								if (upperBound < height) {
									top = upperBound;
								}

								if (top != -1) {
									int bottom = -1;
									// The bottom scan mirrors the top one upwards, stopping at a
									// text pixel or at one with text outlineWidth rows above it.
									for (int yPlot = height - 1; yPlot > top; yPlot--) {
										int pixel = xPlot + yPlot
												* imageWidth;

										if (rgb[pixel] != background) {
											break;
										}

										if (yPlot >= outlineWidth) {

											int across = pixel
													- outlineWidth
													* imageWidth;

											for (int cx = across
													+ outerLeft; cx <= across
													+ outerRight; cx++) {
												int color = rgb[cx];

												if (color != background && color != 0) {

													bottom = yPlot - 1;
													break;
												}
											}
										}

										if (bottom == -1) {
											rgb[pixel] = 0;
										}
									}
								}
							} catch (ArrayIndexOutOfBoundsException e) {
							}
						} else {
							for (int yPlot = 0; yPlot < height; yPlot++) {
								rgb[xPlot + yPlot * imageWidth] = 0;
							}
						}
					}

					// Builds an image with alpha from the edited pixels and shifts it left by
					// space, so the glyphs land at x.
					Image image = Image.createRGBImage(rgb, imageWidth,
							height, true);

					g.drawImage(image, x - space,
							y, Graphics.LEFT | Graphics.TOP);

					addedOutline = true;

				} catch (Throwable t) {

					// Unsupported - not enough memory or time...
					scratchImage = null;
					scratchPixels = null;
					// Switches to the fallback for good; this call itself then draws plain text
					// without an outline.
					outlineUnsupported = true;
				}
			}
		}

		// Reached for opaque colours, for the fallback path, and after a failed image attempt.
		if (!addedOutline) {
			g.setColor(c2);
			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	private Vector wrapText(Font font, String text, int width) {

		Vector lines = new Vector();

		// The trailing newline makes the last segment go through the loop; an empty or all-space
		// segment yields no line, so blank lines between paragraphs disappear.
		text += "\n";

		int start = 0;
		int i;

		while ((i = text.indexOf('\n', start)) != -1) {
			String line = text.substring(start, i);

			Vector wrapped = wrapLine(font, width, line);

			for (int j = 0; j < wrapped.size(); j++) {
				String subline = (String) wrapped.elementAt(j);
				lines.addElement(subline);
			}
			start = i + 1;
		}

		return lines;
	}

	/**
	 * Greedy word wrap: characters are added until the substring is wider than width, then the
	 * line breaks after the last space, or before the current character if the line has no space;
	 * the space stays at the end of the broken line.
	 */
	private static Vector wrapLine(Font font, int width, String text) {
		int left = 0;

		Vector wrapped = new Vector();

		int textLength = text.length();

		// This represents the end of the last complete whole word
		// as the sentence is scanned...

		int lastBoundary = -1;

		int i = 0;

		while (i < textLength) {
			char c0 = text.charAt(i++);
			if (c0 == ' ') {
				// Spaces at the start of a line are skipped by moving left past them.
				if (i == left + 1) {
					left++;
					continue;
				}
				lastBoundary = i - 1;
			}

			if (font.substringWidth(text, left, i - left) > width) {

				int j = lastBoundary;

				if (j == -1) {
					i--;
				} else {
					// Example: for "ab cd" overflowing at "d", lastBoundary is 2, the line is "ab
					// ", and scanning resumes at "c".
					i = j + 1;
				}

				String subline = (text.substring(left, i));

				wrapped.addElement(subline);

				left = i;

				// Reset lastBoundary too - it has been used...
				lastBoundary = -1;
			}
		}

		// Add the last segment, as long as it is not "zero length"...
		if (i - left > 0) {
			// The remainder, which is no wider than width, becomes the last line.
			String subline = (text.substring(left, i));
			wrapped.addElement(subline);
		}

		return wrapped;
	}

	/** Fills the background of a text block, including the padding. */
	private void fill(Graphics g, int color, int x, int y, int width,
			int height) {
		int extraPx = 1;

		// Grows the block by padding on every side: width 100 with padding 2 becomes a rectangle
		// 104 wide, starting 2 pixels to the left.
		width += (padding << 1) - 1;
		height += (padding << 1) - 1;

		x -= padding;
		y -= padding;

		g.setColor(color);
		g.fillRect(x, y, width + extraPx, height + extraPx);
	}

	/**
	 * Lays out one centred column of buttons below top. It records each key's position in
	 * buttonPositions.
	 */
	private void layoutButtons(Graphics g, int top) {
		// Restart and skip rows exist only when DISPLAY_INTERVAL_ENABLE is set, and may be dropped
		// below to make room.
		boolean pauseSupported = (displayFlags & DISPLAY_INTERVAL_ENABLE) != 0;

		final int MIN_BUTTON_HEIGHT = minTextHeight;

		// Stop gets a row only on devices with pointer events.
		boolean showStop = hasPointerEvents;

		// Positions include the current translation and are stored in absolute terms; drawButtons
		// subtracts it again.
		int startX = g.getTranslateX();
		int startY = g.getTranslateY();

		startY += top;

		int height = 0;

		// Shrink the button set if the buttons would be too small...
		for (int i = 0; i < 2; i++) {

			int margin;
			// Row height divides the space below top among all rows plus one spare, with at most
			// two passes; a too-small first result drops restart and skip. Example: 480 high with
			// top 30 and all 7 rows gives 450/7 = 64, margin 10 and button height 54, which meets
			// the minimum.
			height = (screenHeight - startY)
					/ (3 /* standard btns */+ (showStop ? 1 : 0) /* stop */+ (pauseSupported ? 2 : 0) /* restart, skip */+ 1 /* space below */);

			// The margin is the row height clamped to 2..10 pixels and no wider than the screen.
			margin = Math.min(screenWidth, height);
			margin = Math.min(10, margin);
			margin = Math.max(2, margin);

			buttonMargin = margin;

			final int right = screenWidth - buttonMargin;

			buttonWidth = right - 0;
			// Only this width is used: the widest label, capped at screen width minus margin.
			buttonWidth = Math.min(maxLabelWidth, (screenWidth - buttonMargin));
			buttonHeight = height - buttonMargin;

			if (buttonHeight >= MIN_BUTTON_HEIGHT) {
				break;
			} else {
				pauseSupported = false;
			}
		}

		// Buttons are centred horizontally in one column...
		int columnX = (screenWidth - buttonWidth) / 2 + startX;

		// The first row sits half a row plus half a margin below top: (64+10)/2 = 37, so with top
		// 30 the rows fall at 67, 131 and so on.
		int firstY = (height + buttonMargin) / 2 + startY;

		int row = 0;

		Integer key;

		// Row order: volume up, volume down, optional restart and skip, pause, then optional stop.
		key = new Integer(volumeUpKey);
		putButtonPosition(key, new Point(this, columnX, firstY + height
				* row++));

		key = new Integer(volumeDownKey);
		putButtonPosition(key, new Point(this, columnX, firstY + height
				* row++));

		if (pauseSupported) {
			key = new Integer(restartKey);
			putButtonPosition(key, new Point(this, columnX, firstY + height
					* row++));
			key = new Integer(skipKey);
			putButtonPosition(key, new Point(this, columnX, firstY + height
					* row++));
		}

		key = new Integer(' ');
		putButtonPosition(key, new Point(this, columnX, firstY + height
				* row++));

		if (showStop) {
			key = new Integer('S');
			putButtonPosition(key, new Point(this, columnX, firstY + height
					* row));
		}
	}

	/**
	 * A key already present has its position replaced.
	 */
	private void putButtonPosition(Integer key, Point point) {
		buttonPositions.put(key, point);
	}

	/**
	 * Creates the button group lazily, so this can be called before the first paint; any change of
	 * state marks the buttons dirty.
	 */
	private void setMenuState(int state) {
		if (buttons == null) {
			buttons = new ButtonGroup();
			buttonsDirty = true;
		}

		if (this.menuState != state) {
			buttonsDirty = true;
		}

		if (state != MENU_STATE_NONE) {
			if (state == MENU_STATE_OPEN) {
				// Opening a closed menu arms a 30-second timeout, and reopening an open one
				// shortens it to 2 seconds; either overwrites stateFlags, so a pending message is
				// replaced.
				int duration = !menuOpen ? 30 : 2;
				setStateTimed(STATE_MENU_TIMEOUT, duration);
			}
			menuOpen = true;
		} else {
			// Closing leaves stateFlags and the expiry untouched.
			menuOpen = false;
		}

		this.menuState = state;
	}

	/**
	 * Replaces all state flags; only states carrying STATE_MESSAGE_BOX set an expiry, so state 0
	 * clears the flags and keeps any old expiry.
	 */
	private void setStateTimed(int state, int time) {
		// Display an info box till the duration has expired...
		this.stateFlags = state;

		if ((stateFlags & STATE_MESSAGE_BOX) != 0) {
			// Converts seconds to milliseconds: a time of 2 expires 2000 ms from now.
			messageExpiry = System.currentTimeMillis() + time * 1000;
		}
	}
	
	/**
	 * Maps each control key to its text; codes not listed get no label.
	 */
	private void registerKeyLabel(int keyCode) {
		String label = null;

		if (keyCode == volumeUpKey) {
			label = "Volume +";
		} else if (keyCode == volumeDownKey) {
			label = "Volume -";
		} else if (keyCode == restartKey) {
			label = "Restart";
		} else if (keyCode == skipKey) {
			label = "Skip";
		} else if (keyCode == ' ') {
			label = "Pause";
		} else if (keyCode == 'S') {
			label = "Stop";
		} else if (keyCode == '5') {
			label = "Start";
		}

		// Now enhance the label with the keyboard equivalent...
		if (label != null && !hasPointerEvents) {
			// On devices without pointer events, the label is prefixed with the device's key name,
			// looked up through the key the device assigns to the code's game action; if no name
			// is found, the label is dropped and no button is created.
			String keyName = null;
			int key = keyCode;

			try {
				try {
					// getGameAction throws IllegalArgumentException for invalid codes; the code is
					// then named as given.
					int action = getGameAction(keyCode);
					if(action != 0) {
						key = getKeyCode(action);
					}
				} catch(IllegalArgumentException e) {
				}
				
				keyName = getKeyName(key);
			} catch (Exception e) {
			}

			if (keyName == null) {
				label = null;
			} else {
				label = new StringBuffer().append("[").append(keyName).append(
						"] ").append(label).toString();
			}
		}

		if (label != null) {
			keyLabels.put(new Integer(keyCode), label);
			// Widths are measured in normalFont, which getButtonFont compares against the button
			// size.
			int width = IntervalTimerCanvas.normalFont.stringWidth(label);
			if (width > maxLabelWidth) {
				maxLabelWidth = width;
			}
		}
	}

	/** Return a font suitable for the button's labels... */
	private Font getButtonFont() {
		// Starts from the screen size and shrinks to the smallest button width and height.
		int minHeight = screenHeight;
		int minWidth = screenWidth;

		for (int i = 0; i < buttons.size(); i++) {
			ScreenButton b = buttons.getButton(i);

			int width = b.getWidth();
			int height = b.getHeight();

			if (width < minWidth) {
				minWidth = width;
			}

			if (height < minHeight) {
				minHeight = height;
			}
		}

		Font font = IntervalTimerCanvas.normalFont;

		// The small font is used when the normal font is taller than the smallest button, or when
		// the widest label would not fit with 2 pixels on each side.
		if (font.getHeight() > minHeight || maxLabelWidth > minWidth - 4) {
			font = IntervalTimerCanvas.smallFont;
		}

		return font;
	}

	private void drawButtons(Graphics g, Font f) {
		
		for (int i = 0; i < buttons.size(); i++) {
			ScreenButton b = buttons.getButton(i);

			int buttonKey = b.getKey();

			String text = b.getLabel();
			int x = b.getX();
			int y = b.getY();
			int width = b.getWidth();
			int height = b.getHeight();

			boolean selected = false;

			// Stored positions are absolute; removing the translation draws them in the current
			// coordinate space.
			x-= g.getTranslateX();
			y-= g.getTranslateY();
			selected = (buttonKey == selectedKey);

			int margin = 2;
			int doubleMargin = margin<<1;
			// The button frame extends 2 pixels beyond the stored size on each side.
			int ox = x - margin;
			int oy = y - margin;

			int backgroundColor = 0x009999ff;
			int foregroundColor = 0x000000ff;
			// The pressed button swaps to the highlight colours.
			if(selected) {
				backgroundColor = 0x000000ff;
				foregroundColor = 0x00000000;
			}

			g.setColor(backgroundColor);
			g.fillRect(ox, oy, width + doubleMargin, height + doubleMargin);
			g.setColor(foregroundColor);
			g.drawRect(ox, oy, width - 1 + doubleMargin, height - 1 + doubleMargin);

			// Label centred in the button...
			g.setColor(0x00ffffff);
			// Vertical centring: a 54-pixel button with a 16-pixel font puts the text 19 pixels
			// down.
			int over = (height - f.getHeight()) / 2;

			g.setFont(f);
			// HCENTER and TOP are distinct bits, so XOR combines them like OR.
			g.drawString(text,
					x + (width / 2),
					y + over,
					Graphics.HCENTER ^ Graphics.TOP);

		}
	}

	/**
	 * Pads one-digit values to two: 7 gives "07", while 42 and 123 stay as they are.
	 */
	private static String twoDigits(int num) {
		return new StringBuffer().append(num < 10 ? "0" : "").append(
				Integer.toString(num)).toString();
	}

	/**
	 * Shows the message text until the given seconds pass; it appears on the next paint, since
	 * nothing here requests one.
	 */
	public final void showMessage(String message, int seconds) {
		this.messageText = message;
		setStateTimed(STATE_MESSAGE, seconds);
	}

	private void handleKey(int key) {
		// A locked host turns every key into a 2-second notice.
		if (host.isLocked()) {
			showMessage("Screen locked.\nPress Unlock", 2);
			return;
		}

		// 0 is the code used for no key.
		if (key == 0) {
			return;
		}

		int keyCode = key;

		boolean update = false;

		// Normalize key codes to the number pad...
		int mapped;

		// Letters are upper-cased, and the grid W E R / S D F / Z X C maps to '1' to '9', so D
		// becomes '5' and F becomes '6'.
		if (keyCode >= 'a' && keyCode <= 'z') {
			keyCode = keyCode - 'a' + 'A';
		}

		String cols = "WERSDFZXC";

		mapped = cols.indexOf(keyCode);

		if (mapped >= 0) {
			keyCode = mapped + '1';
		}

		try {
			// Game actions map arrows and fire to number-pad codes; codes with no action, such as
			// Integer.MIN_VALUE from a missed pointer press, throw and keep their value.
			mapped = getGameAction(keyCode);
			switch (mapped) {
			case Canvas.UP:
				keyCode = '2';
				break;
			case Canvas.LEFT:
				keyCode = '4';
				break;
			case Canvas.RIGHT:
				keyCode = '6';
				break;
			case Canvas.DOWN:
				keyCode = '8';
				break;
			case Canvas.FIRE:
				keyCode = '5';
				break;
			default:
			}
		} catch (IllegalArgumentException e) {
		}

		// Branch order matters: once the session has an end time, any key stops the set, and while
		// paused any key resumes it, before the pause and stop keys are checked.
		if (session.getEndTime() != Integer.MIN_VALUE) {
			host.stopSet();
			// These branches flag a pending redraw instead of calling repaint().
			redrawPending = true;
			setMenuState(MENU_STATE_NONE);
		} else if (session.isPaused()) {
			host.resumeSet();
			redrawPending = true;
			setMenuState(MENU_STATE_NONE);
		} else if (key == 32 || key == '0') {
			// The pause and stop tests use the raw key for space, '0' and 'S', but the mapped code
			// for '5', so fire and D also stop.
			host.pauseSet();
			redrawPending = true;
			setMenuState(MENU_STATE_NONE);

		} else if (key == 'S' || keyCode == '5') {
			host.stopSet();
			redrawPending = true;
			setMenuState(MENU_STATE_NONE);
		} else {

			int state = 0;

			// Restart and skip need DISPLAY_INTERVAL_ENABLE; volume changes step by 10 and repaint
			// at once.
			switch (keyCode) {
			case Canvas.KEY_NUM4:
				// Restart
				if ((displayFlags & DISPLAY_INTERVAL_ENABLE) != 0) {
					host.restartSet();
					state = STATE_LEVEL_BACK;
				}
				break;

			case Canvas.KEY_NUM6:
				// Skip
				if ((displayFlags & DISPLAY_INTERVAL_ENABLE) != 0) {
					host.skipSet();
					state = STATE_LEVEL_SKIP;
				}
				break;

			case Canvas.KEY_NUM8:
				// Volume -
				host.adjustVolume(-10);
				state = STATE_VOLUME_DOWN;
				update = true;
				break;

			case Canvas.KEY_NUM2:
				// Volume +
				host.adjustVolume(10);
				state = STATE_VOLUME_UP;
				update = true;
				break;

			default:
			}

			// Shows the chosen header text for 2 seconds, or clears all flags when no control
			// matched.
			setStateTimed(state, 2);

			if (state == 0) {
				// Any other key toggles the button menu...
				if (keyCode > 0 || keyCode == Integer.MIN_VALUE) {
					// Unmatched positive codes, or a pointer press that missed every button,
					// toggle the menu; negative device codes do not.
					setMenuState(menuOpen ? MENU_STATE_NONE
							: MENU_STATE_OPEN);
					update = true;
				}
			}
		}

		// Force a redraw...
		if (update) {
			// Only volume changes and menu toggles repaint here.
			repaint();
		}

	}

	/**
	 * If a set repaint is not already pending, ensure that this gets handled
	 * soon...
	 */
	private void requestRedraw() {
		// Skipped while redrawPending is set.
		if (!redrawPending) {
			repaint();
		}
	}

	/** Inject key code into the control system... */
	protected final void keyPressed(int keyCode) {
		// keyPressed and keyRepeated share handleKey, so holding a volume key keeps stepping the
		// level.
		if (isIgnoredKey(keyCode)) {
			return;
		}

		handleKey(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		if (isIgnoredKey(keyCode)) {
			return;
		}

		handleKey(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		if (isIgnoredKey(keyCode)) {
			return;
		}

		// A release only clears the pressed highlight.
		selectedKey = 0;
		requestRedraw();
	}

	private boolean isIgnoredKey(int keyCode) {

		// Boxed because Vector.contains compares with equals.
		Integer key = new Integer(keyCode);

		if (this.ignoredKeys.contains(key)) {
			return true;
		}

		return false;
	}

	/** How to handle a pen down event... */
	protected final void pointerPressed(int px, int py) {
		// A press that misses every button passes Integer.MIN_VALUE, which handleKey can treat as
		// a menu toggle; going through keyPressed also applies the ignored-key filter.
		Integer key = buttons.buttonKeyAt(px, py);

		if(key != null) {
			selectedKey= key.intValue();
		} else {
			selectedKey= Integer.MIN_VALUE;
		}

		keyPressed(selectedKey);
	}

	protected final void pointerReleased(int x, int y) {
		// Clears the highlight, as keyReleased does.
		selectedKey = 0;
		requestRedraw();
	}

	protected final void hideNotify() {
		super.hideNotify();
	}

	protected final void showNotify() {
		// Becoming visible while the host sleeps asks the midlet to resume.
		if (host.isSleeping()) {
			host.getMidlet().resumeRequest();
		}
	}

}
