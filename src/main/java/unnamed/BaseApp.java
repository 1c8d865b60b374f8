package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the platform and the application once, then starts, pauses and
 * destroys the application as the host asks.
 */
public abstract class BaseApp extends MIDlet {

    private LicensedMidlet app;

    protected abstract Platform createPlatform();

    protected abstract LicensedMidlet createMidlet(Platform p);

    protected void startApp() {
        if (app == null) {
            app = createMidlet(createPlatform());
        }
        app.getMidlet().setMode(1);
        app.checkOnStart();
    }

    protected void pauseApp() {
        app.getMidlet().setMode(0);
        ((AppBase) app).pauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        if (app != null) {
            app.stopWorker(true);
        }
    }
}
