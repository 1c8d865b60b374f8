package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * The platform's device calls: vibration, alert sounds and the backlight.
 */
public abstract class DisplaySetup implements Platform {

    private static Display applied;

    /**
     * Remembers the display that the timer canvas shows on, for the device calls.
     */
    public static void apply(Display display) {
        applied = display;
    }

    private Display device() {
        return applied != null ? applied : getDisplay();
    }

    /**
     * Vibrates once, as a sound starts.
     */
    public final void flush() {
        device().vibrate(500);
    }

    /**
     * Plays the alert sound of the given type, in place of a sound that failed.
     */
    public final void playAlert(AlertType type, int volume, int ms) {
        type.playSound(device());
    }

    /**
     * Lights the backlight for the given time.
     */
    public final void playAlert(int ms) {
        device().flashBacklight(ms);
    }
}
