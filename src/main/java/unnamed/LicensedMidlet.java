/*
 * Adds a licence subsystem to a Platform midlet. The licence state is a 100-byte array kept
 * encrypted in an app-named record store, and a worker thread runs a small state machine over it.
 * checkOnStart calls startLicence, which loads or creates that array, works out the days left,
 * queues notices and starts the worker. run then loops through runState and rebuilds the main
 * screen whenever refreshPending is set, while onItemSelected fills screens and getItemText acts
 * on their commands. Keys from the user or the registration server go through applyCode into
 * applyEngineerCommand, which edits the licence bytes; close and shutdown write them back.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.FormField;

/**
 * The object is also the worker thread's body. startLicence starts a new Thread on this each time,
 * and run keeps looping only while the worker field still names the running thread.
 */
public abstract class LicensedMidlet implements ItemHandler, Runnable {

    private static String[] stringTable = null;
    
    /**
     * Polling interval in ms, passed to runState by run and used as the sleep while shut down or
     * auto-started.
     */
    private static int idlePollMillis = 1000;
    private String licenceKey, licenceCode;
    private String registrationEmail = null;
    private boolean saveNeeded = false;
    private boolean trialOver;
    private int lastCheckDay = 0;
    private boolean autoStarted = false;

    /**
     * Stays 2 unless the platform property matches the vendor test in the static block below. It
     * is also the type of the unlock-confirm command, so that command is Command.SCREEN (1) on the
     * matching platform and Command.BACK (2) elsewhere.
     */
    public static int platformType = 2;
    
    static {
        // Every Messages.get lookup in this class and ScreenButton's labels rely on this shared
        // instance, which is set once when the class loads.
        Messages messages = new Messages();
        ScreenButton.setMessages(messages);
        Messages.instance = messages;
        String type = System.getProperty("microedition.platform");
        // The platform property may be absent, so null is checked before lowercasing; the match is
        // a case-insensitive substring test.
        if (type != null && type.toLowerCase().indexOf("sonyericsson") >= 0) {
            platformType = 1;
        }
    }
    
    private final static Command exitCommand = new Command("Exit", Command.BACK, 3);
    private final static Command aboutCommand = new Command("About", Command.HELP, 31);
    /**
     * confirm compares the returned command by identity, so yes must be this exact shared
     * instance.
     */
    public final static Command yesCommand = Labels.okCommand;

