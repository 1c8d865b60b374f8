/*
 * Tests the Packet format, the licence record, key entry, engineer mode and the registration
 * request over HTTP. Once per class it boots the emulator, starts a registration server in a child
 * JVM and sets the JVM's http proxy to that server's port, so the app's registration URL reaches
 * it whatever host it names. Each test starts on empty record stores and a new MIDlet. start
 * builds the app behind its licence gate and stops its worker, so a test drives form entries
 * itself through onItemSelected and getItemText. A reply that waits on a modal message runs on a
 * second thread while the test dismisses the message.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import app.AppPlatform;
import app.FormField;
import app.Interango;

/**
 * The licence record, key entry and the registration request, sent through the JVM's proxy
 * setting to the registration stand-in (stubs/registration) on this machine.
 */
public class LicenceTest {

    /**
     * The server's process; a shutdown hook destroys it when the test JVM exits.
     */
    private static Process server;
    /**
     * The server's output with its errors merged in: the first line announces that it listens,
     * later lines log each request it gets.
     */
    private static BufferedReader serverLog;
    private MIDlet midlet;
    /**
     * Any test that runs longer than 60 seconds fails, so a message that nobody dismisses cannot
     * hang the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
        int port = freePort();
        // Runs the server's source file directly on the JVM running the tests, on a port found
        // free a moment before, with the compiled main classes on its class path.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
            "stubs/registration/RegistrationServer.java", "" + port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        serverLog = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no request goes out before it listens.
        assertTrue(serverLog.readLine().startsWith("Registration stand-in listening"));
        // With these two properties, plain HTTP requests go to the server on this port whatever
        // host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket still reports that port after close.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    @Before
    public void clean() {
        // Deletes every record store, so no test sees the licence records another test wrote.
        MIDletBridge.getRecordStoreManager().deleteStores();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new Interango();
    }

    /** The app started behind the licence gate, its worker stopped. */
    private IntervalsScreen start() {
        IntervalsScreen app = new IntervalsScreen(new AppPlatform(midlet));
        app.startLicence(false);
        app.stopWorker(true);
        return app;
    }

    private static byte[] licenceRecord(int id) throws Exception {
        // Opens the store without creating it, so a missing store fails the test; each record
        // decodes to an Envelope whose content is the licence bytes.
        RecordStore rs = RecordStore.openRecordStore("interangoERS", false);
        return (byte[]) ((Envelope) new Packet().decode(rs.getRecord(id))).getContent();
    }

    @Test
    public void packetCarriesEveryTypeInAnEnvelope() throws Exception {
        Vector v = new Vector();
        // One value per type a Packet carries: Integer, Long, Byte, a non-ASCII String, null and a
        // Vector.
        Object[] values = {new Integer(-7), new Long(1L << 40), new Byte((byte) -1), "Zürich", null, new Vector()};
        for (int i = 0; i < values.length; i++) {
            v.addElement(values[i]);
        }
        ((Vector) values[5]).addElement(new byte[]{1, -2});
        Packet packet = new Packet();
        Envelope got = (Envelope) packet.decode(new Packet().encode(new Envelope(-42L, v)));
        // matches holds for the same id with null content and fails for id 42 with the same
        // content, so it goes by the id.
        assertTrue(got.matches(new Envelope(-42L, null)) && !got.matches(new Envelope(42L, v)));
        // The Packet that decoded keeps the decoded object, and getObject returns it.
        assertEquals(got, packet.getObject());
        Vector w = (Vector) got.getContent();
        // The first five values compare by equals; the byte array in the nested Vector needs
        // assertArrayEquals, since arrays compare by identity.
        assertEquals(Arrays.asList(values).subList(0, 5), w.subList(0, 5));
        assertArrayEquals(new byte[]{1, -2}, (byte[]) ((Vector) w.elementAt(5)).elementAt(0));
    }

    /** The raw record form (version 118 first) is no packet: loadLicenceData falls back on it. */
    @Test(expected = IOException.class)
    public void rawLicenceRecordIsNoPacket() throws Exception {
        byte[] raw = new byte[100];
        // A 100-byte record with 118 first is the raw licence form, and decode has to refuse it
        // with IOException.
        raw[0] = 118;
        new Packet().decode(raw);
    }

    /** Records 1 and 4 are written on exit and read back, not made anew, on the next start. */
    @Test
    public void licenceRecordIsWrittenOnExitAndReadBackOnNextStart() throws Exception {
        start();
        // Record 1 is 100 bytes long with 118 first, and record 4 holds the same bytes.
        byte[] first = licenceRecord(1);
        assertEquals(100, first.length);
        assertEquals(118, first[0]);
        assertArrayEquals(first, licenceRecord(4));
        start();
        byte[] second = licenceRecord(4);
        // Only the first 20 bytes have to match after the second start; the bytes after them may
        // differ.
        for (int i = 0; i < 20; i++) {
            assertEquals("byte " + i, first[i], second[i]);
        }
    }

