/*
 * Adapts a MIDlet to the Platform calls the rest of the app makes, with the device calls inherited
 * from DisplaySetup. Screen calls go through the MIDlet's Display, record store calls pass
 * straight to the static RecordStore methods, and lifecycle calls pass to the MIDlet. The mode
 * field tells whether the app is running: BaseApp sets it to 1 on start and 0 on pause,
 * AppBase.setRunning sets it either way, and notifyPaused clears it before telling the host.
 */
package app;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppConfig;
import unnamed.DisplaySetup;

/**
 * The platform on the MIDlet: its display, record stores and lifecycle. This host has no IMEI
 * and no Bluetooth address, so both are null.
 */
public class AppPlatform extends DisplaySetup {

    private final MIDlet midlet;
    private final Vector history = new Vector();
    /**
     * 0 means not running; isActive and isRunning both report any other value as running.
     */
    private int mode;

    public AppPlatform(MIDlet midlet) {
        this.midlet = midlet;
    }

    public String getVersion() {
        String version = midlet.getAppProperty("MIDlet-Version");
        // The descriptor's MIDlet-Version wins; without it the version is built from the build
        // number, so build 42 gives 1.0.42.
        return version != null ? version : "1.0." + AppConfig.buildNumber;
    }

    public String getAppName() {
        return AppConfig.appName;
    }

    public void refresh() {
        Displayable current = getCurrent();
        if (current != null) {
            // Setting the same Displayable again asks the display to show it anew; with nothing
            // current there is nothing to refresh.
            setCurrent(current);
        }
    }

    public Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public boolean isActive() {
        return mode != 0;
    }

    public void setCurrent(Displayable display) {
        getDisplay().setCurrent(display);
    }

    public Displayable getCurrent() {
        return getDisplay().getCurrent();
    }

    public void notifyPaused() {
        mode = 0;
        midlet.notifyPaused();
    }

    public void notifyDestroyed() {
        midlet.notifyDestroyed();
    }

    public void resumeRequest() {
        midlet.resumeRequest();
    }

    public boolean platformRequest(String url) {
        try {
            return midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // A URL the host cannot handle gives false here instead of an exception.
            return false;
        }
    }

    public void showList(List l) {
        setCurrent(l);
    }

    public boolean isVisible() {
        Displayable current = getCurrent();
        // isShown is false while the app is in the background, so this is true only while the
        // screen is really on view.
        return current != null && current.isShown();
    }

    public boolean checkRecord(Object id, int tag, int length) {
        return false;
    }

    public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        return RecordStore.openRecordStore(name, createIfNecessary);
    }

    public String[] listRecordStores() {
        return RecordStore.listRecordStores();
    }

    public void deleteRecordStore(String name) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public String titleOf(Displayable display) {
        return display.getTitle();
    }

    public void addListCommand(List list, Command cmd) {
        list.addCommand(cmd);
    }

    public String getBluetoothAddress() {
        return null;
    }

    public String getDeviceID() {
        return null;
    }

    public Vector getHistory() {
        return history;
    }

    public boolean isRunning() {
        return mode != 0;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
