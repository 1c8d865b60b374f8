package unnamed;

/**
 * The application between the licence and the sets: the state block kept in the app's own
 * record store, with its settings, and the lifecycle.
 */
public abstract class AppBase extends LicensedMidlet {

    /**
     * The state block: settings by index, the running set's name and its saved state.
     */
    protected byte[] stateBytes;

    protected final DisplaySetup displaySetup;

    private boolean finished;

    protected AppBase(Platform platform) {
        super(platform);
        this.displaySetup = (DisplaySetup) platform;
    }

    protected abstract int getStateVersion();

    protected abstract String getClassName();

    protected abstract String getStoreId();

    protected abstract String getTrialNotice();

    protected abstract String getIconPath(boolean small);

    private String getStateStore() {
        return getAppId() + rsSuffix;
    }

    /**
     * Loads the state block after the licence data; a missing block, or one of another
     * version, is set up anew.
     */
    public void startLicence(boolean quick) {
        super.startLicence(quick);
        if (!quick) {
            byte[] data = null;
            try {
                openRecordStore(getStateStore(), true);
                data = readRecord(getStateStore(), 1);
            } catch (Exception e) {
            }
            if (data != null && data.length == 101 && data[0] == getStateVersion()) {
                stateBytes = new byte[100];
                System.arraycopy(data, 1, stateBytes, 0, 100);
            } else {
                initSettingsStores();
                saveState();
            }
        }
    }

    protected void initSettingsStores() {
        stateBytes = new byte[100];
    }

    protected final void addSettingsStore(int offset, int length, int value) {
        writeStateValue(offset, length, value);
    }

    public final int getSetting(int index) {
        return stateBytes[index] & 0xFF;
    }

    public final void setSetting(int index, int value) {
        stateBytes[index] = (byte) value;
    }

    protected final long readStateValue(int offset, int length) {
        return LicensedMidlet.readLong(stateBytes, offset, length);
    }

    protected final void writeStateValue(int offset, int length, long value) {
        LicensedMidlet.writeLong(value, stateBytes, offset, length);
    }

    protected void saveState() {
        byte[] data = new byte[101];
        data[0] = (byte) getStateVersion();
        System.arraycopy(stateBytes, 0, data, 1, 100);
        try {
            writeRecord(getStateStore(), 1, data);
        } catch (Exception e) {
            display.showStatus("Save failed");
        }
    }

    /**
     * Settings back to their defaults; the trial's days of use (settings 4 to 6) are kept, so
     * that a reset does not restart the trial.
     */
    protected void resetState() {
        byte[] days = new byte[3];
        System.arraycopy(stateBytes, 4, days, 0, 3);
        initSettingsStores();
        System.arraycopy(days, 0, stateBytes, 4, 3);
        saveState();
    }

    protected final void onSave() {
        saveState();
    }

    protected final void onReset() {
        resetState();
    }

    protected void close() {
        finished = true;
        super.close();
    }

    public void pauseApp() {
        shutdown();
    }

    public final boolean isIdle() {
        return !isWorkerRunning();
    }

    public final boolean isSleeping() {
        return isShutDown();
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setRunning(boolean running) {
        midlet.setMode(running ? 1 : 0);
    }

    public final void sessionEnded() {
        requestRefresh();
    }

    protected String getUnlicensedMessage() {
        return getTrialNotice();
    }

    protected final String getProductName() {
        String name = getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    protected final String getEdition(boolean restricted) {
        return restricted ? "Trial" : "Full";
    }

    public final String getSupportDomain() {
        return "maker.example";
    }

    protected final KeyGenerator createKeyGenerator() {
        return new KeyGenerator(getSupportDomain(), Integer.parseInt(getStoreId()));
    }
}
