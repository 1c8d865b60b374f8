/*
 * Starts the app on a fresh install and checks the Licence Menu and each default set's record
 * store. It then presses Exit and waits for the app to finish.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Interango;

public class StartTest {

    /**
     * A fresh install shows its introduction, makes the default sets and, being past its
     * licence period, opens the Licence Menu; Exit ends the app.
     */
    @Test
    public void freshInstallMakesTheDefaultSetsAndOpensTheLicenceMenu() throws Exception {
        MIDlet midlet = Emu.start(Interango.class);
        Displayable d = Emu.licenceMenu(midlet);
        assertEquals(3, ((javax.microedition.lcdui.List) d).size());
        List stores = Arrays.asList(RecordStore.listRecordStores());
        // Each set has its own record store, named after the set plus " ST".
        String[] sets = {"Warm up", "Tabata Optimum", "Tabata 15s", "Yoga Breathing", "Paired Boxing", "Jogging", "Exercise"};
        for (int i = 0; i < sets.length; i++) {
            assertTrue(sets[i], stores.contains(sets[i] + " ST"));
        }
        AppBase app = (AppBase) Emu.app(midlet);
        Emu.press(midlet, d, "Exit");
        // Exit may complete after press returns, so this polls every 50 ms for up to 100 rounds,
        // about 5 seconds.
        for (int i = 0; i < 100 && !app.isFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(app.isFinished());
    }
}
