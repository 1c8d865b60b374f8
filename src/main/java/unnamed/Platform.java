/*
 * Device abstraction the application codes against. It covers display access and the current
 * screen, lifecycle notifications, opening URLs, record store opening, listing and deletion,
 * device identifiers, screen history and a mode switch. AppPlatform is one implementation, and
 * TitledPage obtains an instance through its midlet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public interface Platform {

    String getVersion();

    String getAppName();

    void refresh();

    Display getDisplay();

    boolean isActive();

    void setCurrent(Displayable display);

    Displayable getCurrent();

    void notifyPaused();

    void notifyDestroyed();

    void resumeRequest();

    boolean platformRequest(String url);

    void showList(List l);

    boolean isVisible();

    boolean checkRecord(Object id, int tag, int length);

    /**
     * Failures surface as RecordStoreException, which callers must catch or declare.
     */
    RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException;

    String[] listRecordStores();

    void deleteRecordStore(String name) throws RecordStoreException;

    String titleOf(Displayable display);

    void addListCommand(List list, Command cmd);

    String getBluetoothAddress();

    String getDeviceID();

    Vector getHistory();

    boolean isRunning();

    void setMode(int mode);
}
