package app.social;

import app.im.bridge.ImSessionManager;
import app.im.bridge.PhotoList;

public class FriendsListData extends PhotoList {

    private static volatile  FriendsListData instance = null;

    public FriendsListData() {
        super();

        // The list is keyed to the session user; with id 0 nothing is read.
        this.fileId = ImSessionManager.getInstance().getUserId();

        addDirectory("IFL");
        addDecryptedDirectory("IMFriendsList");

        if (fileId != 0) {
            readFromFile();
        }
    }

    /**
     * get instance, if instance has not been initialized, construct a new one and load historical data from local.
     *
     * @return
     */
    public static FriendsListData getInstance() {
        if (instance == null) {
            synchronized (FriendsListData.class) {
                if (instance == null) {
                    instance = new FriendsListData();
                }
            }
        }
        return instance;
    }

    /**
     * reset instance, then current instance become a new one loaded for the current user.
     */
    public static void resetInstance() {
        synchronized (FriendsListData.class) {
            // Rebuilds for whichever user is now in session, discarding the previous list in
            // memory.
            instance = new FriendsListData();
        }
    }

    @Override
    public boolean generateLocalFullPath() {
        // Id 0 yields no path, so reads and saves stop here.
        if (this.fileId == 0) return false;

        this.mLocalFileName = Long.toHexString(this.fileId);
        mDecryptedLocalFileName = this.fileId + "";

        return true;
    }
}
