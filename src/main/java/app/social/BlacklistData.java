package app.social;

import app.im.bridge.ImSessionManager;
import app.im.bridge.PhotoList;

public final class BlacklistData extends PhotoList {

    private static volatile BlacklistData instance = null;

    public BlacklistData() {
        super();

        // The file belongs to the session user; with id 0 nothing is read and
        // generateLocalFullPath fails.
        fileId = ImSessionManager.getInstance().getUserId();

        addDirectory("IB");
        addDecryptedDirectory("IMBlacklist");

        if (fileId != 0L) {
            readFromFile();
        }

    }

    /**
     * get instance, if instance has not been initialized, construct a new one and load historical data from local.
     *
     * @return
     */
    public static BlacklistData getInstance() {
        if (instance == null) {
            synchronized (BlacklistData.class) {
                if (instance == null) {
                    instance = new BlacklistData();
                }
            }
        }
        return instance;
    }

    /**
     * reset instance, then current instance become a new one loaded for the current user.
     */
    public static void resetInstance() {
        synchronized (BlacklistData.class) {
            // Rebuilds for whichever user is now in session, discarding the previous list in
            // memory.
            instance = new BlacklistData();
        }
    }

    @Override
    public final boolean generateLocalFullPath() {
        // Id 0 yields no path, so reads and saves stop here.
        if (fileId == 0L) return false;
        mLocalFileName = Long.toHexString(fileId);
        mDecryptedLocalFileName = fileId + "";

        return true;
    }
}