    /** The screen's OK, its first text fields holding the texts. */
    private static FormField entry(IntervalsScreen app, String form, String[] texts) {
        // onItemSelected fills field.value with the form's items as an Object array, the first of
        // them InputFields.
        FormField field = new FormField(form);
        app.onItemSelected(field);
        for (int i = 0; i < texts.length; i++) {
            ((InputField) ((Object[]) field.value)[i]).setString(texts[i]);
        }
        // The hint names the command that getItemText carries out, here OK.
        field.hint = "OK";
        return field;
    }

    private static FormField keyEntry(IntervalsScreen app, String form, String key) {
        return entry(app, form, new String[]{key});
    }

    /**
     * Written by the submit thread; the test reads it only after join.
     */
    private final String[] answer = new String[1];

    /** The handler's answer to a modal job, run as the worker runs it, off the test thread. */
    private Thread submit(final IntervalsScreen app, final FormField field) {
        // getItemText blocks while the app shows a modal message, so it runs here while the test
        // thread dismisses that message.
        Thread t = new Thread() {
            public void run() {
                answer[0] = app.getItemText(field);
            }
        };
        t.start();
        return t;
    }

    private String text(String title) throws Exception {
        // Waits for a Form with that title and returns the text of its first item, which must be a
        // StringItem.
        return ((StringItem) ((Form) Emu.waitFor(midlet, title)).get(0)).getText();
    }

    /**
     * KeyDecoder refuses every key, so a key falls to the IMEI check digits, which this host lacks:
     * the phone code is asked for. One letter is invalid, after the delay; empty goes back.
     */
    @Test
    public void licenceKeyIsRefused() throws Exception {
        IntervalsScreen app = start();
        // An empty key goes back at once, with no check and no message.
        assertEquals("Back", app.getItemText(keyEntry(app, "Set Licence Key", "")));
        Thread t = submit(app, keyEntry(app, "Set Licence Key", "abc123"));
        // The phone code in the message starts with 2.
        assertTrue(text("Set Licence Key").startsWith("Failed to read your IMEI or PIN, please send your Phone Code: 2"));
        Emu.press(midlet, Emu.waitFor(midlet, "Set Licence Key"), "Dismiss");
        // After the dismiss, the handler finishes and answers Main; the join makes sure answer
        // holds it before the check.
        t.join(5000);
        assertEquals("Main", answer[0]);
        long start = System.currentTimeMillis();
        assertEquals("Back", app.getItemText(keyEntry(app, "Set Licence Key", "x")));
        // A one-letter key is answered only after at least two seconds.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(text("OK").startsWith("Invalid Licence Key!"));
        assertFalse(app.isLicensed());
    }

    /** Engineer code gpj001 shows the phone code and the seed. */
    @Test
    public void engineerCodeShowsPhoneCodeAndSeed() throws Exception {
        IntervalsScreen app = start();
        submit(app, keyEntry(app, "Engineer Mode", "gpj001"));
        String text = text("Engineer Mode");
        // The text is 2, then more digits, a space and a question mark.
        assertTrue(text, text.matches("2\\d+ \\?"));
        Emu.press(midlet, Emu.waitFor(midlet, "Engineer Mode"), "Dismiss");
    }

    /** The stand-in gets the decoded request and refuses; the app stays unlicensed. */
    @Test
    public void registrationRequestIsRefused() throws Exception {
        final IntervalsScreen app = start();
        FormField field = entry(app, "Request Licence Key", new String[]{"me@mail.example", "REF-1234"});
        // The request is sent before getItemText returns Back, so the server has logged it by
        // then.
        assertEquals("Back", app.getItemText(field));
        // ready shows that a line is already buffered, so the readLine below cannot block.
        assertTrue("no request logged", serverLog.ready());
        String log = serverLog.readLine();
        // The log line carries the decoded e-mail, the reference and a phone code that starts with
        // 2.
        assertTrue(log, log.indexOf("email=me@mail.example reference=REF-1234 phone code=2") > 0);
        assertFalse(app.isLicensed());
        // pause blocks while it shows its screen, so it runs on a thread of its own while the test
        // reads the Registration screen and presses Back on it.
        new Thread() {
            public void run() {
                app.display.pause(null, 1);
            }
        }.start();
        String text = text("Registration");
        assertTrue(text, text.indexOf("REF-1234") > 0 && text.indexOf("me@mail.example") > 0);
        Emu.press(midlet, Emu.waitFor(midlet, "Registration"), "Back");
    }

    /** With no server there is no reply: fetchRegistration waits until Cancel or its timeout. */
    @Test
    public void noReplyWhileTheServerIsDown() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // A port that was free a moment ago, so the HTTP thread's request fails and, as onResult
        // keeps only a Packet, no reply is stored.
        System.setProperty("http.proxyPort", "" + freePort());
        try {
            RemoteCall call = new RemoteCall();
            call.send(new Long(1), "http://licensing.example/servlet/registration?AC=D", new Vector());
            // The timed wait returns null after about a second, and a wait of 0 only polls and
            // still finds none.
            assertNull(call.waitForResponse(1000));
            assertNull(call.waitForResponse(0));
        } finally {
            // Restores the server's port for the tests that run after this one.
            System.setProperty("http.proxyPort", port);
        }
    }
}
