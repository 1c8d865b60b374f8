package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Interango;

public class StartTest {

    /**
     * A fresh install shows its introduction, makes the default sets and, being past its
     * licence period, opens the Licence Menu.
     */
    @Test
    public void freshInstallMakesTheDefaultSetsAndOpensTheLicenceMenu() throws Exception {
        MIDlet midlet = Emu.start(Interango.class);
        Displayable d = null;
        for (int i = 0; i < 400; i++) {
            d = Display.getDisplay(midlet).getCurrent();
            if (d != null && "Licence Menu".equals(d.getTitle())) {
                break;
            }
            if (d != null && Emu.labels(d).contains("Dismiss")) {
                Emu.press(midlet, d, "Dismiss");
            }
            Thread.sleep(50);
        }
        assertEquals("Licence Menu", d.getTitle());
        assertEquals(3, ((javax.microedition.lcdui.List) d).size());
        List stores = Arrays.asList(RecordStore.listRecordStores());
        String[] sets = {"Warm up", "Tabata Optimum", "Tabata 15s", "Yoga Breathing", "Paired Boxing", "Jogging", "Exercise"};
        for (int i = 0; i < sets.length; i++) {
            assertTrue(sets[i], stores.contains(sets[i] + " ST"));
        }
        Emu.press(midlet, d, "Exit");
    }
}
