/*
 * Drives the app's screens through Emu on one emulated MIDlet started once for the class, pressing
 * commands by label and waiting for screens by title. One test walks the Licence Menu's Help and
 * About. The other shows the set list directly and works its Help, Lock, Unlock and Reset. Both
 * tests share the static midlet, so whatever state one leaves is seen by the other.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import app.FormField;
import app.Interango;

public class ScreensTest {

    private static MIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emu.start(Interango.class);
    }

    /**
     * Joins the text of the form's StringItems in order and skips other items; the cast throws
     * ClassCastException if the screen is not a Form.
     */
    private static String text(Displayable d) {
        StringBuffer b = new StringBuffer();
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                b.append(((StringItem) f.get(i)).getText());
            }
        }
        return b.toString();
    }

    @Test
    public void licenceMenuHelpAndAboutWithEngineerMode() throws Exception {
        Displayable menu = Emu.licenceMenu(midlet);
        Emu.press(midlet, menu, "Help");
        Displayable help = Emu.waitFor(midlet, "Help");
        assertEquals(Messages.get(3255) + "\n", text(help));
        Emu.press(midlet, help, "Back");
        // About is opened four times from the Licence Menu. Only the fourth time does it offer
        // Engineer Mode, and that press opens it instead of going Back, so the loop ends on the
        // Engineer Mode screen.
        for (int i = 1; i <= 4; i++) {
            Emu.press(midlet, Emu.waitFor(midlet, "Licence Menu"), "About");
            Displayable about = Emu.waitFor(midlet, "About");
            assertEquals(i == 4, Emu.labels(about).contains("Engineer Mode"));
            assertTrue(text(about).indexOf("Build 1428") >= 0);
            Emu.press(midlet, about, i == 4 ? "Engineer Mode" : "Back");
        }
        Emu.press(midlet, Emu.waitFor(midlet, "Engineer Mode"), "Back");
        Emu.press(midlet, Emu.waitFor(midlet, "About"), "Back");
        Emu.waitFor(midlet, "Licence Menu");
    }

    /** The set list's Help, Lock, Unlock and Reset, with the app's handler behind the screens. */
    @Test
    public void setListHelpLockUnlockAndReset() throws Exception {
        Emu.licenceMenu(midlet);
        final LicensedMidlet app = Emu.app(midlet);
        // The worker is stopped so that only this test's thread and presses drive Labels.
        app.stopWorker(true);
        final Labels labels = Labels.getInstance(app).renew();
        labels.setHandler(app);
        // Calls labels.pause repeatedly, 100 ms at a time, until it throws CancelledException,
        // which ends the thread.
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        labels.pause(null, 100);
                    }
                } catch (CancelledException e) {
                }
            }
        }.start();
        Emu.press(midlet, showList(app), "Help");
        Displayable help = Emu.waitFor(midlet, "Help");
        assertTrue(text(help).indexOf("Duplicate: Create a copy of this Set") >= 0);
        Emu.press(midlet, help, "Back");

        Emu.press(midlet, Emu.waitFor(midlet, app.getAppId()), "Lock");
        waitLocked(app, true);
        Emu.press(midlet, showList(app), "Unlock");
        // Unlock opens a screen titled with the empty string, and its own Unlock command clears
        // the lock.
        Emu.press(midlet, Emu.waitFor(midlet, ""), "Unlock");
        waitLocked(app, false);

        Emu.press(midlet, showList(app), "Lock");
        waitLocked(app, true);
        // This time the untitled Unlock screen is left unanswered: 5.5 seconds later the set list
        // is back and the app is still locked, so unlock(true) clears it for the steps after.
        Emu.press(midlet, showList(app), "Unlock");
        Emu.waitFor(midlet, "");
        Thread.sleep(5500);
        assertEquals(app.getAppId(), Emu.waitFor(midlet, app.getAppId()).getTitle());
        assertTrue(app.isLocked());
        app.unlock(true);

        Emu.press(midlet, showList(app), "Reset to defaults");
        Displayable ask = Emu.waitFor(midlet, "Reset to defaults");
        assertTrue(Emu.labels(ask).toString().startsWith("[OK, No"));
        Emu.press(midlet, ask, "No");
        Emu.waitFor(midlet, app.getAppId());
        labels.renew();
    }

    /**
     * Fills a FormField with the set list via onItemSelected and shows it as the main screen. It
     * returns the screen once it is current under the app id's title.
     */
    private static Displayable showList(LicensedMidlet app) throws Exception {
        FormField list = new FormField(app.getAppId());
        app.onItemSelected(list);
        list.mode = 0x10;
        Labels.getInstance(app).show(list);
        Thread.sleep(200);
        return Emu.waitFor(midlet, app.getAppId());
    }

    /**
     * Polls every 50 ms for at most 100 rounds, about 5 seconds, then asserts the final state, so
     * a lock that never changes fails here.
     */
    private static void waitLocked(LicensedMidlet app, boolean locked) throws Exception {
        for (int i = 0; i < 100 && app.isLocked() != locked; i++) {
            Thread.sleep(50);
        }
        assertEquals(locked, app.isLocked());
    }
}