    private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 21);
    private static Command noCommand = new Command("No", Command.CANCEL, 1);
    private static Command licenceCommand = Labels.backCommand;
    /** opens the licence menu */
    private final static Command licenceMenuCommand = new Command("Licence Menu", Command.SCREEN, 21);
    private static Command resetCommand = new Command("Reset to defaults", Command.HELP, 25);
    
    protected final static Command lockCommand = new Command("Lock", Command.SCREEN, 20);
    protected final static Command unlockCommand = new Command("Unlock", Command.SCREEN, 1);
    
    /**
     * command that confirms the unlock prompt
     */
    private final static Command unlockScreenCommand = new Command("Unlock", platformType, 1);
    
    static {
        Calendar.getInstance();
    }
    
    /** cache of images by path */
    private static Hashtable imageCache = new Hashtable();

    private static final CodeUtil utility = new CodeUtil();
    private AboutScreen aboutPage;
    /**
     * Times in ms of the last four About openings, oldest first; onItemSelected shifts them to
     * detect four openings within a minute.
     */
    private long[] aboutTaps = new long[4];

    protected Labels display;
    /**
     * Set by many handlers and cleared by run after it rebuilds the main screen from
     * onItemSelected.
     */
    protected boolean refreshPending;
    /**
     * Maps store name to open RecordStore. close saves and closes every entry, and getStore
     * returns null for names never opened through openRecordStore.
     */
    private Hashtable openStores = new Hashtable();
    protected String rsSuffix = " RS", ersSuffix = "ERS";
    private String storeName;
    /**
     * Decoded licence bytes. Offset 0 holds a version byte (118). Offsets 1-2 hold the chunk
     * version, 3-10 the creation time and 15 the mode byte. Offsets 16-19 hold the device hash,
     * 20-27 the time the last notice was shown and 29-30 the expiry day number. Offsets 31-34 hold
     * the uninstall code, 35 the licence type (0 none, 1 "l", 2 "sl", 3 "t") and 36-37 the day of
     * the last status check. Bytes from 40 on are random filler.
     */
    private byte[] licenceData;
    private boolean locked = false;
    /**
     * Six-digit phone code digits; 0 means not yet computed, so uninstallLicence zeroes it to
     * force a recompute from a new device hash.
     */
    private int cachedCode;
    /**
     * Queue of {title, message} pairs drained by runState in state 1; created only by a full,
     * non-quick startLicence.
     */
    private Vector pendingMessages;
    /**
     * Expiry day minus today, set by startLicence and storeStartDay; it can be far negative when
     * no expiry day was ever stored.
     */
    private int daysLeft;
    private boolean updateRequired;
    private long demoEndTime;
    /**
     * Back-off in ms after a bad key or failed request: it starts at 2000, grows by half on each
     * failure, is capped at 60000 and is reset by a successful key.
     */
    private int retryDelay = 2000;
    /**
     * Current worker thread; setting it to null or to a new thread makes the old loop in run end
     * after its current pass.
     */
    private Thread worker;
    /**
     * Worker state: 1 idle, 2 restart, 3 open Engineer Mode, 7 open the licence menu, 10 show the
     * uninstall dialog; other values only sleep.
     */
    protected int state = 1;

    /**
     * False while checkOnStart is running so the worker waits; isWorkerRunning needs it true.
     */
    private boolean ready = false;
    /**
     * Time of the last full licence load; starting at 0 makes the first checkOnStart a full one.
     */
    private long lastCheckTime = 0L;
    private boolean shutDown;
    protected boolean handangoSource = false;

    private String deviceId;

    public static int choiceType = 1;
    
    private boolean debugMode = false;
    /**
     * Copy of licence byte 15, set at start and by the l/u engineer commands.
     */
    private byte modeCode = 0; 
    protected Platform midlet;
    private Alert alert = null;
    /**
     * Input fields kept from the screen built in onItemSelected so getItemText can read what was
     * typed when OK arrives.
     */
    private TextField keyField, referenceField, emailField;
    private List licenceList;
    
    private LicensedMidlet() {
    }

    public final Platform getMidlet() {
        return midlet;
    }
    
    /**
     * The record store name is the app name plus ersSuffix. The About screen is built here once,
     * so it reflects whether the midlet was active at construction.
     */
    protected LicensedMidlet(Platform midlet) {
        this.midlet = midlet;
        storeName = getAppId() + ersSuffix;
        display = Labels.create(this);
        aboutPage = new AboutScreen(this, this.midlet.isActive());
        display.setScreenText("Licence Menu", Messages.get(3255));
        try {
            getAppId();
        } catch (Throwable t) {
            reportError("load", t);
        }
    }

    /**
     * Only appends for a licensed type with 1 to 3649 days left. Days are turned into ms and added
     * to now; for example 10 days add 864,000,000 ms. The int product stays within range for under
     * 3650 days before the long multiply.
     */
    public final void addExpiryText(Vector items) {
        if (licenceData[35] > 0 && daysLeft < 3650 && daysLeft > 0) {
            Date date = new Date();
            long time = date.getTime();
            time += daysLeft * 1000 * 60 * 1440L;
            date.setTime(time);
            items.addElement("\nLicensed until " + date);
        }
    }

    /**
     * stop the worker.  Will not stop worker if locked, unless forced
     */
    public final boolean stopWorker(boolean force) {
        // When locked, only a forced stop clears the worker; otherwise the worker is cleared first
        // so run exits, then close saves and releases stores. An Error thrown by close is
        // swallowed.
        if (force || !locked) {
            worker = null;
            
            try {
                close();
            }
            catch (Error error) {
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no store is open, as after close has already released them. Each save is
     * tried on its own, so a failed licence save still lets the subclass onSave run.
     */
    private void saveAll() {
        if (openStores.size() == 0) {
            return;
        }
        try {
            saveEncryptedRecord();
        } catch (Exception e) {
            display.showStatus("Save ERS failed");
            e.printStackTrace();
        }
        try {
            onSave();
        } catch (Exception e) {
            display.showStatus("Save RS failed");
            e.printStackTrace();
        }
    }

    /**
     * Saves before closing so the writes still find their stores open; the handler is detached
     * afterwards so screens stop calling back.
     */
    protected void close() {
        try {
            saveAll();
            // close all open RS stores
            Enumeration keys = openStores.keys();
            while (keys.hasMoreElements()) {
                closeStore((String) keys.nextElement());
            }
            display.setHandler(null);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returns quietly when no licence data has been loaded yet.
     */
    private void saveEncryptedRecord() throws RecordStoreException {
        if (licenceData == null) {
            return;
        }
        // scramble the bytes beyond the licence fields
        Random random = new Random();
        // Bytes from offset 40 get random values, or 0 when the random step is even. The index
        // advances by the step's absolute value mod 8, so a step of 0 rewrites the same byte with
        // the next random draw. Offsets below 40, which hold the licence fields, are never
        // touched.
        int i = 40;
        while (i < licenceData.length) {
            int step = random.nextInt();
            int b = step;
            if (step % 2 == 0) {
                b = 0;
            }
            licenceData[i] = (byte) b;
            if (step < 0) {
                step = -step;
            }
            i += step % 8;
        }

        // The data is wrapped with a fresh random id and encoded by Packet; loadLicenceData
        // reverses this with Packet.decode.
        Envelope envelope = new Envelope(new Random().nextLong(), licenceData);
        Packet packet = new Packet();
        byte[] data = packet.encode(envelope);
        
        // write the encrypted licence data to both licence records
        i = 0;
        RecordStoreException re = null;
        // The same bytes go to records 1 and 4 so startLicence can fall back to 4 when 1 cannot be
        // read.
        int[] sequence = new int[]{1, 4};
        while (i < sequence.length) {
            try {
                writeRecord(storeName, sequence[i], data);
                re = null;
            } catch (RecordStoreException e) {
                re = e;
            }
            i++;
        }
        
        // re is cleared after each successful write, so only a failure of the final record-4 write
        // is rethrown.
        if (re != null) {
            throw re;
        }
    }
    
    protected void onInit() {
    }

    protected void onSave() {
    }
    
    /**
     * Registers the store under its key so getStore, writeRecord and close can find it later.
     */
    protected final RecordStore openRecordStore(String key, boolean create) throws RecordStoreException {
        RecordStore rs = midlet.openRecordStore(key, create);
        openStores.put(key, rs);
        return rs;
    }

    /**
     * Reads only from stores opened through openRecordStore, otherwise throws
     * RecordStoreNotOpenException.
     */
    public final byte[] readRecord(String key, int recordId) throws RecordStoreException {
        RecordStore rs = getStore(key);
        if (rs == null) {
            throw new RecordStoreNotOpenException(key + " not yet open");
        }
        return rs.getRecord(recordId);
    }

    /**
     * A recordId of -1 means append at the next id. A null data array writes an empty record.
     */
    public final void writeRecord(String key, int recordId, byte[] data) throws RecordStoreException {
        RecordStore rs = getStore(key);
        if (rs == null) {
            throw new RecordStoreNotOpenException(key + " not known to midlet");
        }
        try {
            // records past the end are reached by adding empty records first
            int length = data != null ?  data.length : 0;
            int nextId = rs.getNextRecordID();
            if (recordId == -1) {
                recordId = nextId;
            }
            // Ids below the next id already exist and are overwritten in place. For higher ids,
            // empty records are added to fill the gap: with next id 2 and recordId 4, records 2
            // and 3 are added empty and the data lands as 4.
            if (nextId > recordId) {
                rs.setRecord(recordId, data, 0, length);
            } else {
                // create dummy records until we can add at end
                while (nextId < recordId) {
                    rs.addRecord(null, 0, 0);
                    nextId++;
                }
                rs.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
            throw e;
        }
    }

    protected void onReset() {
    }

    /**
     * Returns null for a key never opened, or one already closed by closeStore.
     */
    protected final RecordStore getStore(String key) {
        return (RecordStore) openStores.get(key);
    }

    /**
     * Close failures are ignored but the entry is still removed, so later reads report the store
     * as not open.
     */
    protected final void closeStore(String key) {
        RecordStore rs = getStore(key);
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
            openStores.remove(key);
        }

    }

    /**
     * A full reload happens when more than 24 hours have passed since the last one, so the first
     * call is always full. ready is false throughout, which keeps the worker idle, and the finally
     * block sets it back even if startup throws.
     */
    public final void checkOnStart() {
        try {
            LicensedMidlet self = this;
            self.ready = false;

            boolean quick = true;
            long t = System.currentTimeMillis();
            if (t > self.lastCheckTime + 24 * 60 * 60 * 1000) {
                quick = false;
            }
            self.startLicence(quick);
            if (!quick) {
                self.lastCheckTime = t;
            }
        } catch (Throwable e) {
            throw e;
        }
        finally {
            this.ready = true;
        }
    }

    /**
     * start up the licence subsystem and timer
     * 
     * @param quick 
     *            true to restart without reloading the licence data
     */
    public void startLicence(boolean quick) {
        new StringBuffer().append("MA startApp q=").append(quick).toString(); 
        if (!quick) {
            new StringBuffer().append("MA startApp auto=").append(autoStarted).toString(); 
            display.showStatus(null);
        }
        String msg = null;
        autoStarted = false;
        // renew may return a different Labels object, so the field is replaced before the handler
        // is attached.
        display = display.renew();
        display.setHandler(this);
        if (!quick) {
            pendingMessages = new Vector();
            byte[] data = null;
            try {
                // The store is created if missing; record 1 is read first and record 4 is the
                // backup copy written by saveEncryptedRecord.
                RecordStore rs = openRecordStore(storeName, true);
                try {
                    try {
                        data = rs.getRecord(1);
                    } catch (RecordStoreException e) {
                        /* fall back to the second copy */
                        data = rs.getRecord(4);
                    }
                } catch (RecordStoreException e) {
                    // When neither record can be read, data stays null and loadLicenceData below
                    // builds fresh licence bytes.
                    display.showStatus("Initializing");
                }
            } catch (RecordStoreException e1) {
                // A store that cannot even be created is reported through the queue, which the
                // worker shows once it runs.
                addPending("Information", (Object) ("Create ERS failed - " + e1));
            }
            // called even if null, to apply initCode
            licenceData = loadLicenceData(data);
        }
        if (!quick) {
            updateRequired = false;
            // A zero expiry day is replaced by day 1, which leaves daysLeft far below zero. Unless
            // an init code set a licence, the worker then opens the licence menu.
            int startDay = (int) LicensedMidlet.readLong(licenceData, 29, 2);
            if (startDay == 0) {
                startDay = storeStartDay(1, licenceData);
            }
            int today = currentDay();
            // Example: expiry day 20010 with today at 20005 gives 5 days left and a "stop working
            // in 5 days." notice, unless the type byte is 2.
            daysLeft = startDay - today;
            byte licenceType = licenceData[35];
            // From 0 down to -2 days the three-day grace of isExpired still applies, so the
            // licence-required notice is queued. At -3 or below no notice is queued and the worker
            // goes straight to the licence menu.
            if (daysLeft <= 0) {
                updateRequired = false;
                if (!isExpired()) {
                    msg = "To continue using this application, a licence is required.";
                }
            } else if (daysLeft < 7) {
                if (licenceType != 2) {
                    msg = "This application will stop working in " + daysLeft + " day"
                        + (daysLeft == 1 ? "." : "s.");
                }
            } else if (!isLicensed()) {
                msg = getUnlicensedMessage();
            }

            if (msg != null) {
                addPending("Information", (Object) (msg + 
                        (handangoSource ? "\n\nFull version keys can be obtained from www.handango.com" :
                            "\n\nLicences can be obtained from " + getPurchaseSite())));
            }

            // The mode byte is cached only on a full start; quick restarts keep the previous
            // value.
            modeCode = licenceData[15];
        }

        state = 1;
        shutDown = false;
        // A new thread is started on every call; any older loop ends because worker no longer
        // names it.
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Loads record 3 only once: after a failed read the fields become empty strings, and since the
     * email is then non-null it is not read again. String.trim strips the NUL padding left by
     * saveLicenceKeys. The layout is key in bytes 0-19, code in 20-63 and email from 64.
     */
    private void loadLicenceKeys() {
        if (registrationEmail == null) {
            try {
                String keys = new String(readRecord(storeName, 3));
                licenceKey = keys.substring(0, 20).trim();
                licenceCode = keys.substring(20, 64).trim();
                registrationEmail = keys.substring(64).trim();
            } catch (Exception e) {
                licenceKey = "";
                registrationEmail = "";
                licenceCode = "";
            }
        }
    }
    
    /**
     * Writes only when saveNeeded is set. The fields must fit 20, 44 and 64 bytes. A longer email
     * makes arraycopy throw, and that error is swallowed, leaving saveNeeded true so a later call
     * retries.
     */
    private void saveLicenceKeys() {
        if (saveNeeded) {
            try {
                byte[] data = new byte[128];
                if (licenceKey != null) {
                    byte[] keyBuf = licenceKey.getBytes("UTF-8");
                    System.arraycopy(keyBuf, 0, data, 0, keyBuf.length);
                }
                if (licenceCode != null) {
                    byte[] codeBuf = licenceCode.getBytes("UTF-8");
                    System.arraycopy(codeBuf, 0, data, 20, codeBuf.length);
                }
                if (registrationEmail != null) {
                    byte[] emailBuf = registrationEmail.getBytes("UTF-8");
                    System.arraycopy(emailBuf, 0, data, 64, emailBuf.length);
                }
                writeRecord(storeName, 3, data);
                saveNeeded = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when a worker exists and checkOnStart has finished.
     */
    public final boolean isWorkerRunning() {
        return worker != null && ready;
    }

    /**
     * @return true once the licence period has been over for three days or more
     */
    public final boolean isExpired() {
        // Example: daysLeft -2 is not yet expired, -3 is.
        return daysLeft + 3 <= 0;
    }
    
    /**
     * @return true if a licence is installed and has not expired
     */
    protected final boolean isLicensed() {
        // Licensed means a non-zero type byte at offset 35 and the grace period not yet over.
        return licenceData[35] > 0 & !isExpired();
    }
    
    /**
     * @return detail on why the application is not licenced
     */
    protected String getUnlicensedMessage() {
        return "This application is not yet licenced. Functionality may be restricted.";
    }

    /**
     * @return interval in days between licence status checks, or 0 for never
     */
    protected int getCheckInterval() {
        // Used by runState for periodic server checks; 0 turns them off.
        return 0;
    }

    /**
     * @return value handed to the key generator before a key request, or null
     */
    protected String getExtraCode() {
        return null;
    }

    private String getPurchaseSite() {
        return handangoSource ? "handango.com" : "http://vendor.example/shop.html";
    }

    /**
     * With null input it builds a new array: version 118, chunk version 3, zeros at 11-14, the
     * current time at 3-10 and a device hash. Otherwise it decodes the Packet envelope. Either way
     * it stores the result in licenceData before applying the matching init code, because
     * applyCode edits that field.
     */
    private byte[] loadLicenceData(byte[] data) {
        if (data == null) {
            data = new byte[100];
            LicensedMidlet.writeLong(118, data, 0, 1);
            LicensedMidlet.writeLong(3, data, 1, 2);
            LicensedMidlet.writeLong(0, data, 11, 4);

            long l = System.currentTimeMillis();
            LicensedMidlet.writeLong(l, data, 3, 8);

            writeDeviceHash(data);
            this.licenceData = data;
            applyInitCode("IslColdValue");
        } else {
            // If decoding fails, raw bytes are accepted only when their version byte is 118; any
            // other content is replaced by a fresh array.
            try {
                Packet packet = new Packet();
                Envelope envelope = (Envelope) packet.decode(data);
                data = (byte[]) envelope.getContent();
            } catch (Exception e) {
                int version = (int) LicensedMidlet.readLong(data, 0, 1);
                if (version != 118) {
                    data = loadLicenceData((byte[]) null);
                }
            }
            // Chunk versions of 2 and above are rewritten as 3.
            int chunkVersion = (int) LicensedMidlet.readLong(data, 1, 2);
            if (chunkVersion < 2) {
                loadLicenceData((byte[]) null);
            } else {
                LicensedMidlet.writeLong(3, data, 1, 2);
            }
            this.licenceData = data;
            applyInitCode("IslWarmValue");
        }
        return data;
    }

    /**
     * The code comes from a system property and is applied with a fixed phone code rather than the
     * device's. An invalid code queues a notice and then sleeps 30 s on the calling thread.
     */
    private void applyInitCode(String key) {
        String code = System.getProperty(key);
        if (code != null) {
            try {
                applyCode("2475475", code);
            } catch (Exception e) {
                addPending("", (Object) ("Invalid Initialization code 1"));

                // delay after an invalid code
                try {
                    Thread.currentThread().sleep(30000);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Whole days since the epoch in UTC; for example 86,400,000 ms is day 1.
     */
    private static int currentDay() {
        return (int) (System.currentTimeMillis() / (1000L * 60 * 60 * 24));
    }

    /**
     * A positive argument is stored unchanged as the absolute expiry day. Zero or less means that
     * many days from today: 0 gives today, so daysLeft is 0. Example: 32767 with today 20000
     * stores 32767 and gives 12767 days left.
     */
    private int storeStartDay(int start, byte[] data) {
        int today = LicensedMidlet.currentDay();
        if (start <= 0) {
            start = today - start;
        }
        writeLong(start, data, 29, 2);
        daysLeft = start - today;
        return start;
    }

    /**
     * Runs only once until startLicence clears shutDown again; later calls do nothing.
     */
    public void shutdown() {
        if (!shutDown) {
            saveAll();
            display.renew();
            shutDown = true;
        }
    }

    public final boolean isShutDown() {
        return shutDown;
    }

    /**
     * Clearing worker first ends the current run loop. shutdown then saves, and checkOnStart
     * starts a new worker with a fresh load if a day has passed. Any failure is reported and
     * rethrown.
     */
    private void restart() {
        worker = null;
        display.showStatus("Restarting");

        shutdown();

        try {
            checkOnStart();
        } catch (Throwable t) {
            reportError("restart", t);
        }
    }

    public final void requestRefresh() {
        refreshPending = true;
    }

    /**
     * While locked, only the unlock command is offered.
     */
    protected final Vector buildMenu() {
        Vector menu = new Vector();

        if (locked) {
            menu.addElement(unlockCommand);
        } else {
            addMenuCommands(menu);
        }

        return menu;
    }

    protected void addMenuCommands(Vector menu) {
        if (!locked) {
            menu.addElement(lockCommand);
        } else {
            menu.addElement(unlockCommand);
        }
        menu.addElement(aboutCommand);
        // The licence menu is offered while unlicensed or within 14 days of expiry.
        if (!isLicensed() || daysLeft < 14) {
            menu.addElement(licenceMenuCommand);
        }
        menu.addElement(exitCommand);
        menu.addElement(resetCommand);
    }
    
    /**
     * Hints and labels are compared with ==, so they must be the same string literals used when
     * the screens were built. A copied or concatenated string with equal text will not match.
     */
    public String getItemText(FormField field) {
        try {
            String result = null;

            String hint = field.hint;
            String label = field.label;
            if (hint == "Lock") {
                locked = true;
                refreshPending = true;
            } else if (hint == "Unlock") {
                // The prompt times out after 5000 ms; only the unlock-screen command clears the
                // lock.
                Command response = display.askCommand("\n\nUnlock screen?", unlockScreenCommand, 5000);
                if (response == unlockScreenCommand) {
                    locked = false;
                    refreshPending = true;
                }
            } else if (hint == "Exit") {
                exitApp(); state = 1;
            } else if (field.command == Labels.linkCommand) {
                Item item = field.item;
                if (item != null && item instanceof StringItem) {
                    String url = ((StringItem) item).getText();
                    // Under MIDP, platformRequest returns true when the midlet must exit before
                    // the link can be opened, so the app exits in that case.
                    boolean launched = midlet.platformRequest(url);
                    if (launched) {
                        exitApp();
                    }
                }
            } else if (hint == "Uninstall Licence") {
                uninstallLicence();
            } else if (hint == "Stop Demo") {
                demoEndTime = 0L;
            } else if (hint == "Reset to defaults") {
                // On confirmation, state 2 makes the worker call restart after onReset.
                if (confirm("Reset to defaults", "Do you want to reset all settings?")) {
                    display.showStatus(null);
                    onReset();
                    state = 2;
                } else {
                    state = 1;
                }
            } else if (hint == "Setup") {
                refreshPending = true;
            } else if (label == "Licence Menu" && (hint == "OK" || field.command == List.SELECT_COMMAND)) {
                // The list entry text becomes the next screen name. If a licence code received
                // from the server is already stored, the user is offered "Set Licence Key"
                // instead, and the chosen command label becomes the result.
                String response = licenceList.getString(licenceList.getSelectedIndex());
                result = response;
                loadLicenceKeys();
                if (response != "Set Licence Key") {
                    if (licenceCode.length() > 0) {
                        StringBuffer message = new StringBuffer();
                        message.append(Messages.get(3252) + "\n");
                        message.append(Messages.get(3904) + "\n\n");
                        message.append("Set Licence Key?");
                        Command r = display.askOption("Licence Menu", message.toString(), new Object[]{"Set Licence Key", response});
                        result = r.getLabel();
                    }
                }
            } else if (((label == "Engineer Mode") || (label == "Set Licence Key")
                || (label == "Upgrade")) && hint == "OK") {
                String description = null;

                // The field label names the code in messages, such as "Invalid Licence Key!".
                String header = ((Item)keyField).getLabel();
                String key = keyField.getString();
                if (key.length() == 0) {
                    result = "Back";
                } else {
                    if (label == "Set Licence Key") {
                        /*
                         * accept the check digits of a previously received
                         * licence code in place of the code itself
                         */
                        try {
                            // A purely numeric entry equal to the check value of the stored
                            // licence code is swapped for the code itself. Non-numeric input just
                            // skips this.
                            int check = Integer.parseInt(key);
                            loadLicenceKeys();
                            if (licenceCode.length() > 0) {
                                if (computeCheck(licenceCode) == check) {
                                    key = licenceCode;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    try {
                        // On success the stored key and code are cleared and saved. Engineer Mode
                        // returns to the previous screen; other screens set state 2 so the worker
                        // restarts with the new licence.
                        description = applyCode(getPhoneCode(), key);
                        retryDelay = 2000;
                        licenceKey = "";
                        licenceCode = "";
                        saveNeeded = true;
                        saveLicenceKeys();
                        if (field.label == "Engineer Mode") {
                            result = "Back"; 
                        } else {
                            state = 2;
                            result = "Main";
                        }
                        if (description == null) {
                            description = header + " OK";
                        }
                    } catch (Exception e) {
                        description = "Invalid " + header + "!\n";

                        // The back-off grows from 2000 to 3000, 4500 and 6750 ms on failures one
                        // to three. On the fourth failure the delay is 6750, which exceeds 5000,
                        // so the warning is added.
                        int delay = retryDelay;
                        if (delay > 5000) {
                            description += "WARNING Invalid entries may damage the application";
                        }
                        retryDelay = retryDelay * 3 / 2;
                        if (retryDelay > 60000) {
                            retryDelay = 60000;
                        }
                        // The error screen is shown for the whole delay. Description is then
                        // cleared so no second message follows.
                        Displayable confirm = display.createScreen(new FormField(hint, description));

                        display.setCurrent(8, confirm);
                        Thread.currentThread().sleep(delay);
                        description = null;
                        result = "Back";
                    }

                    if (description != null) {
                        showMessage(label, description);
                    }
                }
            } else if (label == "Update Software" && hint == "OK") {
                exitApp();
            } else if (((label == "Request Licence Key") || (label == "Request Trial Key")) 
                    && hint == "OK") {
                final boolean trial = label == "Request Trial Key";
                final String key = referenceField.getString().trim();
                final String email = emailField.getString().trim();
                try {
                    // The reference and email are saved only when they differ from the stored
                    // values.
                    if (!key.equals(licenceKey) || !email.equals(registrationEmail)) {
                        licenceKey = key;
                        registrationEmail = email;
                        saveNeeded = true;
                        saveLicenceKeys();
                    }
                    // A successful request shows the message and restarts so the new licence takes
                    // effect.
                    if (requestKey(trial, 0, email, "Requesting key")) {
                        showMessage(label, Messages.get(3266));
                        restart();
                    }
                } catch (Exception e) {
                    // The deadline is fixed before the back-off grows, so the wait after an error
                    // is the delay in force before this failure, less the time spent showing
                    // messages.
                    long delay = System.currentTimeMillis() + retryDelay;
                    retryDelay = (retryDelay * 3) / 2;
                    if (retryDelay > 60000) {
                        retryDelay = 60000;
                    }
                    // A SecurityException, raised when network access is refused, shows where to
                    // register and exits the app.
                    if (e instanceof SecurityException) {
                        showMessage("Registration", new Object[]{Messages.get(3207), Messages.get(593086) + "http://" + "licensing.example"});
                        exitApp();
                    } else {
                        e = ServiceException.wrap(32, e);
                        display.showError("OTA registration", e);
                    }
                    int wait = (int) (delay - System.currentTimeMillis());
                    if (wait > 0) {
                        display.showStatus(null);
                        Thread.currentThread().sleep(wait);
                    }
                }
                result = "Back";
            } else if (hint != "Timeout") {
                state = 1;
            }

            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * submit a key request to the registration server and apply the result
     * 
     * @param trial
     *            true to request trial
     * @param required
     *            0 to always show the server message, else only on the given licence flags
     * @param msg
     *            the status message shown while waiting
     * @return true when the key was applied
     */
    private boolean requestKey(boolean trial, int required, String email, String msg) {
        // Trial requests send the reference "TRIAL"; otherwise the stored purchase reference is
        // sent.
        try {
            String reference = trial ? "TRIAL" : licenceKey;

            KeyGenerator gen = createKeyGenerator();
            gen.setSignature(getExtraCode());
            String phoneCode = getPhoneCode();
            Integer version = new Integer(gen.getVersion());
            String signature = gen.getSignature();
            String address = getDeviceAddress();
            address = (address == null) ? "" : address;
            
            String product = System.getProperty("microedition.platform");
            Record record = new Record(phoneCode, version, signature, address, email,
                reference, product, "7");
            // The reply vector holds the key or null, an optional message, and an Integer of
            // licence flags.
            Vector data = fetchRegistration(record, msg);
            String k = (String) data.elementAt(0);
            Object message = data.elementAt(1);
            int licenceType = ((Integer) data.elementAt(2)).intValue();
            boolean done = false;
            
            if (k != null) {
                // When flag bit 1 is set, the key is saved as a licence code for the user to enter
                // later instead of being applied. Only an applied key makes this return true.
                if ((licenceType & 1) != 0) {
                    licenceCode = k;
                    saveNeeded = true;
                    saveLicenceKeys();
                } else {
                    try {
                        applyCode(getPhoneCode(), k);
                        done = true;
                    } catch (Exception e) {
                        throw new Exception("OTA registration failure 3");
                    }
                }
            }
            // With required 0 the server message is always queued; otherwise only if it shares a
            // flag bit with the reply.
            if (message != null) {
                if (required == 0 || (required & licenceType) != 0) {
                    display.queue(new FormField("Registration", message, Labels.backCommand));
                }
            }
            return done;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends a vector of the record fields and the midlet history inside an envelope with a fresh
     * random id, and returns the reply envelope's content. The frame carries a message type of 7,
     * the numeric app version, a byte 1 and the envelope.
     */
    private Vector fetchRegistration(Record rec, String message) {
        try {
            Platform self = midlet;
            Vector request = new Vector();
            request.addElement(rec.label);
            request.addElement(rec.number);
            request.addElement(rec.key);
            request.addElement(rec.extra);
            request.addElement(rec.first);
            request.addElement(rec.second);
            request.addElement(self.getHistory());

            Envelope envelope = new Envelope(new Random().nextLong(), request);
            Vector chunks = new Vector();
            chunks.addElement(new Integer(7));
            chunks.addElement(new Long(Versions.toNumber(self.getVersion())));
            chunks.addElement(new Byte((byte) 1));
            chunks.addElement(envelope);
            Long sequence = new Long(System.currentTimeMillis());
            display.showStatus(message);
            RemoteCall connection = new RemoteCall();
            connection.send(sequence, "http://" + "licensing.example" + "/servlet/registration?AC=D", chunks);
            // First waits up to 5 s with no prompt.
            Packet response = connection.waitForResponse(5000);
            
            if (response == null) {
                Labels.showProgress(message, null, Labels.textItem("\n\nPress Cancel, to ignore for now and try again later"));
                Labels.repaint();
                Command cmd = null;
                long time = 0;
                // Then polls once a second, up to about 50 more seconds, until a response arrives
                // or Cancel is pressed.
                while (time < 50000 && (response = connection.waitForResponse(0)) == null && (cmd = display.waitForCommand(null, 1000)) != Labels.cancelCommand) {
                    time += 1000;
                }
            }
            
            if (response == null) {
                throw new Exception("Connection timeout or cancelled");
            } else {
                Envelope reply;
                try {
                    reply = (Envelope) response.getObject();
                } catch (ClassCastException e1) {
                    throw new Exception("OTA registration failure 1");
                }
                // The reply must match the envelope sent, otherwise it is rejected.
                if (!reply.matches(envelope)) {
                    throw new Exception("OTA registration failure 2");
                }

                return (Vector) reply.getContent();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * set the worker state
     */
    protected final void setState(int state) {
        this.state = state;
    }

    /**
     * Sets refreshPending first so the main screen is built on the first pass.
     */
    public void run() {
        refreshPending = true;
        Thread t = Thread.currentThread();
        while (worker == t) {
            try {
                // While checkOnStart runs, ready is false and the loop polls every 50 ms.
                if (!isWorkerRunning()) {
                    Thread.sleep(50);
                } else {
                    runState(idlePollMillis);
                    // The worker is checked again because runState may have called restart, which
                    // replaces it. After shutdown the midlet refreshes itself instead of the menu
                    // being rebuilt.
                    if (worker == t && refreshPending) {
                        refreshPending = false;
                        if (shutDown) {
                            midlet.refresh();
                        } else {
                            FormField screen = new FormField(getAppId());
                            try {
                                onItemSelected(screen);
                                screen.mode = screen.mode | 0x10;
                                display.show(screen);
                            } catch (Exception e) {
                                display.showError(screen.label, e);
                            }
                        }
                    }
                }
            } catch (CancelledException ex){
                // The first cancel returns to idle; a cancel while already idle ends the loop.
                if (state != 1) {
                    state = 1;
                } else {
                    break;
                }
            } catch (Throwable e) {
                // Errors from a replaced worker are dropped. For the current worker the error is
                // shown and the state returns to idle with a refresh.
                if (worker == t) {
                    String msg = "process " + state;
                    try {
                        display.showError(msg, e);
                    } catch (Exception e3) {
                        System.out.println("run exception " + e);
                    }
                    state = 1;
                    refreshPending = true;
                }
            }
        }

    }

    /**
     * Throws Errors and RuntimeExceptions unchanged and returns normally for checked exceptions.
     */
    public static void rethrowRuntime(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
    }
    
    /**
     * normal background processing typically called every second
     * 
     * @param delay maximum sleep (if amount of processing needed is zero)
     */
    protected void runState(long delay) throws InterruptedException {
        // A thread that is no longer the worker does nothing.
        if (worker != Thread.currentThread()) {
            return;
        }
        if (delay < 0) {
            delay = 0;
        }
        LicensedMidlet self = this;
        // Nothing is done while shut down or auto-started beyond one poll sleep.
        if (self.shutDown || self.autoStarted) {
            Thread.sleep(idlePollMillis);
            return;
        }

        int state = self.state;
        switch (state) {
        case 1:
            // Queued notices are shown one at a time in order, and each shown notice stamps the
            // current time into bytes 20-27.
            int size = self.pendingMessages.size();
            if (size > 0) {
                while (self.pendingMessages.size() > 0) {
                    Object[] item = (Object[]) self.pendingMessages.elementAt(0);
                    self.pendingMessages.removeElementAt(0);
                    self.showMessage((String) item[0], item[1]);
                    LicensedMidlet.writeLong(System.currentTimeMillis(), self.licenceData, 20, 8);
                }
                self.state = 1;
            }
            // A non-zero uninstall code means a licence was removed, so the uninstall dialog
            // (state 10) takes over.
            int timerDays = (int) LicensedMidlet.readLong(self.licenceData, 31, 4);
            if (timerDays != 0) {
                self.state = 10;
            } else {
                boolean expired = self.isExpired();
                boolean forceCheck = false;
                // Status checks run only for a licensed app with a positive interval, at most once
                // per day number.
                int check = self.getCheckInterval();
                if (check > 0 && self.isLicensed()) {
                    int today = currentDay();
                    if (today != self.lastCheckDay) {
                        self.lastCheckDay = today;
                        int lastCheck = (int) LicensedMidlet.readLong(self.licenceData, 36, 2);
                        if (lastCheck != 65535) {
                            // A check is forced unless lastCheck <= today < lastCheck + interval.
                            // Example with interval 7 and lastCheck 100: today 106 skips, today
                            // 107 forces, and a clock set back to 99 also forces. The value 65535
                            // never forces.
                            forceCheck = !(lastCheck + check > today && lastCheck <= today);
                        }
                        if (forceCheck) {
                            try {
                                self.loadLicenceKeys();
                                if (self.licenceCode.length() == 0) {
                                    // Only runs when no licence code is stored. The check day is
                                    // recorded whether the request succeeds or fails, so a failing
                                    // server is asked at most once per interval.
                                    boolean trialStarted = self.requestKey(false, 8, self.registrationEmail, "Checking application status");
                                    LicensedMidlet.writeLong(today, self.licenceData, 36, 2);
                                    if (!trialStarted) {
                                        self.refreshPending = true;
                                    } else {
                                        self.restart();
                                        // After a restart this leaves the switch at once, skipping
                                        // the expiry test and the pause.
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                LicensedMidlet.writeLong(today, self.licenceData, 36, 2);
                                self.refreshPending = true;
                            }
                        }
                    }
                }
                // An expired app opens the licence menu with the back command removed.
                if (expired) {
                    self.trialOver = true;
                    self.state = 7;
                }
            }
            if (delay < 1) {
                delay = 1;
            }
            // Waits on the display for up to delay ms, at least 1.
            self.display.pause(null, (int) delay);
            break;
        // State is reset before restart so the new worker starts idle.
        case 2:
            self.state = 1;
            self.restart();
            break;
        case 3:
            self.display.openScreen(self, "Engineer Mode");
            self.refreshPending = true;
            self.state = 1;
            break;
        // State stays 7 here; it changes only through the licence menu handlers or
        // uninstallLicence.
        case 7:
            self.display.openScreen(self, "Licence Menu");
            break;
        case 10:
            self.uninstallLicence();
            break;
        default:
            Thread.sleep(delay);
        }
    }

    /**
     * The forced stop works even while the screen is locked.
     */
    private void exitApp() {
            stopWorker(true);
            midlet.notifyDestroyed();
    }

    /**
     * Only a licensed app with no uninstall code can be uninstalled, after confirmation. The
     * device hash is rebuilt and the phone code recomputed from it. The uninstall code, derived
     * from those digits and the app id, is stored at 31. The expiry becomes today and the type
     * byte is cleared.
     */
    private void uninstallLicence() {
        int timerDays;
        if ((timerDays = (int) LicensedMidlet.readLong(licenceData, 31, 4)) == 0 && isLicensed()) {
            if (!confirm("Uninstall Licence", "WARNING - This will uninstall the licence and disable " + getAppId() + ", confirm?")) {
                state = 1;
                return;
            }
            byte[] data = licenceData;
            cachedCode = 0;
            writeDeviceHash(data);
            int checkDigits = getCachedCode();
            CodeUtil codes = new CodeUtil();
            timerDays = codes.uninstallCode(checkDigits, getAppId());
            LicensedMidlet.writeLong(timerDays, data, 31, 4);
            storeStartDay(0, data);
            licenceData[35] = 0;
        }

        // With an uninstall code present, the app id, phone code and uninstall code are shown.
        if (timerDays != 0) {
            Command cmd = display.askItems("Licence Removed",
                new Item[]{new StringItem(getAppId(), null), new StringItem("Phone Code", getPhoneCode()),
                new StringItem("Uninstall Code", "" + timerDays + "\n")},
                new Command[]{licenceMenuCommand, exitCommand, licenceCommand});
            // Choosing the licence menu returns to state 7 with the back command available again.
            if (cmd == licenceMenuCommand) {
                trialOver = false;
                state = 7;
            } else if (cmd == exitCommand) {
                exitApp();
            }
        }
    }

    /**
     * Any failure becomes ServiceException 3204, including keys shorter than three characters,
     * which fail on the character checks.
     */
    private final String applyCode(String phoneCode, String key) throws ServiceException {
        try {
            key = key.toLowerCase();
            char[] cs = key.toCharArray();
            // A key with this three-letter prefix carries a numeric command in characters 3-5.
            // Command 1 returns the phone code and formatted seed as the description without
            // changing anything; other numbers fall through to normal decoding.
            if (cs[1] == 'p' && cs[2] == 'j' && cs[0] == 'g') {
                int command = Integer.parseInt(key.substring(3, Math.min(key.length(), 6)));
                switch (command) {
                case 1:
                    return getPhoneCode() + " " + CodeUtil.formatSeed(getSeed());
                default:
                }
            }

            String code = null;
            try {
                // A key is first decoded as text. If that fails it is read as a decimal number and
                // turned into a key with CodeUtil.toKey. If that fails too, it is compared with
                // check digits of the device id.
                code = encryptKey(phoneCode, key);
            } catch (Exception e) {
                try {
                    code = encryptKey(phoneCode, CodeUtil.toKey(Long.parseLong(key)));
                } catch (Exception e1) {
                    /*
                     * fall back to check digits of the IMEI, with and
                     * without a dash
                     */
                    try {
                        String deviceId = readDeviceId();
                        if (deviceId != null) {
                            int check = Integer.parseInt(key);
                            StringBuffer f = new StringBuffer(CodeUtil.normalize(deviceId));
                            // A normalised id of 15 characters is also tried with a dash before
                            // the last character, and either check value grants the plain "l"
                            // licence command.
                            if (f.length() == 15) {
                                f.insert(14, '-');
                            }
                            if (check == computeCheck(deviceId) || check == computeCheck(f.toString())) {
                                code = CodeUtil.toCommand("l");
                            }
                        } else {
                            // With no device id, this support message comes back as the
                            // description instead of an error.
                            return "Failed to read your IMEI or PIN, please send your Phone Code: "
                                + getPhoneCode() + " and Handango purchase details to support@" + getSupportDomain();
                        }
                    } catch (Exception e2) {
                    }
                    if (code == null) {
                        // When no fallback produced a code, the first decoding error is rethrown.
                        throw e;
                    }
                }
            }

            // a character with the top bit set starts the next command
            code = code + '\u0080';
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < code.length(); i++) {
                char c = code.charAt(i);
                // Each character with bit 0x80 set ends the previous command and starts a new one
                // with that bit cleared. For example, chars 0xF5 then 0xF3 run commands "u" then
                // "s". The appended 0x80 flushes the last command, and the leftover NUL is
                // discarded.
                if ((c & 0x80) == 128) {
                    if (buf.length() > 0) {
                        String cmd = buf.toString();
                        applyEngineerCommand(cmd);

                        buf.setLength(0);
                    }
                    c = (char) (c & 127);
                }
                buf.append(c);
            }
            return null;
        } catch (Throwable e) {
            throw new ServiceException(3204, null);
        }
    }

    /**
     * Commands are tested in order, so "ul" is matched before the "u" prefix. "s" matches only
     * exactly, which leaves "sl" to the licence branch.
     */
    private final void applyEngineerCommand(String code) {
        try {
            if (licenceData == null) {
                throw new Exception("Missing ERS");
            }
            // The store is closed and deleted, and licenceData is rebuilt from scratch.
            if (code.equals("d")) {
                closeStore(storeName);
                midlet.deleteRecordStore(storeName);
                licenceData = loadLicenceData((byte[]) null);
            } else if (code.equals("s")) {
                saveEncryptedRecord();
            } else if (code.equals("ul")) {
                uninstallLicence();
            } else if (code.startsWith("v")) {
                // "v" takes a two-hex-digit offset and a one-hex-digit length; for example "v2403"
                // shows bytes 36 to 38.
                String rest = code.substring("v".length());
                int offset = Integer.parseInt(rest.substring(0, 2), 16);
                int length = Integer.parseInt(rest.substring(2, 3), 16);
                StringBuffer buf = new StringBuffer();
                for (int i = offset; i < offset+length; i++) {
                    int d = licenceData[i] & 0xff;
                    buf.append((d < 16 ? " 0" : " ") + Integer.toHexString(d));
                }
                showMessage("Engineer View", new Item[]{new StringItem(Integer.toHexString(offset), buf.toString())});
            } else if (code.startsWith("w")) {
                // "w" takes a two-hex-digit offset followed by hex byte pairs; for example
                // "w1f0000" writes 0 to bytes 31 and 32.
                String rest = code.substring("w".length());
                int offset = Integer.parseInt(rest.substring(0, 2), 16);
                for (int i = 2; i < rest.length(); i += 2) {
                    String next = rest.substring(i);
                    if (next.length() > 2) {
                        next = next.substring(0, 2);
                    }
                    int d = Integer.parseInt(next, 16);
                    licenceData[offset++] = (byte) d;
                }
            } else if (code.startsWith("l") || code.startsWith("sl") || code.startsWith("t")) {
                String type = "l";
                if (code.startsWith("sl")) {
                    type = "sl";
                } else if (code.startsWith("t")) {
                    type = "t";
                }
                // Without a day suffix the duration is 32767, which storeStartDay stores as an
                // absolute day number.
                int duration = Short.MAX_VALUE;
                if (code.equals("l")) {
                    modeCode = (byte) 0;
                    licenceData[15] = modeCode;
                } else {
                    String days = code.substring(type.length());
                    // A two-character suffix gives a day count via CodeUtil.parseDays; a single
                    // character after "l" sets the mode byte instead.
                    if (days.length() == 2) {
                        duration = CodeUtil.parseDays(days);
                    } else if (type == "l" && days.length() == 1) {
                        modeCode = (byte) days.charAt(0);
                        licenceData[15] = modeCode;
                    } else {
                        throw new Exception("Invalid code");
                    }
                }
                // Licence types clear any uninstall code, but "t" keeps it.
                if (type != "t") {
                    writeLong(0, licenceData, 31, 4);
                }
                // Type byte: 1 for "l", 2 for "sl", 3 for "t". Today is recorded as the last check
                // day before the expiry is stored.
                writeLong(type == "l" ? 1 : (type == "t" ? 3 : 2), licenceData, 35, 1);
                int today = LicensedMidlet.currentDay();
                LicensedMidlet.writeLong(today, licenceData, 36, 2);
                storeStartDay(duration, licenceData);
            } else if (code.startsWith("u")) {
                // A plain "u" sets mode 127; "uX" sets the mode to the char code of X.
                byte newMode = 127;
                if (!code.equals("u")) {
                    newMode = (byte) code.charAt(1);
                }
                modeCode = newMode;
                licenceData[15] = modeCode;
            } else {
                throw new Exception("Invalid code");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The seed's hash can be negative, so the mod result can be too; masking to 16 bits keeps both
     * the key and the result in 0 to 65535.
     */
    private int computeCheck(String deviceId) {
        int key = (getSeed().hashCode() % 47547);
        return (CodeUtil.checksum(key &= 0xFFFF, deviceId)) & 0xFFFF;
    }
    
    /**
     * The hash is a checksum of the normalised device address keyed by the seed. If there is no
     * address or the checksum fails, a random value is used, so the phone code then differs on
     * every rebuild.
     */
    private void writeDeviceHash(byte[] data) {
        String address = getDeviceAddress();
        int hash = Integer.MAX_VALUE;
        if (address != null) {
            address = CodeUtil.normalize(address);
            String seed = getSeed();
            try {
                hash = CodeUtil.checksum(seed.hashCode() % 47547, address);
            } catch (Exception e) {
            }
        }
        
        // Integer.MAX_VALUE is the marker for no hash yet; a checksum equal to it also takes the
        // random path.
        if (hash == Integer.MAX_VALUE) {
            hash = hashCode() + new Random().nextInt();
        }
        
        LicensedMidlet.writeLong(hash, data, 16, 4);
    }
    
    /**
     * The device id is preferred, with the Bluetooth address as fallback. An address made only of
     * zeros and blanks, such as "000000000000", counts as none.
     */
    private String getDeviceAddress() {
        String address = readDeviceId();
        if (address == null) {
            address = midlet.getBluetoothAddress();
        }
        if (address != null) {
            String check = address.replace('0', ' ');
            if (check.trim().length() == 0) {
                address = null;
            }
        }
        return address;
    }
    
    /**
     * Six digits from the stored device hash, cached until reset. A result of 0 is recomputed on
     * every call.
     */
    private int getCachedCode() {
        if (cachedCode == 0) {
            cachedCode = CodeUtil.hashDigits((int) LicensedMidlet.readLong(licenceData, 16, 4), 6) % 999999;
        }
        return cachedCode;
    }
    
    /**
     * A leading "2" followed by the cached digits without zero padding; digits 1234 give "21234".
     */
    private String getPhoneCode() {
        return "2" + getCachedCode();
    }

    /**
     * The subclass's key generator does the decoding, using the seed and the given phone code.
     */
    private String encryptKey(String phoneCode, String key) {
        return new KeyDecoder(createKeyGenerator()).decode(getSeed(),
                phoneCode, key);
    }

    protected abstract String getEdition(boolean restricted);
    
    protected abstract String getProductName();
    
    public abstract String getSupportDomain();

    protected abstract KeyGenerator createKeyGenerator();

    /**
     * @return true if this product supports trialling
     */
    protected boolean supportsTrial() {
        // When true, a trial request on an unlicensed device with a known address is sent at once
        // under an anonymous email.
        return false;
    }
    
    private void showMessage(String title, Object message) {
        display.showMessage(title, message, Labels.dismissCommand);
    }

    /**
     * True only when the yes command itself is returned.
     */
    protected final boolean confirm(String title, String message) {
        return display.askChoice(title, message, new Command[]{yesCommand, noCommand}) == yesCommand;
    }

    /**
     * Default seed for checksums and decoding; subclasses are expected to return their own.
     */
    protected String getSeed() {
        return "?";
    }

    public final String getAppId() {
        return midlet.getAppName();
    }

    /**
     * The text after the last dot, or the whole name when there is none.
     */
    public static String getSimpleName(Class clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Only String paths are loaded. A failed load returns null and is not cached, so it is retried
     * on the next call.
     */
    public static Image getImage(Object resource) {
        Image image = (Image) imageCache.get(resource);
        if (image == null) {
            if (resource instanceof String) {
                String path = (String) resource;
                try {
                    image = Image.createImage(path);
                    imageCache.put(path, image);
                } catch (Exception e) {
                }
            }
        }
        return image;
    }

    /**
     * @return true when the screen is locked
     */
    public final boolean isLocked() {
        return locked;
    }

    /**
     * Clears the lock whatever the argument.
     */
    public final void unlock(boolean real) {
        locked = false;
    }
    
    /**
     * numbers are stored LSB first, and unsigned. 64 bits max
     */
    public static void writeLong(long v, byte[] data, int offset,
                                 int bytes) {
        // Example: writeLong(0x1234, data, 29, 2) sets data[29] to 0x34 and data[30] to 0x12. Bits
        // beyond the given byte count are dropped.
        for (int i = 0; i < bytes; i++) {
            data[offset++] = (byte) (v & 0xFF);
            v >>>= 8;
        }
    }

    /**
     * Reverses writeLong: the bytes from the example give 4660. Up to 7 bytes always read as
     * non-negative.
     */
    public static long readLong(byte[] data, int offset, int bytes) {
        long v = 0;
        int i;
        for (i = 0; i < bytes; i++) {
            v += (long) (data[offset++] & 255) << (i * 8);
        }
        return v;
    }

    /**
     * reverses the byte order of the first 8 bytes
     */
    public static void reverse8Bytes(byte[] data) {
        // The array must hold at least 8 bytes; bytes 0-7 swap with 7-0.
        for (int i = 0; i < 4; i++) {
            byte b = data[i];
            data[i] = data[7 - i];
            data[7 - i] = b;
        }
    }

    
    /**
     * add a message to a queue, which will be shown to the user by the worker
     * 
     * @param key title of the message
     * @param message wording to show the user
     */
    protected final void addPending(String key, Object message) {
        // Needs pendingMessages, which exists only after a full startLicence.
        this.pendingMessages.addElement(new Object[]{key, message});
    }

    /**
     * logs an error that a background task could not hand on
     */
    public static void logError(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Shows the error and then always throws: Errors and RuntimeExceptions unchanged, anything
     * else as an Error carrying its text.
     */
    public final void reportError(String label, Throwable t) {
        display.showError(getAppId() + " " + label, t);
        if (t instanceof Error) {
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new Error(t.toString());
        }
    }

    /**
     * The main screen is matched with equals because its name comes from the midlet; all other
     * screen names are compared by reference.
     */
    public void onItemSelected(FormField field) {
        String form = field.label;
        if (form.equals(getAppId())) {
            field.value = new Form(getAppId());
            field.data = buildMenu();
            field.description = getAppId();
        } else if (form == "About") {
            // Example: openings at 0, 10, 20 and 30 s span 30000 ms, under 60000, so Engineer Mode
            // is offered. Since the taps start at 0, the first three openings never qualify.
            long now = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                aboutTaps[i] = aboutTaps[i+1];
            }
            aboutTaps[3] = now;
            if ((now - aboutTaps[0]) < 60000) {
                field.data = new Object[]{"Engineer Mode", licenceCommand};
            } else {
                field.data = licenceCommand;
            }
            field.value = aboutPage.createContent();
        } else if (form == "Licence Menu") {
            // When an update is required, the screen becomes an update notice instead of the menu.
            if (updateRequired) {
                field.label = "Update Software";
                field.value = new Object[]{
                        Messages.get(3264),
                        Messages.get(593078),
                        new StringItem("", getPurchaseSite()),
                        Messages.get(68801)};
                field.data = new Object[]{"About", yesCommand, "Exit"};
            } else {
                String menuTitle = "Licence Menu";
                String[] options = new String[]{"Request Trial Key", "Request Licence Key",
                    "Set Licence Key"};
                licenceList = new List("Licence Menu", List.IMPLICIT, options, null);
                field.value = licenceList;
                // After expiry the back command is withheld, so the user can only pick an option,
                // open About or exit.
                if (trialOver) {
                    field.data = new Object[]{"About", "Exit"};
                } else {
                    field.data = new Object[]{"About", licenceCommand, "Exit"};
                }
                field.secondaryCommand = yesCommand;
                field.extra = menuTitle;
            }
        } else if (form == "Engineer Mode" || form == "Set Licence Key" || form == "Upgrade") {
            boolean engineerMode = form == "Engineer Mode";
            String hint = engineerMode ? "Code" : "Licence Key";
            StringItem number = new StringItem("Phone Code ", getPhoneCode());
            // Holds up to 64 characters without predictive input.
            TextField tf = new InputField(hint, "", 64, TextField.NON_PREDICTIVE);
            // preserve previously entered data for next retry
            if (retryDelay < 5000 && keyField != null) {
                // Earlier input is kept while retryDelay is under 5000, that is after at most two
                // failed tries. It is cleared after the third.
                tf.setString(keyField.getString());
            }
            keyField = tf;
            field.value = new Item[] { keyField, new StringItem(null, (getAppId())), number };
            field.data = (new Object[]{yesCommand, licenceCommand});
        } else if ((form == "Request Licence Key") || (form == "Request Trial Key")) {
            final boolean trial = form == "Request Trial Key";
            loadLicenceKeys();
            String address;
            // For a trial on an unlicensed device with a known address, the request is sent at
            // once under an anonymous email. A granted key restarts the worker and skips the form;
            // a refusal falls through to the form.
            if (trial && supportsTrial() && licenceData[35] == 0
                && (address = getDeviceAddress()) != null) {
                String email = address + "@anon.licensing.example";
                showMessage("Request Trial Key", Messages.get(3263));
                if (requestKey(true, 0, email, "Requesting key")) {
                    state = 1;
                    restart();
                    return;
                }
            }
            // The stored reference is cut to 19 characters to fit the reference field's limit.
            if (licenceKey.length() > 19) {
                licenceKey = licenceKey.substring(0, 19);
            }
            referenceField = new InputField("Purchase Reference", licenceKey, 19, TextField.NON_PREDICTIVE);
            emailField = new InputField("Email", registrationEmail, 127, TextField.EMAILADDR);
            field.value = new Object[]{
                emailField,
                (trial ? "" : referenceField),
                Messages.get(527548) + (trial ? Messages.get(527549) : Messages.get(527541)),
                Messages.get(593086) + "http://" + "licensing.example",
                Messages.get(593078),
                new StringItem("", getPurchaseSite())
            };
            field.data = new Object[] { Labels.okCommand, Labels.backCommand };
        }
    }

    /**
     * A leading "imei" in any case is removed and the rest trimmed; an empty result becomes null.
     * Only a non-null id is effectively cached, so a missing id is asked for again on each call.
     */
    final String readDeviceId() {
        if (deviceId == null) {
        String deviceId = midlet.getDeviceID();
        if (deviceId != null) {
             if (deviceId.toLowerCase().startsWith("imei")) {
                 deviceId = deviceId.substring(4);
            }
             deviceId = deviceId.trim();
             if (deviceId.length() == 0) {
                    deviceId = null;
            }
        }
             this.deviceId = deviceId;
         }
         return deviceId;
    }

    /**
     * Parse date stamped as YYYYMMDD(HH:MM:SS), YYYYMMDD(HH:MM) or YYYYMMDD
     * @return date
     * @throws RuntimeException if not in one of these formats
     */
    public static Date parseDate(String date) {
        // Year, month and day come from characters 0-7. Hour and minute come from 9-10 and 12-13
        // when the text is longer than 8, and seconds from 15-16 when it is longer than 15.
        String stamp = date.trim();
        try {
            int year = Integer.parseInt(stamp.substring(0, 4));
            int month = Integer.parseInt(stamp.substring(4, 6));
            int day = Integer.parseInt(stamp.substring(6, 8));
            int hour = 0;
            int min = 0;
            int sec = 0;
            if (stamp.length() > 8) {
                hour = Integer.parseInt(stamp.substring(9, 11));
                min = Integer.parseInt(stamp.substring(12, 14));
                if (stamp.length() > 15) {
                    sec = Integer.parseInt(stamp.substring(15, 17));
                }
            }
            // Uses the default time zone's calendar with milliseconds set to zero.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, sec);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        } catch (Exception e) {
            // Any parsing or range failure is reported with the trimmed input.
            throw new RuntimeException("Date format incorrect, " + stamp);
        }
    }

    /**
     * Output date as 20061113(17:34:24)
     * @param d date to format
     * @param time true to include time
     * @return date formatted as 20061113(17:34:24), or 20061113
     */
    public static String formatDate(Date d, boolean time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        StringBuffer b = new StringBuffer();

        /* yyyyMMdd(hh:mm:ss) */
        String str = "" + cal.get(Calendar.YEAR);
        // The year is zero-padded to four digits.
        while (str.length() < 4) {
            str = "0" + str;
        }
        b.append(str);
        // Calendar months count from 0, hence the +1.
        b.append(padTwoDigits(cal.get(Calendar.MONTH) + 1));
        b.append(padTwoDigits(cal.get(Calendar.DAY_OF_MONTH)));
        if (time) {
            b.append("(");
            b.append(padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":");
            b.append(padTwoDigits(cal.get(Calendar.MINUTE)) + ":");
            b.append(padTwoDigits(cal.get(Calendar.SECOND)));
            b.append(")");
        }
        return b.toString();
    }

    /**
     * Pads only single digits; 7 gives "07", while larger values pass unchanged.
     */
    private static String padTwoDigits(int v) {
        String str = Integer.toString(v);
        if (str.length() == 1) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Bubble sort on a copy, so the input is left unchanged. It stops early on a pass with no
     * swaps and keeps equal items in their order, since it swaps only on strictly greater.
     */
    public static Vector sortVector(Vector v) {
        Object[] data = new Object[v.size()];
        v.copyInto(data);

        int i = data.length - 1;
        while (i > 0) {
            boolean doneSorting = true;

            for (int j = 0; j < i; j++) {
                Object o1 = data[j];
                Object o2 = data[j + 1];

                boolean str1IsGreater = false;
                // Integers compare by value when the first item is an Integer, which requires its
                // neighbour to be an Integer too. Other objects compare by toString, ignoring
                // case.
                if (o1 instanceof Integer) {
                    if (((Integer) o1).intValue() > ((Integer) o2).intValue()) {
                        str1IsGreater = true;
                    }
                } else {
                    String str1 = o1.toString();
                    String str2 = o2.toString();
                    if (str1.toLowerCase().compareTo(str2.toLowerCase()) > 0) {
                        str1IsGreater = true;
                    }
                }
                if (str1IsGreater) {
                    Object temp = data[j + 1];
                    data[j + 1] = data[j];
                    data[j] = temp;

                    doneSorting = false;
                }
            }
            if (doneSorting) {
                break;
            }
            i--;
        }

        int numItems = data.length;
        Vector rc = new Vector(numItems);
        for (int j = 0; j < numItems; j++) {
            rc.addElement(data[j]);
        }
        return rc;
    }

    /**
     * rethrows any throwable without declaring it
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets a checked Throwable escape undeclared. It never returns; the return
        // type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
