/*
 * Holds one process-wide settings object that persists through JsonFileModel. Its fields are
 * filled by readFromFile the first time getInstance is called.
 */
package app.im.bridge;

import app.storage.JsonFileModel;

public class RelationsSettings extends JsonFileModel {

    /**
     * Being volatile lets the double-checked lock in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile RelationsSettings instance;

    public String prefix = "";

    public String userId;

    public int state;

    public long startTime;

    public long endTime;

    private RelationsSettings() {
        // The file name is assigned before readFromFile runs inside the constructor.
        this.mLocalFileName = "IAS";
        this.readFromFile();
    }

    public static RelationsSettings getInstance() {
        if (instance == null) {
            synchronized (RelationsSettings.class) {
                if (instance == null) {
                    instance = new RelationsSettings();
                }
            }
        }
        return instance;
    }
}
