/*
 * Runs MIDlets inside one headless MicroEmulator for the tests and drives their screens as a user
 * would. boot is idempotent, and start calls it before binding a fresh MIDletContext to the
 * calling thread and starting a new instance. The screen helpers poll Display.getCurrent every 50
 * ms. They read a screen's commands through Displayable's non-public getCommands by reflection,
 * and press hands a chosen command to the emulator's display access.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless once, starts MIDlets in it and presses their
 * commands as the user would.
 */
final class Emu {

    /**
     * Set once the emulator is up; boot reads and sets it under the class lock, so threads that
     * call boot together start it only once.
     */
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            Headless.main(new String[]{"--rms", "memory"});
            booted = true;
        }
    }

    static MIDlet start(Class type) throws Exception {
        boot();
        // The context is bound to this thread before the MIDlet is constructed and started, so
        // each started MIDlet gets a context of its own.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet midlet = (MIDlet) type.newInstance();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    /** The application object the MIDlet created. */
    static LicensedMidlet app(MIDlet midlet) throws Exception {
        // The field is declared on BaseApp, not on the MIDlet's own class, so it is looked up
        // there; setAccessible lifts the access check.
        java.lang.reflect.Field app = BaseApp.class.getDeclaredField("app");
        app.setAccessible(true);
        return (LicensedMidlet) app.get(midlet);
    }

    /** Dismisses the messages until the Licence Menu shows. */
    static Displayable licenceMenu(MIDlet midlet) throws Exception {
        // 400 polls of 50 ms give up after about 20 seconds.
        for (int i = 0; i < 400; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (d != null && "Licence Menu".equals(d.getTitle())) {
                return d;
            }
            // Only a screen with a Dismiss command is dismissed; any other screen is left alone
            // and polled again.
            if (d != null && labels(d).contains("Dismiss")) {
                press(midlet, d, "Dismiss");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Licence Menu");
    }

    /** Waits for the current screen to have that title; fails after ten seconds. */
    static Displayable waitFor(MIDlet midlet, String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title + ", shown: " + Display.getDisplay(midlet).getCurrent().getTitle());
    }

    static Vector commands(Displayable d) throws Exception {
        // getDeclaredMethod finds getCommands on Displayable itself; labels later overwrites each
        // element of the Vector returned here.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(d);
    }

    /** The labels of the screen's commands. */
    static Vector labels(Displayable d) throws Exception {
        Vector v = commands(d);
        for (int i = 0; i < v.size(); i++) {
            // Replaces each Command with its label in the same Vector, so the result holds Strings
            // that contains can match.
            v.setElementAt(((Command) v.elementAt(i)).getLabel(), i);
        }
        return v;
    }

    /** Presses the command with that label on the screen. */
    static void press(MIDlet midlet, Displayable d, String label) throws Exception {
        Vector v = commands(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                // Delivers the command through the emulator's display access, the path a user's
                // pick of that command takes.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, d);
                return;
            }
        }
        // Only the first command with that label is pressed; when none has it, the test fails
        // naming the screen.
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }
}
